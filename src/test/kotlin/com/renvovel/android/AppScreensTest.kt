/*
 * Drives the app's screens under Robolectric and Compose, one user task per test. Every test gets
 * a fresh backend from TestHost.start in setUp, and some seed it with codes, grants, devices or
 * servers. The test then launches MainActivity, waits for a text by moving the main looper's
 * clock, acts on nodes found by text, and checks the result. The result is checked on the
 * backend's records, on the services or activities the app started, or on the app's stores and
 * shared flags. TestHost.start has to run before launch so that the app reads settings that point
 * at this backend.
 */
package com.renvovel.android

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renvovel.android.bg.AwgVpnService
import com.renvovel.stubs.BackendStandIn
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.renvovel.stubs.CameraStandIn
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** One short test a job, through MainActivity and the screens as the app joins them. */
@RunWith(AndroidJUnit4::class)
class AppScreensTest {
    /**
     * The rule is empty because ActivityScenario launches the activity. The rule is only used to
     * find and act on nodes inside it.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var backend: BackendStandIn
    /**
     * Stays null until launch() sets it, so tearDown closes a scenario only if one was opened.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Also resets settings and shared VPN state, so no test sees what an earlier test left behind.
     */
    @Before fun setUp() { backend = TestHost.start() }
    /**
     * The activity is closed first, while the backend still answers, and the backend after it.
     */
    @After fun tearDown() { scenario?.close(); backend.close() }

