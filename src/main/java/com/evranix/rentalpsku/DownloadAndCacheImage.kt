/*
 * Fetches an image URL into a local file on the IO dispatcher, retrying with growing pauses, and
 * returns true only once the file is in place. Each attempt writes a temporary file beside the
 * target and renames it over the target, so a partial download never occupies the target path.
 */
package com.evranix.rentalpsku

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Download Image jika belom ada di cache
suspend fun downloadAndCacheImage(service: TextDisplayService, urlStr: String, target: File, maxRetries: Int): Boolean = withContext(Dispatchers.IO) {
        // A blank URL returns false at once, without any attempt.
        if (urlStr.isBlank()) return@withContext false
        // With maxRetries of zero or less the range is empty and false is returned.
        for (attempt in 1..maxRetries) {
            var conn: HttpURLConnection? = null
            var tmp: File? = null
            try {
                conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                    connectTimeout = service.IMAGE_TIMEOUT_MS
                    readTimeout = service.IMAGE_TIMEOUT_MS
                    instanceFollowRedirects = true
                    requestMethod = "GET"
                }
                val code = conn.responseCode
                if (code == HttpURLConnection.HTTP_OK) {
                    // Tulis ke file sementara dulu, lalu rename ke target
                    tmp = File(target.parentFile, "${target.name}.${System.currentTimeMillis()}.tmp")
                    conn.inputStream.use { input -> FileOutputStream(tmp).use { out -> input.copyTo(out) } }
                    // An empty body is not accepted; the loop goes on to the next attempt.
                    if (tmp.exists() && tmp.length() > 0L) {
                        if (target.exists()) target.delete()
                        if (tmp.renameTo(target)) {
                            Log.i("TextDisplayService", "Image saved locally on TV: ${target.absolutePath} (${target.length()} bytes)")
                            return@withContext true
                        }
                    }
                } else Log.w("TextDisplayService", "Download attempt $attempt got HTTP $code for $urlStr")
            } catch (e: Exception) {
                Log.w("TextDisplayService", "Download attempt $attempt failed for $urlStr: ${e.message}")
            } finally {
                // The connection is released and a temporary file left by a failed attempt removed.
                conn?.disconnect()
                tmp?.delete()
            }
            // The pause grows linearly: 1.5 s after attempt 1, 3 s after attempt 2, and none after
            // the last.
            if (attempt < maxRetries) delay(1500L * attempt)
        }
        false
    }
