// Stand-in for the device's tun interface: Robolectric's VpnService.Builder gives no descriptor,
// so this shadow's establish() hands back a plain descriptor (/dev/null) and keeps the config
// the service built (MTU, addresses, routes). Tests and the start run register it; main code
// has no test branch.
package com.renvovel.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.android.internal.net.VpnConfig
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(VpnService.Builder::class)
class VpnBuilderStandIn {
    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation
    fun establish(): ParcelFileDescriptor {
        lastConfig = ReflectionHelpers.getField<VpnConfig>(builder, "mConfig")
        return ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        @Volatile var lastConfig: VpnConfig? = null
    }
}
