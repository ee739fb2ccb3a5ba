package com.renvovel.core.model

import kotlinx.serialization.Serializable

/** A saved multi-hop profile. */
@Serializable
data class Profile(
    val id: String,
    val name: String,
    val hops: List<ServerHop>,
    val dns: List<String> = listOf("1.1.1.1", "8.8.8.8"),
    val tunnel: TunnelOptions = TunnelOptions(),
)
