/*
 * Exercises the HTTP commands on port 1717 and the WebSocket on port 1719 against a running app.
 * Each test gets a fresh TvApp, whose get() sends a request from another thread while turning the
 * main looper, so the popup is already built when the reply returns. Tests then read the service's
 * popupView and the X-Screen header of /ping, seen here as clear, covered or locked. TvApp is
 * stopped after every test, which ends any rental and destroys the service.
 */
package com.evranix.rentalpsku

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

@RunWith(RobolectricTestRunner::class)
class TextServerTest {
    private lateinit var app: TvApp

    @Before fun start() { app = TvApp() }
    @After fun stop() = app.stop()

    /**
     * Null when no popup is shown or the view lacks that id.
     */
    private fun popupText(id: Int) = app.service.popupView?.findViewById<TextView>(id)

    @Test
    fun textShowsPopupAndLockShowsLockScreen() {
        // A plain popup keeps its close button and reports the screen as covered.
        assertEquals("Text displayed", app.get("/text?text=Halo").body)
        assertEquals("Halo", popupText(R.id.popupText)?.text.toString())
        assertEquals(View.VISIBLE, app.service.popupView!!.findViewById<View>(R.id.closeButton).visibility)
        assertEquals("covered", app.get("/ping").header("X-Screen"))

        // %20 decodes to a space. lock=1 swaps in the lock screen and the state becomes locked,
        // and a request without text gets 400.
        app.get("/text?text=Tutup%20dulu&lock=1")
        assertEquals("Tutup dulu", popupText(R.id.lockMessage)?.text.toString())
        assertEquals("locked", app.get("/ping").header("X-Screen"))

        assertEquals(400, app.get("/text").code)
    }

    @Test
    fun startedServerShowsNoErrorOnMainScreen() {
        app.idle()
        assertEquals("", app.activity.findViewById<TextView>(R.id.displayText).text.toString())
    }

    @Test
    fun removeClearsPopupAndRental() {
        // A running rental and a popup are both set up, so the test can show that /remove clears
        // each.
        app.get("/rental/start?duration=1h")
        app.get("/text?text=Halo")
        app.get("/remove")
        assertNull(app.service.popupView)
        assertEquals("clear", app.get("/ping").header("X-Screen"))
        assertFalse(app.get("/status").json().getBoolean("is_active"))
    }

    @Test
    fun timerStartsRentalCountdown() {
        // 1m is 60,000 ms, and some of it has passed by the time /status answers, so remaining_ms
        // must fall in 1..60,000.
        assertTrue(app.get("/timer?duration=1m&text=Meja%201").body.contains("1m"))
        val status = app.get("/status").json()
        assertEquals("main", status.getString("rental_state"))
        val left = status.getLong("remaining_ms")
        assertTrue("remaining $left", left in 1..60_000)
    }

    @Test
    fun rentalPauseResumeAndFinishWithBill() {
        // Pause, resume and finish run in order on one rental; the customer given here is what the
        // bill later shows.
        app.get("/rental/start?duration=2h&customer=Budi")
        app.get("/rental/pause")
        assertTrue(app.get("/status").json().getBoolean("is_paused"))
        assertEquals("locked", app.get("/ping").header("X-Screen"))

        app.get("/rental/resume")
        val resumed = app.get("/status").json()
        assertFalse(resumed.getBoolean("is_paused"))
        assertEquals("main", resumed.getString("rental_state"))

        // Finishing with a total and items shows the bill on the lock screen. Only "35" is
        // checked, so the assertion holds however 35000 is grouped.
        val finish = app.get("/rental/finish?total=35000&items=Es%20teh:5000")
        assertEquals("terkunci", finish.json().getString("rental_state"))
        val bill = app.service.popupView!!.findViewById<View>(R.id.lockBill)
        assertEquals(View.VISIBLE, bill.visibility)
        assertEquals("Budi", popupText(R.id.lockCustomer)?.text.toString())
        assertTrue(popupText(R.id.lockTotal)?.text.toString().contains("35"))

        // An action the rental endpoint does not know gets 400.
        assertEquals(400, app.get("/rental/jump").code)
    }

    @Test
    fun shopProfileShowsOnLockScreenAndRejectsBadValues() {
        val ok = app.get("/shop?name=Toko%20Maju&type=karaoke&label=PS%203")
        assertEquals(200, ok.code)
        assertEquals("Toko Maju", ok.json().getString("name"))
        app.get("/text?text=Habis&lock=1")
        assertEquals("Toko Maju", popupText(R.id.lockShopName)?.text.toString())
        assertEquals("PS 3", popupText(R.id.lockLabel)?.text.toString())
        // karaoke shops get the equalizer bars
        assertTrue(app.service.popupView!!.findViewById<LinearLayout>(R.id.lockBars).childCount > 0)

        // The rejected type leaves the profile as it was, so karaoke is still reported.
        val bad = app.get("/shop?type=bowling")
        assertEquals(400, bad.code)
        assertFalse(bad.json().getBoolean("ok"))
        assertEquals("karaoke", app.get("/shop").json().getString("type"))
    }

