/*
 * Serializable request body holding only the code string to redeem.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class RedeemRequest(val code: String)
