/*
 * Exercises PaidController and AndroidPaidClient against the test backend: subscription phase,
 * country selection, code redeem, payment claims, device linking, revoke, referrals, error texts
 * and the epoch guard. The controller's jobs run in a scope on Dispatchers.Main, so they move only
 * while the local waitUntil drains the main looper. Tests trigger a controller call and poll its
 * public fields (phase, busy, error, redeemOk, linkState, …) until they settle. A few tests call
 * the client's billing API or FlavorProfile.reprovision directly.
 */
package com.renvovel.android.paid

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renvovel.android.FlavorProfile
import com.renvovel.android.PaidProfileStore
import com.renvovel.android.TestHost
import com.renvovel.core.billing.PurchaseIntent
import com.renvovel.core.billing.QrStatus
import com.renvovel.core.net.FelsApiException
import com.renvovel.stubs.BackendStandIn
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The rules and branches PaidController's jobs rest on, against the backend stand-in. */
@RunWith(AndroidJUnit4::class)
class PaidControllerTest {
    private lateinit var backend: BackendStandIn
    /**
     * The SupervisorJob keeps one failed job from cancelling the others. Dispatchers.Main makes
     * the jobs run on the Robolectric main looper.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var ctl: PaidController

    @Before fun setUp() {
        backend = TestHost.start()
        ctl = PaidController(TestHost.ctx, scope)
    }

    /**
     * The controller is closed first, then the scope is cancelled, then the backend is closed.
     */
    @After fun tearDown() { ctl.close(); scope.cancel(); backend.close() }

