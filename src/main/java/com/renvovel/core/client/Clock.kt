package com.renvovel.core.client

/**
 * Wall-clock source (epoch millis).
 */
fun interface Clock {
    /**
     * Milliseconds since the Unix epoch; a lambda can implement it.
     */
    fun nowEpochMs(): Long
}
