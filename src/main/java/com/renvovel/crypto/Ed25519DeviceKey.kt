/*
 * Creates a random 32-byte Ed25519 device seed, derives its public key and signs raw messages,
 * with base64 versions of the outputs. Nothing is cached: each call builds the private key
 * parameters again from the seed passed in, so callers must keep the seed themselves.
 */
package com.renvovel.crypto

import java.security.SecureRandom
import java.util.Base64

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

object Ed25519DeviceKey {
  private val rng = SecureRandom()
  private val b64: Base64.Encoder = Base64.getEncoder()

  /** 32-байтный приватный seed Ed25519 */
  fun generateSeed(): ByteArray {
    val seed = ByteArray(32)
    rng.nextBytes(seed)
    return seed
  }

  /** 32-байтный публичный ключ из seed */
  fun publicKey(seed: ByteArray): ByteArray {
    val priv = Ed25519PrivateKeyParameters(seed, 0)
    val pub = priv.generatePublicKey()
    return pub.encoded
  }

  /** Публичный ключ в base64 */
  fun publicKeyBase64(seed: ByteArray): String =
    b64.encodeToString(publicKey(seed))

  /** Подпись произвольного канонического сообщения (raw bytes) */
  fun sign(seed: ByteArray, message: ByteArray): ByteArray {
    val signer = Ed25519Signer()
    // The boolean true puts the signer in signing mode, and the key parameters read 32 bytes of
    // the seed starting at offset 0.
    signer.init(true, Ed25519PrivateKeyParameters(seed, 0))
    signer.update(message, 0, message.size)
    return signer.generateSignature()
  }

  /** Подпись (base64) */
  fun signBase64(seed: ByteArray, message: ByteArray): String =
    b64.encodeToString(sign(seed, message))
}
