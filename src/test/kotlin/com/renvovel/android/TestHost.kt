package com.renvovel.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.renvovel.stubs.AndroidKeyStoreStandIn
import com.renvovel.stubs.BackendStandIn
import io.nekohasekai.libbox.CommandServer

/** Test set-up as the device and the service would have it: key store, backend, settings. */
object TestHost {
    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    fun start(): BackendStandIn {
        org.robolectric.shadows.ShadowLog.stream = System.out
        AndroidKeyStoreStandIn.install()
        val backend = BackendStandIn()
        // every address the app calls points at this machine: the backend stand-in, and the
        // health / latency probes at loopback (nothing listens there unless a test starts it)
        settings().edit().putString("api_url", backend.url)
            .putString("update_manifest_url", "${backend.url}/downloads/manifest.json")
            .putString("probe_host", "127.0.0.1").apply()
        UiVisibility.visible.value = false
        // VPN consent already given on this device
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null)
        VpnStatus.set(VpnState.IDLE)
        VpnStats.reset()
        VpnLog.clear()
        CommandServer.running?.close()
        return backend
    }

    fun settings() = ctx.getSharedPreferences("felsvpn_settings", Context.MODE_PRIVATE)

    /** A user that signed in once and holds a subscription of [days]. */
    fun paidUser(backend: BackendStandIn, days: Int = 30) {
        kotlinx.coroutines.runBlocking {
            com.renvovel.android.paid.AndroidPaidClient.create(ctx, backend.url).use { it.auth.ensureToken() }
        }
        backend.grant(days)
    }

    private inline fun <R> com.renvovel.android.paid.AndroidPaidClient.use(block: (com.renvovel.android.paid.AndroidPaidClient) -> R): R =
        try { block(this) } finally { close() }
}
