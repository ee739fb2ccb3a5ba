// Stand-in for the sing-box core library (libbox), which no registry serves: the command client.
// It connects only while a CommandServer runs in this process; command 0 streams the server's
// log, command 1 sends a StatusMessage every status interval.
package io.nekohasekai.libbox

class CommandClientOptions {
    internal val commands = mutableListOf<Int>()
    internal var statusIntervalNs = 1_000_000_000L
    fun addCommand(command: Int) { commands += command }
    fun setStatusInterval(intervalNs: Long) { statusIntervalNs = intervalNs }
}

class LogEntry(val level: Int, val message: String?)

class LogIterator(list: List<LogEntry>) {
    private val it = list.iterator()
    fun hasNext(): Boolean = it.hasNext()
    fun next(): LogEntry = it.next()
}

class StatusMessage(val uplink: Long, val downlink: Long, val uplinkTotal: Long, val downlinkTotal: Long)

class ConnectionEvents

class OutboundGroupIterator

interface CommandClientHandler {
    fun connected()
    fun disconnected(reason: String?)
    fun clearLogs()
    fun writeLogs(messages: LogIterator)
    fun writeStatus(status: StatusMessage)
    fun writeConnectionEvents(events: ConnectionEvents)
    fun writeGroups(groups: OutboundGroupIterator)
    fun initializeClashMode(modes: StringIterator, current: String?)
    fun updateClashMode(mode: String?)
    fun setDefaultLogLevel(level: Int)
}

class CommandClient(private val handler: CommandClientHandler, private val options: CommandClientOptions) {
    @Volatile private var server: CommandServer? = null
    private var statusThread: Thread? = null

    fun connect() {
        // Finds only a CommandServer started in this JVM, whereas the libbox client dials the
        // core's command.sock Unix socket and can reach a server in another process.
        val s = CommandServer.running ?: throw java.io.IOException("dial unix command.sock: connect: no such file or directory")
        server = s
        val backlog = s.attach(this)
        handler.connected()
        // Every log line is given level 2, whereas the core's log stream carries each message's
        // own level.
        if (0 in options.commands && backlog.isNotEmpty()) handler.writeLogs(LogIterator(backlog.map { LogEntry(2, it) }))
        if (1 in options.commands) {
            statusThread = Thread({
                var lastUp = s.uplinkTotal
                var lastDown = s.downlinkTotal
                val intervalMs = (options.statusIntervalNs / 1_000_000L).coerceAtLeast(1)
                try {
                    while (server === s) {
                        Thread.sleep(intervalMs)
                        val up = s.uplinkTotal
                        val down = s.downlinkTotal
                        val perSec = 1000.0 / intervalMs
                        handler.writeStatus(StatusMessage(((up - lastUp) * perSec).toLong(), ((down - lastDown) * perSec).toLong(), up, down))
                        lastUp = up; lastDown = down
                    }
                } catch (_: InterruptedException) {
                }
            }, "libbox-status").apply { isDaemon = true; start() }
        }
    }

    fun disconnect() {
        server?.detach(this)
        server = null
        statusThread?.interrupt()
        statusThread = null
    }

    internal fun deliverLog(line: String) {
        if (0 in options.commands) handler.writeLogs(LogIterator(listOf(LogEntry(2, line))))
    }

    internal fun serverClosed() {
        if (server == null) return
        server = null
        statusThread?.interrupt()
        handler.disconnected("server closed")
    }
}
