/*
 * Reduces a URL to a lowercase scheme plus host and port, dropping default ports.
 */
package com.renvovel.core.net

object ServerOrigin {
    /** lower(scheme) + "://" + lower(host[:port]), path/query/fragment dropped. */
    fun canonical(url: String): String {
        val t = url.trim().trimEnd('/')
        if (t.isEmpty()) return ""
        val schemeEnd = t.indexOf("://")
        // Without "://" the whole trimmed string is lowercased, path included.
        if (schemeEnd < 0) return t.lowercase()
        val scheme = t.substring(0, schemeEnd).lowercase()
        val rest = t.substring(schemeEnd + 3)
        val pathStart = rest.indexOfFirst { it == '/' || it == '?' || it == '#' }
        val authority = (if (pathStart >= 0) rest.substring(0, pathStart) else rest).lowercase()
        val hostPort = when {
            scheme == "https" && authority.endsWith(":443") -> authority.removeSuffix(":443")
            scheme == "http" && authority.endsWith(":80") -> authority.removeSuffix(":80")
            else -> authority
        }
        return "$scheme://$hostPort"
    }
}
