package com.renvovel.core.net

/**
 * Every call except appConfig, countries and the two auth steps takes a token string, so those
 * calls need an AuthToken obtained first.
 */
interface FelsApi {
    /**
     * Takes no token, so it can run before any authentication.
     */
    suspend fun appConfig(): com.renvovel.core.billing.AppConfigResponse

    suspend fun countries(): List<com.renvovel.core.billing.Country>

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

    suspend fun devices(token: String): com.renvovel.core.billing.DevicesResponse

    suspend fun revokeDevice(token: String, deviceId: String): com.renvovel.core.billing.RevokeDeviceResponse

    suspend fun subscription(token: String): com.renvovel.core.billing.EntitlementSnapshot

    suspend fun redeem(token: String, code: String): com.renvovel.core.billing.RedeemResponse

    suspend fun requisites(token: String): com.renvovel.core.billing.PaymentRequisites

    /**
     * The purpose string is passed through as given; the one-argument overload fixes it to
     * "subscription".
     */
    suspend fun qrIntent(token: String, purpose: String): com.renvovel.core.billing.QrIntentResponse

    /** Same as [qrIntent] with purpose "subscription". */
    suspend fun qrIntent(token: String): com.renvovel.core.billing.QrIntentResponse =
        qrIntent(token, "subscription")

    suspend fun qrStatus(token: String, paymentCode: String): com.renvovel.core.billing.QrStatusResponse

    suspend fun qrClaim(
        token: String,
        paymentCode: String,
        payerHint: String?,
    ): com.renvovel.core.billing.QrStatusResponse

    suspend fun linkStart(token: String): com.renvovel.core.billing.LinkStartResponse

    suspend fun linkStatus(
        token: String,
        code: String,
    ): com.renvovel.core.billing.LinkStatusResponse

    suspend fun referralInfo(token: String): com.renvovel.core.billing.ReferralInfoResponse

    suspend fun attachReferrer(token: String, code: String): com.renvovel.core.billing.AttachReferrerResponse

    suspend fun recoveryCode(token: String): com.renvovel.core.billing.RecoveryCodeResponse

    suspend fun recoveryStatus(token: String): com.renvovel.core.billing.RecoveryStatusResponse

    suspend fun recoveryClaim(token: String, code: String): com.renvovel.core.billing.RecoveryClaimResponse

    suspend fun connectChallenge(token: String): String

    suspend fun connect(
        token: String,
        req: com.renvovel.core.billing.ConnectRequest,
    ): com.renvovel.core.billing.ConnectResponse

    /**
     * Status and disconnect are keyed by country code, so one token may hold a session per
     * country.
     */
    suspend fun connectStatus(token: String, countryCode: String): com.renvovel.core.billing.ConnectResponse

    suspend fun disconnect(token: String, countryCode: String): com.renvovel.core.billing.DisconnectResponse
}
