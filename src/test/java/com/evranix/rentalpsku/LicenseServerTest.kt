/*
 * Runs the licence requests against a local HTTP server from LicenseServerStandIn. Before each
 * test the server starts on a free port, and the license.server property carries its address to
 * the app. After each test the property is cleared and the server is stopped. Replies arrive on
 * background threads, so each test waits through awaitUntil, which turns the main looper until the
 * expected error text or toast shows.
 */
package com.evranix.rentalpsku

import android.app.AlertDialog
import android.content.Context
import android.widget.Button
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.LicenseServerStandIn

/** The licence jobs against the licence-server stand-in, which refuses every key. */
@RunWith(RobolectricTestRunner::class)
class LicenseServerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read fetches the preferences again rather than holding one instance.
     */
    private val prefs get() = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    private lateinit var server: HttpServer

    @Before fun start() {
        server = LicenseServerStandIn.start(0)
        System.setProperty("license.server", "http://127.0.0.1:${server.address.port}")
    }

    @After fun stop() {
        System.clearProperty("license.server")
        server.stop(0)
    }

    /** Waits for [done], as the replies come back on background threads. */
    private fun awaitUntil(done: () -> Boolean) = awaitValue("licence server answer") { true.takeIf { done() } }

    /**
     * True only when a toast exists and names the key as refused. With no toast yet the call gives
     * null, which == true turns into false.
     */
    private fun toastNames(key: String) = ShadowToast.getTextOfLatestToast()?.contains("$key refused") == true

    @Test
    fun activationScreenShowsRefusalAndStoresNoKey() {
        // A well-formed code does go out; after the refusal Activate is enabled again and no key
        // is stored.
        val screen = submitActivationCode("123456")
        val error = screen.findViewById<TextView>(R.id.errorMessage)
        awaitUntil { error.text.contains("123456 refused") }
        assertTrue(screen.findViewById<Button>(R.id.activateButton).isEnabled)
        assertNull(prefs.getString("license_key", null))
    }

    @Test
    fun refreshAndRevokeShowRefusalAndKeepLicence() {
        // A stored key and device id let MainActivity open and give Refresh and Revoke something
        // to send.
        prefs.edit().putString("license_key", "654321").putString("device_id", "dev-1").commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.refreshLicenseButton.performClick()
        awaitUntil { toastNames("654321") }
        assertTrue(main.refreshLicenseButton.isEnabled)
        assertEquals("Refresh", main.refreshLicenseButton.text.toString())

        // Clears the refresh toast, which also names 654321, so the next wait can only pass on the
        // revoke reply.
        ShadowToast.reset()
        main.revokeLicenseButton.performClick()
        // Revoke asks first. The positive button sends the request, and after the refusal the
        // stored key is kept.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitUntil { toastNames("654321") }
        assertTrue(main.revokeLicenseButton.isEnabled)
        assertEquals("654321", prefs.getString("license_key", null))
    }

    @Test
    fun activationBroadcastToastsRefusal() {
        val app = TvApp()
        try {
            app.broadcast("com.evranix.rentalpsku.ACTION_ACTIVATE_LICENSE", "license" to "111222")
            awaitUntil { toastNames("111222") }
            assertNull(prefs.getString("license_key", null))
        } finally {
            app.stop()
        }
    }
}
