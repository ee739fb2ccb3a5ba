package com.renvovel.core.client

/** Source of the device's stable id and its public key. */
interface DeviceIdentity {
    /**
     * Expected to stay the same for this device across calls.
     */
    fun deviceId(): String
    fun publicKeyBase64(): String

    /** Signs [message] and returns the signature as a string. */
    fun sign(message: ByteArray): String
}
