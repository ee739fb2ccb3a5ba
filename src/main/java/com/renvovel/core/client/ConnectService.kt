package com.renvovel.core.client

import com.renvovel.core.billing.AccessDecision
import com.renvovel.core.billing.ConnectRequest
import com.renvovel.core.billing.ConnectResponse
import com.renvovel.core.billing.ConnectState
import com.renvovel.core.billing.DefaultProfileAssembler
import com.renvovel.core.billing.ProfileAssembler
import com.renvovel.core.billing.allowed
import com.renvovel.core.model.Profile
import com.renvovel.core.net.AuthProtocol
import com.renvovel.core.net.FelsApi
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay

/**
 * Authenticated client-side connect flow — the glue between the access
 * decision, the device identity (`DeviceIdentity.sign`), key generation and
 * the provisioning API. Kept apart from the UI so the non-UI branches — access
 * DENIED and PENDING polling — can be tested against a scripted [FelsApi].
 *
 * Boundaries:
 *  - Only the PUBLIC WireGuard key and a signed connect message are sent; the
 *    WireGuard private key goes straight into the assembled profile.
 *  - A DENIED access verdict short-circuits with no network call.
 *  - Every Ready result must pass through [ProfileAssembler], which gets the
 *    access decision before building the profile.
 */
class ConnectService(
    private val api: FelsApi,
    private val auth: AuthManager,
    private val wgKeyGen: WgKeyGen,
    private val identity: DeviceIdentity,
    /** The server origin, used to bind the connect signature. */
    private val origin: String,
    private val assembler: ProfileAssembler = DefaultProfileAssembler,
    /** Delay between status polls while PENDING. */
    private val pollIntervalMs: Long = 1_500L,
    /** Total budget for a PENDING flow before giving up. */
    private val pollTimeoutMs: Long = 45_000L,
) {
    sealed interface Result {
        /** Provisioning finished — [profile] is ready for the Tunnel Layer. */
        data class Ready(val profile: Profile) : Result

        /** Access denied (no entitlement, server DENIED or assembler refusal) — no profile was created. */
        data class Denied(val reason: String) : Result

        /** Provisioning failed (timeout, transport error, missing server params). */
        data class Failed(val reason: String) : Result
    }

    suspend fun connect(
        countryCode: String,
        name: String,
        access: AccessDecision,
    ): Result {
        // Returning here means no key pair is generated and no request is sent for a denied
        // verdict.
        if (!access.allowed) return Result.Denied(access.reason ?: "no_entitlement")

        // (1) Fresh WireGuard key pair; only the PUBLIC key leaves the device.
        val wg = wgKeyGen.generate()

        // (2) Fetch one challenge and sign one message binding it to the
        // origin and this public key; signed once per connect, not per poll.
        val openResp = try {
            auth.withAuth { token ->
                val challenge = api.connectChallenge(token)
                // One signature covers the origin, the challenge and the public key together, and
                // polls reuse the result.
                val signature = identity.sign(
                    AuthProtocol.connectMessage(origin, challenge, wg.publicKeyBase64)
                        .encodeToByteArray(),
                )
                api.connect(token, ConnectRequest(countryCode, wg.publicKeyBase64, challenge, signature))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other exception from the challenge, signing or connect call becomes Failed.
            return Result.Failed(e.message ?: "network_error")
        }
        return resolve(openResp, countryCode, name, wg, access)
    }

    /**
     * Drives a connect response to a terminal Result: READY assembles and
     * returns; PENDING polls [FelsApi.connectStatus] until READY/DENIED or the
     * timeout.
     */
    private suspend fun resolve(
        resp: ConnectResponse,
        countryCode: String,
        name: String,
        wg: WgKeyPair,
        access: AccessDecision,
    ): Result {
        when (resp.state) {
        ConnectState.DENIED -> return Result.Denied(resp.reason ?: "denied")
        ConnectState.READY -> return assemble(resp, name, wg, access)
        ConnectState.PENDING -> {
            var waited = 0L
            // Honor the server's retryAfterMs, falling back to the configured
            // interval when it is absent or not positive.
            var delayMs = resp.retryAfterMs?.takeIf { it > 0 } ?: pollIntervalMs
            var netErrors = 0
            while (true) {
                // Only the sleep time counts toward the budget, not request time. With a constant
                // 1,500 ms interval and a 45,000 ms timeout, this allows 30 polls. The check runs
                // before each sleep, so a poll that has already started is never cut short.
                if (waited >= pollTimeoutMs) return Result.Failed("provision_timeout")
                delay(delayMs)
                waited += delayMs
                // Poll without re-signing; tolerate a few consecutive errors
                // before failing.
                val statusResp = try {
                    auth.withAuth { token -> api.connectStatus(token, countryCode) }
                } catch (e: Exception) {
                    // The pre-increment makes the fourth consecutive failure (MAX_NET_ERRORS = 3)
                    // terminal. A failed poll still uses up its delay from the timeout budget.
                    if (++netErrors > MAX_NET_ERRORS) return Result.Failed(e.message ?: "network_error")
                    continue
                }
                // The counter resets on any successful response, so only unbroken runs of errors
                // can fail the flow.
                netErrors = 0
                when (statusResp.state) {
                    ConnectState.DENIED -> return Result.Denied(statusResp.reason ?: "denied")
                    // The READY profile is built with the key pair generated for this connect,
                    // whose public key the server already holds, so no new key is made per poll.
                    ConnectState.READY -> return assemble(statusResp, name, wg, access)
                    // Keeps the previous delay when the server gives no positive retryAfterMs.
                    ConnectState.PENDING ->
                        statusResp.retryAfterMs?.takeIf { it > 0 }?.let { delayMs = it }
                }
            }
        }
        }
    }

    /**
     * Builds the profile via [ProfileAssembler], which receives [access]
     * before any WireGuard material is used. A refusal there surfaces as
     * [Result.Denied].
     */
    private fun assemble(
        resp: ConnectResponse,
        name: String,
        wg: WgKeyPair,
        access: AccessDecision,
    ): Result {
        // Missing server params count as a failure, while an assembler refusal (null) counts as
        // Denied.
        val server = resp.server ?: return Result.Failed("no_server_params")
        val profile = assembler.assemble(access, server, wg.privateKeyBase64, name)
            ?: return Result.Denied("assembler_denied")
        return Result.Ready(profile)
    }

    private companion object {
        /** Consecutive transport errors tolerated while polling. */
        const val MAX_NET_ERRORS = 3
    }
}
