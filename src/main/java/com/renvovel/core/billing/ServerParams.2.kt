package com.renvovel.core.billing

import com.renvovel.core.model.ServerHop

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
