/*
 * Converts a Profile into a sing-box configuration, either as a JsonObject from build or as
 * indented text from buildJsonString, which only serializes build's result with the shared Json
 * instance. build walks the hop list once, chaining each hop to the next through detour. AmneziaWG
 * hops are rendered by awgEndpoint into the endpoints array and VLESS hops by vlessOutbound into
 * the outbounds array. It then assembles the log, dns, inbounds, outbounds, endpoints, route and
 * experimental sections from the profile and the optional arguments. The object holds no mutable
 * state, so calls do not depend on each other or on their order.
 */
package com.renvovel.core.config

import com.renvovel.core.model.AwgObfuscation
import com.renvovel.core.model.Profile
import com.renvovel.core.model.ServerHop
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object SingBoxConfigBuilder {

    /**
     * Shared by every buildJsonString call; these settings decide only how the text is laid out,
     * not which keys build produces.
     */
    private val json = Json {
        prettyPrint = true
        prettyPrintIndent = "  "
        encodeDefaults = true
    }

    /** Российские суффиксы для direct-маршрута. */
    private val RU_SUFFIXES = listOf(".ru", ".su", ".xn--p1ai", ".рф")

    private val ipv4Regex = Regex("""^\d{1,3}(\.\d{1,3}){3}$""")

    /** Значение `directDnsServer`, переключающее `dns-direct` с UDP на локальный резолвер. */
    const val DIRECT_DNS_LOCAL = "local"

    /** Дефолтный DNS для direct-плеча. */
    const val DEFAULT_DIRECT_DNS = "77.88.8.8"

    /**
     * Результат `build()`, сериализованный в JSON с отступами (2 пробела),
     * поля с дефолтными значениями включены.
     *
     * @param socksPort если задан — вместо TUN рендерится локальный mixed-inbound
     *   (HTTP+SOCKS) на 127.0.0.1 с этим портом.
     * @param clashController если задан — адрес Clash-API (`external_controller`).
     */
    fun buildJsonString(
        profile: Profile,
        socksPort: Int? = null,
        clashController: String? = null,
        clashSecret: String? = null,
        ruDirect: Boolean = false,
        geoipRuPath: String? = null,
        cachePath: String? = null,
        directDnsServer: String = DEFAULT_DIRECT_DNS,
        ruDnsServer: String = "dns-direct",
    ): String =
        json.encodeToString(
            JsonObject.serializer(),
            build(profile, socksPort, clashController, clashSecret, ruDirect, geoipRuPath,
                cachePath, directDnsServer, ruDnsServer),
        )

    /**
     * Собирает полный конфиг sing-box.
     *
     * Порядок `hops` важен: каждый хоп получает `detour` на следующий по списку,
     * у последнего `detour` нет. Первый хоп (`entryTag`) — `final` маршрута и
     * `detour` для DNS-серверов профиля.
     */
    fun build(
        profile: Profile,
        socksPort: Int? = null,
        clashController: String? = null,
        clashSecret: String? = null,
        ruDirect: Boolean = false,
        geoipRuPath: String? = null,
        cachePath: String? = null,
        directDnsServer: String = DEFAULT_DIRECT_DNS,
        ruDnsServer: String = "dns-direct",
    ): JsonObject {
        // Throws IllegalArgumentException on an empty hop list, because entryTag, route.final and
        // the DNS detours all need a first hop.
        require(profile.hops.isNotEmpty()) { "Профиль без хопов" }
        val entryTag = profile.hops.first().tag

        // Идём по hops в порядке списка; detour каждого хопа — тег следующего
        // (getOrNull(i + 1)), у последнего detour == null.
        // Endpoints (AmneziaWG) → top-level `endpoints`;
        // outbounds (VLESS) → top-level `outbounds`.
        val endpoints = mutableListOf<JsonObject>()
        // Each list keeps the relative order of its own hop kind; a detour may still point at a
        // hop of the other kind.
        val hopOutbounds = mutableListOf<JsonObject>()
        profile.hops.forEachIndexed { i, hop ->
            val detour = profile.hops.getOrNull(i + 1)?.tag
            when (hop) {
                is ServerHop.AmneziaWg -> endpoints.add(awgEndpoint(hop, detour))
                is ServerHop.Vless -> hopOutbounds.add(vlessOutbound(hop, detour))
            }
        }

        return buildJsonObject {
            // ── log ──────────────────────────────────────────────────────────────
            put("log", buildJsonObject {
                put("level", "info")
                put("timestamp", true)
            })

            // ── dns ──────────────────────────────────────────────────────────────
            put("dns", buildJsonObject {
                // Server order is the profile servers tagged by index, then dns-direct; for
                // example, two profile entries give dns-0, dns-1, dns-direct.
                putJsonArray("servers") {
                    // dns-0..N: серверы профиля ходят через первый хоп (detour = entryTag).
                    profile.dns.forEachIndexed { i, serverAddr ->
                        addJsonObject {
                            put("tag", "dns-$i")
                            put("type", "udp")
                            put("server", serverAddr)
                            // Each profile resolver is reached through the entry hop, so its
                            // queries follow the same hop chain as ordinary traffic.
                            put("detour", entryTag)
                        }
                    }
                    // dns-direct: резолв мимо туннеля.
                    addJsonObject {
                        put("tag", "dns-direct")
                        // A local-type server carries no "server" field, and any other value is
                        // sent as a UDP server address.
                        if (directDnsServer == DIRECT_DNS_LOCAL) {
                            put("type", "local")
                        } else {
                            put("type", "udp")
                            put("server", directDnsServer)
                        }
                    }
                }
                // РФ-суффиксы резолвятся через ruDnsServer.
                if (ruDirect) {
                    // ruDnsServer is written as given and must name a tag that exists in servers,
                    // such as dns-direct or dns-0; nothing here checks it.
                    putJsonArray("rules") {
                        addJsonObject {
                            putJsonArray("domain_suffix") { RU_SUFFIXES.forEach { add(it) } }
                            put("server", ruDnsServer)
                        }
                    }
                }
                // dns-0 exists only when profile.dns has at least one entry; otherwise dns-direct.
                put("final", if (profile.dns.isEmpty()) "dns-direct" else "dns-0")
                // Only A records are requested, so names resolve to IPv4 addresses only.
                put("strategy", "ipv4_only")
            })

            // ── inbounds ─────────────────────────────────────────────────────────
            // socksPort == null — TUN-inbound; иначе — mixed (HTTP+SOCKS) на 127.0.0.1.
            putJsonArray("inbounds") {
                // The mixed inbound binds only to loopback; the port value is not range-checked
                // here.
                if (socksPort != null) {
                    addJsonObject {
                        put("type", "mixed")
                        put("tag", "in-socks")
                        put("listen", "127.0.0.1")
                        put("listen_port", socksPort)
                    }
                } else {
                    addJsonObject {
                        put("type", "tun")
                        put("tag", "tun-in")
                        // Tunnel settings are copied as they are; no validation of MTU, addresses
                        // or stack name happens here.
                        put("mtu", profile.tunnel.mtu)
                        putJsonArray("address") {
                            add(profile.tunnel.ipv4)
                            // The address array holds one entry, or two when an IPv6 address is
                            // configured.
                            profile.tunnel.ipv6?.let { add(it) }
                        }
                        put("auto_route", profile.tunnel.autoRoute)
                        put("strict_route", profile.tunnel.strictRoute)
                        put("stack", profile.tunnel.stack)
                    }
                }
            }

            // ── outbounds ────────────────────────────────────────────────────────
            // Порядок: [direct] → [VLESS-хопы в порядке списка].
            putJsonArray("outbounds") {
                // The tag "direct" is what the route rules below send traffic to, so renaming it
                // here breaks those rules.
                addJsonObject {
                    put("type", "direct")
                    put("tag", "direct")
                }
                hopOutbounds.forEach { add(it) }
            }

            // ── endpoints (AmneziaWG) ────────────────────────────────────────────
            putJsonArray("endpoints") { endpoints.forEach { add(it) } }

            // ── route ────────────────────────────────────────────────────────────
            put("route", buildJsonObject {
                // Rules are evaluated in order; sniffing comes first so later rules can see
                // sniffed protocols and domains, and DNS queries are hijacked before any outbound
                // rule can match them.
                putJsonArray("rules") {
                    addJsonObject {
                        put("action", "sniff")
                    }
                    addJsonObject {
                        put("protocol", "dns")
                        put("action", "hijack-dns")
                    }
                    // Трафик в локальные сети и на IPv4-эндпоинты AWG-хопов — напрямую.
                    addJsonObject {
                        put("ip_is_private", true)
                        put("outbound", "direct")
                    }
                    // Only AmneziaWG hops whose endpoint is an IPv4 literal are used; hostname
                    // endpoints and VLESS servers get no bypass rule. The rule keeps packets to a
                    // hop's own server out of the tunnel.
                    val endpointIps = profile.hops
                        .filterIsInstance<ServerHop.AmneziaWg>()
                        .map { it.endpoint }
                        .filter { isLikelyIpv4(it) }
                    if (endpointIps.isNotEmpty()) {
                        addJsonObject {
                            putJsonArray("ip_cidr") { endpointIps.forEach { ip -> add("$ip/32") } }
                            put("outbound", "direct")
                        }
                    }
                    // The Russian-domain rules sit after the private-address and endpoint rules,
                    // so those earlier matches take precedence.
                    if (ruDirect) {
                        addJsonObject {
                            putJsonArray("domain_suffix") { RU_SUFFIXES.forEach { add(it) } }
                            put("outbound", "direct")
                        }
                        // Правило geoip-ru — только если передан путь к базе.
                        if (geoipRuPath != null) {
                            addJsonObject {
                                // References the rule set tagged geoip-ru declared under
                                // route.rule_set below; both are guarded by the same ruDirect and
                                // geoipRuPath condition, so keep the two guards in step.
                                putJsonArray("rule_set") { add("geoip-ru") }
                                put("outbound", "direct")
                            }
                        }
                    }
                }
                // Локальный rule_set geoip-ru — только при ruDirect и заданном пути к базе.
                if (ruDirect && geoipRuPath != null) {
                    putJsonArray("rule_set") {
                        addJsonObject {
                            put("type", "local")
                            put("tag", "geoip-ru")
                            put("format", "binary")
                            put("path", geoipRuPath)
                        }
                    }
                }
                // Traffic that matches no rule goes to the first hop and then along the detour
                // chain.
                put("final", entryTag)
                put("auto_detect_interface", profile.tunnel.autoDetectInterface)
                // Домены исходящих соединений резолвятся через `dns-direct`.
                put("default_domain_resolver", buildJsonObject {
                    put("server", "dns-direct")
                })
            })

            // ── experimental ─────────────────────────────────────────────────────
            put("experimental", buildJsonObject {
                // The cache file is always enabled, whatever arguments are passed.
                put("cache_file", buildJsonObject {
                    put("enabled", true)
                    // Без пути sing-box использует свой дефолт.
                    if (cachePath != null) put("path", cachePath)
                })
                // The clash_api object is always present and stays empty without a controller;
                // clashSecret is ignored when clashController is null.
                put("clash_api", buildJsonObject {
                    if (clashController != null) {
                        put("external_controller", clashController)
                        if (clashSecret != null) put("secret", clashSecret)
                    }
                })
            })
        }
    }

    // -------------------------------------------------------------------------
    // AmneziaWG endpoint (endpoints[], не outbounds[])
    // -------------------------------------------------------------------------

    private fun awgEndpoint(hop: ServerHop.AmneziaWg, detour: String?): JsonObject {
        // The endpoint carries only the hop's own peer, so each AmneziaWG hop has exactly one peer
        // entry.
        return buildJsonObject {
            put("type", "awg")
            put("tag", hop.tag)
            put("useIntegratedTun", false)
            put("mtu", hop.mtu)
            // Client addresses and allowed IPs are copied in list order, with no parsing or
            // deduplication.
            putJsonArray("address") { hop.clientAddresses.forEach { add(it) } }
            put("private_key", hop.clientPrivateKey)
            putJsonArray("peers") {
                addJsonObject {
                    put("address", hop.endpoint)
                    put("port", hop.port)
                    put("public_key", hop.serverPublicKey)
                    // The preshared_key key is omitted entirely when no key is set, rather than
                    // written as null.
                    hop.presharedKey?.let { put("preshared_key", it) }
                    putJsonArray("allowed_ips") { hop.allowedIps.forEach { add(it) } }
                    put("persistent_keepalive_interval", hop.persistentKeepalive)
                }
            }
            // Параметры обфускации AmneziaWG; h1..h4 всегда сериализуются строкой.
            putAwg(hop.obfuscation)
            // The last hop has no detour, so its connection goes out directly.
            if (detour != null) put("detour", detour)
        }
    }

    /**
     * Always writes jc, jmin, jmax, s1, s2 and h1 to h4, and adds s3, s4 and i1 to i5 only when
     * they are non-null, so absent optional parameters produce no keys.
     */
    private fun JsonObjectBuilder.putAwg(o: AwgObfuscation) {
        put("jc", o.jc)
        put("jmin", o.jmin)
        put("jmax", o.jmax)
        put("s1", o.s1)
        put("s2", o.s2)
        o.s3?.let { put("s3", it) }
        o.s4?.let { put("s4", it) }
        put("h1", o.h1.toString())
        put("h2", o.h2.toString())
        put("h3", o.h3.toString())
        put("h4", o.h4.toString())
        o.i1?.let { put("i1", it) }
        o.i2?.let { put("i2", it) }
        o.i3?.let { put("i3", it) }
        o.i4?.let { put("i4", it) }
        o.i5?.let { put("i5", it) }
    }

    /**
     * Used only to decide which AmneziaWG endpoints get a direct ip_cidr rule; a false result
     * simply skips that endpoint.
     */
    private fun isLikelyIpv4(server: String): Boolean = ipv4Regex.matches(server)

    // -------------------------------------------------------------------------
    // VLESS outbound (outbounds[])
    // -------------------------------------------------------------------------

    private fun vlessOutbound(hop: ServerHop.Vless, detour: String?): JsonObject {
        // Server, port and uuid are written as given; flow is added only when present.
        return buildJsonObject {
            put("type", "vless")
            put("tag", hop.tag)
            put("server", hop.server)
            put("server_port", hop.port)
            put("uuid", hop.uuid)
            hop.flow?.let { put("flow", it) }

            // tls { } — только при наличии Reality-ключа
            if (hop.realityPublicKey != null) {
                put("tls", buildJsonObject {
                    put("enabled", true)
                    hop.sni?.let { put("server_name", it) }
                    put("utls", buildJsonObject {
                        put("enabled", true)
                        // The fingerprint is written without a null check, unlike sni and the
                        // short ID.
                        put("fingerprint", hop.fingerprint)
                    })
                    put("reality", buildJsonObject {
                        put("enabled", true)
                        put("public_key", hop.realityPublicKey)
                        hop.realityShortId?.let { put("short_id", it) }
                    })
                })
            }

            // As with AmneziaWG endpoints, the detour is what chains this outbound to the next hop
            // in the profile.
            if (detour != null) put("detour", detour)
        }
    }
}
