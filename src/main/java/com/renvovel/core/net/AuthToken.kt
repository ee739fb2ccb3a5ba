/*
 * Serializable record pairing a token string with its user and device identifiers.
 */
package com.renvovel.core.net

import kotlinx.serialization.Serializable

@Serializable data class AuthToken(val token: String, val userId: String, val deviceId: String)
