/*
 * Serializable reply with a payment code, amount, payment requisites and an epoch-millisecond
 * expiry.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class QrIntentResponse(
    val paymentCode: String,
    val amountRub: Int,
    val requisites: PaymentRequisites,
    val expiresAtEpochMs: Long,
)
