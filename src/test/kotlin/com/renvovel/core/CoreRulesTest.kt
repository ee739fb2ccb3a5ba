/*
 * Checks the core client rules: how a cached entitlement becomes an access decision, how the
 * entitlement gate and the auth manager fall back when calls fail, how the connect service handles
 * each provisioning reply, and what JSON the sing-box config builder emits. It also covers helpers
 * for origins, stats labels and keys. Network calls go to ScriptedApi, whose replies and counters
 * each test sets, while MemStore and MemTokens keep state in plain fields so assertions can read
 * what was saved. Signatures made with the shared Ed25519 seed are checked by the local verify
 * helper through BouncyCastle, apart from the code under test.
 */
package com.renvovel.core

import com.renvovel.core.billing.AccessDecision
import com.renvovel.core.billing.AccessState
import com.renvovel.core.billing.ConnectRequest
import com.renvovel.core.billing.ConnectResponse
import com.renvovel.core.billing.ConnectState
import com.renvovel.core.billing.EntitlementCache
import com.renvovel.core.billing.EntitlementProvider
import com.renvovel.core.billing.EntitlementSnapshot
import com.renvovel.core.billing.Entitlements
import com.renvovel.core.billing.ServerParams
import com.renvovel.core.client.AuthManager
import com.renvovel.core.client.ConnectService
import com.renvovel.core.client.DefaultEntitlementGate
import com.renvovel.core.client.DeviceIdentity
import com.renvovel.core.client.EntitlementStore
import com.renvovel.core.client.TokenStore
import com.renvovel.core.client.WgKeyGen
import com.renvovel.core.client.WgKeyPair
import com.renvovel.core.config.SingBoxConfigBuilder
import com.renvovel.core.model.AwgObfuscation
import com.renvovel.core.model.Profile
import com.renvovel.core.model.ServerHop
import com.renvovel.core.net.AuthProtocol
import com.renvovel.core.net.AuthToken
import com.renvovel.core.net.FelsApi
import com.renvovel.core.net.FelsApiException
import com.renvovel.core.net.ServerOrigin
import com.renvovel.core.stats.ConnStats
import com.renvovel.crypto.Ed25519DeviceKey
import com.renvovel.crypto.WgKeyGenJvm
import com.renvovel.engine.VpnEngine
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the core jobs rest on (no Android). */
class CoreRulesTest {
    /**
     * Offline grace added after paid-until: with paid 100 the grace window ends at 100 + 1_000 =
     * 1_100.
     */
    private val grace = 1_000L
    private fun cache(paid: Long?, graceUntil: Long? = null) =
        EntitlementCache(EntitlementSnapshot(paidUntilEpochMs = paid, graceUntilEpochMs = graceUntil), grace)

    @Test fun entitlementRules() {
        // With no paid time at all, access is denied with no end date, even online.
        assertEquals(AccessDecision(AccessState.DENIED, "no_entitlement"), Entitlements.decide(cache(null), 5, true))
        // Paid-until is inclusive: now equal to 100 is still allowed.
        assertEquals(AccessState.ALLOWED, Entitlements.decide(cache(100), 100, true).state)
        // A grace time later than paid-until (150 against 100) becomes the effective end.
        assertEquals(150L, Entitlements.decide(cache(100, 150), 120, true).effectiveUntilEpochMs)
        // Online, one millisecond past paid-until is denied as expired, and 100 is kept as the
        // end.
        assertEquals(AccessDecision(AccessState.DENIED, "expired", 100), Entitlements.decide(cache(100), 101, true))
        // Offline at the same moment, the stale cache still counts until 100 + 1_000 = 1_100.
        assertEquals(AccessDecision(AccessState.OFFLINE_GRACE, "offline_stale_cache", 1_100), Entitlements.decide(cache(100), 101, false))
        // At 1_101 the offline grace has run out too.
        assertEquals(AccessState.DENIED, Entitlements.decide(cache(100), 1_101, false).state)
    }

    /**
     * Entitlement store held in one field, so the test can read what the gate saved.
     */
    private class MemStore(var saved: EntitlementCache? = null) : EntitlementStore {
        override fun load() = saved
        override fun save(cache: EntitlementCache) { saved = cache }
    }

