package com.renvovel.core.client

import com.renvovel.core.net.AuthProtocol
import com.renvovel.core.net.FelsApi
import com.renvovel.core.net.FelsApiException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the bearer token for one client: loads it from the [TokenStore], or authenticates with the
 * [DeviceIdentity] the first time, and provides [withAuth] which re-authenticates and retries once
 * on a 401. The re-auth path is for a token that expired or was revoked — re-proving
 * possession of the device key mints a fresh token; a second 401 just fails.
 */
class AuthManager(
    private val api: FelsApi,
    private val identity: DeviceIdentity,
    private val tokens: TokenStore,
    private val platform: String,
    private val origin: String,
) {
    // Serializes concurrent 401s into a single re-auth, so two in-flight calls don't both
    // authenticate (wasting a challenge and racing the token save).
    private val authMutex = Mutex()

    /** Return the current bearer token, authenticating first if none is stored. */
    suspend fun ensureToken(): String = tokens.token() ?: authenticate()

    /** Authenticate with the device key unless a token is already stored, and return the token. */
    suspend fun authenticate(): String =
        authMutex.withLock {
            // Re-check under the lock: a concurrent caller may have just authenticated, in which
            // case reuse its token rather than minting a second one.
            tokens.token() ?: run {
                val publicKey = identity.publicKeyBase64()
                val challenge = api.authChallenge(publicKey)
                // Signs the origin-bound message for this challenge as UTF-8 bytes; the same
                // public key goes to both calls.
                val signature = identity.sign(AuthProtocol.authMessage(origin, challenge).encodeToByteArray())
                val result =
                    api.authVerify(
                        devicePubkey = publicKey,
                        platform = platform,
                        deviceId = identity.deviceId(),
                        nonce = challenge,
                        signature = signature,
                    )
                // Saved while still holding the lock, so a caller waiting on it finds this token
                // on its re-check.
                tokens.save(result.token)
                result.token
            }
        }

    /** Replace the stored token directly. */
    suspend fun replaceToken(token: String): Unit =
        authMutex.withLock {
            // Taken under the same lock so it cannot interleave with an authenticate() save.
            tokens.save(token)
        }

    /**
     * Run [block] with a valid token. If it throws [FelsApiException] with status 401, drop the
     * stored token, re-authenticate, and run [block] once more (which may throw again).
     */
    suspend fun <T> withAuth(block: suspend (token: String) -> T): T {
        // Fetched outside the try, so a failure while first authenticating is never retried.
        val token = ensureToken()
        return try {
            block(token)
        } catch (e: FelsApiException) {
            if (e.status != 401) throw e
            // Clearing first is required: authenticate() returns any stored token unchanged, so
            // without this it would hand back the rejected one.
            tokens.clear()
            val fresh = authenticate()
            // Runs inside the catch, so a second failure, including another 401, propagates with
            // no further retry.
            block(fresh)
        }
    }
}
