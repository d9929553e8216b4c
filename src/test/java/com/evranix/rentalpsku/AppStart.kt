/*
 * Starts the app as Android would, under Robolectric: MainActivity is launched, the service it
 * starts is created and run, and the main looper keeps turning, its clock in step with the wall
 * clock, so TextServer answers on port 1717 until the process is stopped. Not a test; run it with
 * `mvn -q test -Dtest=AppStart`.
 * With -Drelay.url=ws://127.0.0.1:PORT/tv it does the owner's adb part and points RemoteLink there.
 */
package com.evranix.rentalpsku

import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        val app = TvApp()
        System.getProperty("relay.url")?.let { app.configureRelay(it) }
        println("App started; HTTP server on port ${TvServerApplication.listeningPorts}")
        // Robolectric's clock moves only when told: it is kept in step with the wall clock, so
        // delayed work (countdowns, splash durations, /sleep delays) runs on time as on a TV.
        val looper = shadowOf(Looper.getMainLooper())
        var last = System.currentTimeMillis()
        while (true) {
            Thread.sleep(20)
            val now = System.currentTimeMillis()
            looper.idleFor(Duration.ofMillis(now - last))
            last = now
        }
    }
}
