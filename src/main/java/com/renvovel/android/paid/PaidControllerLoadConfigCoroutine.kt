/*
 * Fetches the app config from billing and stores it only if the controller's epoch is unchanged;
 * failures are only logged.
 */
package com.renvovel.android.paid

import android.util.Log

internal suspend fun PaidController.loadConfigCoroutine(client: AndroidPaidClient, myEpoch: Int) {
    try {
        val cfg = client.billing.appConfig()
        if (myEpoch == epoch) appConfig = cfg
    } catch (e: Throwable) {
        Log.w("PaidController", "не удалось прочитать конфиг приложения", e)
    }
}
