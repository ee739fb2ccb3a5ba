/*
 * Serializable access outcome with optional reason and epoch-millisecond expiry.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class AccessDecision(
    val state: AccessState,
    val reason: String? = null,
    val effectiveUntilEpochMs: Long? = null
)
