/*
 * Suspend extension on AwgVpnService whose only step is calling stopBox.
 */
package com.renvovel.android.bg

suspend fun AwgVpnService.onDestroyStep() {
    stopBox()
}
