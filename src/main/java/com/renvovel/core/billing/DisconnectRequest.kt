/*
 * Kotlinx-serializable request payload holding a single country code string.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class DisconnectRequest(val countryCode: String)
