/*
 * Holds one shared stats snapshot in a state flow; each setter replaces the snapshot with an
 * updated copy, so collectors always receive a new value.
 */
package com.renvovel.android

import kotlinx.coroutines.flow.MutableStateFlow

object VpnStats {
    val data = MutableStateFlow(VpnStatsData())

    fun setTraffic(downBps: Long, upBps: Long, downTotal: Long, upTotal: Long) {
        // Latency is carried over unchanged from the previous snapshot.
        data.value = data.value.copy(
            downBps = downBps,
            upBps = upBps,
            downTotal = downTotal,
            upTotal = upTotal,
        )
    }

    fun setLatency(ms: Long) {
        data.value = data.value.copy(latencyMs = ms)
    }

    fun reset() {
        // Zeros all traffic fields and sets latency back to -1.
        data.value = VpnStatsData()
    }
}