    @Test
    fun promoShowsAndRemovesTicker() {
        // %20 and %25 decode to a space and a percent sign, giving "Diskon 20%".
        val shown = app.get("/promo?text=Diskon%2020%25&duration=2h").json()
        assertTrue(shown.getBoolean("active"))
        assertEquals("Diskon 20%", app.get("/promo").json().getString("text"))
        assertFalse(app.get("/promo/remove").json().getBoolean("active"))
    }

    @Test
    fun welcomeCoversScreenUntilItsDurationEnds() {
        app.get("/welcome?title=Selamat%20Datang&duration=3s")
        assertNotNull(popupText(R.id.splashMessage))
        assertTrue(popupText(R.id.splashMessage)!!.text.contains("Selamat Datang"))
        // Four seconds on the looper's clock pass the 3 s duration, after which the splash is
        // gone.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS)
        assertNull(app.service.popupView)
    }

    @Test
    fun audioPlaysHttpUrlAndStops() {
        // Any http URL is played, as TvApp's media info provider accepts every source. The app's
        // own /ping serves as one, and an ftp URL is refused with 400.
        val playing = app.get("/audio?url=http://127.0.0.1:1717/ping&volume=50")
        assertEquals(200, playing.code)
        assertEquals("Audio playing", playing.json().getString("message"))
        assertEquals("Audio stopped", app.get("/audio/stop").json().getString("message"))
        val bad = app.get("/audio?url=ftp://host/a.wav")
        assertEquals(400, bad.code)
        assertEquals("Only http/https URLs are supported", bad.json().getString("error"))
    }

    @Test
    fun speakAnnouncesTextAndNeedsIt() {
        assertEquals("Speaking", app.get("/speak?text=Meja%201%20habis&repeat=2").json().getString("message"))
        assertEquals(400, app.get("/speak").code)
    }

    @Test
    fun imageCoversScreenAndNeedsUrl() {
        assertEquals("Image displayed", app.get("/image?url=http://127.0.0.1:1717/ping").body)
        assertNotNull(app.service.popupView?.findViewById<View>(R.id.displayImage))
        assertEquals(400, app.get("/image").code)
    }

    @Test
    fun sleepAfterDelayThenWakeup() {
        // The countdown text shows at once. Three seconds on the looper pass the 2 s delay and the
        // popup switches to the final message. An unparsable delay gets 400.
        assertEquals("TV akan dimatikan dalam 2s", app.get("/sleep?delay=2s").body)
        assertEquals("TV akan dimatikan dalam 2s", popupText(R.id.popupText)?.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        assertEquals("TV akan dimatikan sekarang", popupText(R.id.popupText)?.text.toString())
        assertEquals(400, app.get("/sleep?delay=abc").code)

        assertEquals("TV akan dihidupkan", app.get("/wakeup").body)
        // No device admin is granted in this test, so the status reports false.
        assertFalse(app.get("/device-admin-status").json().getBoolean("device_admin_active"))
    }

    @Test
    fun webSocketFramesRunCommands() {
        // Frames arrive on OkHttp's thread and queue here. reply() waits up to 10 s for the next
        // one, turning the main looper meanwhile.
        val frames = LinkedBlockingQueue<String>()
        val socket = OkHttpClient().newWebSocket(Request.Builder().url("ws://127.0.0.1:1719/").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { frames.add(text) }
            })
        fun reply() = awaitValue("reply on the WebSocket") { frames.poll(10, TimeUnit.MILLISECONDS)?.let(::JSONObject) }
        try {
            // The server greets with a hello frame before any command. A frame with cmd runs like
            // /text and answers with ok and an HTTP-style status.
            assertEquals("hello", reply().getString("type"))
            socket.send(JSONObject().put("cmd", "text").put("text", "Halo").toString())
            val shown = reply()
            assertTrue(shown.getBoolean("ok"))
            assertEquals(200, shown.getInt("status"))
            assertEquals("Halo", popupText(R.id.popupText)?.text.toString())

            // A frame naming its command under "command" instead of "cmd" gets status 400.
            socket.send(JSONObject().put("command", "text").toString())
            assertEquals(400, reply().getInt("status"))
        } finally {
            socket.close(1000, null)
        }
    }
}
