/*
 * Streams the sing-box core's log messages into VpnLog through a libbox CommandClient while the
 * tunnel runs. start() clears the stopped flag and opens one connection. A failed connect or a
 * later disconnected() callback schedules another attempt 2 s later, unless stop() has set
 * stopped. The volatile stopped flag is shared by the caller's thread, the IO retry coroutine and
 * the library callbacks, and it is checked again after connect().
 */
package com.renvovel.android.bg

import com.renvovel.android.VpnLog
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
 * Ядровые логи sing-box через CommandClient (лог-команда).
 *
 * Держим соединение на время туннеля, пишем каждое сообщение в VpnLog кольцо.
 * Ошибка подключения — в VpnLog, не пробрасывается; после обрыва переподключаемся.
 */
class NativeLogClient : CommandClientHandler {
    @Volatile private var client: CommandClient? = null
    private var retryJob: Job? = null
    /**
     * Starts true, so nothing retries before start() runs, and every reconnect path checks it.
     */
    @Volatile private var stopped = true
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun start() {
        stopped = false
        // Cancels a retry that is already waiting, so it cannot open a second client alongside
        // this one.
        retryJob?.cancel()
        connectOnce()
    }

    private fun connectOnce() {
        try {
            val options = CommandClientOptions()
            options.addCommand(0)
            val c = CommandClient(this, options)
            c.connect()
            client = c
            // stop() may have run during connect(); then this channel is closed at once.
            if (stopped) { try { c.disconnect() } catch (_: Throwable) {}; client = null }
        } catch (e: Throwable) {
            VpnLog.add("log-client не подключился: ${e.message}")
            scheduleRetry()
        }
    }

    /** Повторное подключение через 2 с, пока клиент не остановлен. */
    private fun scheduleRetry() {
        if (stopped) return
        // Keeps at most one pending retry, because each failure replaces the job before it.
        retryJob?.cancel()
        retryJob = scope.launch {
            delay(2000)
            if (!stopped) connectOnce()
        }
    }

    fun stop() {
        stopped = true
        retryJob?.cancel()
        retryJob = null
        try { client?.disconnect() } catch (_: Throwable) {}
        client = null
    }

    // CommandClientHandler
    override fun connected() {
        VpnLog.add("log-client: подключён к ядру")
    }

    override fun disconnected(reason: String?) {
        // Closes the dropped client before the retry builds a new one, and ignores errors from
        // disconnect.
        try { client?.disconnect() } catch (_: Throwable) {}
        client = null
        // не рвём навсегда — переподключаемся
        scheduleRetry()
    }

    override fun writeLogs(messages: LogIterator) {
        while (messages.hasNext()) {
            val m = messages.next().message
            // Skips null and whitespace-only messages, so "  " never reaches VpnLog.
            if (m != null && m.isNotBlank()) VpnLog.add(m)
        }
    }
    override fun clearLogs() {}
    override fun writeStatus(status: StatusMessage) {}
    override fun writeConnectionEvents(events: ConnectionEvents) {}
    override fun writeGroups(groups: OutboundGroupIterator) {}
    override fun initializeClashMode(modes: StringIterator, current: String?) {}
    override fun updateClashMode(mode: String?) {}
    override fun setDefaultLogLevel(level: Int) {}
}
