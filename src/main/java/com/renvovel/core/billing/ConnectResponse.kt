/*
 * Serializable connect reply: a required state, while server, retryAfterMs and reason default to
 * null.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class ConnectResponse(
    val state: ConnectState,
    val server: ServerParams? = null,
    val retryAfterMs: Long? = null,
    val reason: String? = null
)
