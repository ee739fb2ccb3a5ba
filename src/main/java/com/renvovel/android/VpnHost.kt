package com.renvovel.android

/**
 * What the host app provides: kick off the connect flow and stop the tunnel.
 */
interface VpnHost {
    /** Start the connect flow. */
    fun startConnectFlow()

    /** Stop the tunnel. */
    fun stopVpn()
}
