package com.renvovel.core.net

import kotlinx.serialization.Serializable

/**
 * Private, so it is visible only inside this file.
 */
@Serializable
private data class NonceResp(val nonce: String)
