/*
 * Holds two fixed RowScope button captions, one for the camera-permission action and one for the
 * close action. They render plain Text rather than BtnText.
 */
package com.renvovel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsQrScannerKt {

    internal val allowCameraLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Разрешить камеру")
    }

    internal val closeLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Закрыть")
    }
}
