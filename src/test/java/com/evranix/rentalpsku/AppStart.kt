/*
 * Starts the app as Android would, under Robolectric: MainActivity is launched, the service it
 * starts is created and run, and the main looper keeps turning so TextServer answers on port 1717
 * until the process is stopped. Not a test; run it with `mvn -q test -Dtest=AppStart`.
 * With -Drelay.url=ws://127.0.0.1:PORT/tv it does the owner's adb part and points RemoteLink there.
 */
package com.evranix.rentalpsku

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        val app = TvApp()
        System.getProperty("relay.url")?.let { app.configureRelay(it) }
        println("App started; HTTP server on port ${TvServerApplication.listeningPorts}")
        while (true) {
            app.idle()
            Thread.sleep(20)
        }
    }
}
