/*
 * Holds process-wide server state in companion fields: the application instance, a running flag,
 * the server instance, a minimize-after-boot flag, the WebSocket port and the listening ports.
 * Every backing field is volatile, so a read from any thread sees the latest write. Only writes to
 * running and server also take serverLock.
 */
package com.evranix.rentalpsku

import android.app.Application

class TvServerApplication : Application() {
    companion object {
        @Volatile
        private var app: TvServerApplication? = null
        @Volatile
        private var running = false
        @Volatile
        private var minimized = false
        @Volatile
        private var server: TextServer? = null
        private val serverLock = Any()
        @Volatile
        private var port = 0
        @Volatile
        private var ports: List<Int> = emptyList()

        /**
         * Null until onCreate has run.
         */
        val instance: TvServerApplication?
            get() = app

        // Status server dan instance server ditulis di bawah serverLock.
        var isServerRunning: Boolean
            get() = running
            set(value) = synchronized(serverLock) { running = value }

        var serverInstance: TextServer?
            get() = server
            set(instance) = synchronized(serverLock) { server = instance }

        var minimizeAfterBoot: Boolean
            get() = minimized
            set(value) { minimized = value }

        var webSocketPort: Int
            get() = port
            set(value) { port = value }

        var listeningPorts: List<Int>
            get() = ports
            set(value) { ports = value.distinct().sorted() }
    }

    override fun onCreate() {
        super.onCreate()
        app = this
    }
}
