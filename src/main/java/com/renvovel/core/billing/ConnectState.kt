/*
 * Serializable enum of three connect states: PENDING, READY or DENIED.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
enum class ConnectState { PENDING, READY, DENIED }
