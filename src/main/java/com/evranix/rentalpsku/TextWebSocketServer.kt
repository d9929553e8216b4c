/*
 * Serves HTTP by handing each request to a TextServer from a provider, and accepts WebSocket
 * control connections on the same port. Each socket joins openSockets when it opens and leaves on
 * close, on an exception, or when a ping fails. A daemon thread created in start pings every open
 * socket every 20 seconds, and stop shuts it down. Text frames are parsed as JSON, routed through
 * LocalCommand to the HTTP port, and answered with a JSON reply that carries ok and cmd, plus
 * status, message or error when present.
 */
package com.evranix.rentalpsku

import android.util.Log

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoWSD

import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import org.json.JSONObject

class TextWebSocketServer(
    port: Int,
    private val httpServer: () -> TextServer?,
    private val httpPort: () -> Int
) : NanoWSD(port) {

    companion object {
        private const val TAG = "TextWebSocketServer"
        const val SOCKET_READ_TIMEOUT_MS = 60_000
        private const val PING_INTERVAL_MS = 20_000L
        /**
         * Keep-alive pings carry an empty payload.
         */
        private val PING_PAYLOAD = ByteArray(0)
    }

    /**
     * Socket callbacks add and remove entries while the pinger thread iterates. The copy-on-write
     * set lets those happen together without a ConcurrentModificationException.
     */
    private val openSockets = CopyOnWriteArraySet<ControlSocket>()
    private var pinger: ScheduledExecutorService? = null

    override fun start(timeout: Int, daemon: Boolean) {
        super.start(timeout, daemon)
        // The thread is a daemon so it cannot keep the process alive. With a fixed delay, the
        // first ping comes 20 s after start, and each later ping starts 20 s after the previous
        // round ends.
        pinger = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "ws-keepalive").apply { isDaemon = true }
        }.also {
            it.scheduleWithFixedDelay(
                { pingAll() }, PING_INTERVAL_MS, PING_INTERVAL_MS,
                TimeUnit.MILLISECONDS
            )
        }
    }

    override fun stop() {
        pinger?.shutdownNow()
        pinger = null
        // Forgetting the sockets does not close them. It only stops them from being pinged.
        openSockets.clear()
        super.stop()
    }

    private fun pingAll() {
        for (ws in openSockets) {
            try {
                // Removing entries inside the loop is allowed because the iterator works on a
                // snapshot. A socket that is already closed, or whose ping throws, is dropped.
                if (ws.isOpen) ws.ping(PING_PAYLOAD) else openSockets.remove(ws)
            } catch (_: Exception) {
                openSockets.remove(ws)
            }
        }
    }

    private inner class ControlSocket(handshake: NanoHTTPD.IHTTPSession) : NanoWSD.WebSocket(handshake) {
        override fun onOpen() {
            openSockets.add(this)
            trySend("{\"type\":\"hello\",\"message\":\"ws-ready\"}")
        }

        override fun onMessage(message: NanoWSD.WebSocketFrame) {
            // Frames without a text payload are ignored and get no reply.
            val text = message.textPayload ?: return
            // Each text frame gets exactly one reply, including error replies from handle.
            trySend(handle(text))
        }

        override fun onPong(pong: NanoWSD.WebSocketFrame) {}

        override fun onClose(
            code: NanoWSD.WebSocketFrame.CloseCode?,
            reason: String?,
            initiatedByRemote: Boolean
        ) {
            openSockets.remove(this)
        }

        override fun onException(exception: IOException) {
            openSockets.remove(this)
        }

        private fun trySend(payload: String) {
            // Send failures are swallowed. Removing the socket is left to onClose, onException or
            // the next ping round.
            try {
                send(payload)
            } catch (_: Exception) {
            }
        }
    }

    /** Routes a JSON control message through [LocalCommand]. */
    private fun handle(raw: String): String {
        return try {
            val payload = JSONObject(raw)
            val cmd = LocalCommand.commandOf(payload)
            // A payload without a command gets an error reply and never reaches LocalCommand.
            if (cmd.isEmpty()) return reply(ok = false, cmd = cmd, error = "missing cmd")
            // "ping" is answered here directly with "pong".
            if (cmd == "ping") return reply(ok = true, cmd = cmd, message = "pong")
            val r = LocalCommand.run(httpPort(), cmd, payload, withBody = false)
            // The status is included only when positive. For example, a result with status 0
            // produces a reply that has no status key.
            reply(ok = r.ok, cmd = cmd, status = r.status.takeIf { it > 0 }, error = r.error)
        } catch (e: Exception) {
            Log.w(TAG, "WebSocket message failed: ${e.message}")
            // JSON parse errors and command exceptions both end up here, with an empty cmd because
            // the command may never have been read.
            reply(ok = false, cmd = "", error = e.message ?: "error")
        }
    }

    private fun reply(
        ok: Boolean,
        cmd: String,
        status: Int? = null,
        message: String? = null,
        error: String? = null
    ): String {
        val json = JSONObject()
        json.put("ok", ok)
        json.put("cmd", cmd)
        if (status != null) json.put("status", status)
        if (message != null) json.put("message", message)
        if (error != null) json.put("error", error)
        return json.toString()
    }

    override fun serveHttp(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        // The provider returns null until a TextServer exists, and requests get 503 until then.
        val server = httpServer()
            ?: return newFixedLengthResponse(
                NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE,
                "text/plain",
                "TV Server is starting"
            )
        return server.serve(session)
    }

    /**
     * Each handshake gets a new socket, which joins openSockets only once onOpen runs.
     */
    override fun openWebSocket(handshake: NanoHTTPD.IHTTPSession): NanoWSD.WebSocket = ControlSocket(handshake)
}
