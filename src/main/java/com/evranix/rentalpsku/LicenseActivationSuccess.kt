/*
 * Runnable that toasts a license-activation success message, then opens MainActivity; each step
 * fails silently and independently.
 */
package com.evranix.rentalpsku

import android.content.Intent
import android.widget.Toast

// Notifikasi Activation berhasil
class LicenseActivationSuccess(private val service: TextDisplayService) : Runnable {
    override fun run() {
        try {
            Toast.makeText(service, "Aktivasi license berhasil", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {}

        // Buka MainActivity
        try {
            val i = Intent(service, MainActivity::class.java).apply {
                // Starting an activity from a non-activity context requires a new task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            service.startActivity(i)
        } catch (e: Exception) {}
    }
}
