/*
 * Holds tunnel settings as a serializable value type, with defaults filling fields absent from
 * decoded input.
 */
package com.renvovel.core.model

import kotlinx.serialization.Serializable

/**
 * ipv6 defaults to null, so only IPv4 is set unless given.
 */
@Serializable
data class TunnelOptions(
    val mtu: Int = 1280,
    val stack: String = "gvisor",
    val ipv4: String = "172.19.0.1/30",
    val ipv6: String? = null,
    val autoRoute: Boolean = true,
    val strictRoute: Boolean = true,
    val autoDetectInterface: Boolean = true,
    val reconnectOnNetworkChange: Boolean = true
)
