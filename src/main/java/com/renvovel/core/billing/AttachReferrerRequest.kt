package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/** Request body carrying a referrer code to attach. */
@Serializable
data class AttachReferrerRequest(val code: String)
