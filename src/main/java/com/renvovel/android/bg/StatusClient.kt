package com.renvovel.android.bg

import com.renvovel.android.VpnStats
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sing-box CommandClient только для счётчиков трафика (статус, интервал 1 с).
 * Отдельный канал, независимый от лог-канала.
 * При падении переподключается; НЕ гасит VPN.
 */
class StatusClient : CommandClientHandler {
    /**
     * Assigned only after a successful connect(), and null while the channel is down.
     */
    @Volatile private var client: CommandClient? = null
    private var retryJob: Job? = null
    @Volatile private var stopped = true
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun start() {
        // Must come before connectOnce(), since a failed attempt schedules no retry while stopped
        // is true.
        stopped = false
        // Cancels a pending retry so two channels are not opened at once.
        retryJob?.cancel()
        connectOnce()
    }

    private fun connectOnce() {
        try {
            val options = CommandClientOptions()
            options.addCommand(1)
            options.setStatusInterval(1_000_000_000L) // 1 с в наносекундах
            val c = CommandClient(this, options)
            c.connect()
            client = c
            // stop() may have run during connect(); then this channel is closed at once.
            if (stopped) { try { c.disconnect() } catch (_: Throwable) {}; client = null }
        } catch (e: Throwable) {
            // A failed connect is not logged here; it only schedules the next attempt.
            scheduleRetry()
        }
    }

    /** Повторное открытие канала через 2 с, пока клиент не остановлен. */
    private fun scheduleRetry() {
        if (stopped) return
        retryJob?.cancel()
        // Replaces any earlier pending retry, and stopped is rechecked after 2 s because stop()
        // may run in between.
        retryJob = scope.launch {
            delay(2000)
            if (!stopped) connectOnce()
        }
    }

    fun stop() {
        // Set first so a disconnected() callback from this disconnect does not reopen the channel.
        stopped = true
        retryJob?.cancel()
        retryJob = null
        try { client?.disconnect() } catch (_: Throwable) {}
        client = null
    }

    // скорость (downlink/uplink) и суммарный трафик — в VpnStats
    override fun writeStatus(status: StatusMessage) {
        VpnStats.setTraffic(status.downlink, status.uplink, status.downlinkTotal, status.uplinkTotal)
    }

    override fun disconnected(reason: String?) {
        // The dropped client is released before a new one replaces it.
        try { client?.disconnect() } catch (_: Throwable) {}
        client = null
        scheduleRetry() // не рвём навсегда — переоткрываем канал
    }

    override fun connected() {}
    override fun clearLogs() {}
    override fun writeLogs(messages: LogIterator) {}
    override fun writeConnectionEvents(events: ConnectionEvents) {}
    override fun writeGroups(groups: OutboundGroupIterator) {}
    override fun initializeClashMode(modes: StringIterator, current: String?) {}
    override fun updateClashMode(mode: String?) {}
    override fun setDefaultLogLevel(level: Int) {}
}
