package com.renvovel.core.client

/** WireGuard key generation. */
interface WgKeyGen {
    /**
     * Both keys in the returned pair are base64-encoded strings.
     */
    fun generate(): WgKeyPair
}
