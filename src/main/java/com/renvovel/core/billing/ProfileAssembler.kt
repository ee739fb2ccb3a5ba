/*
 * Declares a single method that builds a Profile from an access decision, server parameters, a
 * client private key and a name, and may return null instead.
 */
package com.renvovel.core.billing

import com.renvovel.core.model.Profile

/** Адаптер доставки конфига: сервер -> [Profile]. */
interface ProfileAssembler {
    fun assemble(
        access: AccessDecision,
        server: ServerParams,
        clientPrivateKey: String,
        name: String,
    ): Profile?
}
