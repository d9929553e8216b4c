/*
 * Sends a named command to an HTTP server on the loopback address and returns the outcome as a
 * Result. run checks the command name against a pattern and a refusal list, then URL-encodes the
 * non-null parameters. It issues a GET with a query string, or a POST with a JSON body when the
 * encoded query exceeds MAX_QUERY_CHARS. The response code, an optional text body and selected
 * status headers are copied into the Result before the connection is released.
 */
package com.evranix.rentalpsku

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject

/**
 * Menjalankan perintah lewat loopback (127.0.0.1) ke server HTTP lokal pada port yang diberikan.
 *
 * Encoding parameter:
 *  - GET : tiap parameter jadi key=value pada query string.
 *  - POST: body JSON, dipakai bila query string melebihi MAX_QUERY_CHARS.
 */
object LocalCommand {

    /** Nama perintah yang diizinkan: huruf kecil, angka, '_', '/', '-' (1..40 karakter). */
    private val COMMAND_REGEX = Regex("^[a-z0-9_/-]{1,40}$")

    private const val MAX_QUERY_CHARS = 3000
    private const val MAX_BODY_CHARS = 16000
    /**
     * Only these response headers are copied into Result.headers, and any the server omits are
     * left out of the map.
     */
    private val STATUS_HEADERS = listOf("X-Screen", "X-Rental-State", "X-Ends-At", "X-Remaining-Ms")

    /**
     * ok is true only for 2xx codes, and status 0 means the command was rejected before any
     * connection was opened.
     */
    class Result(
        val ok: Boolean,
        val cmd: String,
        val status: Int,
        val body: String? = null,
        val contentType: String? = null,
        val headers: Map<String, String> = emptyMap(),
        val error: String? = null
    )

    /** Ambil nama perintah dari JSON perintah. */
    fun commandOf(json: JSONObject): String =
        json.optString("cmd", json.optString("command", "")).trim().lowercase().trimStart('/')

    fun run(
        port: Int,
        cmd: String,
        params: JSONObject?,
        withBody: Boolean,
        refused: List<String> = emptyList()
    ): Result {
        if (cmd.isEmpty()) return Result(false, cmd, 0, error = "missing cmd")
        // A refused entry blocks itself and every subpath: with "admin" refused, "admin" and
        // "admin/reset" fail but "administer" passes.
        if (!COMMAND_REGEX.matches(cmd) || refused.any { cmd == it || cmd.startsWith("$it/") }) {
            return Result(false, cmd, 0, error = "unknown cmd")
        }

        val qs = StringBuilder()
        params?.let { p ->
            val keys = p.keys() ?: return@let
            while (keys.hasNext()) {
                val k = keys.next()
                if (k == "cmd" || k == "command") continue
                val v = p.opt(k)
                if (v == null || v == JSONObject.NULL) continue
                if (qs.isNotEmpty()) qs.append('&')
                qs.append(URLEncoder.encode(k, "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(v.toString(), "UTF-8"))
            }
        }

        // The limit applies to the encoded query, so 2000 characters of spaces or non-ASCII text
        // can grow past 3000 after encoding and switch the request to POST.
        val url = "http://127.0.0.1:$port/$cmd" +
            if (qs.isEmpty() || qs.length > MAX_QUERY_CHARS) "" else "?$qs"
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = 3000
            conn.readTimeout = 6000
            if (qs.length > MAX_QUERY_CHARS) {
                val body = JSONObject().apply {
                    val keys = params?.keys()
                    while (keys != null && keys.hasNext()) {
                        val k = keys.next()
                        if (k == "cmd" || k == "command") continue
                        put(k, params.opt(k))
                    }
                }.toString().toByteArray(Charsets.UTF_8)
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setFixedLengthStreamingMode(body.size)
                conn.outputStream.use { it.write(body) }
            } else {
                conn.requestMethod = "GET"
            }

            // Reading responseCode sends the request and waits for the response headers, failing
            // with an exception once a timeout expires.
            val code = conn.responseCode
            val contentType = conn.contentType
            val textual = contentType?.startsWith("application/json") == true ||
                contentType?.startsWith("text/plain") == true
            // Non-text bodies are dropped even when withBody is true, and for codes of 400 or
            // above the body comes from the error stream.
            val body = if (withBody && textual) {
                (if (code >= 400) conn.errorStream else conn.inputStream)?.readLimited()
            } else {
                null
            }
            val headers = STATUS_HEADERS.mapNotNull { name ->
                conn.getHeaderField(name)?.let { name to it }
            }.toMap()
            Result(code in 200..299, cmd, code, body, contentType, headers, if (code in 200..299) null else "HTTP $code")
        } finally {
            // disconnect runs on success and on failure, and exceptions reach the caller instead
            // of becoming a Result.
            conn.disconnect()
        }
    }

    private fun InputStream.readLimited(): String {
        // The whole body is read before trimming, so a 20000-character reply is loaded in full and
        // then cut to its first 16000 characters.
        val text = bufferedReader().use { it.readText() }
        return if (text.length > MAX_BODY_CHARS) text.substring(0, MAX_BODY_CHARS) else text
    }
}
