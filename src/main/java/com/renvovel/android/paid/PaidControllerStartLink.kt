package com.renvovel.android.paid

import kotlin.coroutines.cancellation.CancellationException

/** Starts linking: gets a code and an approval url, opens the url in the browser, then polls the
 * link status until the code expires. */
internal suspend fun PaidController.startLink(
    client: AndroidPaidClient,
    myEpoch: Int,
    openBrowser: (String) -> Unit,
) {
    try {
        val start = client.billing.linkStart()
        if (myEpoch != epoch) return
        linkCode = start.code
        linkUrl = start.url
        linkState = "waiting"
        // Clear busy before opening the browser, since polling suspends until the code expires.
        busy = false
        openBrowser(start.url)
        pollLink(start.code, start.expiresAtEpochMs, myEpoch)
    } catch (e: CancellationException) {
        // Rethrow so cancellation is not turned into an error and idle state.
        throw e
    } catch (e: Exception) {
        if (myEpoch == epoch) {
            error = errText(e)
            busy = false
            linkState = "idle"
        }
    }
}
