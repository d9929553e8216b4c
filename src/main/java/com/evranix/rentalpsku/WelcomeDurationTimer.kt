/*
 * Counts down a welcome popup's display time in one-second ticks, showing the seconds left in the
 * optional badge, and removes the popup when time runs out.
 */
package com.evranix.rentalpsku

import android.os.CountDownTimer
import android.widget.TextView

internal class WelcomeDurationTimer(
    millis: Long,
    private val durationBadge: TextView?,
    private val service: TextDisplayService
) : CountDownTimer(millis, 1000L) {
    override fun onTick(millisUntilFinished: Long) {
        // Rounds up, so 1500 ms left shows 2s and 1 ms shows 1s.
        val seconds = ((millisUntilFinished + 999) / 1000)
        durationBadge?.text = "⏱ ${seconds}s"
    }

    override fun onFinish() {
        service.removePopup()
    }
}
