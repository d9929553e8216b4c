/*
 * Does nothing on ticks, then asks the TextServer to put the TV to sleep when the time runs out.
 */
package com.evranix.rentalpsku

import android.os.CountDownTimer

class SleepCountdownTimer(
    millis: Long,
    private val server: TextServer
) : CountDownTimer(millis, 1000) {

    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        server.sleepTV()
    }
}
