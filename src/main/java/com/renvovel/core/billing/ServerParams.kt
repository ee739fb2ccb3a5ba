package com.renvovel.core.billing

import com.renvovel.core.model.AwgObfuscation
import com.renvovel.core.model.ServerHop
import kotlinx.serialization.Serializable

/**
 * VPN server credentials and connection parameters for a single session.
 */
@Serializable
data class ServerParams(
    /** Identifier of the selected VPN server. */
    val serverId: String,
    /** Country code of the server, e.g. "DE", "US". */
    val countryCode: String,
    /** Server hostname or IP address. */
    val endpoint: String,
    /** Port the server listens on. */
    val port: Int,
    /** Server public key. */
    val serverPublicKey: String,
    /** Preshared key, or null if not used. */
    val presharedKey: String? = null,
    /** Client tunnel IP(s) as CIDR strings. */
    val clientAddresses: List<String>,
    /** Routing rules — defaults to full-tunnel. */
    val allowedIps: List<String> = listOf("0.0.0.0/0"),
    /** DNS servers to push to the client. */
    val dns: List<String> = listOf("1.1.1.1", "8.8.8.8"),
    /** MTU for the tunnel interface. */
    val mtu: Int = 1340,
    /** Persistent keepalive interval in seconds. */
    val persistentKeepalive: Int = 25,
    /** AmneziaWG obfuscation parameters. */
    val obfuscation: AwgObfuscation,
    /** When the session authorization expires (epoch milliseconds). */
    val expiresAtEpochMs: Long
)

/** Map an AmneziaWG [ServerParams] to a hop. */
fun ServerParams.toHop(tag: String, clientPrivateKey: String): ServerHop.AmneziaWg =
    ServerHop.AmneziaWg(
        tag = tag,
        endpoint = endpoint,
        port = port,
        serverPublicKey = serverPublicKey,
        clientPrivateKey = clientPrivateKey,
        clientAddresses = clientAddresses,
        presharedKey = presharedKey,
        allowedIps = allowedIps,
        persistentKeepalive = persistentKeepalive,
        mtu = mtu,
        obfuscation = obfuscation,
    )
