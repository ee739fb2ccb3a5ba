package com.renvovel.core.billing

/**
 * Contract implemented by each billing channel's purchase provider.
 */
interface BillingProvider {
    /**
     * Identifies which purchase channel this provider handles.
     */
    val channel: BillingChannel

    /**
     * Initiate a purchase flow.
     */
    suspend fun beginPurchase(): PurchaseIntent

    /**
     * Refresh the entitlement snapshot.
     */
    suspend fun sync(): EntitlementSnapshot
}