    @Test fun gateStampsFreshFetchAndFallsBackToCache() = runBlocking {
        val store = MemStore()
        var fail = false
        val gate = DefaultEntitlementGate(object : EntitlementProvider {
            // Setting fail makes every later fetch throw.
            override suspend fun fetch(): EntitlementSnapshot = if (fail) error("offline") else EntitlementSnapshot(paidUntilEpochMs = 100)
        }, store, { 0 }, offlineGraceMs = 50)
        // A fetch at 90 with paid-until 100 is allowed, and the saved snapshot is stamped with the
        // refresh time 90.
        assertEquals(AccessState.ALLOWED, gate.refresh(90).state)
        assertEquals(90L, store.saved!!.snapshot.fetchedAtEpochMs)
        fail = true
        // With the fetch failing, refresh falls back to the saved entry: 120 is past 100 but
        // within offlineGraceMs 50 (until 150), so OFFLINE_GRACE.
        assertEquals(AccessState.OFFLINE_GRACE, gate.refresh(120).state)
        // The test expects currentAccess on the same saved entry at 120 to give DENIED, unlike the
        // failed refresh.
        assertEquals(AccessState.DENIED, gate.currentAccess(120).state)
    }

    /** FelsApi whose every call fails unless a test scripts it. */
    private open class ScriptedApi : FelsApi {
        override suspend fun appConfig() = TODO()
        override suspend fun countries() = TODO()
        /**
         * Fixed nonce, which the auth test uses to rebuild the signed message.
         */
        override suspend fun authChallenge(devicePubkey: String) = "nonce-1"
        /**
         * The counter goes up before the string is built, so tokens run tok-1, tok-2, and so on;
         * the last signature is kept for checking.
         */
        override suspend fun authVerify(devicePubkey: String, platform: String, deviceId: String, nonce: String, signature: String) =
            AuthToken("tok-${++verifies}", "u", deviceId).also { verifiedSignature = signature }
        override suspend fun devices(token: String) = TODO()
        override suspend fun revokeDevice(token: String, deviceId: String) = TODO()
        override suspend fun subscription(token: String) = TODO()
        override suspend fun redeem(token: String, code: String) = TODO()
        override suspend fun requisites(token: String) = TODO()
        override suspend fun qrIntent(token: String, purpose: String) = TODO()
        override suspend fun qrStatus(token: String, paymentCode: String) = TODO()
        override suspend fun qrClaim(token: String, paymentCode: String, payerHint: String?) = TODO()
        override suspend fun linkStart(token: String) = TODO()
        override suspend fun linkStatus(token: String, code: String) = TODO()
        override suspend fun referralInfo(token: String) = TODO()
        override suspend fun attachReferrer(token: String, code: String) = TODO()
        override suspend fun recoveryCode(token: String) = TODO()
        override suspend fun recoveryStatus(token: String) = TODO()
        override suspend fun recoveryClaim(token: String, code: String) = TODO()
        /**
         * Fixed connect challenge that the pending branch expects inside the signed message.
         */
        override suspend fun connectChallenge(token: String) = "cc-1"
        override suspend fun connect(token: String, req: ConnectRequest): ConnectResponse { calls++; return connectReply(req) }
        /**
         * Each poll takes the next scripted reply from the front and runs it, so a reply may
         * throw; polling past the end of statusReplies throws NoSuchElementException.
         */
        override suspend fun connectStatus(token: String, countryCode: String): ConnectResponse { polls++; return statusReplies.removeFirst()() }
        override suspend fun disconnect(token: String, countryCode: String) = TODO()
        var verifies = 0
        var verifiedSignature = ""
        var calls = 0
        var polls = 0
        /**
         * The default connect reply is PENDING, so the service goes on to poll connectStatus.
         */
        var connectReply: (ConnectRequest) -> ConnectResponse = { ConnectResponse(ConnectState.PENDING, retryAfterMs = 1) }
        val statusReplies = ArrayDeque<() -> ConnectResponse>()
    }

