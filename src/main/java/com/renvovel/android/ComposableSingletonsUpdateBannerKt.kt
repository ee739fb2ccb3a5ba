package com.renvovel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Plain Text labels, so the enclosing buttons decide their style.
 */
internal object ComposableSingletonsUpdateBannerKt {
    internal val `lambda-1037316797`: @Composable (RowScope.() -> Unit) = {
        Text("Обновить")
    }

    internal val `lambda--631351606`: @Composable (RowScope.() -> Unit) = {
        Text("Пропустить")
    }
}
