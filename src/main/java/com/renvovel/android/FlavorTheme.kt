/*
 * Applies the app's dark Material 3 theme built from Brand colors. It also makes the hosting
 * activity draw edge to edge behind transparent dark system bars. Content fills the screen on a
 * Brand.base surface.
 */
package com.renvovel.android

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView

/** Тёмная цветовая схема на токенах Brand. */
private val Scheme = darkColorScheme(
    primary = Brand.brand,
    onPrimary = Color.White,
    primaryContainer = Brand.brandDeep,
    onPrimaryContainer = Brand.brandBright,
    secondary = Brand.brandBright,
    onSecondary = Brand.brandDeep,
    background = Brand.base,
    onBackground = Brand.ink,
    surface = Brand.surface,
    onSurface = Brand.ink,
    surfaceVariant = Brand.surface2,
    onSurfaceVariant = Brand.inkMuted,
    error = Brand.bad,
    onError = Color.White,
    outline = Brand.line,
    outlineVariant = Brand.line,
    surfaceContainer = Brand.surface,
    surfaceContainerHigh = Brand.surface2,
)

/**
 * Тема приложения: включает edge-to-edge с тёмными системными панелями
 * и рисует содержимое на фоне Brand.base.
 */
@Composable
fun FlavorTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // Skipped in preview or edit mode, where the view has no real activity.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the bar styles are re-applied on
        // every recomposition.
        SideEffect {
            // If the view's context is not a ComponentActivity, the bars are left unchanged.
            val act = view.context as? ComponentActivity ?: return@SideEffect
            act.enableEdgeToEdge(
                statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
                navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            )
        }
    }
    MaterialTheme(colorScheme = Scheme) {
        // Brand.base is set both as the background modifier and as the Surface color, so the full
        // screen area is filled.
        Surface(
            modifier = Modifier.fillMaxSize().background(Brand.base),
            color = Brand.base,
            content = content,
        )
    }
}
