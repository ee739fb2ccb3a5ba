/*
 * Lifecycle states a tunnel connection can be in.
 */
package com.renvovel.android

enum class VpnState { IDLE, STARTING, CONNECTED, ERROR, STOPPED }
