/*
 * Drives the licence gate, the main screen's buttons and the broadcast receiver under Robolectric.
 * Activities are built with setup(), which carries them through to resumed. What they start is
 * read back, in order, from their shadows' queues of started activities and services. Broadcasts
 * go through TvApp, which hands the service what TextRequestReceiver forwards and is stopped in
 * finally, so its server closes before the next test.
 */
package com.evranix.rentalpsku

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class LicenseAndReceiverTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * commit() writes at once, so an activity built right after reads the licence. A null expiry
     * removes that entry, as SharedPreferences does for putString with null, which leaves a key
     * with no expiry.
     */
    private fun storeLicense(expiry: String?) = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        .edit().putString("license_key", "123456").putString("license_expiry", expiry).commit()

    @Test
    fun mainScreenSendsUnlicensedTvToActivation() {
        // Nothing is stored, so during setup MainActivity starts LicenseActivity and finishes
        // itself.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LicenseActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun activationRejectsMalformedCodeWithoutSending() {
        // The letter in "12a456" fails the six-digit check, so the screen shows the error, leaves
        // Activate enabled and stores no key.
        val screen = submitActivationCode("12a456")
        val error = screen.findViewById<TextView>(R.id.errorMessage)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals("Please enter a valid 6-digit code", error.text.toString())
        assertTrue(screen.findViewById<Button>(R.id.activateButton).isEnabled)
        assertNull(context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("license_key", null))
    }

    @Test
    fun storedLicenseShowsItsStateOnMainScreen() {
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // Ten days ahead is 10 × 86,400,000 ms = 864,000,000 ms, formatted as yyyy-MM-dd in the
        // default locale, so the licence reads as active.
        storeLicense(day.format(Date(System.currentTimeMillis() + 10L * 86_400_000)))
        val active = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(active.licenseText.text.startsWith("Aktif - "))

        storeLicense("2020-01-01")
        val expired = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Kedaluwarsa", expired.licenseText.text.toString())
    }

    @Test
    fun broadcastTextAndShopReachTheService() {
        val app = TvApp()
        try {
            // The shop name is sent first, so the lock screen that the next broadcast opens
            // carries it. "lock" set to "1" asks for the lock screen rather than the plain popup.
            app.broadcast("com.evranix.rentalpsku.ACTION_SET_SHOP", "name" to "Kedai Ali")
            app.broadcast("com.evranix.rentalpsku.ACTION_SHOW_TEXT", "text" to "Waktu Habis", "lock" to "1")
            val lock = app.service.popupView!!
            assertEquals("Waktu Habis", lock.findViewById<TextView>(R.id.lockMessage).text.toString())
            assertEquals("Kedai Ali", lock.findViewById<TextView>(R.id.lockShopName).text.toString())
        } finally {
            app.stop()
        }
    }

    @Test
    fun mainScreenButtonsAskOverlayAndShowTestWelcome() {
        // A key without an expiry keeps MainActivity open, and overlays are refused so the
        // permission button asks for them.
        storeLicense(null)
        ShadowSettings.setCanDrawOverlays(false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Started services come back in order, so taking this one leaves the welcome intent next
        // in the queue.
        shadowOf(main).nextStartedService // the display service that onCreate starts
        val permission = main.findViewById<Button>(R.id.permissionButton)
        assertEquals("Izin Overlay: Perlu Aktif", permission.text.toString())
        permission.performClick()
        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, shadowOf(main).nextStartedActivity.action)

        main.findViewById<Button>(R.id.testWelcomeButton).performClick()
        val welcome = shadowOf(main).nextStartedService
        assertEquals("com.evranix.rentalpsku.ACTION_SHOW_WELCOME", welcome.action)
        assertEquals("hotel", welcome.getStringExtra("style"))

        main.findViewById<Button>(R.id.exitButton).performClick()
        assertTrue(shadowOf(main).isTaskMovedToBack)
    }

    @Test
    fun broadcastImageAndRemoteSettings() {
        val app = TvApp()
        try {
            // The image URL is the app's own /ping, so the source is local. Only the presence of
            // the image view is checked.
            app.broadcast("com.evranix.rentalpsku.ACTION_SHOW_IMAGE", "url" to "http://127.0.0.1:1717/ping")
            assertNotNull(app.service.popupView?.findViewById<View>(R.id.displayImage))

            // Only the stored URL is read back from /remote, not a connection to the relay, and
            // the key is left out of that reply.
            app.configureRelay("ws://127.0.0.1:1/tv")
            val remote = app.get("/remote").json()
            assertEquals("ws://127.0.0.1:1/tv", remote.getString("url"))
            assertFalse(remote.has("key"))

            var answer: String? = null
            // The key comes back only through an ordered broadcast. TextRequestReceiver sets the
            // result data, and the final receiver reads it once app.idle() has run the queue; it
            // must equal RemoteLink.remoteKey().
            context.sendOrderedBroadcast(Intent("com.evranix.rentalpsku.ACTION_REMOTE_INFO")
                .setClassName(context, TextRequestReceiver::class.java.name), null,
                object : BroadcastReceiver() {
                    override fun onReceive(c: Context, i: Intent) { answer = resultData }
                }, null, 0, null, null)
            app.idle()
            assertEquals(RemoteLink.remoteKey(), JSONObject(answer!!).getString("key"))
        } finally {
            app.stop()
        }
    }
}
