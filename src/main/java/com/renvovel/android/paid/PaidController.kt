/*
 * Holds the paid-mode screen state as Compose snapshot state and turns user actions into
 * coroutines launched on the supplied scope. Each public action gets the shared client through
 * clientOrNull, captures the current epoch and sets busy or provisioning while clearing error. It
 * then hands the work to a suspend function, which compares the epoch again before writing
 * results. A repeated action cancels its predecessor through a stored job: redeem, refresh,
 * confirmation polling and linking each keep their own, while revoke, disconnect and referral
 * share accountJob. errText and reasonRu turn failures and backend reason codes into short
 * user-facing messages.
 */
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Log tag for client-creation failures and backend request errors.
 */
private const val TAG = "PaidController"

/**
 * Состояние и действия платного режима для Compose-экранов: работает с backend через [AndroidPaidClient].
 */
class PaidController(
  internal val appCtx: Context,
  private val scope: CoroutineScope,
) {
  // Поколение сессии: корутины запоминают его при старте и не трогают state, если оно сменилось,
  // чтобы запоздавший ответ не перезаписал более новое состояние.
  internal var epoch: Int = 0

  /**
   * Read once when the controller is built, and trimmed of trailing slashes each time clientOrNull
   * compares it.
   */
  val apiUrl: String = PaidSettings.apiUrl(appCtx)

  // Один клиент на контроллер; пересоздаётся только при смене URL.
  private var client: AndroidPaidClient? = null
  /**
   * Trimmed URL the cached client was built for; clientOrNull reuses the client only while this
   * matches.
   */
  private var clientUrl: String? = null

  /**
   * Kept so a new confirmPaid or cancelWait can stop the running payment-status poll.
   */
  internal var pollJob: Job? = null
  /**
   * Kept so a second redeem cancels the first and only the latest code's result reaches the state.
   */
  private var redeemJob: Job? = null
  internal var refreshJob: Job? = null

  /**
   * Returns the cached client when it exists and was built for the same trimmed URL, so values
   * differing only by a trailing slash share one client. Otherwise it closes any old client,
   * ignoring close failures, and creates a new one. If creation throws, it logs, shows a storage
   * error, clears busy and provisioning, and returns null, so every caller just returns without
   * launching work.
   */
  private fun clientOrNull(): AndroidPaidClient? {
    val url = apiUrl.trimEnd('/')
    val existing = client
    if (existing != null && clientUrl == url) return existing
    runCatching { client?.close() }
    return try {
      client = AndroidPaidClient.create(appCtx, url)
      clientUrl = url
      client
    } catch (e: Exception) {
      Log.e(TAG, "не удалось создать защищённое хранилище", e)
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
    // Only the link job is cancelled here; other launched jobs are left to the owning scope.
    linkJob?.cancel()
    runCatching { client?.close() }
  }

  /**
   * Starts in CHECKING, and refresh sets it back to CHECKING before reloading.
   */
  var phase by mutableStateOf(PaidPhase.CHECKING)
    internal set

  var access by mutableStateOf<AccessDecision?>(null)
    internal set

  /** Список стран, доступных по подписке. */
  var countries by mutableStateOf<List<Country>>(emptyList())
    internal set

  /** Выбранная пользователем страна. */
  var selected by mutableStateOf<Country?>(null)

  /** Активный QR-интент оплаты. */
  var intent by mutableStateOf<QrIntentResponse?>(null)
    internal set

  /** Статус оплаты по активному [intent]. */
  var payStatus by mutableStateOf<QrStatus?>(null)
    internal set

  var busy by mutableStateOf(false)
    internal set

  /** true — идёт подготовка ключа для подключения. */
  var provisioning by mutableStateOf(false)
    internal set

  /** Человекочитаемая ошибка последнего действия; null — ошибки нет. */
  var error by mutableStateOf<String?>(null)
    internal set

  /** Режим «Россия напрямую»; сохраняется через [setRu]. */
  var ruDirect by mutableStateOf(PaidSettings.ruDirect(appCtx))

  var codeDraft by mutableStateOf("")

  /** Сообщение об успехе; показывается на экране. */
  var redeemOk by mutableStateOf<String?>(null)
    internal set

  /** Фаза привязки устройства: "idle", "waiting" или "done". */
  var linkState by mutableStateOf("idle")
    internal set

  /**
   * Code and approval URL from linkStart; both are cleared when linking is confirmed, expires or
   * is cancelled.
   */
  var linkCode by mutableStateOf<String?>(null)
    internal set

  var linkUrl by mutableStateOf<String?>(null)
    internal set

  private var linkJob: Job? = null

  var deviceCount by mutableStateOf<Int?>(null)
    internal set
  var deviceLimit by mutableStateOf<Int?>(null)
    internal set
  var baseDeviceLimit by mutableStateOf<Int?>(null)
    internal set
  var extraDevices by mutableStateOf(0)
    internal set
  var deviceSlot by mutableStateOf<DeviceSlotOffer?>(null)
    internal set
  var devices by mutableStateOf<List<DeviceKeyDto>>(emptyList())
    internal set

  var referral by mutableStateOf<ReferralInfoResponse?>(null)
    internal set
  var refDraft by mutableStateOf("")

  var appConfig by mutableStateOf<AppConfigResponse?>(null)
    internal set

  /**
   * Updates the in-memory flag and persists it, so a controller built later reads the same value
   * at construction.
   */
  fun setRu(v: Boolean) {
    ruDirect = v
    PaidSettings.setRuDirect(appCtx, v)
  }

  /**
   * Clears the success and error banners together.
   */
  fun dismissNotice() {
    redeemOk = null
    error = null
  }

  fun redeem(rawCode: String) {
    // Locale.ROOT keeps upper-casing independent of the device language, e.g. " ab12 " becomes
    // "AB12"; blank input returns before any client is created.
    val code = rawCode.trim().uppercase(Locale.ROOT)
    if (code.isBlank()) return
    val c = clientOrNull() ?: return
    // Captured epoch lets the coroutine ignore its own result if the epoch has changed by the time
    // the reply arrives.
    val s = epoch
    redeemJob?.cancel()
    busy = true
    error = null
    redeemOk = null
    redeemJob = scope.launch { redeemCoroutine(c, code, s) }
  }

  /** Перечитать доступ и страны. */
  fun refresh() {
    val c = clientOrNull() ?: return
    val s = epoch
    refreshJob?.cancel()
    busy = true
    error = null
    // Returning to CHECKING makes the screen show the loading phase until the reloaded access
    // decision arrives.
    phase = PaidPhase.CHECKING
    refreshJob = scope.launch { refreshCoroutine(c, s) }
  }

  /** Получить QR-интент для оплаты. */
  fun beginPurchase() {
    val c = clientOrNull() ?: return
    val s = epoch
    busy = true
    error = null
    scope.launch { beginPurchase(c, s) }
  }

  /** Пользователь оплатил — поллим статус оплаты до подтверждения. */
  fun confirmPaid() {
    val c = clientOrNull() ?: return
    // Without an active intent there is no payment code to claim, so nothing happens.
    val code = intent?.paymentCode ?: return
    val s = epoch
    busy = true
    error = null
    pollJob?.cancel()
    pollJob = scope.launch { ConfirmPaidCoroutine(c, code, this@PaidController, s).invoke(this) }
  }

  /**
   * Stops polling and clears busy but leaves intent and phase unchanged, so the user stays on the
   * current screen.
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
    // With no country selected, an error is shown and nothing is launched; provisioning, not busy,
    // marks this work.
    val country = selected
    if (country == null) {
      error = "Выберите страну"
      return
    }
    val s = epoch
    provisioning = true
    error = null
    // The package-qualified call targets the top-level function of the same name rather than this
    // member.
    scope.launch { com.renvovel.android.paid.connectPaid(c, s, this@PaidController, country, onReady) }
  }

  /** Начать привязку устройства по коду: открыть страницу подтверждения и ждать его. */
  fun startLink(openBrowser: (String) -> Unit) {
    val c = clientOrNull() ?: return
    val s = epoch
    linkJob?.cancel()
    busy = true
    error = null
    redeemOk = null
    linkJob = scope.launch { startLink(c, s, openBrowser) }
  }

  /** Раз в 3 секунды спрашивает статус кода привязки, пока код не истёк и поколение не сменилось. */
  internal suspend fun pollLink(code: String, expiresAtEpochMs: Long, myEpoch: Int) {
    val c = clientOrNull() ?: return
    // Each loop sleeps 3 s and then asks once. With a code expiring 10 s from now, requests go out
    // at about 3, 6, 9 and 12 s, and the last lands after expiry before the loop condition ends
    // it.
    while (myEpoch == epoch && System.currentTimeMillis() < expiresAtEpochMs) {
      delay(3000L)
      // Checked again after the delay because the epoch may change while sleeping.
      if (myEpoch != epoch) return
      // Request failures are swallowed and retried on the next tick; other states also keep the
      // loop going.
      val status = runCatching { c.billing.linkStatus(code) }.getOrNull()
      if (status != null) {
        when (status.state) {
          "confirmed" -> {
            linkState = "done"
            linkCode = null
            linkUrl = null
            redeemOk = status.email?.let { "Устройство привязано к $it" } ?: "Устройство привязано"
            // Reloads access and account info so the newly linked device and any new entitlement
            // show up.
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
    // Runs when time runs out without a confirmed or expired reply. The linkState check keeps it
    // from overwriting state after cancelLink has already reset to idle.
    if (myEpoch == epoch && linkState == "waiting") {
      linkState = "idle"
      linkCode = null
      linkUrl = null
      error = "Код привязки истёк. Нажмите «Добавить устройство» ещё раз."
    }
  }

  /**
   * Cancelling stops pollLink at its next suspension point, while the visible link state is reset
   * immediately.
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
    scope.launch { com.renvovel.android.paid.loadAccountInfo(c, s, this@PaidController) }
  }

  /** Удалить привязанное устройство. */
  fun revokeDevice(deviceId: String) {
    val c = clientOrNull() ?: return
    val s = epoch
    // accountJob is shared with disconnectServer and attachReferrer, so starting any of them
    // cancels another still in flight.
    accountJob?.cancel()
    busy = true
    error = null
    redeemOk = null
    accountJob = scope.launch { revokeDevice(c, deviceId, s) }
  }

  /** Отключиться от сервера страны [countryCode]; по успеху вызывает [onStopped]. */
  fun disconnectServer(countryCode: String, onStopped: () -> Unit) {
    val c = clientOrNull() ?: return
    val s = epoch
    busy = true
    error = null
    accountJob?.cancel()
    accountJob = scope.launch {
      com.renvovel.android.paid.disconnectServer(c, countryCode, s, this@PaidController, onStopped)
    }
  }

  /**
   * Single job slot shared by revokeDevice, disconnectServer and attachReferrer.
   */
  private var accountJob: Job? = null

  /** Привязать реферальный код. */
  fun attachReferrer(rawCode: String) {
    // Referral codes are only trimmed, not upper-cased like redeem codes.
    val trimmed = rawCode.trim()
    if (trimmed.isBlank()) return
    val c = clientOrNull() ?: return
    val s = epoch
    accountJob?.cancel()
    busy = true
    error = null
    redeemOk = null
    accountJob = scope.launch { attachReferrer(c, trimmed, s) }
  }

  fun loadConfig() {
    val c = clientOrNull() ?: return
    val s = epoch
    scope.launch { loadConfigCoroutine(c, s) }
  }

  /** Превратить текст исключения в короткое человекочитаемое сообщение для плашки. */
  internal fun errText(e: Exception): String {
    // Every exception is logged once here before being mapped to a message.
    val raw = e.message ?: e::class.simpleName ?: "неизвестная ошибка"
    Log.w(TAG, "ошибка запроса к backend", e)
    // Ответ с HTTP-статусом описываем по коду, остальное — по тексту транспортной ошибки.
    if (e is FelsApiException) {
      when (e.status) {
        401, 403 -> return "Сервер не принял устройство — попробуйте переустановить приложение"
        404 -> return "Сервер не нашёл нужный адрес — вероятно, приложение устарело"
        429, 408 -> return "Сервер занят — попробуйте через минуту"
        in 500..599 -> return "На сервере сбой — мы уже видим это в логах, попробуйте позже"
        else -> return "Сервер ответил ошибкой, попробуйте позже"
      }
    }
    // The first matching branch wins, so a message containing both "timed out" and "SSL" gets the
    // timeout text.
    return when {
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
  internal fun reasonRu(reason: String): String = when (reason) {
    "no_entitlement" -> "нет активной подписки"
    "device_limit" -> "превышен лимит устройств"
    "no_capacity" -> "нет свободных мест в стране — попробуйте позже"
    "provision_timeout" -> "сервер не ответил вовремя — попробуйте ещё раз"
    "country_disabled" -> "страна временно недоступна"
    else -> reason
  }
}
