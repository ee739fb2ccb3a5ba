/*
 * Runs one paid connect attempt, guarded by the epoch value the caller passes in. Each write to
 * the controller happens only while that value still equals controller.epoch, so a superseded
 * attempt leaves the controller alone. Control goes from the entitlement refresh to the paywall
 * check, then to provisioning through the connect service. On a Ready result it continues to
 * config building and storage before onReady runs. Failures end up in controller.error,
 * cancellation is rethrown, and the provisioning flag is cleared at the end.
 */
package com.renvovel.android.paid

import com.renvovel.android.GeoIpAsset
import com.renvovel.android.PaidProfileStore
import com.renvovel.core.billing.Country
import com.renvovel.core.billing.allowed
import com.renvovel.core.client.ConnectService
import com.renvovel.core.config.SingBoxConfigBuilder
import java.util.concurrent.CancellationException

/**
 * Per-country connect: refresh the entitlement, provision the chosen country, build a local
 * sing-box config from the returned profile and save it together with the country.
 */
internal suspend fun connectPaid(
    client: AndroidPaidClient,
    myEpoch: Int,
    controller: PaidController,
    country: Country,
    onReady: (String) -> Unit,
) {
        try {
            val access = client.gate.refresh(System.currentTimeMillis())
            // A refresh that returns after the epoch has changed is dropped whole, so its access
            // never replaces a newer attempt's value.
            if (myEpoch != controller.epoch) return
            controller.access = access
            if (!access.allowed) {
                controller.phase = PaidPhase.PAYWALL
                controller.error = "Подписка неактивна — продлите её"
                return
            }
            // The refreshed access goes along with the country code and name. Only Ready leads to
            // saving; Denied and Failed just set an error text if the epoch still matches.
            when (val cr = client.connect.connect(country.code, country.nameRu, access)) {
                is ConnectService.Result.Ready -> {
                    // Build the tunnel config with the current split preferences.
                    val config = SingBoxConfigBuilder.buildJsonString(
                        profile = cr.profile,
                        ruDirect = controller.ruDirect,
                        geoipRuPath = GeoIpAsset.extract(controller.appCtx),
                        directDnsServer = SingBoxConfigBuilder.DIRECT_DNS_LOCAL,
                    )
                    // Checked before saving, so a stale request neither overwrites the newer
                    // request's profile nor calls onReady.
                    if (myEpoch != controller.epoch) return
                    PaidProfileStore.saveConfig(controller.appCtx, config)
                    PaidProfileStore.saveCountry(controller.appCtx, country.code, country.nameRu)
                    onReady(country.nameRu)
                }
                is ConnectService.Result.Denied -> if (myEpoch == controller.epoch)
                    controller.error = "Отказано: ${controller.reasonRu(cr.reason)}"
                is ConnectService.Result.Failed -> if (myEpoch == controller.epoch)
                    controller.error = "Не удалось подготовить сервер: ${controller.reasonRu(cr.reason)}"
            }
        } catch (e: CancellationException) {
            // Rethrown so the coroutine ends as cancelled instead of being shown as an error by
            // the generic catch below.
            throw e
        } catch (e: Exception) {
            if (myEpoch == controller.epoch) {
                controller.error = controller.errText(e)
            }
        } finally {
            // Only the current attempt clears the flag, so a stale attempt cannot reset it while a
            // newer request is still running.
            if (myEpoch == controller.epoch) {
                controller.provisioning = false
            }
        }
}
