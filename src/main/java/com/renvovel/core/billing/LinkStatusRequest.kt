/*
 * Serializable request that carries only a link code.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class LinkStatusRequest(
    val code: String,
)
