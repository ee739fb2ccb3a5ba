/*
 * Serializable data holding a link code, its URL and an expiry time in epoch milliseconds.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class LinkStartResponse(
    val code: String,
    val url: String,
    val expiresAtEpochMs: Long,
)
