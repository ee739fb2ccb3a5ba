/*
 * Holds two fixed RowScope captions for the update and skip buttons. Both are built once and
 * rendered as plain Text without extra styling.
 */
package com.renvovel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsUpdateBannerKt {
    internal val updateLabel: @Composable (RowScope.() -> Unit) = {
        Text("Обновить")
    }

    internal val skipLabel: @Composable (RowScope.() -> Unit) = {
        Text("Пропустить")
    }
}
