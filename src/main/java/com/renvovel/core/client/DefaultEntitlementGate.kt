package com.renvovel.core.client

import com.renvovel.core.billing.AccessDecision
import com.renvovel.core.billing.EntitlementCache
import com.renvovel.core.billing.EntitlementGate
import com.renvovel.core.billing.EntitlementProvider
import com.renvovel.core.billing.EntitlementSnapshot
import com.renvovel.core.billing.Entitlements

/**
 * [EntitlementGate] that decides access from cached [EntitlementSnapshot]s with an offline grace
 * window.
 *
 * On [refresh], a successful fetch from the [EntitlementProvider] is stamped with the refresh time
 * and overwrites the cache. If the fetch fails, the cached snapshot is used and access is decided
 * as offline.
 */
class DefaultEntitlementGate(
    private val provider: EntitlementProvider,
    private val store: EntitlementStore,
    private val clock: Clock,
    private val offlineGraceMs: Long = 172_800_000L,
) : EntitlementGate {

    /**
     * Decides as online even though nothing is fetched here; with no stored cache, an empty one
     * carrying this gate's grace window is used.
     */
    override fun currentAccess(nowEpochMs: Long): AccessDecision =
        Entitlements.decide(
            store.load() ?: EntitlementCache(offlineGraceMs = offlineGraceMs),
            nowEpochMs,
            lastRefreshOk = true,
        )

    override suspend fun refresh(nowEpochMs: Long): AccessDecision {
        try {
            // Stamped with the caller's time, not a server time, so the grace window counts from
            // the last successful refresh.
            val fresh = provider.fetch().copy(fetchedAtEpochMs = nowEpochMs)
            val cache = EntitlementCache(fresh, offlineGraceMs)
            // Saved before deciding so a later failed refresh falls back to this snapshot.
            store.save(cache)
            return Entitlements.decide(cache, nowEpochMs, lastRefreshOk = true)
        } catch (e: Exception) {
            // Any fetch failure lands here; a missing cache becomes an empty one.
            val cached = store.load()
                ?: EntitlementCache(offlineGraceMs = offlineGraceMs)
            return Entitlements.decide(cached, nowEpochMs, lastRefreshOk = false)
        }
    }
}
