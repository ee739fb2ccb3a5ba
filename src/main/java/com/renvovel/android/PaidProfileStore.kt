/*
 * Keeps the paid-mode profile in a private SharedPreferences file: the ready sing-box config, an
 * autostart flag, and the code and name of the last connected country. Writes go through apply, so
 * they persist asynchronously.
 */
package com.renvovel.android

import android.content.Context

/** Сохранённый профиль платного режима: готовый конфиг sing-box и страна последнего подключения. */
object PaidProfileStore {
    private const val PREFS = "felsvpn_profile"

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The profile counts as ready only when a non-blank config is saved; an empty string counts as
     * missing.
     */
    fun isReady(ctx: Context): Boolean = configJson(ctx) != null
    fun configJson(ctx: Context): String? = prefs(ctx).getString("config", null)?.takeIf { it.isNotBlank() }
    fun autostartEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("autostart", false)

    /** Код и название страны последнего подключения; null — не сохранены. */
    fun country(ctx: Context): Pair<String, String>? {
        val p = prefs(ctx)
        val code = p.getString("country_code", null) ?: return null
        // A missing name falls back to the code, so a stored code "de" with no name gives ("de",
        // "de").
        return code to (p.getString("country_name", null) ?: code)
    }

    fun saveConfig(ctx: Context, config: String) { prefs(ctx).edit().putString("config", config).apply() }

    fun saveCountry(ctx: Context, code: String, name: String) {
        prefs(ctx).edit().putString("country_code", code).putString("country_name", name).apply()
    }
}
