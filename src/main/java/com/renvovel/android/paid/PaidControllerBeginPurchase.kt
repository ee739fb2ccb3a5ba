package com.renvovel.android.paid

import com.renvovel.core.billing.PurchaseIntent
import java.util.concurrent.CancellationException

internal suspend fun PaidController.beginPurchase(client: AndroidPaidClient, myEpoch: Int) {
    try {
        val intent = client.billing.beginPurchase()
        // A newer request has superseded this one; leave its state alone.
        if (myEpoch != epoch) return
        // Only a QR intent advances to the payment phase; the other outcomes set an error instead.
        when (intent) {
            is PurchaseIntent.Play -> { setError("Неожиданный канал оплаты (Play)") }
            is PurchaseIntent.Qr -> { setIntent(intent.intent); setPayStatus(null); setPhase(PaidPhase.PAYMENT) }
            is PurchaseIntent.Unavailable -> { setError("Оплата недоступна: ${intent.reason}") }
        }
    } catch (e: CancellationException) {
        // Cancellation is never reported as an error.
        throw e
    } catch (e: Exception) {
        if (myEpoch == epoch) { setError(errText(e)) }
    } finally {
        // As in the catch, a superseded call leaves the newer request's busy flag untouched.
        if (myEpoch == epoch) { setBusy(false) }
    }
}
