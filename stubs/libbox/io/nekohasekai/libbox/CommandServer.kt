// Stand-in for the sing-box core library (libbox), which no registry serves: the command server
// that runs the core. It parses the config, opens the tun through the platform once, keeps a log
// and traffic counters, and serves them to CommandClients in this process. It moves no packets.
package io.nekohasekai.libbox

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CommandServer(private val handler: CommandServerHandler, private val platform: PlatformInterface) {
    private val logs = mutableListOf<String>()
    private val clients = mutableListOf<CommandClient>()
    @Volatile private var started = false
    @Volatile private var tunFd = -1
    @Volatile var uplinkTotal = 0L
        private set
    @Volatile var downlinkTotal = 0L
        private set

    fun start() {
        checkNotNull(Libbox.options) { "libbox: setup not called" }
        started = true
        running = this
        log("command server started")
    }

    /** Loads [configContent]; the tun is opened on the first load only. */
    fun startOrReloadService(configContent: String?, options: OverrideOptions) {
        check(started) { "command server not started" }
        val config = try {
            Json.parseToJsonElement(configContent ?: error("empty config")).jsonObject
        } catch (e: Exception) {
            throw IllegalArgumentException("decode config: parse error: ${e.message}", e)
        }
        val tun = config["inbounds"]?.jsonArray?.map { it.jsonObject }?.firstOrNull { it.str("type") == "tun" }
        if (tun != null && tunFd < 0) {
            val addresses = tun["address"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
            fun prefixes(v6: Boolean) = addresses.filter { (':' in it) == v6 }.map {
                RoutePrefix(it.substringBefore('/'), it.substringAfter('/', if (v6) "128" else "32").toInt())
            }
            val dns = prefixes(false).firstOrNull()?.address() ?: ""
            tunFd = platform.openTun(TunOptions(
                mtu = tun["mtu"]?.jsonPrimitive?.int ?: 9000,
                v4 = prefixes(false),
                v6 = prefixes(true),
                autoRoute = tun["auto_route"]?.jsonPrimitive?.boolean ?: false,
                dns = dns,
            ))
        }
        val outbounds = config["outbounds"]?.jsonArray?.size ?: 0
        val endpoints = config["endpoints"]?.jsonArray?.size ?: 0
        log("sing-box started: $outbounds outbounds, $endpoints endpoints, tun fd $tunFd")
    }

    fun pause() = log("paused")
    fun wake() = log("wake")

    /** Counts traffic that crossed the tunnel; the real core counts its packets here. */
    fun recordTraffic(uplink: Long, downlink: Long) {
        uplinkTotal += uplink
        downlinkTotal += downlink
    }

    fun closeService() {
        tunFd = -1
        log("service closed")
    }

    fun close() {
        started = false
        if (running === this) running = null
        val all = synchronized(clients) { clients.toList().also { clients.clear() } }
        all.forEach { it.serverClosed() }
    }

    internal fun log(line: String) {
        val snapshot = synchronized(logs) { logs += line; synchronized(clients) { clients.toList() } }
        snapshot.forEach { it.deliverLog(line) }
    }

    internal fun attach(client: CommandClient): List<String> {
        synchronized(clients) { clients += client }
        return synchronized(logs) { logs.toList() }
    }

    internal fun detach(client: CommandClient) { synchronized(clients) { clients -= client } }

    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content

    companion object {
        /** The server clients connect to (the real core listens on a local socket). */
        @Volatile var running: CommandServer? = null
            private set
    }
}
