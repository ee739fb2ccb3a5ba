package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/**
 * A device bound to the user's account.
 */
@Serializable
data class DeviceKeyDto(
    val deviceId: String,
    val platform: String,
    val addedAt: String,
    val lastSeenAt: String? = null,
    val isPrimary: Boolean = false,
    val isCurrent: Boolean = false,
)
