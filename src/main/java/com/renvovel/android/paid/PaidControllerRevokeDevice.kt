/*
 * Sends a revoke request for one device and writes the outcome into the controller's state,
 * reloading account info on success and mapping known reason codes to messages otherwise. Every
 * state write is gated on the captured epoch, and busy is cleared in finally.
 */
package com.renvovel.android.paid

import kotlin.coroutines.cancellation.CancellationException

/** Revokes device [deviceId]. Reloads the account info on success, surfaces a localized error otherwise. */
internal suspend fun PaidController.revokeDevice(client: AndroidPaidClient, deviceId: String, myEpoch: Int) {
    try {
        val out = client.billing.revokeDevice(deviceId)
        if (myEpoch != epoch) return
        if (out.ok) {
            redeemOk = "Устройство отвязано"
            loadAccountInfo()
        } else {
            error = when (out.reason) {
                "is_current" -> "Текущее устройство нельзя отвязать"
                "revoked" -> "Устройство уже было отвязано"
                "device_not_found" -> "Устройство не найдено — обновите список"
                else -> "Не удалось отвязать устройство"
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so cancelling accountJob stops the coroutine instead of showing an error.
        throw e
    } catch (e: Exception) {
        if (myEpoch == epoch) error = errText(e)
    } finally {
        if (myEpoch == epoch) busy = false
    }
}