    /**
     * One random device seed per test instance, shared by the identity and by the signature
     * checks.
     */
    private val seed = Ed25519DeviceKey.generateSeed()
    private val identity = object : DeviceIdentity {
        override fun deviceId() = "dev-1"
        override fun publicKeyBase64() = Ed25519DeviceKey.publicKeyBase64(seed)
        override fun sign(message: ByteArray) = Ed25519DeviceKey.signBase64(seed, message)
    }
    /**
     * Token store in one field; passing a value starts it with a token already saved.
     */
    private class MemTokens(var t: String? = null) : TokenStore {
        override fun token() = t
        override fun save(token: String) { t = token }
        override fun clear() { t = null }
    }

    /**
     * ensureToken signs in once and then reuses tok-1. withAuth retries a 401 once with a new
     * token: tok-1 fails and tok-2 succeeds. A block that always fails gets tok-3 for its one
     * retry, and then the 401 escapes, which leaves three verifies.
     */
    @Test fun authReusesTokenAndReauthenticatesOnceOn401() = runBlocking {
        val api = ScriptedApi()
        val auth = AuthManager(api, identity, MemTokens(), "android", "https://api.example")
        assertEquals("tok-1", auth.ensureToken())
        assertEquals("tok-1", auth.ensureToken())
        // The signed message is built from the origin given to AuthManager and the challenge
        // nonce.
        assertTrue(verify(identity.publicKeyBase64(), AuthProtocol.authMessage("https://api.example", "nonce-1"), api.verifiedSignature))
        val seen = mutableListOf<String>()
        assertEquals("ok", auth.withAuth { t -> seen += t; if (t == "tok-1") throw FelsApiException(401, "") else "ok" })
        assertEquals(listOf("tok-1", "tok-2"), seen)
        // assertThrows takes a plain lambda, so the suspending call needs its own runBlocking.
        val e = assertThrows(FelsApiException::class.java) { runBlocking { auth.withAuth<Unit> { throw FelsApiException(401, "") } } }
        assertEquals(401, e.status)
        assertEquals(3, api.verifies)
    }

    /**
     * h1, s3 and i1 are checked again in the sing-box endpoint; s4 is left at its default.
     */
    private val obf = AwgObfuscation(4, 40, 70, 15, 20, s3 = 5, h1 = 11, h2 = 12, h3 = 13, h4 = 14, i1 = "<b 0x01>")
    private fun server(country: String = "DE") = ServerParams("s1", country, "203.0.113.5", 51820, "spub", clientAddresses = listOf("10.8.0.2/32"), obfuscation = obf, expiresAtEpochMs = 0)
    private val allowed = AccessDecision(AccessState.ALLOWED)
    /**
     * Fixed key pair, so the hop's client key must be priv and the signed connect message must
     * contain pub.
     */
    private val keys = object : WgKeyGen { override fun generate() = WgKeyPair("priv", "pub") }
    /**
     * The token store starts with t; polling runs every 1 ms and stops after timeout ms.
     */
    private fun service(api: ScriptedApi, timeout: Long = 1_000) =
        ConnectService(api, AuthManager(api, identity, MemTokens("t"), "android", "o"), keys, identity, "o", pollIntervalMs = 1, pollTimeoutMs = timeout)

    @Test fun connectServiceBranches() = runBlocking {
        val denied = ScriptedApi()
        // A denied decision returns before any network call, so no connect is counted.
        assertEquals(ConnectService.Result.Denied("no_entitlement"), service(denied).connect("DE", "n", AccessDecision(AccessState.DENIED)))
        assertEquals(0, denied.calls)

        val ready = ScriptedApi().apply { connectReply = { ConnectResponse(ConnectState.READY, server = server()) } }
        // READY on the first connect builds a profile at once: one AmneziaWg hop with the
        // generated private key, tagged awg- plus the country code.
        val r = service(ready).connect("DE", "Германия", allowed) as ConnectService.Result.Ready
        assertEquals("priv", (r.profile.hops.single() as ServerHop.AmneziaWg).clientPrivateKey)
        assertEquals("awg-DE", r.profile.hops.single().tag)

        val pending = ScriptedApi().apply {
            // The proof-of-possession signature covers origin o, challenge cc-1 and the new client
            // public key pub.
            connectReply = { req ->
                assertTrue(verify(identity.publicKeyBase64(), AuthProtocol.connectMessage("o", "cc-1", "pub"), req.popSignature))
                ConnectResponse(ConnectState.PENDING, retryAfterMs = 5)
            }
            // One more PENDING poll, then READY, which makes two polls in all.
            statusReplies += { ConnectResponse(ConnectState.PENDING, retryAfterMs = 5) }
            statusReplies += { ConnectResponse(ConnectState.READY, server = server()) }
        }
        assertTrue(service(pending).connect("DE", "n", allowed) is ConnectService.Result.Ready)
        assertEquals(2, pending.polls)

        // Four polls that each throw give Failed with that error's message, and the count shows no
        // fifth poll.
        val flaky = ScriptedApi().apply { repeat(4) { statusReplies += { error("net down") } } }
        assertEquals(ConnectService.Result.Failed("net down"), service(flaky).connect("DE", "n", allowed))
        assertEquals(4, flaky.polls)

        // Always PENDING with a 10 ms timeout ends in provision_timeout; far more replies are
        // queued than a 10 ms window can use.
        val slow = ScriptedApi().apply { repeat(100) { statusReplies += { ConnectResponse(ConnectState.PENDING) } } }
        assertEquals(ConnectService.Result.Failed("provision_timeout"), service(slow, timeout = 10).connect("DE", "n", allowed))

        // READY without server parameters is a failure, not a profile.
        val bare = ScriptedApi().apply { connectReply = { ConnectResponse(ConnectState.READY) } }
        assertEquals(ConnectService.Result.Failed("no_server_params"), service(bare).connect("DE", "n", allowed))
    }

