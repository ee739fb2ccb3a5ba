/*
 * Runs AwgVpnService in-process under Robolectric and calls onStartCommand directly with a profile
 * built by SingBoxConfigBuilder. Results are read from the shared VpnStatus, VpnLog and VpnStats
 * objects and from the tun builder and CommandServer the service used. The local waitUntil drains
 * the main looper between polls so that work posted there goes ahead. The tests cover tun
 * parameters and routes, refusal and failure paths, retry with backoff, stop-then-start, the rate
 * limits on reconnect and reprovision, and the HealthWatcher probes. setUp resets shared state and
 * builds the service; tearDown stops it and closes any CommandServer left running.
 */
package com.renvovel.android

import android.content.Intent
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renvovel.android.bg.AwgVpnService
import com.renvovel.android.bg.HealthWatcher
import com.renvovel.core.config.SingBoxConfigBuilder
import com.renvovel.core.model.AwgObfuscation
import com.renvovel.core.model.Profile
import com.renvovel.core.model.ServerHop
import com.renvovel.core.model.TunnelOptions
import com.renvovel.stubs.VpnBuilderStandIn
import io.nekohasekai.libbox.CommandServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** AwgVpnService on the libbox stand-in: from a saved profile to CONNECTED and back. */
@RunWith(AndroidJUnit4::class)
class TunnelTest {
    private lateinit var svc: AwgVpnService
    private val ctx get() = TestHost.ctx

    @Before fun setUp() {
        // Only the reset of settings and shared state is needed here, so the backend is closed at
        // once. The reprovision test starts its own.
        TestHost.start().close()
        // The flag is cleared because it is static and one test sets it.
        VpnBuilderStandIn.revoked = false
        // Runs only onCreate. Each test sends its own start and stop intents.
        svc = Robolectric.buildService(AwgVpnService::class.java).create().get()
    }

    /**
     * Stop is sent even if the test failed midway. A CommandServer still running is closed so the
     * next test starts with none.
     */
    @After fun tearDown() { svc.onStartCommand(Intent(AwgVpnService.ACTION_STOP), 0, 99); CommandServer.running?.close() }

    private fun saveProfile(tunnel: TunnelOptions = TunnelOptions()) {
        val hop = ServerHop.AmneziaWg(
            tag = "awg-DE", endpoint = "127.0.0.1", port = 51820, serverPublicKey = "c2VydmVy",
            clientPrivateKey = "Y2xpZW50", clientAddresses = listOf("10.8.0.2/32"),
            obfuscation = AwgObfuscation(4, 40, 70, 15, 20, h1 = 1, h2 = 2, h3 = 3, h4 = 4),
        )
        // The config JSON and the country are saved separately. The start path reads the config,
        // and reprovision reads the country.
        PaidProfileStore.saveConfig(ctx, SingBoxConfigBuilder.buildJsonString(Profile("p", "DE", listOf(hop), tunnel = tunnel), directDnsServer = "local"))
        PaidProfileStore.saveCountry(ctx, "DE", "Германия")
    }

    /**
     * An explicit intent with no action is the start request. startId 1 is arbitrary.
     */
    private fun start() = svc.onStartCommand(Intent(ctx, AwgVpnService::class.java), 0, 1)

