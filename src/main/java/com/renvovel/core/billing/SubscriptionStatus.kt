/*
 * Lists the five subscription states, which kotlinx.serialization encodes by constant name.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
enum class SubscriptionStatus {
    NONE,
    ACTIVE,
    GRACE,
    EXPIRED,
    CANCELLED,
}
