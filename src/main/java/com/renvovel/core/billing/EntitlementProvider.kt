package com.renvovel.core.billing

/**
 * Fetches a fresh [EntitlementSnapshot] from a verified source.
 */
interface EntitlementProvider {

    /**
     * Retrieves the authoritative current entitlement snapshot.
     *
     * @return The current [EntitlementSnapshot].
     */
    suspend fun fetch(): EntitlementSnapshot
}
