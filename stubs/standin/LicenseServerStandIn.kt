/*
 * Stand-in for the licence server, which can't be had here. It ALWAYS refuses: POST
 * /api/licenses/activate and POST /api/licenses/revoke read the JSON body (licenseKey, deviceId)
 * and answer 200 {"success":false,"message":...} naming the refused key; a body that is not JSON
 * gets 400 with a message. It never answers success and makes no key.
 *
 *   mvn -q compile exec:java -Dexec.mainClass=standin.LicenseServerStandIn -Dexec.args=8090
 */
package standin

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONException
import org.json.JSONObject

object LicenseServerStandIn {
    /** Serves the two licence routes on 127.0.0.1:[port] until stopped. */
    fun start(port: Int): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        for (path in listOf("/api/licenses/activate", "/api/licenses/revoke")) {
            server.createContext(path) { exchange ->
                val (status, answer) = if (exchange.requestMethod != "POST") {
                    405 to "Only POST is served"
                } else try {
                    val key = JSONObject(exchange.requestBody.bufferedReader().use { it.readText() }).optString("licenseKey")
                    200 to "License $key refused: the stand-in licence server accepts no key"
                } catch (e: JSONException) {
                    400 to "Body is not JSON: ${e.message}"
                }
                val bytes = JSONObject().put("success", false).put("message", answer).toString().toByteArray()
                println("${exchange.requestMethod} ${exchange.requestURI} -> $status $answer")
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
        }
        server.start()
        return server
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val port = args.firstOrNull()?.toInt() ?: 8090
        start(port)
        println("Licence server stand-in (always refuses) on http://127.0.0.1:$port")
    }
}
