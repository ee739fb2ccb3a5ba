/*
 * Serializable pair of a payment code and an optional payer hint, null by default.
 */
package com.renvovel.core.net

import kotlinx.serialization.Serializable

@Serializable internal data class ClaimReq(val paymentCode: String, val payerHint: String? = null)
