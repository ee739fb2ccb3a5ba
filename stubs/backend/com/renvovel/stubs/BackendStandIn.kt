// Stand-in for the service's backend (sign-in, billing, device links, referrals and the server
// that provisions VPN servers), which can't be had here. A plain HTTP server on a loopback port
// serving every path KtorFelsApi calls, with the project's own request/response classes. State
// lives in memory. It answers unpaid: only a test's own in-process call (no HTTP path) grants
// a subscription, makes a code redeemable, settles a payment or confirms a device link.
package com.renvovel.stubs

import com.renvovel.core.billing.AppConfigResponse
import com.renvovel.core.billing.AttachReferrerRequest
import com.renvovel.core.billing.AttachReferrerResponse
import com.renvovel.core.billing.ConnectRequest
import com.renvovel.core.billing.ConnectResponse
import com.renvovel.core.billing.ConnectState
import com.renvovel.core.billing.Country
import com.renvovel.core.billing.DeviceKeyDto
import com.renvovel.core.billing.DeviceSlotOffer
import com.renvovel.core.billing.DevicesResponse
import com.renvovel.core.billing.DisconnectRequest
import com.renvovel.core.billing.DisconnectResponse
import com.renvovel.core.billing.EntitlementSnapshot
import com.renvovel.core.billing.LinkStartResponse
import com.renvovel.core.billing.LinkStatusRequest
import com.renvovel.core.billing.LinkStatusResponse
import com.renvovel.core.billing.PaymentRequisites
import com.renvovel.core.billing.QrClaimRequest
import com.renvovel.core.billing.QrIntentRequest
import com.renvovel.core.billing.QrIntentResponse
import com.renvovel.core.billing.QrStatus
import com.renvovel.core.billing.QrStatusResponse
import com.renvovel.core.billing.RecoveryClaimRequest
import com.renvovel.core.billing.RecoveryClaimResponse
import com.renvovel.core.billing.RecoveryCodeResponse
import com.renvovel.core.billing.RecoveryStatusResponse
import com.renvovel.core.billing.RedeemRequest
import com.renvovel.core.billing.RedeemResponse
import com.renvovel.core.billing.ReferralInfoResponse
import com.renvovel.core.billing.RevokeDeviceResponse
import com.renvovel.core.billing.ServerParams
import com.renvovel.core.billing.SubscriptionStatus
import com.renvovel.core.model.AwgObfuscation
import com.renvovel.core.net.AuthProtocol
import com.renvovel.core.net.AuthToken
import com.renvovel.core.net.VerifyReq
import com.renvovel.core.net.felsJson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

class BackendStandIn : AutoCloseable {
    @Serializable private data class Nonce(val nonce: String)
    @Serializable private data class PubKey(val devicePubkey: String)

    class Device(val id: String, val pubkey: String, val platform: String, var revoked: Boolean = false)
    class User(val id: String) {
        var paidUntil: Long? = null
        val devices = mutableListOf<Device>()
        val referralCode = "REF-" + id.take(6).uppercase()
        var referredBy: User? = null
        var invited = 0
        var bonusDays = 0
        var recoveryCode: String? = null
        val servers = mutableSetOf<String>()
        var connectPolls = 0
    }
    private class Payment(val code: String, val user: User, var status: QrStatus, val expiresAt: Long)
    private class Link(val code: String, val user: User, val device: Device, val expiresAt: Long, var state: String = "pending", var email: String? = null)

    private val rng = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String = "http://127.0.0.1:${server.address.port}"
    private val origin = url

    val users = mutableListOf<User>()
    private val tokens = mutableMapOf<String, Pair<User, Device>>()
    private val challenges = mutableSetOf<String>()
    private val redeemable = mutableMapOf<String, Int>()
    private val redeemedBy = mutableMapOf<String, User>()
    private val payments = mutableMapOf<String, Payment>()
    private val links = mutableMapOf<String, Link>()
    /** Paths requested, in order ("POST /v1/redeem"). */
    val requests = mutableListOf<String>()
    var countries = mutableListOf(
        Country("DE", "Германия", "Germany", sortOrder = 1, enabled = true),
        Country("NL", "Нидерланды", "Netherlands", sortOrder = 2, enabled = true),
        Country("US", "США", "USA", sortOrder = 3, enabled = false),
    )
    /** How long a device-link code stays valid. */
    var linkTtlMs = 10 * 60_000L
    val requisites = PaymentRequisites(sbpPhone = "+70000000000", bankName = "Тестбанк", amountRub = 300)