    /**
     * Both lookups throw NullPointerException when the key is missing, which fails the test.
     */
    private fun obj(o: JsonObject, k: String) = o[k]!!.jsonObject
    private fun arr(o: JsonObject, k: String) = o[k]!!.jsonArray.map { it.jsonObject }

    @Test fun singBoxConfig() {
        val awg = server().let { com.renvovel.core.billing.DefaultProfileAssembler.assemble(allowed, it, "priv", "n")!!.hops.single() }
        val vless = ServerHop.Vless("vless-1", "vl.example", 443, "uuid", realityPublicKey = "rk", sni = "sni.example")
        val chain = Profile("p", "n", listOf(vless, awg))
        val c = SingBoxConfigBuilder.build(chain, ruDirect = true, geoipRuPath = "/g.srs", directDnsServer = "local")
        // In the chain vless then AWG, the vless outbound's detour names the AWG hop, and the AWG
        // endpoint has no detour of its own.
        assertEquals("awg-DE", arr(c, "outbounds").single { it["tag"]!!.jsonPrimitive.content == "vless-1" }["detour"]!!.jsonPrimitive.content)
        val ep = arr(c, "endpoints").single()
        assertNull(ep["detour"])
        assertEquals("11", ep["h1"]!!.jsonPrimitive.content)
        assertEquals("5", ep["s3"]!!.jsonPrimitive.content)
        assertNull(ep["s4"])
        assertEquals("<b 0x01>", ep["i1"]!!.jsonPrimitive.content)
        // Routing ends at the first hop of the chain.
        assertEquals("vless-1", obj(c, "route")["final"]!!.jsonPrimitive.content)
        // With ruDirect, one DNS rule points to dns-direct, and the last DNS server takes the type
        // given as directDnsServer.
        assertEquals("dns-direct", arr(obj(c, "dns"), "rules").single()["server"]!!.jsonPrimitive.content)
        assertEquals("local", arr(obj(c, "dns"), "servers").last()["type"]!!.jsonPrimitive.content)
        val rules = arr(obj(c, "route"), "rules")
        // One route rule matches the AWG server's own address as a /32, and another uses the rule
        // set built from geoipRuPath.
        assertTrue(rules.any { it["ip_cidr"]?.jsonArray?.single()?.jsonPrimitive?.content == "203.0.113.5/32" })
        assertTrue(rules.any { it["rule_set"] != null })
        assertEquals("/g.srs", arr(obj(c, "route"), "rule_set").single()["path"]!!.jsonPrimitive.content)
        // Without socksPort the inbound is tun, and without a controller clash_api is an empty
        // object.
        assertEquals("tun", arr(c, "inbounds").single()["type"]!!.jsonPrimitive.content)
        assertTrue(obj(obj(c, "experimental"), "clash_api").isEmpty())

        // Without ruDirect there are no DNS rules and no rule sets, the last DNS server is the
        // builder's fixed default, the inbound becomes mixed for the socks port, and clash_api
        // carries the controller address.
        val plain = SingBoxConfigBuilder.build(Profile("p", "n", listOf(awg)), socksPort = 2080, clashController = "127.0.0.1:9090", clashSecret = "s")
        assertNull(obj(plain, "dns")["rules"])
        assertNull(obj(plain, "route")["rule_set"])
        assertEquals("77.88.8.8", arr(obj(plain, "dns"), "servers").last()["server"]!!.jsonPrimitive.content)
        assertEquals("mixed", arr(plain, "inbounds").single()["type"]!!.jsonPrimitive.content)
        assertEquals("127.0.0.1:9090", obj(obj(plain, "experimental"), "clash_api")["external_controller"]!!.jsonPrimitive.content)
        // ruDirect without a geoip path adds no rule_set.
        val noGeo = SingBoxConfigBuilder.build(Profile("p", "n", listOf(awg)), ruDirect = true)
        assertNull(obj(noGeo, "route")["rule_set"])
        // An empty DNS list still leaves exactly one DNS server, and its tag is the one named as
        // final.
        val noDns = obj(SingBoxConfigBuilder.build(Profile("p", "n", listOf(awg), dns = emptyList())), "dns")
        assertEquals(arr(noDns, "servers").map { it["tag"]!!.jsonPrimitive.content }, listOf(noDns["final"]!!.jsonPrimitive.content))
    }

