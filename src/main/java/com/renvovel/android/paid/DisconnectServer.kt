/*
 * Asks billing to disconnect one country and reports the outcome through the controller. It uses
 * the same epoch check as the other paid calls, so a superseded request changes nothing, and only
 * the current request resets busy.
 */
package com.renvovel.android.paid

import java.util.concurrent.CancellationException

/** Delete the provisioned server for a country. */
internal suspend fun disconnectServer(
    client: AndroidPaidClient,
    countryCode: String,
    myEpoch: Int,
    controller: PaidController,
    onStopped: () -> Unit,
) {
        try {
            val r = client.billing.disconnect(countryCode)
            if (myEpoch != controller.epoch) return
            if (r.ok) {
                controller.redeemOk = "Сервер удалён"
                onStopped()
                // Runs after onStopped, reloading controller state once the server is gone.
                controller.refresh()
            } else {
                controller.error = "Не удалось удалить сервер"
            }
        } catch (e: CancellationException) {
            // Rethrown rather than turned into an error message.
            throw e
        } catch (e: Exception) {
            if (myEpoch == controller.epoch) {
                controller.error = controller.errText(e)
            }
        } finally {
            if (myEpoch == controller.epoch) {
                controller.busy = false
            }
        }
}
