/*
 * Describes one hop of a chain as a serializable sealed interface, with two variants shown here,
 * each carrying a tag. With kotlinx.serialization, the class discriminator written and read for
 * each variant is the SerialName value "vless" or "awg".
 */
package com.renvovel.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Один хоп цепочки: VLESS или AmneziaWG. */
@Serializable
sealed interface ServerHop {
    /** Тег хопа. */
    val tag: String

    /**
     * On decoding, a missing key takes its default: flow becomes "xtls-rprx-vision" and
     * fingerprint becomes "chrome". Sni and the Reality key and short ID stay null unless given.
     */
    @Serializable
    @SerialName("vless")
    data class Vless(
        override val tag: String,
        val server: String,
        val port: Int,
        val uuid: String,
        val flow: String? = "xtls-rprx-vision",
        val sni: String? = null,
        val realityPublicKey: String? = null,
        val realityShortId: String? = null,
        val fingerprint: String = "chrome",
    ) : ServerHop

    /**
     * Хоп AmneziaWG; параметры обфускации задаются явно в конфиге.
     */
    @Serializable
    @SerialName("awg")
    data class AmneziaWg(
        override val tag: String,
        val endpoint: String,        // ip или домен VPN-сервера
        val port: Int,
        val serverPublicKey: String,
        val clientPrivateKey: String,
        val clientAddresses: List<String>,   // напр. ["10.8.1.17/32"]
        val presharedKey: String? = null,
        val allowedIps: List<String> = listOf("0.0.0.0/0"),
        val persistentKeepalive: Int = 25,
        val mtu: Int = 1340,
        // Reserved-байты; null — не заданы.
        val reserved: List<Int>? = null,
        val obfuscation: AwgObfuscation,
    ) : ServerHop
}
