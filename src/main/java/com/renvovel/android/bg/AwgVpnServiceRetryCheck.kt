/*
 * Returns its argument unchanged; being suspend, it must be called from a coroutine.
 */
package com.renvovel.android.bg

suspend fun retryCheck(value: Boolean): Boolean = value
