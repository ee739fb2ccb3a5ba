/*
 * Follows the system default network through a ConnectivityManager callback. It pushes that
 * network's interface to the libbox InterfaceUpdateListener and keeps AwgVpnService's underlying
 * network in step. start and stop register and unregister the callback under the object's lock.
 * setListener can be called before or after start, because every call and every relevant network
 * event re-sends the current interface. The query methods fall back to activeNetwork when no
 * default network has been recorded.
 */
package com.renvovel.android.bg

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import com.renvovel.android.App
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator
import java.net.InetAddress

/**
 * Следит за default-сетью (не VPN): отдаёт её ядру как интерфейс по умолчанию, обновляет
 * underlying networks сервиса и сообщает ему о смене сети.
 */
class DefaultNetworkMonitor(private val svc: AwgVpnService) {
    /**
     * Both fields are volatile because network callbacks and callers of setListener can touch them
     * from different threads.
     */
    @Volatile private var listener: InterfaceUpdateListener? = null
    @Volatile private var current: Network? = null
    private var registered = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = onDefault(network)
        override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
            // Link changes on any network other than the recorded default are ignored.
            if (network == current) notifyListener()
        }
        override fun onLost(network: Network) {
            if (network != current) return
            current = null
            // On loss the service's underlying network is cleared, and the listener is told an
            // empty interface name with index -1.
            svc.updateUnderlyingNetworks(null)
            notifyListener()
        }
    }

    @Synchronized
    fun start() {
        if (registered) return
        // registered is set only after registration succeeds, so a failed start can be retried by
        // calling start again.
        runCatching { App.connectivity.registerDefaultNetworkCallback(callback) }.onSuccess { registered = true }
    }

    @Synchronized
    fun stop() {
        if (!registered) return
        runCatching { App.connectivity.unregisterNetworkCallback(callback) }
        registered = false
        current = null
    }

    fun setListener(l: InterfaceUpdateListener?) {
        listener = l
        notifyListener()
    }

    private fun onDefault(network: Network) {
        // Only a switch counts as a change. With Wi-Fi recorded, onAvailable(cellular) triggers
        // onUnderlyingNetworkChanged. The first network arriving after start or after a loss does
        // not.
        val changed = current != null && current != network
        current = network
        svc.updateUnderlyingNetworks(network)
        notifyListener()
        if (changed) svc.onUnderlyingNetworkChanged()
    }

    private fun notifyListener() {
        val l = listener ?: return
        val lp = current?.let { App.connectivity.getLinkProperties(it) }
        val name = lp?.interfaceName.orEmpty()
        // An empty name or a failed lookup gives index -1.
        val index = runCatching { java.net.NetworkInterface.getByName(name)?.index }.getOrNull() ?: -1
        val caps = current?.let { App.connectivity.getNetworkCapabilities(it) }
        // Metered is reported only when the capabilities are known and lack NOT_METERED; unknown
        // capabilities count as not metered.
        val expensive = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == false
        l.updateDefaultInterface(name, index, expensive, false)
    }

    /** Интерфейсы устройства для ядра. */
    fun interfacesSnapshot(): NetworkInterfaceIterator {
        val list = runCatching { java.net.NetworkInterface.getNetworkInterfaces()?.toList().orEmpty() }
            .getOrDefault(emptyList())
            .filter { runCatching { it.isUp }.getOrDefault(false) }
            .map { ni ->
                val addrs = ni.interfaceAddresses.map { "${it.address.hostAddress?.substringBefore('%')}/${it.networkPrefixLength}" }
                // Addresses are written as address/prefix with any scope suffix removed, so
                // "fe80::1%wlan0" with prefix 64 becomes "fe80::1/64". An unreadable MTU falls
                // back to 1500.
                NetworkInterface(ni.name, ni.index, runCatching { ni.mtu }.getOrDefault(1500), StringArray(addrs.iterator()))
            }
        // The iterator walks a list taken at call time; interfaces that change later are not
        // reflected.
        val it = list.iterator()
        return object : NetworkInterfaceIterator {
            override fun hasNext() = it.hasNext()
            override fun next() = it.next()
        }
    }

    /** DNS-серверы текущей default-сети. */
    fun currentDnsServers(): List<InetAddress> {
        // Uses the recorded default network, then the active one; with neither, the list is empty.
        val n = current ?: App.connectivity.activeNetwork ?: return emptyList()
        return App.connectivity.getLinkProperties(n)?.dnsServers.orEmpty()
    }

    /** Есть ли default-сеть с INTERNET, не являющаяся VPN. */
    fun underlyingUp(): Boolean {
        // Without capabilities for the chosen network the result is false.
        val n = current ?: App.connectivity.activeNetwork ?: return false
        val caps = App.connectivity.getNetworkCapabilities(n) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
    }
}
