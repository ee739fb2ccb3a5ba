/*
 * Rebuilds the paid VPN profile in the background and exposes readiness, saved config and
 * autostart, all read from PaidProfileStore. reprovision reads the saved country, opens a client
 * against the configured API and refreshes the subscription gate with the current time. Only when
 * the gate allows it does it connect, and only a Ready result turns into a saved sing-box config.
 * Every other outcome returns false, except cancellation, which is rethrown. The client is always
 * closed afterwards.
 */
package com.renvovel.android

import android.content.Context
import android.util.Log

import com.renvovel.android.paid.AndroidPaidClient
import com.renvovel.core.billing.allowed
import com.renvovel.core.client.ConnectService
import com.renvovel.core.config.SingBoxConfigBuilder
import java.util.concurrent.CancellationException

private const val TAG = "FlavorProfile"

object FlavorProfile {
    fun isReady(ctx: Context): Boolean = PaidProfileStore.isReady(ctx)
    /**
     * The same fixed text is returned whichever condition failed.
     */
    fun notReadyReason(): String = "подписка не активна или сервер не выбран"
    fun configJson(ctx: Context): String? = PaidProfileStore.configJson(ctx)
    fun autostartEnabled(ctx: Context): Boolean = PaidProfileStore.autostartEnabled(ctx)

    /**
     * Фоновое переподключение: для страны последнего подключения заново
     * проверяет подписку, запрашивает подключение и перезаписывает конфиг.
     * Возвращает true при успехе.
     */
    suspend fun reprovision(ctx: Context): Boolean {
        val app = ctx.applicationContext
        // With no saved country the method returns before a client exists, so there is nothing to
        // close.
        val (iso2, countryName) = PaidProfileStore.country(app) ?: run {
            Log.w(TAG, "перепроисоединение невозможно: страна последнего подключения не сохранена")
            return false
        }
        // Declared outside try so finally can close it; it stays null if create throws.
        var client: AndroidPaidClient? = null
        return try {
            client = AndroidPaidClient.create(
                app,
                PaidSettings.apiUrl(app).trimEnd('/'),
            )
            val entitled = client.gate.refresh(System.currentTimeMillis())
            if (!entitled.allowed) {
                Log.w(TAG, "перепроисоединение отменено: подписка неактивна")
                return false
            }
            when (val r = client.connect.connect(iso2, countryName, entitled)) {
                is ConnectService.Result.Ready -> {
                    // The new config combines the server profile with the current ruDirect
                    // setting, the extracted GeoIP file and local direct DNS.
                    val config = SingBoxConfigBuilder.buildJsonString(
                        profile = r.profile,
                        ruDirect = PaidSettings.ruDirect(app),
                        geoipRuPath = GeoIpAsset.extract(app),
                        directDnsServer = SingBoxConfigBuilder.DIRECT_DNS_LOCAL,
                    )
                    // Only this branch writes a config.
                    PaidProfileStore.saveConfig(app, config)
                    Log.i(TAG, "перепроисоединение: получен свежий пир в $iso2")
                    true
                }
                is ConnectService.Result.Denied -> {
                    Log.w(TAG, "перепроисоединение отклонено сервером: ${r.reason}")
                    false
                }
                is ConnectService.Result.Failed -> {
                    Log.w(TAG, "перепроисоединение не удалось: ${r.reason}")
                    false
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation reaches the caller instead of being reported as a failure.
            throw e
        } catch (e: Exception) {
            // Failures from create, refresh, building or saving all end here and yield false.
            Log.w(TAG, "перепроисоединение упало", e)
            false
        } finally {
            // Ошибка закрытия клиента не должна влиять на результат.
            runCatching { client?.close() }
        }
    }
}
