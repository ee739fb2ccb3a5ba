/*
 * Implements each FelsApi call as one HTTP request against a single base URL, with every public
 * method only picking a path, the request and response serializers, and whether to send a bearer
 * token. All requests go through three private helpers: get, post (which serializes a typed body
 * with the shared Json) and postEmpty (which sends a literal empty object). Each helper hands its
 * response to decode. decode turns any non-2xx status into FelsApiException and parses everything
 * else with the target serializer. The class keeps no mutable state, and the token is supplied
 * anew on every call.
 */
package com.renvovel.core.net

import com.renvovel.core.billing.AppConfigResponse
import com.renvovel.core.billing.AttachReferrerRequest
import com.renvovel.core.billing.AttachReferrerResponse
import com.renvovel.core.billing.ConnectRequest
import com.renvovel.core.billing.ConnectResponse
import com.renvovel.core.billing.Country
import com.renvovel.core.billing.DevicesResponse
import com.renvovel.core.billing.DisconnectRequest
import com.renvovel.core.billing.DisconnectResponse
import com.renvovel.core.billing.EntitlementSnapshot
import com.renvovel.core.billing.LinkStartResponse
import com.renvovel.core.billing.LinkStatusRequest
import com.renvovel.core.billing.LinkStatusResponse
import com.renvovel.core.billing.PaymentRequisites
import com.renvovel.core.billing.QrIntentResponse
import com.renvovel.core.billing.QrStatusResponse
import com.renvovel.core.billing.RecoveryClaimRequest
import com.renvovel.core.billing.RecoveryClaimResponse
import com.renvovel.core.billing.RecoveryCodeResponse
import com.renvovel.core.billing.RecoveryStatusResponse
import com.renvovel.core.billing.RedeemRequest
import com.renvovel.core.billing.RedeemResponse
import com.renvovel.core.billing.ReferralInfoResponse
import com.renvovel.core.billing.RevokeDeviceRequest
import com.renvovel.core.billing.RevokeDeviceResponse

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** [FelsApi] over Ktor. */
class KtorFelsApi(
    private val client: HttpClient,
    baseUrl: String,
    private val json: Json = felsJson,
) : FelsApi {

    /**
     * Trailing slashes are stripped because every path starts with "/", so concatenation never
     * doubles it; for example "x/api//" becomes "x/api", and subscription then requests
     * "x/api/v1/subscription".
     */
    private val base = baseUrl.trimEnd('/')

    /**
     * Sent without a token, since post defaults token to null; only the nonce field of the reply
     * is returned, which authVerify later takes back together with a signature.
     */
    override suspend fun authChallenge(devicePubkey: String): String =
        post("/v1/auth/challenge", ChallengeReq.serializer(), ChallengeReq(devicePubkey), NonceResp.serializer()).nonce

    /**
     * Also sent without a token; the five arguments go unchanged into VerifyReq, and the reply
     * decodes directly into AuthToken.
     */
    override suspend fun authVerify(
        devicePubkey: String,
        platform: String,
        deviceId: String,
        nonce: String,
        signature: String,
    ): AuthToken = post(
        "/v1/auth/verify",
        VerifyReq.serializer(),
        VerifyReq(devicePubkey, platform, deviceId, nonce, signature),
        AuthToken.serializer(),
    )

    override suspend fun subscription(token: String): EntitlementSnapshot =
        get("/v1/subscription", EntitlementSnapshot.serializer(), token)

    override suspend fun requisites(token: String): PaymentRequisites =
        get("/v1/requisites", PaymentRequisites.serializer(), token)

    override suspend fun qrIntent(token: String, purpose: String): QrIntentResponse =
        post("/v1/qr/intent", IntentReq.serializer(), IntentReq(purpose), QrIntentResponse.serializer(), token)

    override suspend fun qrClaim(token: String, paymentCode: String, payerHint: String?): QrStatusResponse =
        post(
            "/v1/qr/claim",
            ClaimReq.serializer(),
            ClaimReq(paymentCode, payerHint),
            QrStatusResponse.serializer(),
            token,
        )

    /**
     * The payment code is URL-encoded into the query string, so characters such as "&", "=" or
     * spaces stay inside the code value instead of splitting the query.
     */
    override suspend fun qrStatus(token: String, paymentCode: String): QrStatusResponse =
        get("/v1/qr/status?code=${paymentCode.encodeURLParameter()}", QrStatusResponse.serializer(), token)

    override suspend fun redeem(token: String, code: String): RedeemResponse =
        post("/v1/redeem", RedeemRequest.serializer(), RedeemRequest(code), RedeemResponse.serializer(), token)

    override suspend fun recoveryStatus(token: String): RecoveryStatusResponse =
        get("/v1/recovery/status", RecoveryStatusResponse.serializer(), token)

    /**
     * postEmpty always attaches the bearer token and sends "{}" as the body, because this endpoint
     * takes no fields.
     */
    override suspend fun recoveryCode(token: String): RecoveryCodeResponse =
        postEmpty("/v1/recovery/code", RecoveryCodeResponse.serializer(), token)

    override suspend fun recoveryClaim(token: String, code: String): RecoveryClaimResponse =
        post(
            "/v1/recovery/claim",
            RecoveryClaimRequest.serializer(),
            RecoveryClaimRequest(code),
            RecoveryClaimResponse.serializer(),
            token,
        )

    override suspend fun linkStart(token: String): LinkStartResponse =
        postEmpty("/v1/link/start", LinkStartResponse.serializer(), token)

    override suspend fun linkStatus(token: String, code: String): LinkStatusResponse =
        post("/v1/link/status", LinkStatusRequest.serializer(), LinkStatusRequest(code), LinkStatusResponse.serializer(), token)

    override suspend fun devices(token: String): DevicesResponse =
        get("/v1/devices", DevicesResponse.serializer(), token)

    /**
     * Along with appConfig, this is one of only two GETs sent with token = null, so no
     * Authorization header goes out.
     */
    override suspend fun countries(): List<Country> =
        get("/v1/countries", ListSerializer(Country.serializer()), token = null)

    /**
     * Unlike authChallenge, this is a token-bearing GET rather than an unauthenticated POST, but
     * it likewise reduces the reply to its nonce.
     */
    override suspend fun connectChallenge(token: String): String =
        get("/v1/connect/challenge", NonceResp.serializer(), token).nonce

    override suspend fun connect(token: String, req: ConnectRequest): ConnectResponse =
        post("/v1/connect", ConnectRequest.serializer(), req, ConnectResponse.serializer(), token)

    /**
     * The country code is URL-encoded into the query in the same way qrStatus encodes its payment
     * code.
     */
    override suspend fun connectStatus(token: String, countryCode: String): ConnectResponse =
        get(
            "/v1/connect/status?country=${countryCode.encodeURLParameter()}",
            ConnectResponse.serializer(),
            token,
        )

    override suspend fun disconnect(token: String, countryCode: String): DisconnectResponse =
        post(
            "/v1/disconnect",
            DisconnectRequest.serializer(),
            DisconnectRequest(countryCode),
            DisconnectResponse.serializer(),
            token,
        )

    /**
     * deviceId is used twice: URL-encoded as a path segment and raw inside the JSON body.
     */
    override suspend fun revokeDevice(token: String, deviceId: String): RevokeDeviceResponse =
        post(
            "/v1/devices/${deviceId.encodeURLParameter()}/revoke",
            RevokeDeviceRequest.serializer(),
            RevokeDeviceRequest(deviceId),
            RevokeDeviceResponse.serializer(),
            token,
        )

    override suspend fun referralInfo(token: String): ReferralInfoResponse =
        postEmpty("/v1/referral/info", ReferralInfoResponse.serializer(), token)

    override suspend fun attachReferrer(token: String, code: String): AttachReferrerResponse =
        post(
            "/v1/referral/attach",
            AttachReferrerRequest.serializer(),
            AttachReferrerRequest(code),
            AttachReferrerResponse.serializer(),
            token,
        )

    override suspend fun appConfig(): AppConfigResponse =
        get("/v1/config", AppConfigResponse.serializer(), token = null)

    /**
     * Sends no body or content type; the Authorization header is added as "Bearer <token>" only
     * when token is non-null.
     */
    private suspend fun <O> get(path: String, out: KSerializer<O>, token: String?): O {
        val resp = client.get("$base$path") {
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
        }
        return decode(resp, out)
    }

    /**
     * token defaults to null, so callers that omit it, such as the two auth calls, send no
     * Authorization header.
     */
    private suspend fun <I, O> post(path: String, inS: KSerializer<I>, body: I, out: KSerializer<O>, token: String? = null): O {
        // The body is encoded to a string up front with this class's json, so the request follows
        // that instance's settings and carries a plain string body.
        val payload = json.encodeToString(inS, body)
        val resp = client.post("$base$path") {
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(payload)
        }
        return decode(resp, out)
    }

    /** POST with an empty JSON object body. */
    private suspend fun <O> postEmpty(path: String, out: KSerializer<O>, token: String): O {
        val resp = client.post("$base$path") {
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            // A literal "{}" is sent so that endpoints receive a valid empty JSON object rather
            // than an empty body.
            setBody("{}")
        }
        return decode(resp, out)
    }

    private suspend fun <O> decode(resp: HttpResponse, out: KSerializer<O>): O {
        // The body is read before the status check so the same text can serve both as the error
        // payload and as the input for decoding.
        val text = resp.bodyAsText()
        // isSuccess accepts only 2xx statuses; a 401, for example, throws FelsApiException(401,
        // body) without any decoding attempt. A malformed 2xx body instead fails inside
        // decodeFromString with a serialization error.
        if (!resp.status.isSuccess()) throw FelsApiException(resp.status.value, text)
        return json.decodeFromString(out, text)
    }
}
