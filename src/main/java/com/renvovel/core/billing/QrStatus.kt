/*
 * Defines five QR payment states, serialized by constant name through kotlinx.serialization.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
enum class QrStatus {
    PENDING_INTENT, PENDING,
    CONFIRMED, REJECTED, EXPIRED,
}
