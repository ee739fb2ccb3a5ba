/*
 * Opens a named SharedPreferences file whose keys are encrypted with AES-256-SIV and whose values
 * with AES-256-GCM, both under one AES-256-GCM master key kept in the device key store.
 */
package com.renvovel.android.paid

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Зашифрованные SharedPreferences; ключ хранится в AndroidKeyStore устройства. */
internal fun securePrefs(ctx: Context, name: String): SharedPreferences {
    // The application context is used for both the master key and the prefs, whatever kind of
    // Context the caller passes.
    val app = ctx.applicationContext
    val key = MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
    return EncryptedSharedPreferences.create(
        app,
        name,
        key,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
}
