/*
 * Adapts WgKeyGenJvm to WgKeyGen by copying the base64 private and public keys of each new pair
 * into a WgKeyPair.
 */
package com.renvovel.android.paid

import com.renvovel.core.client.WgKeyGen
import com.renvovel.core.client.WgKeyPair
import com.renvovel.crypto.WgKeyGenJvm

/** [WgKeyGen] для Connect — делегирует генератору ядра [WgKeyGenJvm]. */
internal class AndroidWgKeyGen : WgKeyGen {
    override fun generate(): WgKeyPair {
        val p = WgKeyGenJvm.generate()
        return WgKeyPair(privateKeyBase64 = p.getPrivateKeyBase64(), publicKeyBase64 = p.getPublicKeyBase64())
    }
}
