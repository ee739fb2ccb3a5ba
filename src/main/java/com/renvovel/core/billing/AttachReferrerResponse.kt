package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/** Result of attaching a referrer code; `reason` is optional and defaults to null. */
@Serializable
data class AttachReferrerResponse(val ok: Boolean, val reason: String? = null)
