/*
 * Starts the app as Android would, under Robolectric: MainActivity is launched, the service it
 * starts is created and run, and the main looper keeps turning so TextServer answers on port 1717
 * until the process is stopped. Not a test; run it with `mvn -q test -Dtest=AppStart`.
 */
package com.evranix.rentalpsku

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        // The overlay permission the TV's owner grants once from the permission button.
        ShadowSettings.setCanDrawOverlays(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val intent = shadowOf(activity).nextStartedService
        Robolectric.buildService(TextDisplayService::class.java, intent).create().startCommand(0, 1)
        println("App started; HTTP server on port ${TvServerApplication.listeningPorts}")
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
