/*
 * Exposes the QR billing channel as a thin layer over FelsApi, where nearly every operation passes
 * through AuthManager.withAuth, which supplies the token for the call. Results come back as the
 * API's response types, and only the two purchase starters wrap theirs in PurchaseIntent.Qr. Two
 * methods, recoveryClaim and linkStatus, feed a token from a successful response back into
 * AuthManager.replaceToken, so later calls run under the new identity. appConfig is the one call
 * made without a token.
 */
package com.renvovel.core.client

import com.renvovel.core.billing.AppConfigResponse
import com.renvovel.core.billing.AttachReferrerResponse
import com.renvovel.core.billing.BillingChannel
import com.renvovel.core.billing.BillingProvider
import com.renvovel.core.billing.DevicesResponse
import com.renvovel.core.billing.DisconnectResponse
import com.renvovel.core.billing.EntitlementSnapshot
import com.renvovel.core.billing.LinkStartResponse
import com.renvovel.core.billing.LinkStatusResponse
import com.renvovel.core.billing.PaymentRequisites
import com.renvovel.core.billing.PurchaseIntent
import com.renvovel.core.billing.QrIntentResponse
import com.renvovel.core.billing.QrStatusResponse
import com.renvovel.core.billing.RecoveryClaimResponse
import com.renvovel.core.billing.RecoveryCodeResponse
import com.renvovel.core.billing.RecoveryStatusResponse
import com.renvovel.core.billing.RedeemResponse
import com.renvovel.core.billing.ReferralInfoResponse
import com.renvovel.core.billing.RevokeDeviceResponse
import com.renvovel.core.net.FelsApi

class QrBillingProvider(
    private val api: FelsApi,
    private val auth: AuthManager,
) : BillingProvider {
    override val channel: BillingChannel = BillingChannel.QR

    /**
     * The QR intent is requested with only the token, unlike beginDeviceSlotPurchase, which also
     * passes "device_slot"; both return the response as PurchaseIntent.Qr.
     */
    override suspend fun beginPurchase(): PurchaseIntent {
        val response = auth.withAuth { token -> api.qrIntent(token) }
        return PurchaseIntent.Qr(response)
    }

    suspend fun beginDeviceSlotPurchase(): PurchaseIntent =
        PurchaseIntent.Qr(auth.withAuth { token -> api.qrIntent(token, "device_slot") })

    override suspend fun sync(): EntitlementSnapshot =
        auth.withAuth { token -> api.subscription(token) }

    suspend fun requisites(): PaymentRequisites =
        auth.withAuth { token -> api.requisites(token) }

    /**
     * payerHint may be null and is passed to qrClaim as given; the payment code is the same value
     * later polled through status.
     */
    suspend fun claim(paymentCode: String, payerHint: String?): QrStatusResponse =
        auth.withAuth { token -> api.qrClaim(token, paymentCode, payerHint) }

    suspend fun status(paymentCode: String): QrStatusResponse =
        auth.withAuth { token -> api.qrStatus(token, paymentCode) }

    suspend fun redeem(code: String): RedeemResponse =
        auth.withAuth { token -> api.redeem(token, code) }

    suspend fun recoveryStatus(): RecoveryStatusResponse =
        auth.withAuth { token -> api.recoveryStatus(token) }

    suspend fun recoveryCode(): RecoveryCodeResponse =
        auth.withAuth { token -> api.recoveryCode(token) }

    /**
     * The stored token is replaced only when the response has ok true and a non-null token;
     * otherwise it is left as is. The swap happens after withAuth returns, so the claim request
     * itself still carried the previous token.
     */
    suspend fun recoveryClaim(code: String): RecoveryClaimResponse =
        auth.withAuth { token -> api.recoveryClaim(token, code) }.also { response ->
            response.token?.takeIf { response.ok }?.let { auth.replaceToken(it) }
        }

    suspend fun linkStart(): LinkStartResponse =
        auth.withAuth { token -> api.linkStart(token) }

    /**
     * Only the exact, case-sensitive state "confirmed" with a non-null token replaces the stored
     * token; any other state, such as one still pending, returns the response without touching
     * auth.
     */
    suspend fun linkStatus(code: String): LinkStatusResponse =
        auth.withAuth { token -> api.linkStatus(token, code) }.also { response ->
            response.takeIf { it.state == "confirmed" }?.token?.let { auth.replaceToken(it) }
        }

    suspend fun devices(): DevicesResponse =
        auth.withAuth { token -> api.devices(token) }

    suspend fun revokeDevice(deviceId: String): RevokeDeviceResponse =
        auth.withAuth { token -> api.revokeDevice(token, deviceId) }

    suspend fun disconnect(countryCode: String): DisconnectResponse =
        auth.withAuth { token -> api.disconnect(token, countryCode) }

    suspend fun referralInfo(): ReferralInfoResponse =
        auth.withAuth { token -> api.referralInfo(token) }

    suspend fun attachReferrer(code: String): AttachReferrerResponse =
        auth.withAuth { token -> api.attachReferrer(token, code) }

    /**
     * This is the only call not wrapped in withAuth, so no token is sent with it.
     */
    suspend fun appConfig(): AppConfigResponse =
        api.appConfig()
}
