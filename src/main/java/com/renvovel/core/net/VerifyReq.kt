/*
 * Serializable request body carrying a device public key, identity, nonce and signature.
 */
package com.renvovel.core.net

import kotlinx.serialization.Serializable

@Serializable
internal data class VerifyReq(
  val devicePubkey: String,
  val platform: String,
  val deviceId: String,
  val nonce: String,
  val signature: String
)
