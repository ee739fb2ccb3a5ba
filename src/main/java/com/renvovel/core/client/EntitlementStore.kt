package com.renvovel.core.client

import com.renvovel.core.billing.EntitlementCache

/** Persistence for the last entitlement snapshot + grace window. */
interface EntitlementStore {
    /**
     * Null when nothing has been saved yet; callers substitute an empty cache.
     */
    fun load(): EntitlementCache?
    fun save(cache: EntitlementCache)
}
