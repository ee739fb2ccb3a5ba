/*
 * Adapts a Kotlin iterator to libbox's StringIterator by first copying every item into a list,
 * then walking it by index.
 */
package com.renvovel.android.bg

import io.nekohasekai.libbox.StringIterator

/** Список строк как StringIterator для libbox. */
class StringArray(iterator: Iterator<String>) : StringIterator {
    private val items = iterator.asSequence().toList()
    private var index = 0

    override fun hasNext(): Boolean = index < items.size
    override fun next(): String = items[index++]
}
