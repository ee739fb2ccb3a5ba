/*
 * Fixed ARGB colours for a dark theme: layered backgrounds and a divider, text inks from strong to
 * faint, three brand blues, and status colours for success, warning and failure.
 */
package com.renvovel.android

import androidx.compose.ui.graphics.Color

/** Dark colour palette. */
object Brand {
    val base       = Color(0xFF060C18)
    val surface    = Color(0xFF0D1A33)
    val surface2   = Color(0xFF14264A)
    val line       = Color(0xFF233D68)
    val ink        = Color(0xFFE9F0FA)
    val inkMuted   = Color(0xFF9DB2D1)
    val inkFaint   = Color(0xFF6C82A6)
    val brand      = Color(0xFF2F96EC)
    val brandBright = Color(0xFF7CC9F5)
    val brandDeep  = Color(0xFF123A72)
    val ok         = Color(0xFF34D399)
    val warn       = Color(0xFFFBBF24)
    val bad        = Color(0xFFF87171)
    val warnSurface = Color(0xFF3A2E12)
}
