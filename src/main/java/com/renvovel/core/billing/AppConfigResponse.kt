/*
 * Serializable support email and help, terms and privacy links; each defaults to null, so missing
 * keys still decode.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class AppConfigResponse(
    val supportEmail: String? = null,
    val helpUrl: String? = null,
    val termsUrl: String? = null,
    val privacyUrl: String? = null
)
