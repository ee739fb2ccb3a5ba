/*
 * Serializable claim body carrying a payment code and an optional payer hint.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class QrClaimRequest(
    val paymentCode: String,
    val payerHint: String? = null,
)
