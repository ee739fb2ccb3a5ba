package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/**
 * Response body carrying a recovery [code].
 * [reissued] defaults to false when absent.
 */
@Serializable
data class RecoveryCodeResponse(
    val code: String,
    val reissued: Boolean = false,
)
