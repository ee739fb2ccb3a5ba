/*
 * Creates X25519 key pairs as raw 32-byte arrays. A random private key is clamped, and its public
 * key is then derived from the clamped bytes.
 */
package com.renvovel.crypto

import java.security.SecureRandom

import org.bouncycastle.crypto.params.X25519PrivateKeyParameters

// -------- WireGuard X25519 keys --------
object WgKeyGenJvm {
  private val rng = SecureRandom()
  fun generate(): WgKeyPairRaw {
    val priv = X25519PrivateKeyParameters(rng)
    val k = priv.encoded.clone()
    clamp(k)
    val pub = publicFromPrivate(k)
    return WgKeyPairRaw(k, pub)
  }
  fun publicFromPrivate(priv: ByteArray): ByteArray {
    val key = X25519PrivateKeyParameters(priv, 0)
    return key.generatePublicKey().encoded
  }
  private fun clamp(k: ByteArray) {
    // Clears the low three bits of the first byte; the next line clears the top bit of the last
    // byte and sets the bit below it.
    k[0] = (k[0].toInt() and 0xf8).toByte()
    k[31] = ((k[31].toInt() and 0x7f) or 0x40).toByte()
  }
}
