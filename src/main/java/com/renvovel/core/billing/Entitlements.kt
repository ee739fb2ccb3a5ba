package com.renvovel.core.billing

/**
 * Pure decision function: what may the VPN do right now, given the cached
 * snapshot, the current time, and whether the last server refresh succeeded.
 *
 * Policy:
 *  - No entitlement -> DENIED.
 *  - Within paid window (incl. optional grace) -> ALLOWED.
 *  - Beyond window:
 *      * server reachable            -> DENIED
 *      * offline AND within offlineGraceMs of the lapse -> OFFLINE_GRACE (allowed)
 *      * offline AND beyond offline grace -> DENIED
 */
object Entitlements {
    fun decide(cache: EntitlementCache, nowEpochMs: Long, lastRefreshOk: Boolean): AccessDecision {
        val snap = cache.snapshot
        // Later of paid and grace end wins, with null counted as 0, so paid 1000 and grace 1500
        // give 1500.
        val validUntil = maxOf(snap.paidUntilEpochMs ?: 0L, snap.graceUntilEpochMs ?: 0L)
        if (validUntil <= 0L) {
            return AccessDecision(AccessState.DENIED, reason = "no_entitlement")
        }
        // Inclusive: access still holds at exactly validUntil.
        if (nowEpochMs <= validUntil) {
            return AccessDecision(AccessState.ALLOWED, effectiveUntilEpochMs = validUntil)
        }
        // Past validUntil.
        if (!lastRefreshOk && nowEpochMs <= validUntil + cache.offlineGraceMs) {
            // Only a failed refresh earns grace; the reported end moves out by offlineGraceMs.
            return AccessDecision(
                AccessState.OFFLINE_GRACE,
                reason = "offline_stale_cache",
                effectiveUntilEpochMs = validUntil + cache.offlineGraceMs,
            )
        }
        return AccessDecision(AccessState.DENIED, reason = "expired", effectiveUntilEpochMs = validUntil)
    }
}
