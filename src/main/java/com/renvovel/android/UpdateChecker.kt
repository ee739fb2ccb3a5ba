/*
 * Checks a remote JSON manifest for a newer Android build of the running app, and lets the user
 * suppress one offered build. check runs on the IO dispatcher: fetch downloads the text, the
 * "android" entry is decoded, and it must pass the application id, download URL, installed version
 * and skipped-version checks before it becomes an Available. skip and isSkipped share one
 * preferences key that holds a single version code, so skipping a later build replaces the earlier
 * one.
 */
package com.renvovel.android

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Проверка обновлений apk по манифесту manifest.json:
 * {"platforms":{"android":{"version":"...","versionCode":...,
 *   "latestUrl":"...",...}}}
 * Клиент сравнивает versionCode с установленным и, если новее и версия
 * не была скипнута пользователем, возвращает [Available].
 */
object UpdateChecker {
    const val MANIFEST_URL = "https://updates.example/downloads/manifest.json"
    private const val PREFS = "felsvpn_update"
    private const val KEY_SKIPPED = "skipped_version_code"

    /**
     * ignoreUnknownKeys lets the manifest carry extra fields without making decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Every field has a default, so an entry missing a key decodes to an empty string or zero
     * instead of throwing; check then treats an empty latestUrl or applicationId specially.
     */
    @Serializable
    private data class Build(
        val version: String = "",
        val versionCode: Long = 0,
        val latestUrl: String = "",
        val sizeBytes: Long = 0,
        val sha256: String = "",
        val applicationId: String = "",
    )

    @Serializable
    private data class Manifest(val platforms: Map<String, Build> = emptyMap())

    data class Available(
        val version: String,
        val versionCode: Long,
        val sizeBytes: Long,
        val url: String,
    )

    /** Качаем манифест и сравниваем android-build с установленной версией.
     * Все ошибки (нет сети, кривой json, ответ не 200) → null. */
    suspend fun check(ctx: Context, manifestUrl: String = MANIFEST_URL): Available? =
        withContext(Dispatchers.IO) {
            /**
             * runCatching turns any exception from the network, parsing or package lookup into
             * null through getOrNull.
             */
            runCatching {
                val text = fetch(manifestUrl) ?: return@runCatching null
                val build = json.decodeFromString<Manifest>(text)
                    .platforms["android"] ?: return@runCatching null
                // An empty applicationId skips this check; a non-empty one must equal the package
                // name.
                if (build.applicationId.isNotEmpty() &&
                    build.applicationId != ctx.packageName
                ) return@runCatching null
                if (build.latestUrl.isEmpty()) return@runCatching null
                // Only a strictly greater code counts: installed 42 with manifest 42 returns null,
                // and manifest 43 goes on.
                if (build.versionCode <= installedVersionCode(ctx)) return@runCatching null
                if (isSkipped(ctx, build.versionCode)) return@runCatching null
                Available(build.version, build.versionCode, build.sizeBytes, build.latestUrl)
            }.getOrNull()
        }

    /** Запомнить versionCode, чтобы check больше не предлагал эту версию. */
    fun skip(ctx: Context, versionCode: Long) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putLong(KEY_SKIPPED, versionCode).apply()
    }

    /**
     * The default -1 applies when nothing was skipped, so it matches no non-negative versionCode.
     */
    internal fun isSkipped(ctx: Context, versionCode: Long): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_SKIPPED, -1) == versionCode

    internal fun installedVersionCode(ctx: Context): Long =
        PackageInfoCompat.getLongVersionCode(
            ctx.packageManager.getPackageInfo(ctx.packageName, 0))

    private fun fetch(url: String): String? {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        conn.requestMethod = "GET"
        conn.setRequestProperty("Cache-Control", "no-cache")
        return try {
            // Any status other than 200 returns null before the body is read, and finally still
            // disconnects.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
