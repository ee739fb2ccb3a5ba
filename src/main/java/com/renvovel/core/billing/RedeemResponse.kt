/*
 * Serializable redeem result; missing fields decode to null reason, zero days, null paid-until
 * time.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class RedeemResponse(
    val ok: Boolean,
    val reason: String? = null,
    val days: Int = 0,
    val paidUntilEpochMs: Long? = null
)
