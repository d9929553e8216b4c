package com.evranix.rentalpsku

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
import standin.RelayStandIn

/** RemoteLink, as the service starts it, pointed at the relay stand-in by the owner's broadcast. */
@RunWith(RobolectricTestRunner::class)
class RemoteLinkTest {
    private val printed = LinkedBlockingQueue<String>()
    private val relay = RelayStandIn(0, printed::add)

    /** The next frame of [type] that the TV sends to the relay, turning the main looper meanwhile. */
    private fun frameFromTv(app: TvApp, type: String): JSONObject {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            app.idle()
            val line = printed.poll(10, TimeUnit.MILLISECONDS) ?: continue
            if (!line.startsWith("TV> ")) continue
            val frame = JSONObject(line.removePrefix("TV> "))
            if (frame.optString("type") == type) return frame.also { app.idle() }
        }
        throw AssertionError("no $type frame from the TV")
    }

    @Test
    fun relayedCommandsRunOnTheTv() {
        relay.start(0, false)
        val app = TvApp()
        try {
            app.configureRelay("ws://127.0.0.1:${relay.listeningPort}/tv")
            assertEquals(1717, frameFromTv(app, "info").getJSONArray("ports").getInt(0))
            assertEquals("online", RemoteLink.info(false).getString("state"))

            assertTrue(relay.command("cmd text text=Halo"))
            val shown = frameFromTv(app, "result")
            assertTrue(shown.getBoolean("ok"))
            assertEquals(200, shown.getInt("status"))
            assertEquals("Halo", app.service.popupView?.findViewById<TextView>(R.id.popupText)?.text.toString())

            relay.command("cmd remote")
            assertFalse(frameFromTv(app, "result").getBoolean("ok"))

            // outside a pairing window a claim is refused
            relay.command("claim 000000 Kasir")
            frameFromTv(app, "pair_no")
        } finally {
            app.stop()
            relay.stop()
        }
    }
}
