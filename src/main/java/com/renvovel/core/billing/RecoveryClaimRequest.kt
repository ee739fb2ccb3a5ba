/*
 * Wraps a single code string in a serializable class, the entire payload for a recovery claim.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class RecoveryClaimRequest(val code: String)
