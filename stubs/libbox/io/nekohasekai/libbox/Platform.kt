// Stand-in for the sing-box core library (libbox), which no registry serves: the interfaces and
// value types the app calls. Plain: enough for the app's own code to run under Robolectric.
package io.nekohasekai.libbox

class SetupOptions {
    var basePath: String = ""
    var workingPath: String = ""
    var tempPath: String = ""
    var fixAndroidStack: Boolean = false
    var debug: Boolean = false
}

class OverrideOptions

object Libbox {
    @Volatile var options: SetupOptions? = null
        private set

    /** Prepares the core's folders; CommandServer refuses to start before it ran. */
    fun setup(options: SetupOptions) {
        for (p in listOf(options.basePath, options.workingPath, options.tempPath)) {
            require(p.isNotEmpty()) { "setup: empty path" }
            java.io.File(p).mkdirs()
        }
        this.options = options
    }
}

interface StringIterator {
    fun hasNext(): Boolean
    fun next(): String
}

class StringBox(val value: String)

class RoutePrefix(private val address: String, private val prefix: Int) {
    fun address(): String = address
    fun prefix(): Int = prefix
}

class RoutePrefixIterator(list: List<RoutePrefix>) {
    private val it = list.iterator()
    fun hasNext(): Boolean = it.hasNext()
    fun next(): RoutePrefix = it.next()
}

class PackageIterator(list: List<String>) : StringIterator {
    private val items = list
    private var i = 0
    override fun hasNext(): Boolean = i < items.size
    override fun next(): String = items[i++]
}

/** Options of the tun interface, taken from the config's tun inbound. */
class TunOptions(
    val mtu: Int,
    private val v4: List<RoutePrefix>,
    private val v6: List<RoutePrefix>,
    val autoRoute: Boolean,
    dns: String,
) {
    val inet4Address get() = RoutePrefixIterator(v4)
    val inet6Address get() = RoutePrefixIterator(v6)
    val dnsServerAddress = StringBox(dns)
    /**
     * These route and route-exclude lists are always empty whatever the config says, whereas the
     * core fills them from the tun inbound's route settings.
     */
    val inet4RouteAddress get() = RoutePrefixIterator(emptyList())
    val inet6RouteAddress get() = RoutePrefixIterator(emptyList())
    val inet4RouteExcludeAddress get() = RoutePrefixIterator(emptyList())
    val inet6RouteExcludeAddress get() = RoutePrefixIterator(emptyList())
    val inet4RouteRange get() = RoutePrefixIterator(if (v4.isEmpty()) emptyList() else listOf(RoutePrefix("0.0.0.0", 0)))
    val inet6RouteRange get() = RoutePrefixIterator(emptyList())
    /**
     * Always empty, whereas the core passes the inbound's include_package and exclude_package
     * lists.
     */
    val includePackage: StringIterator get() = PackageIterator(emptyList())
    val excludePackage: StringIterator get() = PackageIterator(emptyList())
    val isHTTPProxyEnabled: Boolean = false
    val httpProxyServer: String = ""
    val httpProxyServerPort: Int = 0
}

class ConnectionOwner {
    var userId: Int = -1
        private set
    var userName: String = ""
        private set
    var androidPackageNames: StringIterator? = null
        private set
    fun setUserId(v: Int) { userId = v }
    fun setUserName(v: String) { userName = v }
    fun setAndroidPackageNames(v: StringIterator) { androidPackageNames = v }
}

class SystemProxyStatus {
    var available = false
        private set
    var enabled = false
        private set
    fun setAvailable(v: Boolean) { available = v }
    fun setEnabled(v: Boolean) { enabled = v }
}

interface ExchangeContext {
    fun errorCode(code: Int)
    fun rawSuccess(message: ByteArray)
}

interface LocalDNSTransport {
    fun raw(): Boolean
    fun lookup(ctx: ExchangeContext?, network: String?, domain: String?)
    fun exchange(ctx: ExchangeContext?, message: ByteArray?)
}

interface InterfaceUpdateListener {
    fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean)
}

class NetworkInterface(val name: String, val index: Int, val mtu: Int, val addresses: StringIterator)

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}

class WIFIState

class Notification

/** What the host app gives the core: tun, sockets, DNS and network facts. */
interface PlatformInterface {
    fun localDNSTransport(): LocalDNSTransport
    fun autoDetectInterfaceControl(fd: Int)
    fun useProcFS(): Boolean
    fun findConnectionOwner(ipProtocol: Int, sourceAddress: String, sourcePort: Int, destinationAddress: String, destinationPort: Int): ConnectionOwner
    fun openTun(options: TunOptions): Int
    fun underNetworkExtension(): Boolean
    fun writeDebugMessage(message: String)
    fun clearDNSCache()
    fun readWIFIState(): WIFIState?
    fun includeAllNetworks(): Boolean
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun sendNotification(notification: Notification)
    fun systemCertificates(): StringIterator
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun getInterfaces(): NetworkInterfaceIterator
}

/** What the host app does on the core's request. */
interface CommandServerHandler {
    fun serviceReload()
    fun serviceStop()
    fun getSystemProxyStatus(): SystemProxyStatus
    fun setSystemProxyEnabled(isEnabled: Boolean)
}
