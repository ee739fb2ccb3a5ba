package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/**
 * The last-known-good [EntitlementSnapshot] persisted across app launches, paired with how long
 * network-free connections are permitted after its [EntitlementSnapshot.verifiedEpochMs].
 *
 * Persisted with `kotlinx.serialization`. Every property carries a default value, so a record
 * missing a field still decodes.
 *
 * @property snapshot The last verified entitlement snapshot. Defaults to an empty snapshot.
 * @property offlineGraceMs How long after [EntitlementSnapshot.verifiedEpochMs] network-free
 * connections remain allowed.
 */
@Serializable
data class EntitlementCache(
    val snapshot: EntitlementSnapshot = EntitlementSnapshot(),
    val offlineGraceMs: Long = DEFAULT_OFFLINE_GRACE_MS
)
