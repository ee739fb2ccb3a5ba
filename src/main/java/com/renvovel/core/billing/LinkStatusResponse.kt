/*
 * Serializable status reply; when decoding input that omits token or email, that field is set to
 * null.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class LinkStatusResponse(
    val state: String,
    val token: String? = null,
    val email: String? = null,
)
