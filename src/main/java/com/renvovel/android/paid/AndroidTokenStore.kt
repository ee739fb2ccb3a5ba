/*
 * Keeps the session JWT under one key in securePrefs. A blank stored value reads as no token, and
 * clear removes the key.
 */
package com.renvovel.android.paid

import android.content.Context
import com.renvovel.core.client.TokenStore

/** Android [TokenStore] поверх [securePrefs] (JWT-сессия). */
internal class AndroidTokenStore(ctx: Context) : TokenStore {
    private val prefs = securePrefs(ctx, "felsvpn_session")
    override fun token(): String? = prefs.getString("jwt", null)?.takeIf { it.isNotBlank() }
    override fun save(token: String) { prefs.edit().putString("jwt", token).apply() }
    override fun clear() { prefs.edit().remove("jwt").apply() }
}
