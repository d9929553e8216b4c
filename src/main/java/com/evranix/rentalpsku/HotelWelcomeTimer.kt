/*
 * One-shot countdown that, after millis, fades out and removes the anchored popup.
 */
package com.evranix.rentalpsku

import android.os.CountDownTimer
import android.view.View

class HotelWelcomeTimer(
    millis: Long,
    private val service: TextDisplayService,
    private val anchor: View
) : CountDownTimer(millis, millis) {
    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        // Does nothing if another popup has replaced this one.
        if (service.popupView != anchor) return
        anchor.animate().alpha(0f).setDuration(600).withEndAction {
            // Rechecked because the popup may change during the 600 ms fade.
            if (service.popupView == anchor) service.removePopup()
        }.start()
    }
}
