/*
 * Stores the entitlement cache as one JSON string in private SharedPreferences.
 */
package com.renvovel.android.paid

import android.content.Context
import com.renvovel.core.billing.EntitlementCache
import com.renvovel.core.client.EntitlementStore
import com.renvovel.core.net.felsJson

/** Android [EntitlementStore] поверх SharedPreferences (JSON [EntitlementCache]). */
internal class AndroidEntitlementStore(ctx: Context) : EntitlementStore {
    private val prefs = ctx.applicationContext.getSharedPreferences("felsvpn_entitlement", Context.MODE_PRIVATE)

    /**
     * A missing key or a decoding failure returns null, so a corrupt cache reads as absent.
     */
    override fun load(): EntitlementCache? = runCatching {
        prefs.getString("cache", null)?.let { felsJson.decodeFromString(EntitlementCache.serializer(), it) }
    }.getOrNull()

    override fun save(cache: EntitlementCache) {
        // Failures are swallowed. An encoding error skips the write and leaves the previous cache
        // in place.
        runCatching {
            prefs.edit().putString("cache", felsJson.encodeToString(EntitlementCache.serializer(), cache)).apply()
        }
    }
}
