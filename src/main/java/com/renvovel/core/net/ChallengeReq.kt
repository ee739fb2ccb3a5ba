package com.renvovel.core.net

import kotlinx.serialization.Serializable

/**
 * Internal, so KtorFelsApi in this module can use it.
 */
@Serializable internal data class ChallengeReq(val devicePubkey: String)
