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
            is PurchaseIntent.Play -> { error = "Неожиданный канал оплаты (Play)" }
            is PurchaseIntent.Qr -> { this.intent = intent.intent; payStatus = null; phase = PaidPhase.PAYMENT }
            is PurchaseIntent.Unavailable -> { error = "Оплата недоступна: ${intent.reason}" }
        }
    } catch (e: CancellationException) {
        // Cancellation is never reported as an error.
        throw e
    } catch (e: Exception) {
        if (myEpoch == epoch) { error = errText(e) }
    } finally {
        // As in the catch, a superseded call leaves the newer request's busy flag untouched.
        if (myEpoch == epoch) { busy = false }
    }
}
