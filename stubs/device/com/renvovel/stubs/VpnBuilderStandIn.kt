// Stand-in for the device's tun interface: Robolectric's VpnService.Builder gives no descriptor
// (and its address parsing needs Android's own InetAddress), so this shadow keeps what the service
// asks for (MTU, addresses, routes, DNS) and establish() hands back a plain descriptor (/dev/null);
// `revoked` makes it give none, as a device whose consent was withdrawn does. Tests and the start
// run register it; main code has no test branch.
package com.renvovel.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class VpnBuilderStandIn {
    @RealObject private lateinit var builder: VpnService.Builder
    private var mtu = 0
    private val addresses = mutableListOf<String>()
    private val routes = mutableListOf<String>()
    private val dns = mutableListOf<String>()

    @Implementation fun setMtu(mtu: Int): VpnService.Builder { this.mtu = mtu; return builder }
    @Implementation fun addAddress(address: String, prefix: Int): VpnService.Builder { addresses += "$address/$prefix"; return builder }
    @Implementation fun addRoute(address: String, prefix: Int): VpnService.Builder { routes += "$address/$prefix"; return builder }
    @Implementation fun addDnsServer(address: String): VpnService.Builder { dns += address; return builder }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (revoked) return null
        last = Tun(mtu, addresses.toList(), routes.toList(), dns.toList())
        return ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
    }

    data class Tun(val mtu: Int, val addresses: List<String>, val routes: List<String>, val dns: List<String>)

    companion object {
        @Volatile var last: Tun? = null
        @Volatile var revoked = false
    }
}
