/*
 * Confirms the license is still active, rechecks its status, then re-enables refresh; it must run
 * on the main thread.
 */
package com.evranix.rentalpsku

import android.widget.Toast

internal suspend fun MainActivity.onLicenseStillActive() {
    Toast.makeText(this, "Lisensi masih aktif", Toast.LENGTH_SHORT).show()
    checkLicenseStatus()
    // The button is restored only after checkLicenseStatus returns.
    refreshLicenseButton.isEnabled = true
    refreshLicenseButton.text = "Refresh"
}
