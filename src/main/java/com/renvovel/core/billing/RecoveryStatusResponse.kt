package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/**
 * Response body telling whether a recovery code exists.
 */
@Serializable
data class RecoveryStatusResponse(
    val hasCode: Boolean,
)
