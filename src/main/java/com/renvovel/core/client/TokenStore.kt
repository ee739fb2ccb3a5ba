package com.renvovel.core.client

/** Tiny persistence for the session token. */
interface TokenStore {
    /**
     * Null means no session token is currently available.
     */
    fun token(): String?
    fun save(token: String)
    fun clear()
}
