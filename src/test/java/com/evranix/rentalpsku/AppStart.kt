/*
 * Starts the app as Android would, under Robolectric: MainActivity is launched, the service it
 * starts is created and run, and the main looper keeps turning so TextServer answers on port 1717
 * until the process is stopped. Not a test; run it with `mvn -q test -Dtest=AppStart`.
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
        println("App started; HTTP server on port ${TvServerApplication.listeningPorts}")
        while (true) {
            app.idle()
            Thread.sleep(20)
        }
    }
}
