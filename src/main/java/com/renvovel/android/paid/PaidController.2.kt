package com.renvovel.android.paid

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.renvovel.android.PaidSettings
import com.renvovel.core.billing.AccessDecision
import com.renvovel.core.billing.AppConfigResponse
import com.renvovel.core.billing.Country
import com.renvovel.core.billing.DeviceKeyDto
import com.renvovel.core.billing.DeviceSlotOffer
import com.renvovel.core.billing.QrIntentResponse
import com.renvovel.core.billing.QrStatus
import com.renvovel.core.billing.ReferralInfoResponse
import com.renvovel.core.net.FelsApiException
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Состояние и действия платного режима для Compose-экранов: работает с backend через [AndroidPaidClient].
 */
class PaidController(
  private val appCtx: Context,
  private val scope: CoroutineScope,
) {
  // Поколение сессии: корутины запоминают его при старте и не трогают state, если оно сменилось,
  // чтобы запоздавший ответ не перезаписал более новое состояние.
  private var epoch: Int = 0

  val apiUrl: String = "https://api.service.example"

  // Один клиент на контроллер; пересоздаётся только при смене URL.
  private var client: AndroidPaidClient? = null
  private var clientUrl: String? = null

  private var pollJob: Job? = null
  private var redeemJob: Job? = null
  private var refreshJob: Job? = null

  /**
   * Reuses the client while the trimmed apiUrl matches the one it was built for, and otherwise
   * closes the old client and creates a new one. On failure it clears busy and provisioning and
   * sets error, so the screen does not keep a spinner. Every caller returns early on null.
   */
  private fun clientOrNull(): AndroidPaidClient? {
    val url = apiUrl.trimEnd('/')
    val existing = client
    if (existing != null && clientUrl == url) return existing
    // Errors from closing the old client are ignored because it is being replaced anyway.
    runCatching { client?.close() }
    return try {
      client = AndroidPaidClient.create(appCtx, url)
      clientUrl = url
      client
    } catch (e: Exception) {
      Log.e("PaidController", "не удалось создать защищённое хранилище", e)
      error = "Защищённое хранилище устройства недоступно. Помогает перезагрузка; если нет — переустановите приложение."
      busy = false
      provisioning = false
      client = null
      clientUrl = null
      null
    }
  }

  /** Отменить привязку устройства и закрыть клиент. */
  fun close() {
    // Only linkJob is cancelled here; other jobs keep running in scope.
    linkJob?.cancel()
    runCatching { client?.close() }
  }

  var phase by mutableStateOf(PaidPhase.CHECKING)
    private set

  var access by mutableStateOf<AccessDecision?>(null)
    private set

  /** Список стран, доступных по подписке. */
  var countries by mutableStateOf<List<Country>>(emptyList())
    private set

  /** Выбранная пользователем страна. */
  var selected by mutableStateOf<Country?>(null)

  /** Активный QR-интент оплаты. */
  var intent by mutableStateOf<QrIntentResponse?>(null)
    private set

  /** Статус оплаты по активному [intent]. */
  var payStatus by mutableStateOf<QrStatus?>(null)
    private set

  var busy by mutableStateOf(false)
    private set

  /** true — идёт подготовка ключа для подключения. */
  var provisioning by mutableStateOf(false)
    private set

  /** Человекочитаемая ошибка последнего действия; null — ошибки нет. */
  var error by mutableStateOf<String?>(null)
    private set

  /** Режим «Россия напрямую»; сохраняется через [setRu]. */
  var ruDirect by mutableStateOf(PaidSettings.ruDirect(appCtx))

  var codeDraft by mutableStateOf("")

  /** Сообщение об успехе; показывается на экране. */
  var redeemOk by mutableStateOf<String?>(null)
    private set

  /** Фаза привязки устройства: "idle", "waiting" или "done". */
  var linkState by mutableStateOf("idle")
    private set

  var linkCode by mutableStateOf<String?>(null)
    private set

  var linkUrl by mutableStateOf<String?>(null)
    private set

  private var linkJob: Job? = null

  var deviceCount by mutableStateOf<Int?>(null)
    private set
  var deviceLimit by mutableStateOf<Int?>(null)
    private set
  var baseDeviceLimit by mutableStateOf<Int?>(null)
    private set
  var extraDevices by mutableStateOf(0)
    private set
  var deviceSlot by mutableStateOf<DeviceSlotOffer?>(null)
    private set
  var devices by mutableStateOf<List<DeviceKeyDto>>(emptyList())
    private set

  var referral by mutableStateOf<ReferralInfoResponse?>(null)
    private set
  var refDraft by mutableStateOf("")

  var appConfig by mutableStateOf<AppConfigResponse?>(null)
    private set

  /**
   * The value is persisted immediately and affects the next connectPaid call.
   */
  fun setRu(v: Boolean) {
    ruDirect = v
    PaidSettings.setRuDirect(appCtx, v)
  }

  fun dismissNotice() {
    redeemOk = null
    error = null
  }

  fun redeem(rawCode: String) {
    // Locale.ROOT keeps the result independent of the device locale, so " ab12 " becomes "AB12"
    // everywhere.
    val code = rawCode.trim().uppercase(Locale.ROOT)
    if (code.isBlank()) return
    val c = clientOrNull() ?: return
    val s = epoch
    redeemJob?.cancel()
    busy = true
    error = null
    redeemOk = null
    redeemJob = scope.launch {
      try {
        c.billing.redeem(code)
        // This is checked after each suspend call, so a reply from an older epoch leaves state
        // untouched.
        if (epoch != s) return@launch
        codeDraft = ""
        busy = false
        redeemOk = "Код активирован"
        // Access and countries are reloaded so the newly activated code shows at once.
        refresh()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        if (epoch != s) return@launch
        busy = false
        error = errText(e)
      }
    }
  }

  /** Перечитать доступ и страны. */
  fun refresh() {
    val c = clientOrNull() ?: return
    val s = epoch
    refreshJob?.cancel()
    busy = true
    error = null
    phase = PaidPhase.CHECKING
    refreshJob = scope.launch {
      try {
        val decision = c.billing.access()
        if (epoch != s) return@launch
        access = decision
        if (decision.granted) {
          val list = c.billing.countries()
          if (epoch != s) return@launch
          countries = list
          // This keeps the user's choice across refreshes and fills the first country only when
          // nothing is chosen. An empty list leaves it null.
          if (selected == null) selected = list.firstOrNull()
          phase = PaidPhase.APP_READY
        } else {
          phase = PaidPhase.PAYWALL
        }
        busy = false
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        if (epoch != s) return@launch
        busy = false
        error = errText(e)
      }
    }
  }

  /** Получить QR-интент для оплаты. */
  fun beginPurchase() {
    val c = clientOrNull() ?: return
    val s = epoch
    busy = true
    error = null
    scope.launch {
      try {
        val created = c.billing.createIntent()
        if (epoch != s) return@launch
        intent = created
        payStatus = null
        busy = false
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        if (epoch != s) return@launch
        busy = false
        error = errText(e)
      }
    }
  }

  /** Пользователь оплатил — поллим статус оплаты до подтверждения. */
  fun confirmPaid() {
    val c = clientOrNull() ?: return
    // Without an active intent there is no payment code to poll, so nothing happens.
    val code = intent?.paymentCode ?: return
    val s = epoch
    busy = true
    error = null
    pollJob?.cancel()
    pollJob = scope.launch {
      while (epoch == s) {
        // A failed status request is dropped and retried after 3 s. Polling ends only when the
        // payment is paid, the epoch changes or cancelWait is called.
        val status = runCatching { c.billing.status(code) }.getOrNull()
        if (epoch != s) return@launch
        if (status != null) {
          payStatus = status
          if (status.paid) {
            busy = false
            // This moves the phase to APP_READY or PAYWALL with fresh access.
            refresh()
            return@launch
          }
        }
        delay(3000L)
      }
    }
  }

  /**
   * This only stops polling; intent and payStatus keep their values.
   */
  fun cancelWait() {
    pollJob?.cancel()
    busy = false
  }

  fun backToPaywall() {
    cancelWait()
    error = null
    phase = PaidPhase.PAYWALL
  }

  /** Подготовить ключ для выбранной страны и передать конфигурацию в [onReady]. */
  fun connectPaid(onReady: (String) -> Unit) {
    val c = clientOrNull() ?: return
    val country = selected
    if (country == null) {
      error = "Выберите страну"
      return
    }
    val s = epoch
    provisioning = true
    error = null
    scope.launch {
      try {
        // The ruDirect value at the time of the call is sent; changing it later needs a new
        // connect.
        val result = c.billing.provision(country.code, ruDirect)
        if (epoch != s) return@launch
        provisioning = false
        val config = result.configText
        // A null configText means the backend refused, and its reason code is shown through
        // reasonRu.
        if (config != null) onReady(config) else error = reasonRu(result.reason)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        if (epoch != s) return@launch
        provisioning = false
        error = errText(e)
      }
    }
  }

  /** Начать привязку устройства по коду: открыть страницу подтверждения и ждать его. */
  fun startLink(openBrowser: (String) -> Unit) {
    val c = clientOrNull() ?: return
    val s = epoch
    linkJob?.cancel()
    busy = true
    error = null
    redeemOk = null
    linkJob = scope.launch {
      try {
        val start = c.billing.startLink()
        if (epoch != s) return@launch
        linkCode = start.code
        linkUrl = start.url
        linkState = "waiting"
        busy = false
        openBrowser(start.url)
        // Polling runs inside linkJob, so cancelLink and close stop it too.
        pollLink(start.code, start.expiresAtEpochMs, s)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        if (epoch != s) return@launch
        busy = false
        error = errText(e)
      }
    }
  }

  /** Раз в 3 секунды спрашивает статус кода привязки, пока код не истёк и поколение не сменилось. */
  private suspend fun pollLink(code: String, expiresAtEpochMs: Long, myEpoch: Int) {
    val c = clientOrNull() ?: return
    // The delay comes before each query, so the first check is about 3 s after start. Expiry is
    // judged by the device clock.
    while (myEpoch == epoch && System.currentTimeMillis() < expiresAtEpochMs) {
      delay(3000L)
      if (myEpoch != epoch) return
      // Failed requests and any state other than "confirmed" or "expired" keep the loop waiting.
      val status = runCatching { c.billing.linkStatus(code) }.getOrNull()
      if (status != null) {
        when (status.state) {
          "confirmed" -> {
            linkState = "done"
            linkCode = null
            linkUrl = null
            redeemOk = status.email?.let { "Устройство привязано к $it" } ?: "Устройство привязано"
            refresh()
            loadAccountInfo()
            return
          }
          "expired" -> {
            linkState = "idle"
            linkCode = null
            linkUrl = null
            error = "Код привязки истёк. Нажмите «Добавить устройство» ещё раз."
            return
          }
        }
      }
    }
    // This is reached when the expiry time passes without a final answer. It reports expiry only
    // if the epoch is unchanged and the link is still waiting.
    if (myEpoch == epoch && linkState == "waiting") {
      linkState = "idle"
      linkCode = null
      linkUrl = null
      error = "Код привязки истёк. Нажмите «Добавить устройство» ещё раз."
    }
  }

  /**
   * State is reset right away rather than by the cancelled coroutine.
   */
  fun cancelLink() {
    linkJob?.cancel()
    linkState = "idle"
    linkCode = null
    linkUrl = null
  }

  fun loadAccountInfo() {
    val c = clientOrNull() ?: return
    val s = epoch
    scope.launch {
      try {
        val info = c.billing.accountInfo()
        if (epoch != s) return@launch
        deviceCount = info.deviceCount
        deviceLimit = info.deviceLimit
        baseDeviceLimit = info.baseDeviceLimit
        extraDevices = info.extraDevices
        deviceSlot = info.deviceSlot
        devices = info.devices
        referral = info.referral
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // busy is not touched, since this runs as a follow-up after actions that have already
        // cleared it.
        if (epoch == s) error = errText(e)
      }
    }
  }

  /** Удалить привязанное устройство. */
  fun revokeDevice(deviceId: String) {
    val c = clientOrNull() ?: return
    val s = epoch
    // Revoke, disconnect and referral share accountJob, so starting one cancels a pending one.
    accountJob?.cancel()
    busy = true
    error = null
    redeemOk = null
    accountJob = scope.launch {
      try {
        c.billing.revokeDevice(deviceId)
        if (epoch != s) return@launch
        busy = false
        loadAccountInfo()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        if (epoch != s) return@launch
        busy = false
        error = errText(e)
      }
    }
  }

  /** Отключиться от сервера страны [countryCode]; по успеху вызывает [onStopped]. */
  fun disconnectServer(countryCode: String, onStopped: () -> Unit) {
    val c = clientOrNull() ?: return
    val s = epoch
    busy = true
    error = null
    accountJob?.cancel()
    accountJob = scope.launch {
      try {
        c.billing.disconnectServer(countryCode)
        if (epoch != s) return@launch
        busy = false
        // Called only after the backend confirms, and before the device list reloads.
        onStopped()
        loadAccountInfo()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        if (epoch != s) return@launch
        busy = false
        error = errText(e)
      }
    }
  }

  private var accountJob: Job? = null

  /** Привязать реферальный код. */
  fun attachReferrer(rawCode: String) {
    // Trimmed but not uppercased, unlike redeem codes.
    val trimmed = rawCode.trim()
    if (trimmed.isBlank()) return
    val c = clientOrNull() ?: return
    val s = epoch
    accountJob?.cancel()
    busy = true
    error = null
    redeemOk = null
    accountJob = scope.launch {
      try {
        c.billing.attachReferrer(trimmed)
        if (epoch != s) return@launch
        busy = false
        refDraft = ""
        loadAccountInfo()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        if (epoch != s) return@launch
        busy = false
        error = errText(e)
      }
    }
  }

  fun loadConfig() {
    val c = clientOrNull() ?: return
    val s = epoch
    scope.launch {
      // Failures are silent, and appConfig keeps its previous value.
      val cfg = runCatching { c.billing.appConfig() }.getOrNull() ?: return@launch
      if (epoch != s) return@launch
      appConfig = cfg
    }
  }

  /** Превратить текст исключения в короткое человекочитаемое сообщение для плашки. */
  private fun errText(e: Exception): String {
    // This falls back to the class name, then to a fixed text, so the matching below always has a
    // string.
    val raw = e.message ?: e::class.simpleName ?: "неизвестная ошибка"
    Log.w("PaidController", "ошибка запроса к backend", e)
    // Ответ с HTTP-статусом описываем по коду, остальное — по тексту транспортной ошибки.
    if (e is FelsApiException) {
      // An HTTP status takes priority over message text. For example, 503 gives the server-fault
      // message and 408 the busy one.
      when (e.status) {
        401, 403 -> return "Сервер не принял устройство — попробуйте переустановить приложение"
        404 -> return "Сервер не нашёл нужный адрес — вероятно, приложение устарело"
        429, 408 -> return "Сервер занят — попробуйте через минуту"
        in 500..599 -> return "На сервере сбой — мы уже видим это в логах, попробуйте позже"
        else -> return "Сервер ответил ошибкой, попробуйте позже"
      }
    }
    return when {
      // Matching is case-insensitive and the first match wins, so a message containing both
      // "timeout" and "SSL" is reported as a timeout.
      raw.contains("timeout", ignoreCase = true) || raw.contains("timed out", ignoreCase = true) ->
        "Сервер не ответил вовремя — проверьте связь и попробуйте ещё раз"
      raw.contains("Unable to resolve host", ignoreCase = true) || raw.contains("UnknownHost", ignoreCase = true) ->
        "Нет интернета или не работает DNS"
      raw.contains("Failed to connect", ignoreCase = true) || raw.contains("ConnectException", ignoreCase = true) ||
        raw.contains("Network is unreachable", ignoreCase = true) ->
        "Не удалось связаться с сервером — проверьте интернет"
      raw.contains("SSL", ignoreCase = true) || raw.contains("certificate", ignoreCase = true) ||
        raw.contains("TLS", ignoreCase = true) ->
        "Защищённое соединение не установилось — возможно, сеть его подменяет"
      else -> "Не получилось. Проверьте интернет и попробуйте ещё раз"
    }
  }

  /** Русские описания reason-кодов backend; неизвестный код возвращается как есть. */
  private fun reasonRu(reason: String): String = when (reason) {
    "no_entitlement" -> "нет активной подписки"
    "device_limit" -> "превышен лимит устройств"
    "no_capacity" -> "нет свободных мест в стране — попробуйте позже"
    "provision_timeout" -> "сервер не ответил вовремя — попробуйте ещё раз"
    "country_disabled" -> "страна временно недоступна"
    else -> reason
  }
}
