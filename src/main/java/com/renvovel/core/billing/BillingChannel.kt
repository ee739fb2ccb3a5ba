package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/**
 * Purchase channel.
 */
@Serializable
enum class BillingChannel { GOOGLE_PLAY, QR }
