package com.renvovel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Both use plain Text rather than BtnText, so the enclosing button sets their style.
 */
internal object ComposableSingletonsQrScannerKt {

    internal val `lambda-1706939778`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Разрешить камеру")
    }

    internal val `lambda--1040917968`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Закрыть")
    }
}
