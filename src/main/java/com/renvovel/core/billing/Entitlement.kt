package com.renvovel.core.billing

/*
 * Entitlement constants and helpers on [AccessDecision]. Pure Kotlin, no Android dependencies.
 */

/**
 * True only when the decision's state permits starting a connection (active entitlement or
 * offline-grace continuity).
 */
val AccessDecision.allowed: Boolean
    get() = state == AccessState.ALLOWED || state == AccessState.OFFLINE_GRACE

/**
 * How many days before [AccessDecision.effectiveUntilEpochMs] the expiry warning is offered.
 */
const val EXPIRY_WARNING_DAYS = 5

/**
 * Equals EXPIRY_WARNING_DAYS in milliseconds (5 × 86,400,000 = 432,000,000) but is written out, so
 * both must change together.
 */
const val EXPIRY_WARNING_MS: Long = 5L * 24 * 60 * 60 * 1000

/**
 * How long, after a snapshot's [EntitlementSnapshot.verifiedEpochMs], connections continue
 * when authorization is temporarily unreachable (offline continuity). 48 hours.
 */
const val DEFAULT_OFFLINE_GRACE_MS: Long = 48L * 60 * 60 * 1000

/**
 * Whole days remaining until this decision expires, or `null` when already expired, further away
 * than [EXPIRY_WARNING_MS], or no effective-until is set.
 *
 * @param nowEpochMs Current time, injected for testability.
 */
fun AccessDecision.daysUntilExpiryWarning(nowEpochMs: Long): Int? {
    val until = effectiveUntilEpochMs ?: return null
    val remainingMs = until - nowEpochMs
    // Exactly five days left still warns and yields 5. Rounding up means 1 ms left gives 1 and 36
    // hours gives 2.
    if (remainingMs <= 0 || remainingMs > EXPIRY_WARNING_MS) return null
    // Round up to whole days.
    return ((remainingMs + 86_399_999L) / 86_400_000L).toInt()
}
