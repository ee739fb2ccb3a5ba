package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/**
 * Response body for a recovery claim.
 * [reason] and [token] are optional and default to null.
 */
@Serializable
data class RecoveryClaimResponse(
    val ok: Boolean,
    val reason: String? = null,
    val token: String? = null,
)
