/*
 * Runnable that shows the given license message as a long toast through the service, swallowing
 * any exception.
 */
package com.evranix.rentalpsku

import android.widget.Toast

// Notifikasi pesan license
class LicenseMessageToast(
    private val service: TextDisplayService,
    private val message: String
) : Runnable {
    override fun run() {
        try {
            Toast.makeText(service, message, Toast.LENGTH_LONG).show()
        } catch (e: Exception) {}
    }
}