    /**
     * Each round moves the main looper 100 ms on and sleeps 10 ms of real time. The deadline is in
     * real time, and a timeout reports the controller's error and phase.
     */
    private fun waitUntil(what: String, ms: Long = 15_000, cond: () -> Boolean) {
        val end = System.nanoTime() + ms * 1_000_000
        while (!cond()) {
            check(System.nanoTime() < end) { "timed out: $what (error=${ctl.error}, phase=${ctl.phase})" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /**
     * A refresh counts as done once busy drops back to false.
     */
    private fun refreshed() { ctl.refresh(); waitUntil("refresh") { !ctl.busy } }

    @Test fun refreshGivesActiveAfterGrantAndKeepsAnEnabledSelection() {
        TestHost.paidUser(backend)
        refreshed()
        assertEquals(PaidPhase.ACTIVE, ctl.phase)
        // The countries come back in the backend's order.
        assertEquals(listOf("DE", "NL"), ctl.countries.map { it.code })
        ctl.selected = ctl.countries[1]
        refreshed()
        assertEquals("NL", ctl.selected?.code)
        // Disables NL on the backend. The next refresh must drop the now-disabled selection and
        // fall back to DE.
        backend.countries[1] = backend.countries[1].copy(enabled = false)
        refreshed()
        assertEquals("DE", ctl.selected?.code)
    }

    @Test fun redeemReasonsAndBlankCode() {
        refreshed()
        val before = backend.requests.size
        // A blank code is refused at once: busy never turns on and no request reaches the backend.
        ctl.redeem("   ")
        assertFalse(ctl.busy)
        assertEquals(before, backend.requests.size)

        ctl.redeem("flow-none")
        waitUntil("not found") { ctl.error != null }
        assertEquals("Такого кода нет — проверьте, не перепутана ли буква", ctl.error)

    }

    /**
     * Runs one payment end to end. It refreshes, opens a purchase, and has the backend settle the
     * intent's payment code with the given status. It then claims the payment and returns the
     * controller once the claim is done.
     */
    private fun pay(status: QrStatus): PaidController {
        refreshed()
        ctl.beginPurchase()
        waitUntil("payment phase") { ctl.phase == PaidPhase.PAYMENT }
        backend.settlePayment(ctl.intent!!.paymentCode, status)
        ctl.confirmPaid()
        waitUntil("claim settled") { !ctl.busy }
        return ctl
    }

    @Test fun confirmPaidConfirmedRefreshes() {
        pay(QrStatus.CONFIRMED)
        // CONFIRMED must lead on to a refresh that ends in ACTIVE.
        waitUntil("active") { ctl.phase == PaidPhase.ACTIVE }
        assertEquals(QrStatus.CONFIRMED, ctl.payStatus)
    }

    @Test fun confirmPaidRejectedAndExpired() {
        assertEquals("Платёж отклонён — проверьте код/сумму", pay(QrStatus.REJECTED).error)
        // The notice is cleared so the second payment's error is not the first one left over.
        ctl.dismissNotice()
        assertEquals("Код оплаты истёк — создайте новый", pay(QrStatus.EXPIRED).error)
    }

    @Test fun connectPaidDeniedWhenUnpaid() {
        refreshed()
        ctl.selected = com.renvovel.core.billing.Country("DE", "Германия", "Germany", enabled = true)
        var ready = false
        ctl.connectPaid { ready = true }
        // The controller must not mark the user as paid, call back or save a profile while the
        // subscription is inactive.
        waitUntil("connect") { !ctl.provisioning }
        assertFalse(ready)
        assertEquals(PaidPhase.PAYWALL, ctl.phase)
        assertEquals("Подписка неактивна — продлите её", ctl.error)
        assertFalse(PaidProfileStore.isReady(TestHost.ctx))
    }

    @Test fun ruDirectPersistsAndRoutesTheNextConnect() {
        TestHost.paidUser(backend)
        refreshed()
        ctl.setRu(true)
        // A second controller reads the flag as set, so setRu stores it rather than keeping it in
        // memory only.
        assertTrue(PaidController(TestHost.ctx, scope).ruDirect)
        var ready: String? = null
        ctl.connectPaid { ready = it }
        waitUntil("ready") { ready != null }
        val config = PaidProfileStore.configJson(TestHost.ctx)!!
        // The next config must carry the direct-routing rules: a domain suffix, the geoip-ru set
        // and a local DNS server.
        assertTrue(config.contains("\".xn--p1ai\""))
        assertTrue(config.contains("\"geoip-ru\""))
        assertTrue(config.contains("\"type\": \"local\""))
    }

    @Test fun startLinkConfirmedAndExpired() {
        TestHost.paidUser(backend)
        var opened: String? = null
        ctl.startLink { opened = it }
        waitUntil("waiting") { ctl.linkState == "waiting" }
        // The URL passed to the callback is the same one the controller exposes.
        assertEquals(opened, ctl.linkUrl)
        backend.confirmLink(backend.lastLinkCode()!!, "me@example.org")
        waitUntil("done") { ctl.linkState == "done" }
        assertEquals("Устройство привязано к me@example.org", ctl.redeemOk)

        // With a 1 ms TTL, the link code expires before it can be confirmed. The flow must return
        // to idle with an expiry message.
        backend.linkTtlMs = 1
        ctl.startLink { }
        waitUntil("expired") { ctl.error != null }
        assertEquals("idle", ctl.linkState)
        assertEquals("Код привязки истёк. Нажмите «Добавить устройство» ещё раз.", ctl.error)
    }

    @Test fun revokeAndReferrerReasons() {
        TestHost.paidUser(backend)
        ctl.loadAccountInfo()
        waitUntil("devices") { ctl.devices.isNotEmpty() }
        // The only device at this point is the current one, which cannot be revoked.
        ctl.revokeDevice(ctl.devices.single().deviceId)
        waitUntil("revoke") { ctl.error != null }
        assertEquals("Текущее устройство нельзя отвязать", ctl.error)
        ctl.revokeDevice("nope")
        waitUntil("revoke 2") { ctl.error == "Устройство не найдено — обновите список" }

        // The referrer checks are made in order: own code, unknown code, first valid code
        // accepted, then a different second code refused.
        ctl.attachReferrer(ctl.referral!!.code)
        waitUntil("self") { ctl.error == "Нельзя ввести свой код" }
        ctl.attachReferrer("REF-NONE")
        waitUntil("not found") { ctl.error == "Такого кода нет" }
        val a = backend.newUser()
        val b = backend.newUser()
        ctl.attachReferrer(a.referralCode)
        waitUntil("attached") { ctl.redeemOk == "Код друга принят" }
        ctl.attachReferrer(b.referralCode)
        waitUntil("other") { ctl.error == "Вы уже прикреплены к другому пригласившему" }
    }

    @Test fun errorTexts() {
        // Maps HTTP status codes to user texts without any request being made.
        assertEquals("Сервер не принял устройство — попробуйте переустановить приложение", ctl.errText(FelsApiException(401, "")))
        assertEquals("Сервер не нашёл нужный адрес — вероятно, приложение устарело", ctl.errText(FelsApiException(404, "")))
        assertEquals("Сервер занят — попробуйте через минуту", ctl.errText(FelsApiException(429, "")))
        assertEquals("На сервере сбой — мы уже видим это в логах, попробуйте позже", ctl.errText(FelsApiException(503, "")))
        // With the backend closed the request fails to connect, and the controller shows the
        // network message.
        backend.close()
        refreshed()
        assertEquals("Не удалось связаться с сервером — проверьте интернет", ctl.error)
    }

    @Test fun resultOfAnOlderEpochChangesNothing() {
        TestHost.paidUser(backend)
        refreshed()
        var ready = false
        ctl.connectPaid { ready = true }
        waitUntil("connect sent") { "POST /v1/connect" in backend.requests }
        // Bumps the epoch after connect was sent. Every later result of that job belongs to an
        // older epoch and must change nothing.
        ctl.epoch++
        waitUntil("server ready") { backend.requests.count { it == "GET /v1/connect/status" } == 2 }
        // Twenty more rounds, 2 seconds of looper time, give any late callback the chance to run
        // before the asserts.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(10) }
        assertFalse(ready)
        assertNull(PaidProfileStore.configJson(TestHost.ctx))

        backend.makeRedeemable("FLOW-LATE", 3)
        ctl.redeem("FLOW-LATE")
        // Bumps the epoch right after the redeem starts, so its answer arrives for an older epoch
        // and sets neither redeemOk nor error.
        ctl.epoch++
        waitUntil("request served") { "POST /v1/redeem" in backend.requests }
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(10) }
        assertNull(ctl.redeemOk)
        assertNull(ctl.error)
    }

    @Test fun authSignsInOnceAndReauthenticatesAfterTheTokenIsDropped() = runBlocking {
        val client = AndroidPaidClient.create(TestHost.ctx, backend.url)
        try {
            client.billing.devices()
            client.billing.devices()
            // Two calls share one sign-in, so the token is kept between calls.
            assertEquals(1, backend.requests.count { it == "POST /v1/auth/verify" })
            backend.dropTokens()
            // Once the backend forgets its tokens, the next call must sign in again by itself and
            // still succeed.
            assertEquals(1, client.billing.devices().devices.size)
            assertEquals(2, backend.requests.count { it == "POST /v1/auth/verify" })
        } finally { client.close() }
    }

    @Test fun billingCallsTheAppDoesNotMakeYet() = runBlocking {
        val client = AndroidPaidClient.create(TestHost.ctx, backend.url)
        try {
            val owner = backend.newUser()
            owner.recoveryCode = "REC-OWNER"
            assertFalse(client.billing.recoveryStatus().hasCode)
            assertEquals("+70000000000", client.billing.requisites().sbpPhone)
            val slot = client.billing.beginDeviceSlotPurchase()
            assertTrue(slot is PurchaseIntent.Qr)
            // A newly signed-in device has no subscription yet.
            assertEquals(com.renvovel.core.billing.SubscriptionStatus.NONE, client.billing.sync().status)
            val before = AndroidTokenStore(TestHost.ctx).token()
            assertTrue(client.billing.recoveryClaim("REC-OWNER").ok)
            // A successful recovery claim replaces the stored token and moves this device to the
            // owner's account.
            assertTrue(before != AndroidTokenStore(TestHost.ctx).token())
            assertEquals(1, owner.devices.size)
            assertFalse(client.billing.recoveryClaim("REC-NONE").ok)
        } finally { client.close() }
    }

    @Test fun reprovisionWritesAFreshConfigForTheSavedCountry() = runBlocking {
        TestHost.paidUser(backend)
        // With no saved country there is nothing to reprovision, so the call returns false.
        assertFalse(FlavorProfile.reprovision(TestHost.ctx))
        PaidProfileStore.saveCountry(TestHost.ctx, "NL", "Нидерланды")
        assertTrue(FlavorProfile.reprovision(TestHost.ctx))
        // The new config's hop tag follows the saved country.
        assertTrue(PaidProfileStore.configJson(TestHost.ctx)!!.contains("\"awg-NL\""))
    }
}
