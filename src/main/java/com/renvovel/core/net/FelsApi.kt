/*
 * Declares the suspend calls a client makes to the server, each returning a parsed response type.
 * appConfig and countries take no credentials. Authentication is a two-step exchange:
 * authChallenge returns a nonce, the caller signs it, and authVerify trades the signature for an
 * AuthToken. Every other call takes a token string first, covering devices, subscription, code
 * redemption, QR payments, device linking, referrals, recovery and per-country connections. The
 * QR, linking and connection calls come in groups: a starting call, plus status calls keyed by a
 * payment code, link code or country code.
 */
package com.renvovel.core.net

import com.renvovel.core.billing.AppConfigResponse
import com.renvovel.core.billing.AttachReferrerResponse
import com.renvovel.core.billing.ConnectRequest
import com.renvovel.core.billing.ConnectResponse
import com.renvovel.core.billing.Country
import com.renvovel.core.billing.DevicesResponse
import com.renvovel.core.billing.DisconnectResponse
import com.renvovel.core.billing.EntitlementSnapshot
import com.renvovel.core.billing.LinkStartResponse
import com.renvovel.core.billing.LinkStatusResponse
import com.renvovel.core.billing.PaymentRequisites
import com.renvovel.core.billing.QrIntentResponse
import com.renvovel.core.billing.QrStatusResponse
import com.renvovel.core.billing.RecoveryClaimResponse
import com.renvovel.core.billing.RecoveryCodeResponse
import com.renvovel.core.billing.RecoveryStatusResponse
import com.renvovel.core.billing.RedeemResponse
import com.renvovel.core.billing.ReferralInfoResponse
import com.renvovel.core.billing.RevokeDeviceResponse

interface FelsApi {
    suspend fun appConfig(): AppConfigResponse

    suspend fun countries(): List<Country>

    /** Challenge step: returns a nonce for the device to sign. */
    suspend fun authChallenge(devicePubkey: String): String

    /** Verify step: exchanges the signed nonce for an [AuthToken]. */
    suspend fun authVerify(
        devicePubkey: String,
        platform: String,
        deviceId: String,
        nonce: String,
        signature: String,
    ): AuthToken

    suspend fun devices(token: String): DevicesResponse

    suspend fun revokeDevice(token: String, deviceId: String): RevokeDeviceResponse

    suspend fun subscription(token: String): EntitlementSnapshot

    suspend fun redeem(token: String, code: String): RedeemResponse

    suspend fun requisites(token: String): PaymentRequisites

    /**
     * Purpose is passed through as given; the one-argument overload below fills in "subscription".
     */
    suspend fun qrIntent(token: String, purpose: String): QrIntentResponse

    /** Same as [qrIntent] with purpose "subscription". */
    suspend fun qrIntent(token: String): QrIntentResponse =
        qrIntent(token, "subscription")

    suspend fun qrStatus(token: String, paymentCode: String): QrStatusResponse

    /**
     * Returns the same status type as qrStatus, and payerHint may be null when no hint is
     * supplied.
     */
    suspend fun qrClaim(
        token: String,
        paymentCode: String,
        payerHint: String?,
    ): QrStatusResponse

    suspend fun linkStart(token: String): LinkStartResponse

    suspend fun linkStatus(
        token: String,
        code: String,
    ): LinkStatusResponse

    suspend fun referralInfo(token: String): ReferralInfoResponse

    suspend fun attachReferrer(token: String, code: String): AttachReferrerResponse

    suspend fun recoveryCode(token: String): RecoveryCodeResponse

    suspend fun recoveryStatus(token: String): RecoveryStatusResponse

    suspend fun recoveryClaim(token: String, code: String): RecoveryClaimResponse

    /**
     * Returns a bare string rather than a response object, unlike connect and connectStatus.
     */
    suspend fun connectChallenge(token: String): String

    suspend fun connect(
        token: String,
        req: ConnectRequest,
    ): ConnectResponse

    /**
     * Shares ConnectResponse with connect but is addressed by countryCode rather than a request
     * object.
     */
    suspend fun connectStatus(token: String, countryCode: String): ConnectResponse

    suspend fun disconnect(token: String, countryCode: String): DisconnectResponse
}
