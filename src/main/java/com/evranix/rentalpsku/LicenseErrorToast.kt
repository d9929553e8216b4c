/*
 * Runnable that toasts a license error; the text is read from the shared reference when run
 * executes, so later assignments are shown.
 */
package com.evranix.rentalpsku

import android.widget.Toast
import kotlin.jvm.internal.Ref

// Notifikasi license error
class LicenseErrorToast(
    private val service: TextDisplayService,
    private val errorMsg: Ref.ObjectRef<String>
) : Runnable {
    override fun run() {
        try {
            Toast.makeText(service, errorMsg.element, Toast.LENGTH_LONG).show()
        } catch (e: Exception) {}
    }
}
