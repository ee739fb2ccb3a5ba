package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/**
 * Response body of a session disconnect request.
 *
 * @property ok Whether the disconnect was acknowledged.
 */
@Serializable
data class DisconnectResponse(
    val ok: Boolean
)