    /**
     * The deadline is in real time. Each round drains the main looper and sleeps 20 ms so the
     * service's background threads can advance. A timeout message carries the whole VpnLog.
     */
    private fun waitUntil(what: String, ms: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what; log=${VpnLog.lines.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test fun savedProfileConnectsThenStopStops() {
        saveProfile()
        start()
        waitUntil("CONNECTED") { VpnStatus.state.value == VpnState.CONNECTED }
        val tun = VpnBuilderStandIn.last!!
        assertEquals(1280, tun.mtu)
        assertEquals(listOf("172.19.0.1/30"), tun.addresses)
        waitUntil("core log in VpnLog") { VpnLog.lines.value.any { it.startsWith("sing-box started") } }
        // Records 1000 bytes up and 5000 bytes down. The service must pass them on into VpnStats
        // as upTotal and downTotal.
        CommandServer.running!!.recordTraffic(1_000, 5_000)
        waitUntil("counters in VpnStats") { VpnStats.data.value.downTotal == 5_000L && VpnStats.data.value.upTotal == 1_000L }

        svc.onStartCommand(Intent(AwgVpnService.ACTION_STOP), 0, 2)
        waitUntil("STOPPED") { VpnStatus.state.value == VpnState.STOPPED }
        // After the stop no CommandServer may remain.
        assertNull(CommandServer.running)
    }

    @Test fun ipv6TunnelGetsADefaultRouteAsIpv4Does() {
        saveProfile(TunnelOptions(ipv6 = "fdfe:dcba:9876::1/126"))
        start()
        waitUntil("CONNECTED") { VpnStatus.state.value == VpnState.CONNECTED }
        // With an IPv6 tunnel address set, an IPv6 default route is added after the IPv4 one.
        assertEquals(listOf("0.0.0.0/0", "::/0"), VpnBuilderStandIn.last!!.routes)
    }

    @Test fun startWithoutProfileIsRefused() {
        // Refusal happens within onStartCommand itself, so the state is checked with no wait.
        start()
        assertEquals(VpnState.ERROR, VpnStatus.state.value)
        assertEquals(FlavorProfile.notReadyReason(), VpnStatus.error.value)
    }

    @Test fun configThatDoesNotParseFailsWithoutRetry() {
        PaidProfileStore.saveConfig(ctx, "{broken")
        start()
        waitUntil("ERROR") { VpnStatus.state.value == VpnState.ERROR }
        assertTrue(VpnStatus.error.value!!.contains("parse"))
        // A parse error counts as permanent, so no retry line may appear in the log.
        assertFalse(VpnLog.lines.value.any { "ретрай" in it })
    }

    @Test fun transientFailureRetriesWithBackoff() {
        saveProfile()
        // While this flag is set, building the tun fails. The service must treat that as a
        // transient failure and schedule a retry 5 seconds later, keeping the state at STARTING.
        VpnBuilderStandIn.revoked = true
        start()
        waitUntil("retry status") { VpnStatus.error.value == "переподключение через 5с…" }
        assertEquals(VpnState.STARTING, VpnStatus.state.value)
        VpnBuilderStandIn.revoked = false
        // The limit is 15 seconds because the retry itself waits 5 seconds.
        waitUntil("CONNECTED after retry", 15_000) { VpnStatus.state.value == VpnState.CONNECTED }
    }

    @Test fun startDuringStopConnectsAfterIt() {
        saveProfile()
        start()
        waitUntil("CONNECTED") { VpnStatus.state.value == VpnState.CONNECTED }
        svc.onStartCommand(Intent(AwgVpnService.ACTION_STOP), 0, 2)
        // The start is sent right after the stop, before the stop has finished.
        start()
        waitUntil("CONNECTED again") {
            VpnStatus.state.value == VpnState.CONNECTED && CommandServer.running != null &&
                VpnLog.lines.value.count { it == ">>> ядро запущено, туннель поднят" } == 2
        }
    }

    @Test fun reconnectIsRateLimited() {
        saveProfile()
        start()
        waitUntil("CONNECTED") { VpnStatus.state.value == VpnState.CONNECTED }
        // a device has been up for a while: uptime past the 30 s window
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31))
        assertTrue(runBlocking { svc.reconnect("first") })
        // A second reconnect inside the window is refused and logged.
        assertFalse(runBlocking { svc.reconnect("second") })
        assertTrue(VpnLog.lines.value.any { it.startsWith("reconnect пропущен (rate-limit)") })
    }

    @Test fun reprovisionFetchesAFreshPeerThenIsRateLimited() {
        // Starts a fresh backend here because setUp closed its own. The paid user lets /v1/connect
        // succeed.
        val backend = TestHost.start()
        try {
            TestHost.paidUser(backend)
            saveProfile()
            start()
            waitUntil("CONNECTED") { VpnStatus.state.value == VpnState.CONNECTED }
            // Eleven minutes of looper time pass before the first reprovision, so it is allowed.
            // The second comes right after it and is refused.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(11))
            assertTrue(runBlocking { svc.reprovision("test") })
            assertTrue(backend.requests.contains("POST /v1/connect"))
            assertFalse(runBlocking { svc.reprovision("again") })
        } finally { backend.close() }
    }

    @Test fun healthProbeNeedsDnsAndTcpAnswers() {
        val dns = DatagramSocket(0, InetAddress.getLoopbackAddress())
        val tcp = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        // Both probes point at loopback ports opened here. Closing the DNS socket leaves its port
        // with no answer, so the first check fails even though the TCP port accepts.
        TestHost.settings().edit().putString("probe_host", "127.0.0.1")
            .putInt("probe_dns_port", dns.localPort).putInt("probe_tcp_port", tcp.localPort).apply()
        // The later port change is written after this object exists. The second check passes only
        // if checkNow reads the settings on each call.
        val health = HealthWatcher(svc)
        dns.close()
        assertFalse(runBlocking { health.checkNow() })

        val responder = DatagramSocket(0, InetAddress.getLoopbackAddress())
        TestHost.settings().edit().putInt("probe_dns_port", responder.localPort).apply()
        // Answers exactly one query by echoing it back to its sender.
        val t = Thread {
            val buf = ByteArray(512)
            val p = DatagramPacket(buf, buf.size)
            responder.receive(p)
            // Byte 2 of a DNS header holds the QR bit in its high bit. Setting it turns the echoed
            // query into a response.
            buf[2] = (buf[2].toInt() or 0x80).toByte()
            responder.send(DatagramPacket(buf, p.length, p.socketAddress))
        }.apply { start() }
        assertTrue(runBlocking { health.checkNow() })
        // Join runs after the check, since the thread ends once it has sent its single reply.
        t.join(); responder.close(); tcp.close()
    }
}
