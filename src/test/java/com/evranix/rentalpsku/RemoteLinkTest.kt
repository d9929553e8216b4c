package com.evranix.rentalpsku

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.RelayStandIn

/** RemoteLink, as the service starts it, pointed at the relay stand-in by the owner's broadcast. */
@RunWith(RobolectricTestRunner::class)
class RemoteLinkTest {
    private val printed = LinkedBlockingQueue<String>()
    private val relay = RelayStandIn(0, printed::add)

    /** The next frame of [type] that the TV sends to the relay. */
    private fun frameFromTv(type: String): JSONObject = awaitValue("$type frame from the TV") {
        printed.poll(10, TimeUnit.MILLISECONDS)?.takeIf { it.startsWith("TV> ") }
            ?.let { JSONObject(it.removePrefix("TV> ")) }?.takeIf { it.optString("type") == type }
    }

    @Test
    fun relayedCommandsRunOnTheTv() {
        relay.start(0, false)
        val app = TvApp()
        try {
            app.configureRelay("ws://127.0.0.1:${relay.listeningPort}/tv")
            assertEquals(1717, frameFromTv("info").getJSONArray("ports").getInt(0))
            assertEquals("online", RemoteLink.info(false).getString("state"))

            assertTrue(relay.command("cmd text text=Halo"))
            val shown = frameFromTv("result")
            assertTrue(shown.getBoolean("ok"))
            assertEquals(200, shown.getInt("status"))
            assertEquals("Halo", app.service.popupView?.findViewById<TextView>(R.id.popupText)?.text.toString())

            relay.command("cmd remote")
            assertFalse(frameFromTv("result").getBoolean("ok"))

            // outside a pairing window a claim is refused
            relay.command("claim 000000 Kasir")
            frameFromTv("pair_no")
        } finally {
            app.stop()
            relay.stop()
        }
    }

    @Test
    fun ownerPinOpensPairingAndClaimGetsKey() {
        RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .edit().putString("license_key", "123456").commit()
        relay.start(0, false)
        val app = TvApp()
        try {
            app.configureRelay("ws://127.0.0.1:${relay.listeningPort}/tv")
            frameFromTv("info")
            relay.command("cmd pin pin=2580")
            assertEquals("set", JSONObject(frameFromTv("result").getString("body")).getString("pin"))

            app.activity.findViewById<Button>(R.id.remotePairButton).performClick()
            app.idle()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            ((shadowOf(dialog).view as ViewGroup).getChildAt(0) as EditText).setText("2580")
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertTrue(RemoteLink.isUnlocked)
            // asks for a code are spaced 4 s apart, counted from the TV's boot
            shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS)
            frameFromTv("pair_new")
            val code = awaitValue("pair code") { RemoteLink.pairCode }

            relay.command("claim $code Kasir")
            assertEquals(RemoteLink.remoteKey(), frameFromTv("pair_ok").getString("key"))
        } finally {
            app.stop()
            relay.stop()
        }
    }
}
