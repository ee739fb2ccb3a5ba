/*
 * Holds the process-wide Application object and a lazily prepared libbox runtime. onCreate stores
 * the instance, then starts libbox setup on a background coroutine. The companion exposes that
 * instance as a Context and as a ConnectivityManager. ensureLibboxReady uses a mutex and a done
 * flag so that setup runs once across concurrent callers. The instance must be set before any
 * companion accessor is used.
 */
package com.renvovel.android

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Application-scoped singletons.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // This runs before the launch below because ensureLibboxReady reads instance; any read
        // before onCreate throws UninitializedPropertyAccessException.
        instance = this
        // Warm the libbox runtime on the IO dispatcher; failures are ignored here.
        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            runCatching { ensureLibboxReady() }
        }
    }

    companion object {
        @Volatile
        lateinit var instance: App
            private set

        val application: Context get() = instance

        /**
         * The service is looked up again on each access rather than cached.
         */
        val connectivity: ConnectivityManager
            get() = instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        @Volatile
        private var libboxDone = false
        private val libboxMutex = Mutex()

        /**
         * Runs Libbox.setup only once; `libboxMutex` serialises concurrent callers.
         */
        suspend fun ensureLibboxReady() {
            libboxMutex.withLock {
                // The flag is checked inside the lock, so a caller that waited on the mutex
                // returns without repeating setup, and the lock is released on return.
                if (libboxDone) return
                val ctx = instance
                val filesDir = ctx.filesDir
                // The mkdirs result is ignored, so a directory that already exists is accepted.
                val workingDir = File(filesDir, "work").apply { mkdirs() }
                val tempDir = File(ctx.cacheDir, "libbox").apply { mkdirs() }

                val setupArgs = SetupOptions().apply {
                    basePath = filesDir.absolutePath
                    workingPath = workingDir.absolutePath
                    tempPath = tempDir.absolutePath
                    fixAndroidStack = true
                    debug = false
                }
                Libbox.setup(setupArgs)
                // The flag is set only after setup returns, so if Libbox.setup throws it stays
                // false and a later call retries.
                libboxDone = true
            }
        }
    }
}
