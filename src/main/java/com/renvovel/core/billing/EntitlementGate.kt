package com.renvovel.core.billing

/**
 * The shared access gate UI launchers call before a connect attempt.
 *
 * The launcher needs a *synchronous* "can this connection start right now?" answer, while
 * refreshing an entitlement is a suspending call. The gate exposes the cached result through
 * [currentAccess] and refreshes through [refresh].
 */
interface EntitlementGate {

    /**
     * The last resolved access decision.
     */
    fun currentAccess(nowEpochMs: Long): AccessDecision

    /**
     * Re-authorizes access and returns the resolved decision.
     */
    suspend fun refresh(nowEpochMs: Long): AccessDecision
}
