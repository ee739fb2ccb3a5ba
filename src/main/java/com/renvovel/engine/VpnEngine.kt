package com.renvovel.engine

import com.renvovel.core.model.Profile

/** VPN engine stub: on Android the tunnel is brought up by AwgVpnService instead. */
class VpnEngine {

    fun start(profile: Profile) {
        // check(false) always throws IllegalStateException, so start never returns normally.
        check(false) {
            "На Android туннель поднимает AwgVpnService (CommandServer), не VpnEngine."
        }
    }

    fun stop() {
    }
}
