/*
 * Fetches devices and then referral info. Both are copied into the controller only when the epoch
 * still matches.
 */
package com.renvovel.android.paid

import android.util.Log

/** Read-only account state: device count + referral terms. Best-effort, failures are only logged. */
internal suspend fun loadAccountInfo(
    client: AndroidPaidClient,
    myEpoch: Int,
    controller: PaidController,
) {
        try {
            val d = client.billing.devices()
            // A referral failure only yields null, so device data still applies. A devices()
            // failure skips every write and is just logged below.
            val r = runCatching { client.billing.referralInfo() }.getOrNull()
            if (myEpoch == controller.epoch) {
                controller.deviceCount = d.devices.size
                controller.deviceLimit = d.limit
                controller.baseDeviceLimit = d.baseLimit
                controller.extraDevices = d.extraDevices
                controller.deviceSlot = d.slot
                controller.devices = d.devices
                controller.referral = r
            }
        } catch (t: Throwable) {
            Log.w("PaidController", "не удалось прочитать состояние аккаунта", t)
        }
}