    @Test fun originStatsAndKeys() {
        // Canonical form trims spaces, lowercases scheme and host, drops the https default port
        // 443, and drops path, query and fragment.
        assertEquals("https://api.example", ServerOrigin.canonical(" HTTPS://Api.Example:443/v1/?q#f "))
        // A non-default port stays, and a trailing slash is removed.
        assertEquals("http://h:8080", ServerOrigin.canonical("http://h:8080/"))
        // 1_999 showing as 1.9 and not 2.0 means the decimal is cut off, not rounded;
        // 2_500_000_000 as 2.5 means byte sizes step by 1000; negative counts show as zero.
        assertEquals("1.9 КБ/с", ConnStats.humanSpeed(1_999))
        assertEquals("0 Б", ConnStats.humanBytes(-5))
        assertEquals("2.5 ГБ", ConnStats.humanBytes(2_500_000_000))
        // A ping of -1 means no reply and zero bars; 120 ms gets three bars.
        assertEquals("нет отклика" to 0, ConnStats.quality(-1) to ConnStats.qualityBars(-1))
        assertEquals("хорошее" to 3, ConnStats.quality(120) to ConnStats.qualityBars(120))

        // A signature from the device seed must verify with its public key and fail once one
        // letter of the message changes.
        val msg = "hello".encodeToByteArray()
        assertTrue(verify(Ed25519DeviceKey.publicKeyBase64(seed), "hello", Ed25519DeviceKey.signBase64(seed, msg)))
        assertFalse(verify(Ed25519DeviceKey.publicKeyBase64(seed), "hellO", Ed25519DeviceKey.signBase64(seed, msg)))

        // Generated private keys must be clamped as X25519 requires: the low three bits of byte 0
        // are cleared, and byte 31 has its top bit clear and bit 6 set. The public key must match
        // the one derived from the private key.
        val wg = WgKeyGenJvm.generate()
        assertEquals(0, wg.privateKey[0].toInt() and 7)
        assertEquals(0x40, wg.privateKey[31].toInt() and 0xC0)
        assertArrayEquals(WgKeyGenJvm.publicFromPrivate(wg.privateKey), wg.publicKey)
        // Starting the engine with a profile that has no hops throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { VpnEngine().start(Profile("p", "n", listOf())) }
    }

    /**
     * Verifies an Ed25519 signature with BouncyCastle directly, taking the message as UTF-8 and
     * the key and signature as standard Base64.
     */
    private fun verify(pub: String, message: String, sig: String): Boolean {
        val v = Ed25519Signer()
        // init(false, …) puts the signer in verify mode; the 32-byte key is read from offset 0.
        v.init(false, Ed25519PublicKeyParameters(Base64.getDecoder().decode(pub), 0))
        val b = message.encodeToByteArray()
        v.update(b, 0, b.size)
        return v.verifySignature(Base64.getDecoder().decode(sig))
    }
}
