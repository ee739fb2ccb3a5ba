package com.renvovel.android

import android.content.Context

/** Настройки приложения: «Россия напрямую» и адреса бэкенда, манифеста обновлений и проб. */
object PaidSettings {
    private const val PREFS = "felsvpn_settings"
    const val DEFAULT_API_URL = "https://api.service.example"

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun ruDirect(ctx: Context): Boolean = prefs(ctx).getBoolean("ru_direct", false)
    fun setRuDirect(ctx: Context, v: Boolean) { prefs(ctx).edit().putBoolean("ru_direct", v).apply() }

    fun apiUrl(ctx: Context): String = prefs(ctx).getString("api_url", null) ?: DEFAULT_API_URL
    fun updateManifestUrl(ctx: Context): String =
        prefs(ctx).getString("update_manifest_url", null) ?: UpdateChecker.MANIFEST_URL

    /** Хост проб связи (HealthWatcher, замер задержки); null — публичные адреса по умолчанию. */
    fun probeHost(ctx: Context): String? = prefs(ctx).getString("probe_host", null)
    fun probeDnsPort(ctx: Context): Int = prefs(ctx).getInt("probe_dns_port", 53)
    fun probeTcpPort(ctx: Context): Int = prefs(ctx).getInt("probe_tcp_port", 443)
}
