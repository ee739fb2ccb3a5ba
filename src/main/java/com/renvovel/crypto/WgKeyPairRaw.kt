/*
 * Holds raw X25519 private and public key bytes and renders each as standard base64.
 */
package com.renvovel.crypto

import java.util.Base64

class WgKeyPairRaw(
  val privateKey: ByteArray,
  val publicKey: ByteArray
) {
  fun getPrivateKeyBase64(): String = Base64.getEncoder().encodeToString(privateKey)
  fun getPublicKeyBase64(): String  = Base64.getEncoder().encodeToString(publicKey)
}
