/*
 * Test helper: starts the app as AppStart does (MainActivity, then the service it starts, with a
 * media player that plays any URL as the TV's does) and sends requests to its HTTP server on
 * port 1717, turning the main looper while each one runs.
 */
package com.evranix.rentalpsku

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.FutureTask
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings

internal class Reply(val code: Int, val body: String, private val conn: HttpURLConnection) {
    fun header(name: String): String? = conn.getHeaderField(name)
    fun json() = JSONObject(body)
}

/**
 * Turns the main looper until [next] gives a value (what background threads post back shows up
 * that way), then once more so that what it posted has run; fails after 10 s naming [what].
 */
internal fun <T : Any> awaitValue(what: String, next: () -> T?): T {
    val looper = shadowOf(Looper.getMainLooper())
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        looper.idle()
        next()?.let { looper.idle(); return it }
        Thread.sleep(10)
    }
    throw AssertionError("no $what within 10 s")
}

/** Opens the activation screen, types [code] and presses Activate, as the owner does. */
internal fun submitActivationCode(code: String): LicenseActivity {
    val screen = Robolectric.buildActivity(LicenseActivity::class.java).setup().get()
    screen.findViewById<EditText>(R.id.licenseCodeInput).setText(code)
    screen.findViewById<Button>(R.id.activateButton).performClick()
    return screen
}

internal class TvApp {
    val activity: MainActivity
    private val controller: ServiceController<TextDisplayService>
    val service: TextDisplayService get() = controller.get()

    init {
        ShadowSettings.setCanDrawOverlays(true)
        // The host's part: a TV's media player takes any http/https source.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        controller = Robolectric.buildService(TextDisplayService::class.java, shadowOf(activity).nextStartedService)
            .create().startCommand(0, 1)
    }

    fun get(path: String): Reply {
        val task = FutureTask {
            val conn = URL("http://127.0.0.1:${MainActivity.SERVER_PORT}$path").openConnection() as HttpURLConnection
            val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
            Reply(conn.responseCode, stream.bufferedReader().use { it.readText() }, conn)
        }
        Thread(task).start()
        while (!task.isDone) {
            idle()
            Thread.sleep(5)
        }
        idle()
        return task.get()
    }

    /** Hands the service the intents that were sent to it, as Android does. */
    fun deliverStarted() {
        while (true) {
            val intent = shadowOf(activity.application).nextStartedService ?: break
            controller.withIntent(intent).startCommand(0, 2)
        }
        idle()
    }

    /**
     * Sends [action] with string [extras] to TextRequestReceiver, as `adb shell am broadcast` does,
     * and hands the service what the receiver forwards.
     */
    fun broadcast(action: String, vararg extras: Pair<String, String>) {
        val intent = Intent(action).setClassName(activity, TextRequestReceiver::class.java.name)
        extras.forEach { (name, value) -> intent.putExtra(name, value) }
        activity.application.sendBroadcast(intent)
        idle()
        deliverStarted()
    }

    /** The owner's broadcast that points RemoteLink at a relay (ACTION_REMOTE_CONFIG). */
    fun configureRelay(url: String) = broadcast("com.evranix.rentalpsku.ACTION_REMOTE_CONFIG", "url" to url)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun stop() {
        TvRentalManager.stopRental()
        controller.destroy()
    }
}
