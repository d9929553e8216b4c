/*
 * Re-checks a stored license with the activation server for the refresh button: a success answer
 * confirms it through onLicenseStillActive; any other answer or a network error is shown and the
 * button is enabled again. The stored license is left as it is either way.
 */
package com.evranix.rentalpsku

import android.content.SharedPreferences
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun runLicenseCheck(prefs: SharedPreferences, licenseKey: String, deviceId: String, activity: MainActivity) {
    val message = try {
        val connection = URL("https://license.provider.example/api/licenses/activate").openConnection() as HttpURLConnection
        connection.connectTimeout = LICENSE_CONNECT_TIMEOUT_MS
        connection.readTimeout = LICENSE_READ_TIMEOUT_MS
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.doOutput = true
        val body = JSONObject().put("licenseKey", licenseKey).put("deviceId", deviceId)
        connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val code = connection.responseCode
        val json = if (code == 200) JSONObject(connection.inputStream.bufferedReader().use { it.readText() }) else null
        connection.disconnect()
        when {
            json?.optBoolean("success", false) == true -> null
            json != null -> json.optString("message", "Lisensi tidak aktif")
            else -> "Cek lisensi gagal (Kode: $code)"
        }
    } catch (e: Exception) {
        "Error jaringan: ${e.message}"
    }
    withContext(Dispatchers.Main) {
        if (message == null) {
            activity.onLicenseStillActive()
        } else {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            activity.refreshLicenseButton.isEnabled = true
            activity.refreshLicenseButton.text = "Refresh"
        }
    }
}
