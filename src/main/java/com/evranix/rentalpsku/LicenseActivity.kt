/*
 * Lets the app past a six-digit activation code. On start it goes straight to MainActivity when a
 * license key is already stored. Otherwise the button checks the input format and posts the code
 * with a persistent device ID to an activation endpoint. The request runs on the IO dispatcher and
 * switches to Main for every UI change. On success both values are saved to the "app_prefs"
 * preferences that the startup check reads; on any failure the button is re-enabled and an error
 * is shown.
 */
package com.evranix.rentalpsku

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.UUID

class LicenseActivity : FragmentActivity() {

    private lateinit var licenseInput: EditText
    private lateinit var activateButton: Button
    private lateinit var errorMessage: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_license)

        licenseInput = findViewById(R.id.licenseCodeInput)
        activateButton = findViewById(R.id.activateButton)
        errorMessage = findViewById(R.id.errorMessage)

        activateButton.setOnClickListener {
            val code = licenseInput.text.toString()
            // "123456" passes; "12345" or "12a456" shows the error and sends no request.
            if (code.length == 6 && code.all { it.isDigit() }) {
                verifyLicense(code)
            } else {
                showError("Please enter a valid 6-digit code")
            }
        }

        // Check if already activated
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        // Any non-null stored key counts as activated, so after the first success the server is
        // not contacted again from this screen.
        if (prefs.getString("license_key", null) != null) {
            startMainActivity()
        }
    }

    // Verify license against the activation server
    private fun verifyLicense(licenseCode: String) {
        errorMessage.visibility = View.INVISIBLE
        // Disabling the button stops a second concurrent request until one of the failure paths
        // turns it back on.
        activateButton.isEnabled = false
        activateButton.text = "Verifying..."

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = licenseUrl("https://license.provider.example/api/licenses/activate")
                val connection = url.openConnection() as HttpURLConnection
                // 8 s to connect and 10 s per read; a timeout throws and ends in the outer catch
                // with a network error.
                connection.connectTimeout = LICENSE_CONNECT_TIMEOUT_MS
                connection.readTimeout = LICENSE_READ_TIMEOUT_MS
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true

                // Generate or retrieve device ID
                val deviceId = generateDeviceId()

                // Send request body
                val body = JSONObject()
                body.put("licenseKey", licenseCode)
                body.put("deviceId", deviceId)

                connection.outputStream.use { os ->
                    os.write(body.toString().toByteArray(Charsets.UTF_8))
                }

                // Reading the status sends the request and blocks this IO thread until the server
                // answers.
                val responseCode = connection.responseCode

                // Only an exact 200 is parsed as a result; any other status, including other 2xx
                // codes, takes the error branch.
                if (responseCode == 200) {
                    val response = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    val json = JSONObject(response)
                    // getBoolean throws if "success" is missing or not a boolean, which the outer
                    // catch reports as a network error.
                    val success = json.getBoolean("success")

                    if (success) {
                        // Save to SharedPreferences
                        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
                        prefs.edit().apply {
                            putString("license_key", licenseCode)
                            putString("device_id", deviceId)
                            apply()
                        }

                        // Switch to main thread for UI update
                        withContext(Dispatchers.Main) {
                            startMainActivity()
                        }
                    } else {
                        // getString throws when "message" is absent, which also falls through to
                        // the outer catch.
                        val message = json.getString("message")
                        withContext(Dispatchers.Main) {
                            showError(message)
                            activateButton.isEnabled = true
                            activateButton.text = "Activate"
                        }
                    }
                } else {
                    // Handle error response; failures while reading it keep the default message
                    var errorMsg = "License activation failed"
                    try {
                        // errorStream can be null when the server sent no body; the
                        // NullPointerException is caught below and the default text is kept.
                        val errorResponse = connection.errorStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                        val errJson = JSONObject(errorResponse)
                        if (errJson.has("message")) {
                            errorMsg = errJson.getString("message")
                        }
                    } catch (ignored: Exception) { }
                    withContext(Dispatchers.Main) {
                        showError(errorMsg)
                        activateButton.isEnabled = true
                        activateButton.text = "Activate"
                    }
                }
                connection.disconnect()
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showError("Network error: ${e.message}")
                    activateButton.isEnabled = true
                    activateButton.text = "Activate"
                }
            }
        }
    }

    /**
     * Returns the ID saved under "device_id", creating and saving a random UUID on first use, so
     * it stays stable until app data is cleared.
     */
    private fun generateDeviceId(): String {
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        var deviceId = prefs.getString("device_id", null)
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString()
            prefs.edit().apply {
                putString("device_id", deviceId)
                apply()
            }
        }
        return deviceId
    }

    private fun showError(message: String) {
        errorMessage.text = message
        errorMessage.visibility = View.VISIBLE
    }

    private fun startMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // Finishing removes this screen from the back stack, so Back from MainActivity does not
        // return here.
        finish()
    }
}
