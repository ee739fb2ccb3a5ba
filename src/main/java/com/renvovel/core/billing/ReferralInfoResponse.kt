/*
 * Serializable referral summary; no field has a default, so decoding needs all three.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class ReferralInfoResponse(
    val code: String,
    val invitedCount: Int,
    val bonusDaysTotal: Int
)