    init {
        server.createContext("/") { ex -> synchronized(this) { serve(ex) } }
        server.executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        server.start()
    }

    override fun close() = server.stop(0)

    // ---- a test's own calls (no HTTP path reaches these) ----
    @Synchronized fun grant(days: Int) = users.forEach { it.paidUntil = System.currentTimeMillis() + days * DAY }
    @Synchronized fun makeRedeemable(code: String, days: Int) { redeemable[code] = days }
    @Synchronized fun settlePayment(code: String, status: QrStatus) {
        val p = payments.getValue(code)
        p.status = status
        if (status == QrStatus.CONFIRMED) p.user.paidUntil = maxOf(p.user.paidUntil ?: 0, System.currentTimeMillis()) + 30 * DAY
    }
    @Synchronized fun confirmLink(code: String, email: String) { links.getValue(code).apply { state = "confirmed"; this.email = email } }
    @Synchronized fun dropTokens() = tokens.clear()
    @Synchronized fun lastPaymentCode(): String? = payments.keys.lastOrNull()
    @Synchronized fun lastLinkCode(): String? = links.keys.lastOrNull()
    @Synchronized fun addDevice(user: User, platform: String): Device =
        Device(UUID.randomUUID().toString(), "", platform).also { user.devices += it }
    @Synchronized fun newUser(): User = User(UUID.randomUUID().toString()).also { users += it }

