package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/** Request body naming the device to revoke. */
@Serializable
data class RevokeDeviceRequest(val deviceId: String)
