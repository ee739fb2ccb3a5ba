package com.renvovel.core.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Purchase path offered to the client: Play billing, a QR payment intent,
 * or no purchase available.
 */
@Serializable
sealed interface PurchaseIntent {
    /**
     * The names "play", "qr" and "unavailable" tag the subtype when serialized, so renaming one
     * breaks decoding. The key for productId is its property name.
     */
    @Serializable
    @SerialName("play")
    data class Play(
        val productId: String,
        @SerialName("ready") val ready: Boolean,
    ) : PurchaseIntent

    @Serializable
    @SerialName("qr")
    data class Qr(
        @SerialName("intent") val intent: QrIntentResponse,
    ) : PurchaseIntent

    @Serializable
    @SerialName("unavailable")
    data class Unavailable(
        @SerialName("reason") val reason: String,
    ) : PurchaseIntent
}
