/*
 * Gives the device a lasting identity made of a random UUID and a 32-byte Ed25519 seed, both kept
 * in securePrefs and created on first use. The public key and every signature are computed from
 * the seed on each call.
 */
package com.renvovel.android.paid

import android.content.Context
import android.util.Base64
import com.renvovel.core.client.DeviceIdentity
import com.renvovel.crypto.Ed25519DeviceKey
import java.util.UUID

/** Android [DeviceIdentity]: UUID + seed Ed25519-ключа хранятся в [securePrefs]. */
class AndroidDeviceIdentity(ctx: Context) : DeviceIdentity {
    private val prefs = securePrefs(ctx, "felsvpn_device")
    /**
     * Property initializers run from top to bottom, and these loaders read prefs, so they must
     * stay below it.
     */
    private val seed: ByteArray = loadOrCreateSeed()
    private val id: String = loadOrCreateId()

    override fun deviceId(): String = id
    override fun publicKeyBase64(): String = Ed25519DeviceKey.publicKeyBase64(seed)
    override fun sign(message: ByteArray): String = Ed25519DeviceKey.signBase64(seed, message)

    private fun loadOrCreateSeed(): ByteArray {
        prefs.getString("seed", null)?.let {
            val s = Base64.decode(it, Base64.NO_WRAP)
            // A stored value that decodes to any length other than 32 bytes is dropped and a new
            // seed replaces it, which also changes the public key.
            if (s.size == 32) return s
        }
        val fresh = Ed25519DeviceKey.generateSeed()
        prefs.edit().putString("seed", Base64.encodeToString(fresh, Base64.NO_WRAP)).apply()
        return fresh
    }

    private fun loadOrCreateId(): String {
        // A missing or blank id gets a new UUID.
        prefs.getString("device_id", null)?.takeIf { it.isNotBlank() }?.let { return it }
        val fresh = UUID.randomUUID().toString()
        prefs.edit().putString("device_id", fresh).apply()
        return fresh
    }
}
