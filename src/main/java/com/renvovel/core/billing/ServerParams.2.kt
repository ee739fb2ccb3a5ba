package com.renvovel.core.billing

import com.renvovel.core.model.ServerHop

/** Map an AmneziaWG [ServerParams] to a hop. */
fun ServerParams.toHop(tag: String, clientPrivateKey: String): ServerHop.AmneziaWg =
    ServerHop.AmneziaWg(
        serverTag = tag,
        host = endpoint,
        port = port,
        serverPublicKey = serverPublicKey,
        clientPrivateKey = clientPrivateKey,
        clientAddress = clientAddresses,
        presharedKey = presharedKey,
        allowedIps = allowedIps,
        persistentKeepaliveSeconds = persistentKeepalive,
        mtu = mtu,
        obfuscation = obfuscation,
    )
