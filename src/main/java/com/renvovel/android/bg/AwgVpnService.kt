/*
 * Runs the tunnel as a foreground Android VpnService that hosts a libbox CommandServer and also
 * serves as the core's platform interface, opening the TUN device, protecting sockets and
 * resolving connection owners. A start intent claims boxStarting, goes foreground and launches
 * startBoxWithRetry, which calls startBoxOnce under lifecycleMutex until it succeeds, fails
 * fatally or a stop is requested. Every stop path sets stopRequested and goes through
 * stopServiceGuarded, which runs stopBox under the same mutex and then either performs a deferred
 * start or calls stopSelf. Network, power and health signals lead to reconnect, a rate-limited
 * config reload, or reprovision, which fetches a new peer and then reconnects. State shared across
 * the main thread and IO coroutines is kept in volatile fields, an AtomicBoolean and a StateFlow.
 */
package com.renvovel.android.bg

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.Network
import android.net.NetworkCapabilities
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import androidx.core.content.ContextCompat

import com.renvovel.android.App
import com.renvovel.android.FlavorProfile
import com.renvovel.android.MainActivity
import com.renvovel.android.PaidSettings
import com.renvovel.android.R
import com.renvovel.android.UiVisibility
import com.renvovel.android.VpnLog
import com.renvovel.android.VpnState
import com.renvovel.android.VpnStats
import com.renvovel.android.VpnStatus

import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.RoutePrefix
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.concurrent.thread

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * VPN-сервис: грузит конфиг в libbox через CommandServer.
 */
class AwgVpnService : VpnService(), PlatformInterface, CommandServerHandler {

    /**
     * Non-null only while a core is running: it is published after a successful start() with no
     * stop pending, and cleared by stopBox or the failed-start cleanup. It is volatile because the
     * receiver, the callbacks and IO coroutines all read it as the "running" test.
     */
    @Volatile private var commandServer: CommandServer? = null
    /**
     * Descriptor returned by establish() in openTun. A repeated openTun call returns it unchanged,
     * and both stopBox and onDestroy close it and set it to null.
     */
    private var pfd: ParcelFileDescriptor? = null

    /**
     * SupervisorJob keeps one failing child, such as the latency loop, from cancelling the others.
     * IO suits the blocking core calls and socket probes, and onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Все переходы старт/стоп/reconnect ядра — под одним мьютексом,
    // чтобы частичная инициализация никогда не пересеклась со второй.
    private val lifecycleMutex = Mutex()
    /**
     * Set by a compare-and-set when a start begins and reset only by stopBox or by a failed
     * startForeground. It therefore stays true for the whole running period and rejects duplicate
     * starts until a stop completes.
     */
    private val boxStarting = AtomicBoolean(false)
    /**
     * Set when a start intent arrives during a stop. stopServiceGuarded consumes it after stopBox
     * and starts again instead of calling stopSelf.
     */
    @Volatile private var startAfterStop = false
    /**
     * Bumped by each real start. stopServiceGuarded compares it with the value it captured to tell
     * whether a newer start arrived while it was tearing down.
     */
    @Volatile private var startGeneration = 0
    // Блокирует startBoxWithRetry и повторные попытки запуска во время остановки.
    @Volatile private var stopRequested = false

    /**
     * Lazy, so the monitor and the health watcher are only built on first use, which is
     * startBoxOnce or a teardown call.
     */
    private val netMonitor by lazy { DefaultNetworkMonitor(this) }
    private val health by lazy { HealthWatcher(this) }
    /**
     * The log and status clients are started only after the config loads, and both stopBox and
     * onDestroy stop them.
     */
    private val logClient = NativeLogClient()
    private val statusClient = StatusClient()
    private val dnsTransport: PlatformDnsTransport by lazy { PlatformDnsTransport(this) }

