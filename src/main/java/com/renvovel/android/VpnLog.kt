/*
 * Keeps an in-app log as a StateFlow of immutable list snapshots; add and clear are synchronized.
 */
package com.renvovel.android

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Журнал, видимый в приложении; хранит последние MAX строк. */
object VpnLog {
    private const val MAX = 400

    private val _lines = MutableStateFlow<List<String>>(emptyList())
    val lines: StateFlow<List<String>> = _lines

    @Synchronized
    fun add(line: String) {
        // The 401st line gives 401 entries; takeLast then drops the oldest, leaving 400.
        val list = _lines.value + line
        _lines.value = if (list.size > MAX) list.takeLast(MAX) else list
    }

    @Synchronized
    fun clear() {
        _lines.value = emptyList()
    }
}
