/*
 * Publishes the VPN state and an optional error message as two state flows.
 */
package com.renvovel.android

import kotlinx.coroutines.flow.MutableStateFlow

object VpnStatus {
    val state = MutableStateFlow(VpnState.IDLE)
    val error = MutableStateFlow<String?>(null)

    fun set(s: VpnState, err: String? = null) {
        state.value = s
        // Omitting err clears any earlier message.
        error.value = err
    }
}
