package com.renvovel.core.net

/**
 * Builds the canonical, newline-separated strings that get signed during
 * authentication and connection.
 */
object AuthProtocol {
    /**
     * Distinct tags keep a signed auth message from also verifying as a connect message.
     */
    private const val AUTH_TAG = "felsvpn-auth-v1"
    private const val CONNECT_TAG = "felsvpn-connect-v1"

    fun authMessage(serverOrigin: String, nonce: String): String =
        "$AUTH_TAG\n$serverOrigin\n$nonce"

    fun connectMessage(serverOrigin: String, nonce: String, wgPublicKey: String): String =
        "$CONNECT_TAG\n$serverOrigin\n$nonce\n$wgPublicKey"
}
