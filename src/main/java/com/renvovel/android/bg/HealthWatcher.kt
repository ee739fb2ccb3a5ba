package com.renvovel.android.bg

import android.net.NetworkCapabilities
import android.os.SystemClock
import com.renvovel.android.App
import com.renvovel.android.PaidSettings
import com.renvovel.android.VpnStats
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Сторож свежести туннеля. Периодически проверяет не «interface живёт»,
 * а «пакеты реально ходят»: DNS-запрос и TCP-коннект наружу.
 *
 * Стратегия:
 *  — пассивно пропускаем проверку (не более maxPassiveSkips раз подряд),
 *    если downTotal вырос — значит туннель живой сам по себе;
 *  — второй фейл подряд: будим ядро (wake);
 *  — с третьего фейла: reconnect, а если 2 успешных reconnect'а уже не помогли —
 *    reprovision; не чаще раза в 60с после удачного перезапуска;
 *  — между неудачными пробами — бэкофф.
 */
class HealthWatcher(private val svc: AwgVpnService) {

    // несколько целей — достаточно, чтобы ответила любая
    // PaidSettings.probeHost (если задан) заменяет их одним адресом.
    private val probeTargets get() = PaidSettings.probeHost(svc)?.let { listOf(it to PaidSettings.probeTcpPort(svc)) }
        ?: listOf("1.1.1.1" to 443, "8.8.8.8" to 443, "9.9.9.9" to 443)
    private var job: Job? = null
    // следующий цикл делает активную пробу без пассивного скипа.
    // Сбрасывается в цикле после одного использования.
    @Volatile private var forceActive = false

    /** Внешний запрос реальной пробы. Одноразовый, применяется к следующему циклу. */
    fun forceActiveProbe() { forceActive = true }

    // сколько раз подряд можно пропустить активную пробу при растущем трафике
    private val maxPassiveSkips = 3

