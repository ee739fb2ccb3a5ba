package com.renvovel.android

import kotlinx.coroutines.flow.MutableStateFlow

/** Виден ли экран приложения; MainActivity выставляет в onStart/onStop. */
object UiVisibility {
    val visible = MutableStateFlow(false)
}
