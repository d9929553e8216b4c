/*
 * Turns the TV's screen off and on without system rights: lockNow() through Device Admin when the
 * app is an active admin (else the power key event, whose failure is only logged), and a screen
 * wake lock to bring the screen back.
 */
package com.evranix.rentalpsku

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.PowerManager

class NonSystemTvPower(private val context: Context) {
    private val policy = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager

    fun isDeviceAdminActive(): Boolean =
        policy?.activeAdmins?.any { it.packageName == context.packageName } == true

    fun sleepTV() {
        if (isDeviceAdminActive()) policy?.lockNow()
        else try {
            // Sleep key event, as TextServer's own fallback sends it
            Runtime.getRuntime().exec("input keyevent 223")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Suppress("DEPRECATION")
    fun wakeTV() {
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        power.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "rentalpsku:wake"
        ).acquire(3000L)
    }
}
