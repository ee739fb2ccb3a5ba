package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/** Result of revoking a device; `reason` is set when `ok` is false. */
@Serializable
data class RevokeDeviceResponse(val ok: Boolean, val reason: String? = null)
