/*
 * Pairs a payment code with its QR status; rejectReason decodes as null when absent.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class QrStatusResponse(
    val paymentCode: String,
    val status: QrStatus,
    val rejectReason: String? = null,
)
