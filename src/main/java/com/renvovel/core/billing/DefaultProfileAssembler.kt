/*
 * Builds a profile with one AmneziaWG hop from the server parameters and the client private key,
 * but only when the access decision allows it.
 */
package com.renvovel.core.billing

import com.renvovel.core.model.Profile
import com.renvovel.core.model.ServerHop

object DefaultProfileAssembler : ProfileAssembler {
    override fun assemble(
        access: AccessDecision,
        server: ServerParams,
        clientPrivateKey: String,
        name: String,
    ): Profile? {
        // Denied access returns null instead of a profile.
        if (!access.allowed) return null
        // The hop id is "awg-" plus the country code, such as "awg-de".
        val awg: ServerHop.AmneziaWg = server.toHop("awg-${server.countryCode}", clientPrivateKey)
        return Profile(server.serverId, name, listOf(awg), server.dns)
    }
}
