/*
 * Suspend extension on AwgVpnService whose only step is calling startBoxWithRetry.
 */
package com.renvovel.android.bg

suspend fun AwgVpnService.stopServiceGuardedStep() {
    startBoxWithRetry()
}