    /** Lets the main looper's clock move on, so the app's delays on the main thread fire. */
    private fun tick() = shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))

    private fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }
    /**
     * Polls for up to 10 seconds of real time. Each poll moves the main looper 50 ms on and then
     * looks for any node whose text contains the target, so a match inside a longer text counts.
     */
    private fun waitFor(text: String) = try {
        compose.waitUntil(10_000) { tick(); compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        // On a timeout, the whole semantics tree is printed before the error is rethrown, so the
        // failure shows what the screen held.
        System.err.println(compose.onRoot().printToString())
        throw e
    }

    /**
     * With no grant the backend reports no subscription, so the paywall shows. The tab labels are
     * searched in the unmerged tree because a merged tab node may not expose its label text alone.
     * The visibility flag was set to false by TestHost.start, and the test expects it to be true
     * once the screen shows.
     */
    @Test fun startShowsBottomBarAndPaywallWhenUnpaid() {
        launch()
        waitFor("Подписка не активна")
        listOf("VPN", "Серверы", "Поддержка").forEach { compose.onNodeWithText(it, useUnmergedTree = true).assertExists() }
        assertTrue(UiVisibility.visible.value)
    }

    @Test fun typedCodeActivatesAccess() {
        // The code is registered in upper case but typed in lower case, so the flow must accept
        // either case. The input field is found by its placeholder text.
        backend.makeRedeemable("FLOW-AAAA-BBBB-CCCC", 30)
        launch()
        waitFor("Подписка не активна")
        compose.onNode(hasText("FLOW-XXXX-XXXX-XXXX")).performTextInput("flow-aaaa-bbbb-cccc")
        compose.onNodeWithText("Активировать").performClick()
        waitFor("Подключить")
        compose.onNodeWithText("Код принят: +30 дн.").assertExists()
    }

    @Test fun renewShowsPaymentCode() {
        launch()
        waitFor("Подписка не активна")
        compose.onNodeWithText("Продлить").performClick()
        waitFor("Код оплаты:")
        // The code on screen must equal the one the backend issued last.
        compose.onNodeWithText("Код оплаты: ${backend.lastPaymentCode()}").assertExists()
    }

    @Test fun connectSavesProfileAndAsksHostToConnect() {
        TestHost.paidUser(backend)
        launch()
        waitFor("Подключить")
        compose.onNodeWithText("Подключить").performClick()
        var started: Intent? = null
        // Each read of nextStartedService takes the next start request off the queue, so it is
        // polled until the click's request shows up.
        compose.waitUntil(10_000) { tick(); started = shadowOf(TestHost.ctx as android.app.Application).nextStartedService; started != null }
        assertEquals(AwgVpnService::class.java.name, started?.component?.className)
        // The profile is saved for the country the backend offered, here DE.
        assertEquals("DE" to "Германия", PaidProfileStore.country(TestHost.ctx))
    }

    @Test fun expiryWarningOffersRenewal() {
        // A 3-day grant is short enough to bring up the expiry warning. The first Renew node is
        // clicked because the screen may show more than one.
        TestHost.paidUser(backend, days = 3)
        launch()
        waitFor("Подписка закончится через 3 дн.")
        compose.onAllNodes(hasText("Продлить"))[0].performClick()
        waitFor("Код оплаты:")
    }

    @Test fun disconnectSendsStop() {
        TestHost.paidUser(backend)
        // The VPN state is set before launch so that the first screen already offers Disconnect.
        // The started service is read right after the click, with no wait.
        VpnStatus.set(VpnState.CONNECTED)
        launch()
        waitFor("Отключить")
        compose.onNodeWithText("Отключить").performClick()
        val started = shadowOf(TestHost.ctx as android.app.Application).nextStartedService
        assertEquals(AwgVpnService.ACTION_STOP, started.action)
    }

    @Test fun serversListCountriesAndDeleteDisconnects() {
        TestHost.paidUser(backend)
        // The server is put on the user's record straight on the backend. After the delete the
        // list must be empty again.
        backend.users.single().servers += "DE"
        launch()
        compose.onNodeWithText("Серверы", useUnmergedTree = true).performClick()
        waitFor("Германия")
        compose.onAllNodes(hasText("Удалить"))[0].performClick()
        waitFor("Сервер удалён")
        assertTrue(backend.users.single().servers.isEmpty())
    }

    @Test fun addDialogRedeemsCode() {
        backend.makeRedeemable("FLOW-DDDD-EEEE-FFFF", 7)
        launch()
        waitFor("Подписка не активна")
        compose.onNodeWithText("Серверы", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Добавить").performClick()
        compose.onNodeWithText("Добавить сервер").assertExists()
        compose.onNode(hasText("FLOW-XXXX-XXXX-XXXX")).performTextInput("FLOW-DDDD-EEEE-FFFF")
        compose.onNodeWithText("Активировать код").performClick()
        waitFor("Код принят: +7 дн.")
    }

    @Test fun devicesRevoke() {
        TestHost.paidUser(backend)
        // Adds a second device with platform "ios" to the same user. That device, not the current
        // one, is the one the screen offers to revoke.
        val other = backend.addDevice(backend.users.single(), "ios")
        launch()
        waitFor("Отвязать")
        // The scroll brings the button into view first, since it may sit below the visible part of
        // the screen.
        compose.onNodeWithText("Отвязать").performScrollTo().performClick()
        waitFor("Устройство отвязано")
        assertTrue(other.revoked)
    }

    @Test fun referralAttach() {
        TestHost.paidUser(backend)
        val friend = backend.newUser()
        launch()
        waitFor("Привязать")
        // The friend's own referral code is typed. On success the backend counts one invitation
        // for that friend.
        compose.onNode(hasText("Код пригласившего")).performScrollTo().performTextInput(friend.referralCode)
        compose.onNodeWithText("Привязать").performScrollTo().performClick()
        waitFor("Код друга принят")
        assertEquals(1, friend.invited)
    }

    @Test fun understoodClearsNotice() {
        launch()
        waitFor("Подписка не активна")
        // An unknown code makes the screen show a notice. The acknowledge button must then remove
        // it within 5 seconds.
        compose.onNode(hasText("FLOW-XXXX-XXXX-XXXX")).performTextInput("FLOW-NOPE-NOPE-NOPE")
        compose.onNodeWithText("Активировать").performClick()
        waitFor("Такого кода нет")
        compose.onNodeWithText("Понятно").performClick()
        compose.waitUntil(5_000) { tick(); compose.onAllNodes(hasText("Такого кода нет", substring = true)).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun supportWritesToConfiguredAddress() {
        launch()
        compose.onNodeWithText("Поддержка", useUnmergedTree = true).performClick()
        waitFor("support@vpnstore.example")
        compose.onNodeWithText("Написать").performClick()
        // The click must start an ACTION_SENDTO activity whose mailto URI holds the support
        // address shown on screen.
        val sent = shadowOf(TestHost.ctx as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sent.action)
        assertEquals("mailto:support@vpnstore.example", sent.dataString)
    }

    @Test fun qrScannerFeedsDecodedCodeToRedeem() {
        backend.makeRedeemable("FLOW-QRQR-QRQR-QRQR", 14)
        // The camera permission is granted beforehand, so the scanner opens without a permission
        // prompt.
        shadowOf(TestHost.ctx as android.app.Application).grantPermissions(android.Manifest.permission.CAMERA)
        launch()
        waitFor("Подписка не активна")
        compose.onNodeWithText("Серверы", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Добавить").performClick()
        compose.onNodeWithText("Сканировать QR").performClick()
        waitFor("Наведите камеру")
        // Takes the camera object the scanner opened last. The frame is built at that camera's
        // preview size, so the decoder reads it as a real preview frame.
        val cam = CameraStandIn.last!!
        val size = cam.camera.parameters.previewSize
        cam.invokePreviewCallback(qrFrame("FLOW-QRQR-QRQR-QRQR", size.width, size.height))
        waitFor("Код принят: +14 дн.")
    }

    @Test fun updateBannerOffersNewerVersionAndSkipHidesIt() {
        // The manifest offers versionCode 99. A local HttpServer serves it on loopback, on a free
        // port chosen by passing 0.
        val manifest = """{"platforms":{"android":{"version":"9.9","versionCode":99,"latestUrl":"http://127.0.0.1/app.apk","sizeBytes":2097152}}}"""
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/manifest.json") { ex -> val b = manifest.toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
            start()
        }
        try {
            // Replaces the manifest URL that TestHost.start wrote, so that the update check
            // reaches this server.
            TestHost.settings().edit().putString("update_manifest_url", "http://127.0.0.1:${server.address.port}/manifest.json").apply()
            launch()
            waitFor("Доступна версия 9.9")
            compose.onNodeWithText("Пропустить").performClick()
            compose.waitUntil(5_000) { tick(); compose.onAllNodes(hasText("Доступна версия", substring = true)).fetchSemanticsNodes().isEmpty() }
            // Skip must be stored for versionCode 99, not just hide the banner.
            assertTrue(UpdateChecker.isSkipped(TestHost.ctx, 99))
        } finally {
            // The server is stopped even when a wait or an assert fails.
            server.stop(0)
        }
    }

    /** NV21 frame (luma plane + neutral chroma) showing [text] as a QR code. */
    private fun qrFrame(text: String, w: Int, h: Int): ByteArray {
        // The QR square takes the shorter side and sits in the top-left corner. The rest of the
        // luma plane stays white.
        val side = minOf(w, h)
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
        // NV21 holds a w*h luma plane followed by w*h/2 interleaved chroma bytes. For 640x480 that
        // is 307200 + 153600 = 460800 bytes, with side = 480.
        val frame = ByteArray(w * h * 3 / 2) { 128.toByte() }
        for (y in 0 until h) for (x in 0 until w) {
            // Dark modules get luma 0 and all other pixels 0xFF. The matrix is indexed x before y.
            frame[y * w + x] = if (x < side && y < side && m[x, y]) 0 else 255.toByte()
        }
        return frame
    }
}
