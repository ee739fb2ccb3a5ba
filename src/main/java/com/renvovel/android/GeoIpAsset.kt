package com.renvovel.android

import android.content.Context
import java.io.File

/** Rule-set geoip-ru из assets, распакованный в filesDir для sing-box. */
object GeoIpAsset {
    private const val NAME = "geoip-ru.srs"

    /** Путь к файлу; null, если ассет недоступен. */
    fun extract(ctx: Context): String? = runCatching {
        val out = File(ctx.filesDir, NAME)
        if (!out.exists()) {
            ctx.assets.open(NAME).use { input -> out.outputStream().use { input.copyTo(it) } }
        }
        out.absolutePath
    }.getOrNull()
}
