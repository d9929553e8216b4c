/*
 * Stand-in for the relay, the server that forwards commands to the TV; it is not rebuilt. It
 * accepts the TV's WebSocket on /tv (query id and v; headers Authorization, X-TV-Id,
 * X-TV-Key-Hash), prints every frame the TV sends and answers pair_new with a pair_code of six
 * random digits. A line typed on its standard input becomes a frame to the TV:
 *   cmd NAME key=value ...   ->  {"type":"cmd","rid":"<new id>","cmd":"NAME","params":{...}}
 *   claim CODE NAME          ->  {"type":"pair_claim","rid":"<new id>","code":"CODE","name":"NAME"}
 *   claim CODE NAME --confirm -> the same with "confirm":true, so the TV asks its owner first
 *
 *   mvn -q compile exec:java -Dexec.mainClass=standin.RelayStandIn -Dexec.args=8095
 */
package standin

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoWSD
import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class RelayStandIn(port: Int, private val print: (String) -> Unit) : NanoWSD("127.0.0.1", port) {
    @Volatile private var tv: WebSocket? = null
    private val rids = AtomicInteger()
    private val random = SecureRandom()

    override fun serve(session: IHTTPSession): Response =
        if (session.uri == "/tv") super.serve(session)
        else newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not found")

    override fun openWebSocket(handshake: IHTTPSession): WebSocket = object : WebSocket(handshake) {
        override fun onOpen() {
            tv = this
            val headers = handshake.headers
            print("TV connected: id=${handshake.parms["id"]} v=${handshake.parms["v"]} X-TV-Id=${headers["x-tv-id"]} " +
                "X-TV-Key-Hash=${headers["x-tv-key-hash"]} Authorization=${if (headers["authorization"] != null) "given" else "-"}")
        }

        override fun onClose(code: WebSocketFrame.CloseCode?, reason: String?, initiatedByRemote: Boolean) {
            if (tv === this) tv = null
            print("TV disconnected: $code $reason")
        }

        override fun onMessage(message: WebSocketFrame) {
            val text = message.textPayload
            print("TV> $text")
            if (runCatching { JSONObject(text).optString("type") }.getOrNull() == "pair_new") {
                val code = (1..6).joinToString("") { random.nextInt(10).toString() }
                send(JSONObject().put("type", "pair_code").put("code", code).put("expires_in", 600).toString())
            }
        }

        override fun onPong(pong: WebSocketFrame) {}

        override fun onException(exception: IOException) = print("TV socket error: ${exception.message}")
    }

    /** Turns one typed line into a frame to the TV; false when the line is neither form or no TV is connected. */
    fun command(line: String): Boolean {
        val words = line.trim().split(Regex("\\s+"))
        val rid = "r${rids.incrementAndGet()}"
        val frame = when {
            words[0] == "cmd" && words.size >= 2 -> JSONObject().put("type", "cmd").put("rid", rid).put("cmd", words[1])
                .put("params", JSONObject().apply { words.drop(2).forEach { put(it.substringBefore('='), it.substringAfter('=', "")) } })
            words[0] == "claim" && words.size >= 3 -> {
                val confirm = words.size >= 4 && words.last() == "--confirm"
                JSONObject().put("type", "pair_claim").put("rid", rid).put("code", words[1])
                    .put("name", words.drop(2).dropLast(if (confirm) 1 else 0).joinToString(" "))
                    .apply { if (confirm) put("confirm", true) }
            }
            else -> return false
        }
        val socket = tv ?: return false
        socket.send(frame.toString())
        print("TV< $frame")
        return true
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val relay = RelayStandIn(args[0].toInt(), ::println)
            relay.start(0, false)
            println("Relay stand-in on ws://127.0.0.1:${relay.listeningPort}/tv; type cmd NAME key=value ... or claim CODE NAME [--confirm]")
            generateSequence(::readLine).forEach { line ->
                if (line.isNotBlank() && !relay.command(line)) println("not sent: no TV connected, or not 'cmd NAME key=value ...' / 'claim CODE NAME [--confirm]'")
            }
        }
    }
}
