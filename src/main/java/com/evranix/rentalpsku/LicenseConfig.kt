/*
 * Shared network constants; both timeouts are in milliseconds and feed the activation request.
 * The licence server's addresses can be pointed elsewhere by the system property license.server.
 */
package com.evranix.rentalpsku

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

const val REMOTE_RELAY_URL = "wss://tv-relay.example/tv"
const val LICENSE_CONNECT_TIMEOUT_MS = 8000
const val LICENSE_READ_TIMEOUT_MS = 10000
const val LICENSE_ACTIVATE_URL = "https://license.provider.example/api/licenses/activate"

/**
 * The URL of a licence-server [address]. When the system property license.server is given (for
 * example http://127.0.0.1:8090) it replaces the address's scheme, host and port and the path
 * stays; without it the address is used as written.
 */
fun licenseUrl(address: String): URL =
    System.getProperty("license.server")?.takeIf { it.isNotBlank() }
        ?.let { URL(it.trimEnd('/') + URL(address).path) } ?: URL(address)

/** Posts {licenseKey, deviceId} as JSON to a licence-server [address]; the reply is read from the connection. */
fun postLicense(address: String, licenseKey: String, deviceId: String): HttpURLConnection {
    val connection = licenseUrl(address).openConnection() as HttpURLConnection
    connection.connectTimeout = LICENSE_CONNECT_TIMEOUT_MS
    connection.readTimeout = LICENSE_READ_TIMEOUT_MS
    connection.requestMethod = "POST"
    connection.setRequestProperty("Content-Type", "application/json")
    connection.doOutput = true
    val body = JSONObject().put("licenseKey", licenseKey).put("deviceId", deviceId)
    connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
    return connection
}