    // ---- HTTP ----
    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = ex.requestBody.readBytes().decodeToString()
        requests += "${ex.requestMethod} $path"
        println("backend stand-in: ${ex.requestMethod} $path")
        try {
            when (path) {
                "/v1/config" -> reply(ex, AppConfigResponse.serializer(), AppConfigResponse(supportEmail = "support@vpnstore.example"))
                "/v1/countries" -> reply(ex, ListSerializer(Country.serializer()), countries)
                "/v1/auth/challenge" -> {
                    read(body, PubKey.serializer())
                    reply(ex, Nonce.serializer(), Nonce(newChallenge()))
                }
                "/v1/auth/verify" -> verify(ex, read(body, VerifyReq.serializer()))
                else -> {
                    val (user, device) = tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
                        ?.takeIf { !it.second.revoked } ?: return fail(ex, 401, "unauthorized")
                    authed(ex, path, query, body, user, device)
                }
            }
        } catch (e: Exception) {
            fail(ex, 400, "bad request: ${e.message}")
        }
    }

    private fun authed(ex: HttpExchange, path: String, query: Map<String, String>, body: String, user: User, device: Device) {
        val now = System.currentTimeMillis()
        when {
            path == "/v1/subscription" -> reply(ex, EntitlementSnapshot.serializer(), snapshot(user, now))
            path == "/v1/requisites" -> reply(ex, PaymentRequisites.serializer(), requisites)
            path == "/v1/qr/intent" -> {
                read(body, QrIntentRequest.serializer())
                val p = Payment("PAY-" + randomCode(6), user, QrStatus.PENDING_INTENT, now + 15 * 60_000L)
                payments[p.code] = p
                reply(ex, QrIntentResponse.serializer(), QrIntentResponse(p.code, requisites.amountRub, requisites, p.expiresAt))
            }
            path == "/v1/qr/claim" -> {
                val p = payments[read(body, QrClaimRequest.serializer()).paymentCode]?.takeIf { it.user === user }
                    ?: return fail(ex, 404, "payment not found")
                if (p.status == QrStatus.PENDING_INTENT) p.status = QrStatus.PENDING
                reply(ex, QrStatusResponse.serializer(), QrStatusResponse(p.code, p.status))
            }
            path == "/v1/qr/status" -> {
                val p = payments[query["code"]]?.takeIf { it.user === user } ?: return fail(ex, 404, "payment not found")
                reply(ex, QrStatusResponse.serializer(), QrStatusResponse(p.code, p.status))
            }
            path == "/v1/redeem" -> {
                val code = read(body, RedeemRequest.serializer()).code
                val days = redeemable[code]
                val r = when {
                    days == null -> RedeemResponse(false, "not_found")
                    redeemedBy[code] != null && redeemedBy[code] !== user -> RedeemResponse(false, "already_redeemed_by_other")
                    else -> {
                        redeemedBy[code] = user
                        user.paidUntil = maxOf(user.paidUntil ?: 0, now) + days * DAY
                        RedeemResponse(true, days = days, paidUntilEpochMs = user.paidUntil)
                    }
                }
                reply(ex, RedeemResponse.serializer(), r)
            }
            path == "/v1/recovery/status" -> reply(ex, RecoveryStatusResponse.serializer(), RecoveryStatusResponse(user.recoveryCode != null))
            path == "/v1/recovery/code" -> {
                val reissued = user.recoveryCode != null
                user.recoveryCode = "REC-" + randomCode(8)
                reply(ex, RecoveryCodeResponse.serializer(), RecoveryCodeResponse(user.recoveryCode!!, reissued))
            }
            path == "/v1/recovery/claim" -> {
                val code = read(body, RecoveryClaimRequest.serializer()).code
                val owner = users.firstOrNull { it.recoveryCode == code && it !== user }
                    ?: return reply(ex, RecoveryClaimResponse.serializer(), RecoveryClaimResponse(false, "not_found"))
                user.devices -= device
                owner.devices += device
                reply(ex, RecoveryClaimResponse.serializer(), RecoveryClaimResponse(true, token = newToken(owner, device)))
            }
            path == "/v1/link/start" -> {
                val l = Link("LNK-" + randomCode(6), user, device, now + linkTtlMs)
                links[l.code] = l
                reply(ex, LinkStartResponse.serializer(), LinkStartResponse(l.code, "$url/link/${l.code}", l.expiresAt))
            }
            path == "/v1/link/status" -> {
                val l = links[read(body, LinkStatusRequest.serializer()).code]?.takeIf { it.device === device }
                    ?: return fail(ex, 404, "link not found")
                if (l.state == "pending" && now > l.expiresAt) l.state = "expired"
                val token = if (l.state == "confirmed") newToken(user, device) else null
                reply(ex, LinkStatusResponse.serializer(), LinkStatusResponse(l.state, token, l.email))
            }
            path == "/v1/devices" -> reply(ex, DevicesResponse.serializer(), DevicesResponse(
                devices = user.devices.filter { !it.revoked }.map { DeviceKeyDto(it.id, it.platform, "2026-01-01", isCurrent = it === device) },
                limit = LIMIT, baseLimit = LIMIT,
                slot = DeviceSlotOffer(available = (user.paidUntil ?: 0) > now, priceRub = 100, fullPriceRub = 150, remainingDays = 20, periodDays = 30),
            ))
            path.startsWith("/v1/devices/") && path.endsWith("/revoke") -> {
                val id = URLDecoder.decode(path.removePrefix("/v1/devices/").removeSuffix("/revoke"), "UTF-8")
                val target = user.devices.firstOrNull { it.id == id }
                val r = when {
                    target == null -> RevokeDeviceResponse(false, "device_not_found")
                    target === device -> RevokeDeviceResponse(false, "is_current")
                    target.revoked -> RevokeDeviceResponse(false, "revoked")
                    else -> { target.revoked = true; RevokeDeviceResponse(true) }
                }
                reply(ex, RevokeDeviceResponse.serializer(), r)
            }
            path == "/v1/referral/info" -> reply(ex, ReferralInfoResponse.serializer(), ReferralInfoResponse(user.referralCode, user.invited, user.bonusDays))
            path == "/v1/referral/attach" -> {
                val code = read(body, AttachReferrerRequest.serializer()).code
                val referrer = users.firstOrNull { it.referralCode.equals(code, ignoreCase = true) }
                val r = when {
                    referrer === user -> AttachReferrerResponse(false, "self")
                    referrer == null -> AttachReferrerResponse(false, "not_found")
                    user.referredBy != null && user.referredBy !== referrer -> AttachReferrerResponse(false, "already_other")
                    else -> {
                        if (user.referredBy == null) { referrer.invited++; referrer.bonusDays += 7 }
                        user.referredBy = referrer
                        AttachReferrerResponse(true)
                    }
                }
                reply(ex, AttachReferrerResponse.serializer(), r)
            }
            path == "/v1/connect/challenge" -> reply(ex, Nonce.serializer(), Nonce(newChallenge()))
            path == "/v1/connect" -> {
                val req = read(body, ConnectRequest.serializer())
                if (!challenges.remove(req.popNonce) ||
                    !verifySig(device.pubkey, AuthProtocol.connectMessage(origin, req.popNonce, req.clientPublicKey), req.popSignature)
                ) return fail(ex, 403, "bad signature")
                val r = when {
                    (user.paidUntil ?: 0) < now -> ConnectResponse(ConnectState.DENIED, reason = "no_entitlement")
                    countries.none { it.code == req.countryCode && it.enabled } -> ConnectResponse(ConnectState.DENIED, reason = "country_disabled")
                    else -> { user.connectPolls = 0; user.servers += req.countryCode; ConnectResponse(ConnectState.PENDING, retryAfterMs = 50) }
                }
                reply(ex, ConnectResponse.serializer(), r)
            }
            path == "/v1/connect/status" -> {
                val country = query["country"].orEmpty()
                val r = if (country !in user.servers) ConnectResponse(ConnectState.DENIED, reason = "not_requested")
                else if (user.connectPolls++ < 1) ConnectResponse(ConnectState.PENDING, retryAfterMs = 50)
                else ConnectResponse(ConnectState.READY, server = serverParams(country, now))
                reply(ex, ConnectResponse.serializer(), r)
            }
            path == "/v1/disconnect" -> reply(ex, DisconnectResponse.serializer(), DisconnectResponse(user.servers.remove(read(body, DisconnectRequest.serializer()).countryCode)))
            else -> fail(ex, 404, "not found")
        }
    }

    private fun verify(ex: HttpExchange, req: VerifyReq) {
        if (!challenges.remove(req.nonce) || !verifySig(req.devicePubkey, AuthProtocol.authMessage(origin, req.nonce), req.signature)) {
            return fail(ex, 401, "bad signature")
        }
        val user = users.firstOrNull { u -> u.devices.any { it.pubkey == req.devicePubkey } } ?: newUser()
        val device = user.devices.firstOrNull { it.pubkey == req.devicePubkey }
            ?: Device(req.deviceId, req.devicePubkey, req.platform).also { user.devices += it }
        if (device.revoked) return fail(ex, 401, "device revoked")
        reply(ex, AuthToken.serializer(), AuthToken(newToken(user, device), user.id, device.id))
    }

    private fun snapshot(user: User, now: Long) = EntitlementSnapshot(
        status = when (val until = user.paidUntil) { null -> SubscriptionStatus.NONE; else -> if (until >= now) SubscriptionStatus.ACTIVE else SubscriptionStatus.EXPIRED },
        paidUntilEpochMs = user.paidUntil,
        deviceLimit = LIMIT,
        source = "qr",
    )

    private fun serverParams(country: String, now: Long) = ServerParams(
        serverId = "srv-$country",
        countryCode = country,
        endpoint = "127.0.0.1",
        port = 51820,
        serverPublicKey = Base64.getEncoder().encodeToString(ByteArray(32).also(rng::nextBytes)),
        clientAddresses = listOf("10.8.0.${2 + users.size}/32"),
        obfuscation = AwgObfuscation(jc = 4, jmin = 40, jmax = 70, s1 = 15, s2 = 20, h1 = 1L, h2 = 2L, h3 = 3L, h4 = 4L),
        expiresAtEpochMs = now + DAY,
    )

    private fun verifySig(pubkeyB64: String, message: String, sigB64: String): Boolean = runCatching {
        val signer = Ed25519Signer()
        signer.init(false, Ed25519PublicKeyParameters(Base64.getDecoder().decode(pubkeyB64), 0))
        val bytes = message.encodeToByteArray()
        signer.update(bytes, 0, bytes.size)
        signer.verifySignature(Base64.getDecoder().decode(sigB64))
    }.getOrDefault(false)

    private fun newChallenge() = randomCode(16).also { challenges += it }
    private fun newToken(user: User, device: Device) = UUID.randomUUID().toString().also { tokens[it] = user to device }
    private fun randomCode(n: Int) = (1..n).map { ALPHABET[rng.nextInt(ALPHABET.length)] }.joinToString("")

    private fun <T> read(body: String, s: KSerializer<T>): T = felsJson.decodeFromString(s, body)

    private fun <T> reply(ex: HttpExchange, s: KSerializer<T>, value: T) = send(ex, 200, felsJson.encodeToString(s, value))
    private fun fail(ex: HttpExchange, status: Int, text: String) = send(ex, status, """{"error":"$text"}""")

    private fun send(ex: HttpExchange, status: Int, text: String) {
        val bytes = text.encodeToByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        // one exchange a connection: no keep-alive reuse between the JDK server and OkHttp
        ex.responseHeaders.add("Connection", "close")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private companion object {
        const val DAY = 86_400_000L
        const val LIMIT = 3
        const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}
