/*
 * Holds a WireGuard key pair, both keys kept as Base64 strings.
 */
package com.renvovel.core.client

data class WgKeyPair(val privateKeyBase64: String, val publicKeyBase64: String)
