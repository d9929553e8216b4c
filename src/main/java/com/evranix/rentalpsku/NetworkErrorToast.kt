/*
 * Runnable that toasts the exception's message after a network-error prefix; a null message
 * appears as the word null.
 */
package com.evranix.rentalpsku

import android.widget.Toast

// Notifikasi Network error
class NetworkErrorToast(
    private val service: TextDisplayService,
    private val exception: Exception
) : Runnable {
    override fun run() {
        try {
            Toast.makeText(service, "Network error: ${exception.message}", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {}
    }
}
