package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/**
 * Предложение докупить слот устройства: доступность [available], цена [priceRub] (полная — [fullPriceRub])
 * за остаток [remainingDays] из [periodDays] и дата окончания [untilEpochMs]; при недоступности — причина [reason].
 */
@Serializable
data class DeviceSlotOffer(
    val available: Boolean,
    val reason: String? = null,
    val priceRub: Int = 0,
    val fullPriceRub: Int = 0,
    val remainingDays: Int = 0,
    val periodDays: Int = 0,
    val untilEpochMs: Long? = null,
)
