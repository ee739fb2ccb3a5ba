package com.renvovel.android.paid

import com.renvovel.core.billing.QrStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * «Я оплатил»: claim кода и поллинг статуса до выхода из PENDING/PENDING_INTENT (≤15 мин).
 */
internal class ConfirmPaidCoroutine(
    private val client: AndroidPaidClient,
    private val code: String,
    private val controller: PaidController,
    private val myEpoch: Int,
) {

    /**
     * Каждый полученный статус отдаётся в [PaidController.payStatus], пока корутина текущая.
     * Поллинг идёт раз в 5 с. По итогу: CONFIRMED — `refresh()`, иначе сообщение об ошибке.
     * busy снимается на любом выходе.
     */
    suspend fun invoke(scope: CoroutineScope) {
        // Корутина текущая, пока не сменились эпоха контроллера и его pollJob.
        val myScope = scope.coroutineContext[Job]
        fun isCurrent(): Boolean =
            myEpoch == controller.epoch && controller.pollJob == myScope

        // Set inside try so refresh() runs only after finally has cleared busy.
        var confirmed = false
        try {
            val claimed = client.billing.claim(code, null)
            if (isCurrent()) controller.payStatus = claimed.status
            var status = claimed.status
            var waited = 0L
            // ждём до 15 мин; по таймауту остаётся PENDING и ниже пишется «пока не подтверждён»
            while ((status == QrStatus.PENDING || status == QrStatus.PENDING_INTENT) && waited < POLL_TIMEOUT_MS) {
                // The claim already returned a status, so the first status request waits a full
                // interval.
                delay(POLL_INTERVAL_MS)
                waited += POLL_INTERVAL_MS
                val r = client.billing.status(code)
                status = r.status
                if (isCurrent()) controller.payStatus = r.status
            }
            if (!isCurrent()) return
            when (status) {
                QrStatus.CONFIRMED -> confirmed = true
                QrStatus.REJECTED ->
                    controller.error = "Платёж отклонён — проверьте код/сумму"
                QrStatus.EXPIRED ->
                    controller.error = "Код оплаты истёк — создайте новый"
                else -> controller.error = "Платёж пока не подтверждён — нажмите «Я оплатил» позже"
            }
        } catch (e: CancellationException) {
            // отмену пробрасываем как есть; busy снимет finally
            throw e
        } catch (e: Exception) {
            // Any failed claim or status request ends polling at once, with no retry.
            if (isCurrent()) controller.error = controller.errText(e)
        } finally {
            // A stale run leaves busy untouched, so it cannot clear the flag a newer run has set.
            if (isCurrent()) controller.busy = false
        }
        // Обновляем всё только после подтверждённой оплаты.
        if (confirmed && isCurrent()) controller.refresh()
    }

    private companion object {
        const val POLL_INTERVAL_MS = 5_000L
        /**
         * 15 × 60 000 = 900 000 ms; at one poll per 5 s that is at most 180 status requests after
         * the claim.
         */
        const val POLL_TIMEOUT_MS = 15L * 60_000L
    }
}
