/*
 * Supplies entitlement snapshots from the subscription endpoint, called through the auth manager's
 * withAuth wrapper.
 */
package com.renvovel.core.client

import com.renvovel.core.billing.EntitlementProvider
import com.renvovel.core.billing.EntitlementSnapshot
import com.renvovel.core.net.FelsApi

/** [EntitlementProvider] backed by [FelsApi.subscription], with authenticated access. */
class RestEntitlementProvider(
    private val api: FelsApi,
    private val auth: AuthManager,
) : EntitlementProvider {
    /**
     * The value withAuth hands its block is passed straight to the subscription call.
     */
    override suspend fun fetch(): EntitlementSnapshot = auth.withAuth { api.subscription(it) }
}
