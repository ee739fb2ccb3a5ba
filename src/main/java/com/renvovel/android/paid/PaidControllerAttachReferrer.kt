/*
 * Submits a referral code through the billing client and writes the result onto the
 * PaidController, ignoring it once a newer request has changed epoch.
 */
package com.renvovel.android.paid

import java.util.concurrent.CancellationException

internal suspend fun PaidController.attachReferrer(client: AndroidPaidClient, code: String, myEpoch: Int) {
    try {
        val r = client.billing.attachReferrer(code)
        // A newer request has superseded this one; leave its state alone.
        if (myEpoch != epoch) return
        if (r.ok) {
            redeemOk = "Код друга принят"
            refDraft = ""
            loadAccountInfo()
        } else {
            // Each known rejection reason gets its own message; any other reason gets the generic
            // one.
            error = when (r.reason) {
                "self" -> "Нельзя ввести свой код"
                "not_found" -> "Такого кода нет"
                "already_other" -> "Вы уже прикреплены к другому пригласившему"
                else -> "Не удалось принять код"
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is never reported as an error.
        throw e
    } catch (e: Exception) {
        if (myEpoch == epoch) { error = errText(e) }
    } finally {
        // Only the current request clears busy, so a stale one cannot end a newer request's busy
        // state.
        if (myEpoch == epoch) { busy = false }
    }
}
