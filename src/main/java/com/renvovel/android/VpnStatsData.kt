/*
 * Immutable snapshot of rates, byte totals and latency; latency defaults to -1.
 */
package com.renvovel.android

data class VpnStatsData(
    val downBps: Long = 0,
    val upBps: Long = 0,
    val downTotal: Long = 0,
    val upTotal: Long = 0,
    val latencyMs: Long = -1,
)
