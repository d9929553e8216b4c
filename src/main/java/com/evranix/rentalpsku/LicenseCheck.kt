/*
 * Re-checks a stored license with the activation server for the refresh button: a success answer
 * confirms it through onLicenseStillActive; any other answer or a network error is shown and the
 * button is enabled again. The stored license is left as it is either way.
 */
package com.evranix.rentalpsku

import android.content.SharedPreferences
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun runLicenseCheck(prefs: SharedPreferences, licenseKey: String, deviceId: String, activity: MainActivity) {
    val message = try {
        val connection = postLicense(LICENSE_ACTIVATE_URL, licenseKey, deviceId)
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
