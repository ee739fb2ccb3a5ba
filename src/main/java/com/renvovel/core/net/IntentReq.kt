/*
 * Serializable request body with one purpose field, which defaults to "subscription".
 */
package com.renvovel.core.net

import kotlinx.serialization.Serializable

@Serializable
internal data class IntentReq(val purpose: String = "subscription")
