package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/** Список ключей юзера + лимит устройств. */
@Serializable
data class DevicesResponse(
    val devices: List<DeviceKeyDto>,
    val limit: Int,
    val baseLimit: Int = 3,
    val extraDevices: Int = 0,
    val extraDevicesUntilEpochMs: Long? = null,
    val slot: DeviceSlotOffer? = null,
)
