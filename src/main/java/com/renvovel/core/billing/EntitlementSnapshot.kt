package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/**
 * Cached view of one subscription's entitlement.
 */
@Serializable
data class EntitlementSnapshot(
    val status: SubscriptionStatus = SubscriptionStatus.NONE,
    /** Access is valid up to this epoch-millis. null/0 = no paid access. */
    val paidUntilEpochMs: Long? = null,
    /** Optional grace beyond paidUntil. */
    val graceUntilEpochMs: Long? = null,
    /** Device cap granted. */
    val deviceLimit: Int = 3,
    /** Base cap before extra devices. */
    val baseDeviceLimit: Int = 3,
    /** Extra device slots currently granted. */
    val extraDevices: Int = 0,
    val extraDevicesUntilEpochMs: Long? = null,
    val source: String? = null,
    /** When this snapshot was fetched (epoch-millis). */
    val fetchedAtEpochMs: Long = 0L,
)
