/*
 * Redeems a code through billing. If no newer epoch has started, success records a message, clears
 * the draft and refreshes, while failure maps the reason to a user message.
 */
package com.renvovel.android.paid

import java.util.concurrent.CancellationException

internal suspend fun PaidController.redeemCoroutine(
    client: AndroidPaidClient,
    code: String,
    myEpoch: Int,
) {
    try {
        val res = client.billing.redeem(code)
        if (myEpoch != epoch) return
        if (res.ok) {
            redeemOk = "Код принят: +${res.days} дн."
            codeDraft = ""
            // Заново считаем gate.
            refresh()
        } else {
            error = when (res.reason) {
                "not_found" -> "Такого кода нет — проверьте, не перепутана ли буква"
                "revoked" -> "Код отозван"
                "already_redeemed_by_other" -> "Код уже активирован на другом аккаунте"
                "unavailable" -> "Сервис активации временно недоступен, попробуйте позже"
                else -> "Код не принят"
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being reported as an error.
        throw e
    } catch (e: Exception) {
        if (myEpoch == epoch) error = errText(e)
    } finally {
        // Only a still-current call clears busy, so a stale redeem cannot unset a newer
        // operation's flag.
        if (myEpoch == epoch) busy = false
    }
}
