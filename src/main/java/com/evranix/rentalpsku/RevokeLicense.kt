/*
 * Asks the license server to revoke a license for a device and acts on the reply. A JSON body with
 * the key and device id is posted. On success, the stored license data is cleared and the app
 * switches to the license screen. On any failure, a message is shown and the buttons are
 * re-enabled so the user can retry. All UI work runs on the main dispatcher, because Android views
 * and toasts must be touched on the main thread.
 */
package com.evranix.rentalpsku

import android.content.Intent
import android.content.SharedPreferences
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection

internal suspend fun MainActivity.revokeLicense(licenseCode: String, deviceId: String, sharedPref: SharedPreferences) {
    try {
        val url = licenseUrl("https://license.vendor.example/api/licenses/revoke")
        val connection = url.openConnection() as HttpURLConnection
        // The connect limit is 8 s and the read limit is 10 s; running past either throws, which
        // the catch below handles.
        connection.connectTimeout = 8000
        connection.readTimeout = 10000
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.doOutput = true

        val payload = JSONObject().apply {
            put("licenseKey", licenseCode)
            put("deviceId", deviceId)
        }

        // Writing the body sends the request; the use block closes the stream before the response
        // code is read.
        connection.outputStream.use { os ->
            val input = payload.toString().toByteArray()
            os.write(input)
        }

        val responseCode = connection.responseCode
        // Only 200 and 201 count as success. Any other status, for example 404, goes to the
        // failure toast that shows the code.
        if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
            val responseText = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(responseText)
            // A missing success field counts as success. Only an explicit false uses the server's
            // message, or a default text if that is absent.
            if (json.optBoolean("success", true)) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@revokeLicense, "Lisensi berhasil dicabut", Toast.LENGTH_LONG).show()
                    // Removes the key, expiry and device id in one edit; apply writes them to disk
                    // in the background.
                    sharedPref.edit().apply {
                        remove("license_key")
                        remove("license_expiry")
                        remove("device_id")
                        apply()
                    }
                    // The license screen is started first and then this activity is finished, so
                    // Back does not return to it.
                    startActivity(Intent(this@revokeLicense, LicenseActivity::class.java))
                    finish()
                }
            } else {
                val msg = json.optString("message", "Gagal revoke lisensi")
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@revokeLicense, msg, Toast.LENGTH_LONG).show()
                    revokeLicenseButton.isEnabled = true
                    revokeLicenseButton.text = "Revoke"
                    refreshLicenseButton.isEnabled = true
                }
            }
        } else {
            withContext(Dispatchers.Main) {
                Toast.makeText(this@revokeLicense, "Gagal revoke lisensi (Kode: $responseCode)", Toast.LENGTH_LONG).show()
                revokeLicenseButton.isEnabled = true
                revokeLicenseButton.text = "Revoke"
                refreshLicenseButton.isEnabled = true
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Toast.makeText(this@revokeLicense, "Error jaringan: ${e.message}", Toast.LENGTH_LONG).show()
            revokeLicenseButton.isEnabled = true
            revokeLicenseButton.text = "Revoke"
            refreshLicenseButton.isEnabled = true
        }
    }
}