    fun start() {
        job?.cancel()
        // The previous loop is cancelled first, so only one loop runs at a time.
        job = CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            var lastDown = VpnStats.data.value.downTotal
            var skippedThisWindow = 0
            var failCount = 0
            var lastReconnectAt = 0L
            var reprovisionFails = 0
            // дать туннелю «разогреться» перед первой пробой
            delay(8000)
            while (isActive) {
                if (svc.isDeviceIdle()) {
                    // Idle resets the counters, so failures before doze don't escalate after wake.
                    delay(30_000); skippedThisWindow = 0; failCount = 0; continue
                }
                if (!svc.hasUnderlyingNetwork() && !hasValidatedNetwork()) {
                    // No usable network also clears failCount, so offline time never leads to
                    // reconnects.
                    delay(10_000); failCount = 0; continue
                }
                val nowDown = VpnStats.data.value.downTotal
                // пассивный скип — только когда не стоит forceActive и счётчик
                // скипов не дошёл до предела. forceActive=true → пробуем сразу.
                if (!forceActive && nowDown > lastDown && skippedThisWindow < maxPassiveSkips) {
                    // Traffic growth can skip at most maxPassiveSkips probes in a row, then an
                    // active probe runs anyway.
                    skippedThisWindow++
                    delay(15_000); failCount = 0; lastDown = nowDown; continue
                }
                forceActive = false  // одноразовый флаг — потребили
                skippedThisWindow = 0
                if (probe()) {
                    reprovisionFails = 0
                    delay(15_000)
                    failCount = 0
                    lastDown = nowDown
                    continue
                }
                failCount++
                svc.writeLog("health: проба не прошла #$failCount")
                // Taken before any reconnect wait, so the 60 s gate is measured from when the
                // attempt started.
                val now = SystemClock.elapsedRealtime()
                if (failCount == 2) {
                    runCatching { svc.boxOrNull()?.wake() }
                } else if (failCount >= 3) {
                    // lastReconnectAt starts at 0, so the first escalation is limited only by
                    // uptime passing 60 s.
                    if (now - lastReconnectAt > 60_000) {
                        // эскалация: если 2 полных рекконекта уже не помогли —
                        // пересоздаём ядро целиком.
                        if (reprovisionFails >= 2) {
                            if (svc.reprovision("health: перезагрузки ядра не помогли")) {
                                reprovisionFails = 0
                                delay(20_000)
                                lastReconnectAt = now; failCount = 0
                                // Re-read after the 20 s wait, so traffic during the restart is
                                // not taken as passive growth.
                                lastDown = VpnStats.data.value.downTotal
                                continue
                            }
                        } else if (svc.reconnect("health: $failCount подряд неудач")) {
                            reprovisionFails++
                            delay(20_000)
                            lastReconnectAt = now; failCount = 0
                            lastDown = VpnStats.data.value.downTotal
                            continue
                        }
                    }
                }
                // бэкофф — 5→8→12→20→30с, чтоб не спамить при мёртвом ядре
                delay(backoffMs(failCount))
                lastDown = nowDown
            }
        }
    }

    fun stop() { job?.cancel(); job = null }

    /** Разовая проба. true = трафик ходит. */
    suspend fun checkNow(): Boolean = probe()

    /**
     * Index is the consecutive fail count, clamped to the last entry: fails=1 gives 5000 ms, 2
     * gives 8000, 3 gives 12000, 5 or more gives 30000.
     */
    private fun backoffMs(fails: Int): Long {
        val plan = longArrayOf(3, 5, 8, 12, 20, 30)
        return plan[minOf(fails, plan.lastIndex)] * 1000L
    }

    /**
     * True if any network is not a VPN and has INTERNET. Any exception gives false.
     */
    private fun hasValidatedNetwork(): Boolean = runCatching {
        val cm = App.connectivity
        cm.allNetworks.any { n ->
            val c = cm.getNetworkCapabilities(n) ?: return@any false
            c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
    }.getOrDefault(false)

    /**
     * The TCP targets are tried only after DNS succeeds. any() stops at the first connect. The
     * worst case is about 3.5 s + 3 × 4 s = 15.5 s.
     */
    private suspend fun probe(): Boolean = withContext(Dispatchers.IO) {
        // двухступенчатый probe:
        //  1. UDP DNS-запрос — если не прошёл, туннель считаем мёртвым.
        //  2. TCP-коннект на 1.1.1.1/8.8.8.8/9.9.9.9 — достаточно любого.
        if (!dnsProbe()) return@withContext false
        probeTargets.any { (host, port) ->
            runCatching {
                Socket().use { s ->
                    s.connect(InetSocketAddress(host, port), 4000)
                    true
                }
            }.getOrElse { t ->
                svc.writeLog("health: $host:$port — ${t.javaClass.simpleName}: ${t.message}")
                false
            }
        }
    }

    /** UDP DNS-запрос на 1.1.1.1:53 на nonce-домен. Любой ответ с тем же ID (даже
     *  NXDOMAIN) означает: DNS-пакет туда и обратно прошёл.
     *  Ошибка/таймаут (3.5с) → false. */
    private fun dnsProbe(): Boolean = runCatching {
        // Low 16 bits of the clock fit the 16-bit DNS ID, and the hex name differs from probe to
        // probe.
        val nonce = (SystemClock.elapsedRealtimeNanos() and 0xFFFF).toInt()
        val name = "p${Integer.toHexString(nonce)}.health-probe.example"
        val q = buildDnsQuery(nonce, name)
        DatagramSocket().use { sock ->
            sock.soTimeout = 3500
            sock.send(DatagramPacket(q, q.size, InetAddress.getByName(PaidSettings.probeHost(svc) ?: "1.1.1.1"), PaidSettings.probeDnsPort(svc)))
            val buf = ByteArray(512)
            val resp = DatagramPacket(buf, buf.size)
            sock.receive(resp)
            // минимальная валидация: ID совпал + QR=1 (response, не query)
            resp.length >= 4 && buf[0] == q[0] && buf[1] == q[1] && (buf[2].toInt() and 0x80) != 0
        }
    }.getOrElse { t ->
        svc.writeLog("health: dns-проба — ${t.javaClass.simpleName}: ${t.message}")
        false
    }

    /** Минимальный DNS A-record query для одного домена (без EDNS). */
    private fun buildDnsQuery(id: Int, name: String): ByteArray {
        val out = ByteArrayOutputStream(name.length + 32)
        out.write((id shr 8) and 0xFF); out.write(id and 0xFF)   // ID
        // 0x01 in the high flag byte sets only RD (recursion desired).
        out.write(0x01); out.write(0x00)  // flags: standard query, recursion desired
        out.write(0x00); out.write(0x01)  // QDCOUNT
        out.write(0x00); out.write(0x00)  // ANCOUNT
        out.write(0x00); out.write(0x00)  // NSCOUNT
        out.write(0x00); out.write(0x00)  // ARCOUNT
        // QNAME — labels с длиной
        for (label in name.split('.')) {
            // Each label length is written as one byte, so every label must be at most 63 ASCII
            // bytes. A trailing dot would add an empty label, which writes an early zero byte.
            out.write(label.length)
            out.write(label.toByteArray(Charsets.US_ASCII))
        }
        out.write(0)  // root terminator
        out.write(0x00); out.write(0x01)  // QTYPE   = A
        out.write(0x00); out.write(0x01)  // QCLASS  = IN
        return out.toByteArray()
    }
}
