package com.renvovel.core.net

import kotlinx.serialization.Serializable

/**
 * Private, so only code in this file can build it.
 */
@Serializable private data class ChallengeReq(val devicePubkey: String)
