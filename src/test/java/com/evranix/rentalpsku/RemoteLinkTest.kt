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

    /** Starts the relay and the app, runs [test], stops both. */
    private fun withAppAndRelay(test: (TvApp) -> Unit) {
        relay.start(0, false)
        val app = TvApp()
        try {
            test(app)
        } finally {
            app.stop()
            relay.stop()
        }
    }

    @Test
    fun relayedCommandsRunOnTheTv() {
        withAppAndRelay { app ->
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
        }
    }

    /** Stores a licence, sets the owner PIN over the relay and opens the pairing window with it; gives the relay's code. */
    private fun openPairingWindow(app: TvApp): String {
        RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .edit().putString("license_key", "123456").commit()
        app.configureRelay("ws://127.0.0.1:${relay.listeningPort}/tv")
        frameFromTv("info")
        relay.command("cmd pin pin=2580")
        // "set", or "same" when an earlier test set it already
        assertTrue(frameFromTv("result").getBoolean("ok"))

        app.activity.findViewById<Button>(R.id.remotePairButton).performClick()
        app.idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        ((shadowOf(dialog).view as ViewGroup).getChildAt(0) as EditText).setText("2580")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(RemoteLink.isUnlocked)
        return nextPairCode()
    }

    /** Asks for a code are spaced 4 s apart, counted from the TV's boot or the last ask. */
    private fun nextPairCode(): String {
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS)
        frameFromTv("pair_new")
        return awaitValue("pair code") { RemoteLink.pairCode }
    }

    @Test
    fun ownerPinOpensPairingAndClaimGetsKey() {
        withAppAndRelay { app ->
            val code = openPairingWindow(app)
            relay.command("claim $code Kasir")
            assertEquals(RemoteLink.remoteKey(), frameFromTv("pair_ok").getString("key"))
        }
    }

    @Test
    fun confirmedClaimAsksTheOwner() {
        withAppAndRelay { app ->
            val code = openPairingWindow(app)
            val asked = { previous: AlertDialog? ->
                awaitValue("owner's dialog") { ShadowAlertDialog.getLatestAlertDialog().takeIf { it !== previous } }
                    .also { assertEquals("Sambungkan aplikasi kasir?", shadowOf(it).title.toString()) }
            }
            relay.command("claim $code Kasir Depan --confirm")
            val first = asked(ShadowAlertDialog.getLatestAlertDialog())
            first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            assertEquals("denied", frameFromTv("pair_no").getString("reason"))

            // the refused code is out of play; the next one is granted on Izinkan
            relay.command("claim ${nextPairCode()} Kasir Depan --confirm")
            asked(first).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertEquals(RemoteLink.remoteKey(), frameFromTv("pair_ok").getString("key"))
        }
    }
}