    // Колбэк сети: обновляет underlyingAvailable.
    private var netSensorRegistered = false
    /**
     * Registered as the default-network callback in onCreate. Every event rescans all networks
     * through refreshUnderlying instead of inspecting only the network that changed.
     */
    private val netSensor = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = refreshUnderlying()
        override fun onLost(network: Network) = refreshUnderlying()
        override fun onCapabilitiesChanged(network: Network, nc: NetworkCapabilities) =
            refreshUnderlying()
    }

    // Doze/wake: при входе в idle ставим ядро на паузу, при выходе/включении экрана — будим.
    @Volatile private var powerReceiverRegistered = false
    /**
     * Does nothing while no core is running. Entering Doze pauses the core, while leaving Doze,
     * screen-on and user-present all wake it and probe the tunnel.
     */
    private val powerReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            if (commandServer == null) return
            when (intent.action) {
                PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED -> {
                    // The same action fires on both entry and exit, so the current
                    // isDeviceIdleMode value decides which branch runs.
                    val pm = getSystemService(PowerManager::class.java)
                    if (pm?.isDeviceIdleMode == true) {
                        writeLog("Doze: вход в idle → pause()")
                        runCatching { commandServer?.pause() }
                    } else {
                        writeLog("Doze: выход из idle → wake()+проба")
                        nudgeWake()
                    }
                }
                Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT -> nudgeWake()
            }
        }
    }

    // Есть ли сеть с INTERNET, не являющаяся VPN: ретрай запуска не тратится впустую,
    // пока такой сети нет.
    private val underlyingAvailable = MutableStateFlow(false)

    companion object {
        private const val TAG = "awg-core"
        private const val CHANNEL = "vpn"
        private const val NOTI_ID = 1
        // Public action name. The notification's stop button sends it, and onStartCommand turns it
        // into a guarded stop.
        const val ACTION_STOP = "com.renvovel.android.STOP"

        // Минимальный интервал между перепровизиями.
        private const val REPROVISION_MIN_INTERVAL_MS = 10 * 60_000L
    }

    /**
     * Timestamps use elapsedRealtime, so clock changes do not affect them. A value of 0 lets the
     * first call through once uptime is past the window, and reprovision resets lastReconnectAt to
     * 0 to bypass reconnect's limit.
     */
    @Volatile private var lastReconnectAt = 0L
    @Volatile private var lastReprovisionAt = 0L

    /**
     * Read-only views of the proxy flags that openTun sets from the TUN options.
     * getSystemProxyStatus reports the same values back to the core.
     */
    val systemProxyAvailable get() = systemProxyAvailableState
    @Volatile private var systemProxyAvailableState = false
    val systemProxyEnabled get() = systemProxyEnabledState
    @Volatile private var systemProxyEnabledState = false

    /**
     * The registered flags are set only when registration does not throw, so onDestroy unregisters
     * exactly what was registered. A failed registration is swallowed and leaves its flag false.
     */
    override fun onCreate() {
        super.onCreate()
        // Приёмник питания/экрана (не экспортируется) и колбэк default-сети.
        val pf = IntentFilter().apply {
            addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        runCatching {
            ContextCompat.registerReceiver(this, powerReceiver, pf, ContextCompat.RECEIVER_NOT_EXPORTED)
            powerReceiverRegistered = true
        }
        // underlyingAvailable starts false, so the first value is computed here rather than
        // waiting for the first network callback.
        refreshUnderlying()
        runCatching {
            App.connectivity.registerDefaultNetworkCallback(netSensor)
            netSensorRegistered = true
        }
    }

    /**
     * Each intent ends in one of five outcomes: stop, refusal because the profile is not ready, a
     * real start, a start deferred until the current stop ends, or an ignored duplicate.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Both flags are set before teardown, so the retry loop and startBoxOnce's checkpoints
        // give up. Clearing startAfterStop also cancels any deferred start that was queued
        // earlier.
        if (intent?.action == ACTION_STOP) {
            stopRequested = true
            startAfterStop = false
            stopServiceGuarded()
            return START_NOT_STICKY
        }
        // The service goes straight to stopSelf without stopBox, since nothing was started.
        // START_NOT_STICKY keeps the system from recreating it.
        if (!FlavorProfile.isReady(applicationContext)) {
            VpnLog.add(">>> старт отменён: профиль не готов")
            VpnStatus.set(VpnState.ERROR, FlavorProfile.notReadyReason())
            stopSelf()
            return START_NOT_STICKY
        }
        // Двойной тап / перезапуск во время остановки — не второй запуск,
        // а «пересоздать после завершения» (startAfterStop).
        if (commandServer == null && boxStarting.compareAndSet(false, true)) {
            // The compare-and-set only succeeds after stopBox has reset boxStarting, so clearing
            // stopRequested here cannot revive a stop that is still in progress.
            stopRequested = false
            // Bumping the generation makes any pending stopServiceGuarded skip its stopSelf for
            // this new instance.
            startGeneration++
            VpnStatus.set(VpnState.STARTING)
            VpnLog.add(">>> запуск сервиса…")
            try {
                // On failure boxStarting is released so a later intent can try again, and the core
                // is never launched.
                startForegroundVpn()
            } catch (e: Throwable) {
                boxStarting.set(false)
                val reason = describe(e)
                writeLog("startForeground failed: $reason")
                VpnStatus.set(VpnState.ERROR, "foreground: $reason")
                stopSelf()
                return START_NOT_STICKY
            }
            // The core start and its retries run on the IO scope, so onStartCommand returns right
            // away.
            scope.launch { startBoxWithRetry() }
        } else if (stopRequested && FlavorProfile.isReady(applicationContext)) {
            // The start is remembered rather than dropped, and stopServiceGuarded performs it once
            // stopBox finishes.
            startAfterStop = true
            VpnLog.add(">>> старт во время остановки — подключусь сразу после стопа")
        } else {
            VpnLog.add(">>> старт проигнорирован: сервис уже запущен/запускается")
        }
        // START_STICKY lets the system recreate the service with a null intent. That intent has no
        // action, so it follows the normal start path.
        return START_STICKY
    }

    /**
     * Called by the system when the VPN permission is revoked, and handled as an ordinary guarded
     * stop.
     */
    override fun onRevoke() {
        stopRequested = true
        stopServiceGuarded()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Приложение смахнули из «Недавних» — планируем перезапуск сервиса,
        // чтобы туннель удержался.
        if (!stopRequested && commandServer != null) {
            // A restart is scheduled only while a core is up and no stop has been requested, so a
            // deliberate disconnect is not undone.
            scheduleRestart()
        }
        super.onTaskRemoved(rootIntent)
    }

    /**
     * stopRequested is set first so that an in-flight startBoxOnce closes its own server at the
     * next checkpoint instead of publishing it.
     */
    override fun onDestroy() {
        stopRequested = true
        if (powerReceiverRegistered) {
            runCatching { unregisterReceiver(powerReceiver) }
            powerReceiverRegistered = false
        }
        if (netSensorRegistered) {
            runCatching { App.connectivity.unregisterNetworkCallback(netSensor) }
            netSensorRegistered = false
        }
        latencyJob?.cancel()
        runCatching { health.stop() }
        runCatching { netMonitor.stop() }
        runCatching { logClient.stop() }
        runCatching { statusClient.stop() }
        pfd?.let { runCatching { it.close() } }
        pfd = null
        // Остановка ядра идёт на отдельном потоке: scope ниже отменяется сразу,
        // не дожидаясь её.
        thread(name = "felsvpn-teardown") {
            // stopBox waits on lifecycleMutex, which a start may hold. Running it on its own
            // thread keeps the main thread free and lets it finish after the scope below is
            // cancelled.
            runBlocking { stopBox() }
        }
        // Cancels the retry loop's delays, the debounce job, the wake probes and any reloads still
        // pending.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * OK ends the retry loop, FATAL stops the service, and TRANSIENT triggers a backoff and
     * another attempt.
     */
    private enum class StartResult { OK, TRANSIENT, FATAL }

    // Транзиентный сбой ретраится с паузой 5→15→30→60с. Если сети нет — после 3с
    // ждём её появления или конца паузы, что раньше.
    internal suspend fun startBoxWithRetry() {
        // The index is attempt capped at lastIndex, so attempts 1 to 5 wait 5, 15, 30, 60 and 60
        // seconds and every later attempt waits 60. For example, attempt 7 gives coerceAtMost(4),
        // which is 60 s.
        val backoffsSec = longArrayOf(5, 15, 30, 60, 60)
        var attempt = 0
        // When a stop is requested the loop exits without calling stopSelf, because the stop path
        // owns the teardown.
        while (!stopRequested) {
            when (startBoxOnce()) {
                StartResult.OK -> return
                StartResult.FATAL -> {
                    stopSelf()
                    return
                }
                StartResult.TRANSIENT -> {
                    if (stopRequested) return
                    val delayS = backoffsSec[attempt.coerceAtMost(backoffsSec.lastIndex)]
                    VpnStatus.set(VpnState.STARTING, "переподключение через ${delayS}с…")
                    writeLog("startBox: транзиентный сбой, ретрай через " + delayS + "с (попытка " + (attempt + 1) + ")")
                    // With a usable network the full pause is spent. Without one, the next attempt
                    // comes 3 s later at the earliest, or as soon as a network appears after that.
                    // For example, with delayS = 15 and a network appearing 5 s in, the retry
                    // happens at 5 s instead of 15 s.
                    if (underlyingAvailable.value) {
                        delay(delayS * 1000L)
                    } else {
                        delay(3_000L)
                        withTimeoutOrNull((delayS - 3) * 1000L) {
                            underlyingAvailable.first { it }
                        }
                    }
                    // attempt only grows after a transient failure, and it drives the index into
                    // backoffsSec.
                    attempt++
                }
            }
        }
    }

    /**
     * Runs under lifecycleMutex, so a start never interleaves with stopBox, reconnect or another
     * start. stopRequested is checked again after each slow step.
     */
    private suspend fun startBoxOnce(): StartResult = lifecycleMutex.withLock {
        if (stopRequested) return StartResult.FATAL
        var started: CommandServer? = null
        try {
            writeLog("инициализация libbox…")
            App.ensureLibboxReady()
            if (stopRequested) return StartResult.FATAL
            writeLog("создаём CommandServer")
            // The service passes itself twice, as the command handler and as the platform
            // interface.
            val server = CommandServer(this, this)
            // Records the server before start() so the catch can close a server that was created
            // but never published.
            started = server
            server.start()
            if (stopRequested) {
                // onDestroy/serviceStop прошёл, пока ядро поднималось — не оставляем
                // «осиротевший» сервер без пути к закрытию.
                runCatching { server.close() }
                return StartResult.FATAL
            }
            // The server is published only after the stop check, so stopBox can find it. From this
            // point on, failures in the steps below must clear the field again.
            commandServer = server
            // The monitor is started before the config loads, and the core's default-interface
            // monitor calls are delegated to it.
            netMonitor.start()
            writeLog("startOrReloadService(config)…")
            // Loading the config is the step most likely to throw, for example from openTun's
            // permission check. The exception falls to the catch, where isFatal classifies it.
            server.startOrReloadService(FlavorProfile.configJson(applicationContext), OverrideOptions())
            // The auxiliary clients, the latency probe and the health watcher start only after the
            // config has loaded successfully.
            logClient.start()
            statusClient.start()
            startLatencyProbe()
            health.start()
            writeLog(">>> ядро запущено, туннель поднят")
            VpnStatus.set(VpnState.CONNECTED)
            return StartResult.OK
        } catch (e: Throwable) {
            val reason = describe(e)
            writeLog("startBox FAILED: $reason")
            // Частичная инициализация разрушилась на полпути: порядок как в stopBox(),
            // чтобы второй «фантомный» сервер никогда не возник.
            runCatching { started?.closeService() }
            runCatching { started?.close() }
            // The identity check clears the field only if this attempt published it. A failure
            // before publication leaves the field untouched.
            if (commandServer === started) commandServer = null
            runCatching { netMonitor.stop() }
            // Транзиентный сбой ретраим без статуса ERROR. Фатал — только если конфиг/разрешение
            // сломаны (повторный запуск не поможет).
            if (isFatal(e)) {
                VpnStatus.set(VpnState.ERROR, reason)
                return StartResult.FATAL
            }
            return StartResult.TRANSIENT
        }
    }

    /** true = повтор не поможет, не ретраить (иначе бесконечный крутеж сломанного конфига). */
    private fun isFatal(e: Throwable): Boolean {
        // Joins the top-level and cause messages in lowercase, so a match at either level counts.
        // For example, a null message with the cause "illegal base64 data" gives "|illegal base64
        // data", which is fatal. openTun's "missing vpn permission" is also fatal, while its
        // "establish() returned null" is transient.
        val m = ((e.message ?: "") + "|" + (e.cause?.message ?: "")).lowercase()
        return "vpn permission" in m || "base64" in m || "decode" in m || "parse" in m
    }

    /**
     * Stops the clients, monitors and health watcher before closing the core, then releases
     * boxStarting and closes the descriptor. The whole sequence runs under lifecycleMutex.
     */
    internal suspend fun stopBox() = lifecycleMutex.withLock {
        logClient.stop()
        statusClient.stop()
        latencyJob?.cancel()
        VpnStats.reset()
        health.stop()
        netMonitor.stop()
        val server = commandServer
        if (server != null) {
            runCatching { server.closeService() }
            runCatching { server.close() }
        }
        commandServer = null
        // Только после остановки ядра разрешаем следующий старт.
        boxStarting.set(false)
        pfd?.let { runCatching { it.close() } }
        pfd = null
        // An ERROR status is preserved so that the reason for a failed start stays visible after
        // the teardown.
        if (VpnStatus.state.value != VpnState.ERROR) VpnStatus.set(VpnState.STOPPED)
    }

    private fun stopServiceGuarded() {
        // stopSelf() — только после завершения stopBox(). Поколение защищает от гонки
        // «новый старт пришёл, пока гасились»: тогда НЕ останавливаем только что запущенный экземпляр.
        val gen = startGeneration
        scope.launch {
            stopBox()
            // The deferred start repeats onStartCommand's start sequence. The compare-and-set
            // fails if a fresh intent has already claimed the start.
            if (startAfterStop && FlavorProfile.isReady(applicationContext)) {
                startAfterStop = false
                if (boxStarting.compareAndSet(false, true)) {
                    writeLog("запуск после остановки (отложенный старт)")
                    stopRequested = false
                    startGeneration++
                    VpnStatus.set(VpnState.STARTING)
                    try {
                        startForegroundVpn()
                    } catch (e: Throwable) {
                        boxStarting.set(false)
                        val reason = describe(e)
                        writeLog("startForeground failed: $reason")
                        VpnStatus.set(VpnState.ERROR, "foreground: $reason")
                        stopSelf()
                        return@launch
                    }
                    // Launched as a separate coroutine so this one can finish. stopBox has already
                    // released the mutex that startBoxOnce needs.
                    scope.launch { startBoxWithRetry() }
                    return@launch
                }
            }
            if (startGeneration == gen) stopSelf() else writeLog("stopSelf пропущен: пришёл новый старт (gen $gen→$startGeneration)")
        }
    }

    /**
     * Перезагружает конфиг ядра (startOrReloadService). Rate-limit: не чаще раза в 30 с.
     * Возвращает true, если перезагрузка удалась.
     */
    suspend fun reconnect(reason: String): Boolean = lifecycleMutex.withLock {
        if (stopRequested) return@withLock false
        val now = SystemClock.elapsedRealtime()
        if (now - lastReconnectAt < 30_000L) {
            writeLog("reconnect пропущен (rate-limit) [$reason]")
            return@withLock false
        }
        val server = commandServer ?: run {
            writeLog("reconnect: ядро не запущено [$reason]")
            return@withLock false
        }
        lastReconnectAt = now
        writeLog("reconnect: $reason")
        val reloaded = runCatching {
            server.startOrReloadService(FlavorProfile.configJson(applicationContext), OverrideOptions())
        }.onFailure {
            writeLog("reconnect reload failed: ${it.message}")
        }.isSuccess
        // Success restores CONNECTED. A failure shows STARTING but schedules nothing, so recovery
        // depends on the next signal that reaches reconnect.
        if (reloaded) VpnStatus.set(VpnState.CONNECTED)
        else VpnStatus.set(VpnState.STARTING, "переподключение…")
        reloaded
    }

    /**
     * Перепровизия профиля (новый пир) и затем reconnect. Rate-limit: не чаще раза в 10 минут.
     */
    suspend fun reprovision(reason: String): Boolean {
        if (stopRequested || commandServer == null) return false
        val now = SystemClock.elapsedRealtime()
        if (now - lastReprovisionAt < REPROVISION_MIN_INTERVAL_MS) {
            writeLog("переприсоединение пропущено (rate-limit) [$reason]")
            return false
        }
        lastReprovisionAt = now
        writeLog("переприсоединение: $reason")
        // An exception is logged and counted as false, so a failed attempt ends here without
        // reconnecting.
        val provisioned = runCatching { FlavorProfile.reprovision(applicationContext) }
            .getOrElse {
                writeLog("переприсоединение упало: ${describe(it)}")
                false
            }
        if (!provisioned) {
            writeLog("переприсоединение не дало нового пира")
            return false
        }
        // lifecycleMutex здесь не берём: reconnect() берёт его сам. Сброс lastReconnectAt
        // снимает его rate-limit.
        lastReconnectAt = 0L
        return reconnect("свежий пир после переприсоединения")
    }

    /** Устройство в Doze-idle. */
    fun isDeviceIdle(): Boolean = runCatching {
        getSystemService(PowerManager::class.java)?.isDeviceIdleMode == true
    }.getOrDefault(false)

    /** Текущий CommandServer или null. */
    fun boxOrNull(): CommandServer? = commandServer
    /**
     * Asks the network monitor directly. This is separate from underlyingAvailable, which gates
     * the start retries.
     */
    fun hasUnderlyingNetwork(): Boolean = netMonitor.underlyingUp()

    /**
     * Смена основной сети: сразу форсируем активную пробу health-watcher, через 4 с (debounce)
     * проверяем туннель и при молчании делаем reconnect.
     */
    fun onUnderlyingNetworkChanged() {
        if (commandServer == null) return
        health.forceActiveProbe()
        netChangeJob?.cancel()
        netChangeJob = scope.launch {
            delay(4_000)
            // The check is skipped if the core stopped, a stop was requested, the device entered
            // Doze, or the tunnel is not CONNECTED. A retry or reload that is already in progress
            // owns those states.
            if (commandServer == null || stopRequested || isDeviceIdle()) return@launch
            if (VpnStatus.state.value != VpnState.CONNECTED) return@launch

            if (!health.checkNow()) {
                writeLog("после смены сети туннель молчит → reconnect")
                reconnect("смена сети")
            }
        }
    }
    /**
     * Holds the debounce job. Only the latest call's job survives, and cancelling the scope ends
     * it.
     */
    @Volatile private var netChangeJob: Job? = null

    /** Обновляет underlying networks VPN-интерфейса. */
    fun updateUnderlyingNetworks(network: Network?) {
        runCatching { setUnderlyingNetworks(network?.let { arrayOf(it) }) }
    }

    /** Пробуждение/выход из idle — будим ядро и проверяем туннель. */
    private fun nudgeWake() {
        scope.launch {
            runCatching { commandServer?.wake() }
            // Проба сразу после пробуждения: при молчащем туннеле — reconnect.
            if (commandServer != null && !health.checkNow()) {
                writeLog("после пробуждения туннель молчит → reconnect")
                reconnect("wake")
            }
        }
    }

    // Перезапуск сервиса через AlarmManager через 1,5 с.
    private fun scheduleRestart() {
        try {
            val am = getSystemService(AlarmManager::class.java) ?: return
            val pi = PendingIntent.getForegroundService(
                this, 1, Intent(this, AwgVpnService::class.java),
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE,
            )
            val at = System.currentTimeMillis() + 1500
            // On API S and above, if exact alarms are not allowed, the inexact variant that still
            // fires in Doze is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            }
            writeLog("onTaskRemoved: запланирован перезапуск сервиса")
        } catch (e: Throwable) {
            // ошибка планирования игнорируется
        }
    }

    private var latencyJob: Job? = null

    /**
     * Замер задержки раз в 3 с на IO-диспатчере, только пока UI виден.
     */
    private fun startLatencyProbe() {
        // Any previous loop is cancelled, so a repeated start does not stack probes.
        latencyJob?.cancel()
        latencyJob = scope.launch {
            while (isActive) {
                // Measures only while the UI is visible; otherwise it just sleeps. A failed probe
                // records -1.
                if (UiVisibility.visible.value) VpnStats.setLatency(measureLatencyMs())
                delay(3000)
            }
        }
    }

    /**
     * Times a TCP connect to the configured probe host and port, falling back to a fixed host,
     * with a 4 s timeout. For example, a connect taking 42 000 000 ns is recorded as 42 ms, and
     * any exception gives -1.
     */
    private fun measureLatencyMs(): Long = try {
        Socket().use {
            val t0 = System.nanoTime()
            it.connect(InetSocketAddress(PaidSettings.probeHost(this) ?: "1.1.1.1", PaidSettings.probeTcpPort(this)), 4000)
            (System.nanoTime() - t0) / 1_000_000L
        }
    } catch (_: Throwable) { -1L }

    /**
     * Creating a channel that already exists has no effect, so this can run on every start.
     */
    private fun startForegroundVpn() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW))
        val notification = buildNotification()
        // На Android 14 нужен явный foregroundServiceType.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Newer API levels require an explicit foreground service type for the VPN
            // notification.
            startForeground(NOTI_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTI_ID, notification)
        }
    }

    /**
     * The stop action is delivered to onStartCommand as ACTION_STOP. Request codes 0 and 2 keep
     * these PendingIntents separate from each other and from the restart alarm.
     */
    private fun buildNotification(): Notification {
        val open = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE)
        val stop = PendingIntent.getService(this, 2, Intent(this, AwgVpnService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Notification.Builder(this, CHANNEL)
            .setContentTitle("FreeFlow активен")
            .setContentText("Трафик защищён · нажмите, чтобы открыть")
            // Иконка для строки состояния.
            .setSmallIcon(R.drawable.ic_stat_vpn)
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(Notification.Action.Builder(0, "Отключить", stop).build())
            .build()
    }

    /**
     * Writes each message to logcat and to the in-app log.
     */
    fun writeLog(message: String) {
        Log.i(TAG, message)
        VpnLog.add(message)             // живой лог в UI
    }

    /** Понятное описание исключения, включая причину. */
    private fun describe(e: Throwable): String {
        val top = "${e.javaClass.simpleName}: ${e.message ?: "(без сообщения)"}"
        val cause = e.cause
        return if (cause != null) "$top <- ${cause.javaClass.simpleName}: ${cause.message ?: ""}" else top
    }

    /** DNS-транспорт платформы для ядра. */
    override fun localDNSTransport(): LocalDNSTransport = dnsTransport

    /**
     * protect() keeps the core's own sockets out of the tunnel, so they do not loop back into it.
     */
    override fun autoDetectInterfaceControl(fd: Int) { protect(fd) }
    /**
     * Below API Q the core reads connection owners from procfs. From Q on it calls
     * findConnectionOwner instead.
     */
    override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    /**
     * Returns a user id of -1 when the lookup fails. Otherwise the user name is the first package
     * for that uid, and it is empty if the package lookup fails.
     */
    override fun findConnectionOwner(ipProtocol: Int, sourceAddress: String, sourcePort: Int, destinationAddress: String, destinationPort: Int): ConnectionOwner {
        val uid = try {
            App.connectivity.getConnectionOwnerUid(ipProtocol, InetSocketAddress(sourceAddress, sourcePort), InetSocketAddress(destinationAddress, destinationPort))
        } catch (_: Exception) { -1 }
        if (uid == -1) {
            // Владелец не найден — uid -1.
            val fallback = ConnectionOwner()
            fallback.setUserId(-1)
            return fallback
        }
        val pkgs = try {
            App.application.packageManager.getPackagesForUid(uid)?.toList().orEmpty()
        } catch (_: Exception) { emptyList() }
        return ConnectionOwner().apply {
            setUserId(uid); setUserName(pkgs.firstOrNull().orEmpty())
            setAndroidPackageNames(StringArray(pkgs.iterator()))
        }
    }

    override fun openTun(options: TunOptions): Int {
        // Если разрешения нет, бросаем исключение.
        if (prepare(this) != null) throw IllegalStateException("android: missing vpn permission")
        // Уже открыт — отдаём тот же fd.
        pfd?.let { return it.fd }
        writeLog("openTun: mtu=${options.mtu}, autoRoute=${options.autoRoute}")
        val builder = Builder().setSession("FreeFlow").setMtu(options.mtu)
        // Marks the VPN as unmetered, so its meteredness does not follow the default of the
        // underlying network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)

        val v4 = options.inet4Address
        while (v4.hasNext()) { val p = v4.next(); builder.addAddress(p.address(), p.prefix()) }
        val v6 = options.inet6Address
        while (v6.hasNext()) { val p = v6.next(); builder.addAddress(p.address(), p.prefix()) }

        // DNS, routes and per-app filters are applied only when the core asks for automatic
        // routing. Otherwise only addresses and MTU are set.
        if (options.autoRoute) {
            val dns = options.dnsServerAddress.value
            if (dns.isNotEmpty()) builder.addDnsServer(dns)
            // The IpPrefix routes and excludeRoute need this API level. Explicit include routes
            // are used when present; otherwise a default route is added for a family only if that
            // family has an address.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                run {
                    val include = options.inet4RouteAddress
                    if (include.hasNext()) {
                        while (include.hasNext()) builder.addRoute(include.next().toIpPrefix())
                    } else if (options.inet4Address.hasNext()) {
                        builder.addRoute("0.0.0.0", 0)
                    }
                }
                run {
                    val include = options.inet6RouteAddress
                    if (include.hasNext()) {
                        while (include.hasNext()) builder.addRoute(include.next().toIpPrefix())
                    } else if (options.inet6Address.hasNext()) {
                        builder.addRoute("::", 0)
                    }
                }
                // Excluded prefixes are subtracted from the routes added above.
                run { val exclude = options.inet4RouteExcludeAddress; while (exclude.hasNext()) builder.excludeRoute(exclude.next().toIpPrefix()) }
                run { val exclude = options.inet6RouteExcludeAddress; while (exclude.hasNext()) builder.excludeRoute(exclude.next().toIpPrefix()) }
            } else {
                // Older API levels lack excludeRoute, so the core supplies precomputed ranges
                // instead.
                run { val it = options.inet4RouteRange; while (it.hasNext()) { val r = it.next(); builder.addRoute(r.address(), r.prefix()) } }
                run { val it = options.inet6RouteRange; while (it.hasNext()) { val r = it.next(); builder.addRoute(r.address(), r.prefix()) } }
            }
            // Packages that are not installed are skipped silently, so one missing app does not
            // stop the tunnel from opening.
            run { val it = options.includePackage; while (it.hasNext()) try { builder.addAllowedApplication(it.next()) } catch (_: PackageManager.NameNotFoundException) {} }
            run { val it = options.excludePackage; while (it.hasNext()) try { builder.addDisallowedApplication(it.next()) } catch (_: PackageManager.NameNotFoundException) {} }
        }

        // A system HTTP proxy needs API Q or above. Both flags track the result, so
        // getSystemProxyStatus reports the proxy as absent otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && options.isHTTPProxyEnabled) {
            systemProxyAvailableState = true
            systemProxyEnabledState = true
            builder.setHttpProxy(ProxyInfo.buildDirectProxy(options.httpProxyServer, options.httpProxyServerPort))
        } else {
            systemProxyAvailableState = false
            systemProxyEnabledState = false
        }

        // establish() returns null when the app is not prepared. The thrown message does not match
        // isFatal, so startBoxOnce treats it as transient.
        val fd = builder.establish()
        if (fd == null) throw IllegalStateException("android: establish() returned null (revoked?)")
        pfd = fd
        writeLog("openTun: establish() OK, fd=${fd.fd}")
        return fd.fd
    }

    /**
     * Converts a core prefix into the IpPrefix type that the API-level route methods expect.
     */
    private fun RoutePrefix.toIpPrefix(): IpPrefix =
        IpPrefix(InetAddress.getByName(address()), prefix())

    // --- остальные интерфейсы PlatformInterface, достаточные для старта ядра ---
    override fun underNetworkExtension() = false
    /**
     * Core debug messages go to logcat only, not to the in-app log.
     */
    override fun writeDebugMessage(message: String) { Log.d(TAG, message) }
    override fun getSystemProxyStatus(): SystemProxyStatus = SystemProxyStatus().apply {
        setAvailable(systemProxyAvailableState)
        setEnabled(systemProxyEnabledState)
    }
    /**
     * The flag value is not used. The config is reloaded instead, and openTun recomputes the proxy
     * flags.
     */
    override fun setSystemProxyEnabled(isEnabled: Boolean) = serviceReload()

    /**
     * Reloads in the background without taking lifecycleMutex and ignores failures. If no core is
     * running, nothing happens.
     */
    override fun serviceReload() {
        scope.launch { runCatching { commandServer?.startOrReloadService(FlavorProfile.configJson(applicationContext), OverrideOptions()) } }
    }

    /**
     * A stop started by the core follows the same guarded path as the notification button.
     */
    override fun serviceStop() {
        stopRequested = true
        stopServiceGuarded()
    }

    override fun clearDNSCache() {}

    /**
     * The hooks from here to systemCertificates report that no Wi-Fi state, platform notification
     * or system certificate is provided, and that all-networks routing is off.
     */
    override fun readWIFIState(): WIFIState? = null
    override fun includeAllNetworks() = false
    override fun usePlatformAutoDetectInterfaceControl() = true
    override fun sendNotification(notification: io.nekohasekai.libbox.Notification) {}
    override fun systemCertificates(): StringIterator = StringArray(emptyList<String>().iterator())

    // Монитор интерфейса по умолчанию — через DefaultNetworkMonitor.
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) { netMonitor.setListener(listener) }
    /**
     * Detaches the listener so the monitor stops forwarding interface changes to the core.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) { netMonitor.setListener(null) }
    override fun getInterfaces(): NetworkInterfaceIterator = netMonitor.interfacesSnapshot()

    /** Текущие DNS-серверы default-сети. */
    fun dnsServersForDirect(): List<InetAddress> = netMonitor.currentDnsServers()

    /**
     * Only counts a network that is not a VPN and has internet capability. For example, if only
     * the tunnel itself is up, NOT_VPN is missing and the result is false. Any exception also
     * yields false.
     */
    private fun refreshUnderlying() {
        val up = runCatching {
            App.connectivity.allNetworks.any {
                val caps = App.connectivity.getNetworkCapabilities(it) ?: return@any false
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
        }.getOrDefault(false)
        underlyingAvailable.value = up
    }
}
