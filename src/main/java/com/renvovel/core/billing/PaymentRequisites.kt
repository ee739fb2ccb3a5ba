/*
 * Holds serializable payment details in which amountRub defaults to 300, commentTemplate defaults
 * to a pattern with a {code} placeholder, and the four other fields default to null.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class PaymentRequisites(
    val qrPayload: String? = null,
    val sbpPhone: String? = null,
    val bankName: String? = null,
    val amountRub: Int = 300,
    val commentTemplate: String = "FELS-{code}",
    val instructionsMd: String? = null,
)
