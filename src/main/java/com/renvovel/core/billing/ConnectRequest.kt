package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/**
 * Connect request body: target country, the client's public key and a
 * proof-of-possession nonce with its signature.
 */
@Serializable
data class ConnectRequest(
    val countryCode: String,
    val clientPublicKey: String,
    val popNonce: String,
    val popSignature: String,
)
