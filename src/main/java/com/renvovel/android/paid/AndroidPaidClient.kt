/*
 * Builds the Android object graph for paid features: one OkHttp-backed Ktor client, the REST API
 * over it, device identity, token storage, and the auth, entitlement, billing and connect services
 * that share them. Each service takes objects built before it, so auth must exist before the
 * entitlement provider, billing and connect. The private constructor means instances come only
 * from create. close shuts the shared HTTP client for all of them.
 */
package com.renvovel.android.paid

import android.content.Context
import com.renvovel.core.client.AuthManager
import com.renvovel.core.client.Clock
import com.renvovel.core.client.ConnectService
import com.renvovel.core.client.DefaultEntitlementGate
import com.renvovel.core.client.QrBillingProvider
import com.renvovel.core.client.RestEntitlementProvider
import com.renvovel.core.net.KtorFelsApi
import com.renvovel.core.net.ServerOrigin
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout

/**
 * Собирает платформенные зависимости Android для [AuthManager], [DefaultEntitlementGate],
 * [QrBillingProvider] и [ConnectService].
 */
class AndroidPaidClient private constructor(
    private val http: HttpClient,
    val api: KtorFelsApi,
    val identity: AndroidDeviceIdentity,
    val auth: AuthManager,
    val gate: DefaultEntitlementGate,
    val billing: QrBillingProvider,
    val connect: ConnectService,
) {
    /**
     * Closes the HttpClient that api and every service use, after which their requests can no
     * longer run.
     */
    fun close() = http.close()

    companion object {
        /**
         * @param baseUrl origin бэка (напр. "https://vpn.example").
         *
         * [ServerOrigin.canonical] даёт один канонический origin, который передаётся и в [AuthManager],
         * и в [ConnectService]; сам [KtorFelsApi] получает исходный `baseUrl`.
         */
        fun create(ctx: Context, baseUrl: String, clock: Clock = Clock { System.currentTimeMillis() }): AndroidPaidClient {
            // The application context is passed to the stores, so they never hold an Activity
            // context.
            val appCtx = ctx.applicationContext
            // Один `origin` на оба пути: авторизация и connect.
            val origin = ServerOrigin.canonical(baseUrl)
            val http = HttpClient(OkHttp) {
                // Allows 10 s to connect, and 30 s both for the whole request and between socket
                // packets.
                install(HttpTimeout) {
                    connectTimeoutMillis = 10_000
                    requestTimeoutMillis = 30_000
                    socketTimeoutMillis = 30_000
                }
            }
            val api = KtorFelsApi(http, baseUrl)
            val identity = AndroidDeviceIdentity(appCtx)
            val tokenStore = AndroidTokenStore(appCtx)
            val auth = AuthManager(api, identity, tokenStore, "android", origin)
            val entProvider = RestEntitlementProvider(api, auth)
            // The gate combines the remote provider, the local cached copy and the clock.
            val gate = DefaultEntitlementGate(entProvider, AndroidEntitlementStore(appCtx), clock)
            val billing = QrBillingProvider(api, auth)
            // Reuses the same identity as auth, so both sign with one device key.
            val connect = ConnectService(api, auth, AndroidWgKeyGen(), identity, origin)
            return AndroidPaidClient(http, api, identity, auth, gate, billing, connect)
        }
    }
}
