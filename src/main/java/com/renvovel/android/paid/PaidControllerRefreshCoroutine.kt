/*
 * Loads enabled countries sorted by sortOrder, then nameRu, and refreshes the gate with the
 * current time. Results are applied only while this call is still the latest, meaning its epoch
 * matches and its Job is the controller's refreshJob. Access then sets the ACTIVE or PAYWALL
 * phase.
 */
package com.renvovel.android.paid

import com.renvovel.core.billing.Country
import com.renvovel.core.billing.allowed
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext

internal suspend fun PaidController.refreshCoroutine(client: AndroidPaidClient, myEpoch: Int) {
    val refreshJob = currentCoroutineContext()[Job]
    try {
        val c = client.api.countries()
        val active: List<Country> = c.filter { it.enabled }.sortedWith(
            compareBy({ x -> x.sortOrder }, { x -> x.nameRu }),
        )
        val d = client.gate.refresh(System.currentTimeMillis())
        if (!isCurrent(myEpoch, refreshJob)) return
        countries = active
        // Keeps the selection while its code is still enabled; otherwise the selection falls back
        // to the first country, or null when the list is empty.
        if (selected == null || active.none { it.code == selected?.code }) {
            selected = active.firstOrNull()
        }
        access = d
        phase = if (d.allowed) PaidPhase.ACTIVE else PaidPhase.PAYWALL
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (isCurrent(myEpoch, refreshJob)) error = errText(e)
    } finally {
        if (isCurrent(myEpoch, refreshJob)) busy = false
    }
}

/**
 * Matching the epoch alone is not enough, because a newer refresh in the same epoch replaces
 * refreshJob.
 */
private fun PaidController.isCurrent(myEpoch: Int, refreshJob: Job?): Boolean =
    myEpoch == epoch && this.refreshJob === refreshJob
