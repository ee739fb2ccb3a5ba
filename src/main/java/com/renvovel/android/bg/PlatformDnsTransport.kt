package com.renvovel.android.bg

import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.LocalDNSTransport
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.io.use

/**
 * Raw-DNS транспорт ядра: сырые DNS-запросы ядра уходят по UDP на DNS-серверы
 * прямого подключения, сокет защищён `protect()`, чтобы не петлить обратно в tun.
 * `lookup` не поддерживается и отвечает SERVFAIL. Байты ответа передаются как есть.
 */
@Suppress("DEPRECATION")
class PlatformDnsTransport(private val svc: AwgVpnService) : LocalDNSTransport {
    override fun lookup(ctx: ExchangeContext?, network: String?, domain: String?) {
        ctx?.errorCode(RCODE_SERVFAIL) // в raw-режиме запросы идут через exchange
    }

    override fun exchange(ctx: ExchangeContext?, message: ByteArray?) {
        // Without a context or a query there is nothing to answer, so no reply is sent.
        if (ctx == null || message == null) return
        val servers = svc.dnsServersForDirect()
        if (servers.isEmpty()) { ctx.errorCode(RCODE_SERVFAIL); return }
        // Servers are tried in order, and a timeout or socket error moves on to the next. Each can
        // wait 3 s, so three silent servers delay SERVFAIL by about 9 s.
        for (server in servers) {
            val resp = try { query(server, message) } catch (_: Throwable) { null } ?: continue
            // ответ должен совпадать по ID запроса
            if (resp.size < 2 || resp[0] != message[0] || resp[1] != message[1]) continue
            ctx.rawSuccess(resp)
            return
        }
        ctx.errorCode(RCODE_SERVFAIL)
    }

    /** Один UDP-запрос под protect() — иначе запрос ушёл бы обратно в tun. */
    private fun query(server: InetAddress, msg: ByteArray): ByteArray =
        DatagramSocket().use { s ->
            svc.protect(s)
            s.soTimeout = 3000
            s.send(DatagramPacket(msg, msg.size, server, 53))
            val buf = ByteArray(1500)
            val r = DatagramPacket(buf, buf.size)
            s.receive(r)
            // The buffer is fixed at 1500 bytes, and the result is trimmed to the bytes actually
            // received.
            buf.copyOf(r.length)
        }

    /**
     * True makes the core send queries through exchange() rather than lookup().
     */
    override fun raw(): Boolean = true

    private companion object {
        const val RCODE_SERVFAIL = 2
    }
}
