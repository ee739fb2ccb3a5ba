/*
 * Serializable intent request whose purpose falls back to "subscription" when omitted.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class QrIntentRequest(
    val purpose: String = "subscription",
)
