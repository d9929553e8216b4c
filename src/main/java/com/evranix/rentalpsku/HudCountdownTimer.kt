/*
 * Shows a once-per-second countdown on a timer HUD or, when isMessage is set, acts only as a
 * silent delay that tells the TextServer to remove its timer when time runs out. On each tick it
 * formats the remaining time, briefly pulses the text, and the first time the remaining time drops
 * into the last minute it sets the shared isUrgentState flag and switches to alert styling.
 * onFinish shows zero time, the expired header and a larger pulse. The urgent flag lives in a Ref,
 * so its value is shared with whoever passed it in.
 */
package com.evranix.rentalpsku

import android.graphics.Color
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView

import java.util.concurrent.TimeUnit

import kotlin.jvm.internal.Ref

internal class HudCountdownTimer(
    millis: Long,
    private val isMessage: Boolean,
    private val timerTextView: NeonTextView?,
    private val isUrgentState: Ref.BooleanRef,
    private val timerContainer: View?,
    private val timerHeader: TextView?,
    private val server: TextServer
) : CountDownTimer(millis, 1000) {

    override fun onTick(millisUntilFinished: Long) {
        if (isMessage) return
        // Hours are shown only when non-zero. For example, 3,725,000 ms gives h=1, m=2, s=5 and
        // "01:02:05", while 59,000 ms gives "00:59".
        val h = TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
        val m = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60
        val s = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60
        val timeStr = if (h > 0) String.format("%02d:%02d:%02d", h, m, s) else String.format("%02d:%02d", m, s)
        timerTextView?.text = timeStr

        // Each tick pulses the text up to 1.06 scale over 120 ms, then back to 1 over another 120
        // ms, which fits inside the 1000 ms tick interval.
        timerTextView?.animate()?.scaleX(1.06f)?.scaleY(1.06f)?.setDuration(120)
            ?.withEndAction { timerTextView.animate()?.scaleX(1f)?.scaleY(1f)?.setDuration(120)?.start() }
            ?.start()

        // Switch the HUD to its alert look once, in the last minute
        if (millisUntilFinished <= 60_000 && !isUrgentState.element) {
            // The flag is set before styling, so every later tick skips this block.
            isUrgentState.element = true
            timerContainer?.setBackgroundResource(R.drawable.neon_timer_hud_alert_bg)
            timerHeader?.text = "⚠️ SEGERA HABIS"
            timerHeader?.setTextColor(Color.parseColor("#FF1744"))
            timerTextView?.setNeonGlowColor(Color.parseColor("#FF1744"))
        }
    }

    override fun onFinish() {
        // In message mode nothing is displayed, and the only end action is removing the timer.
        if (isMessage) {
            server.removeTimer()
            return
        }
        // CountDownTimer does not reliably deliver a tick at exactly zero, so the final text is
        // set here. The alert background is applied whether or not the urgent branch ran.
        timerTextView?.text = "00:00"
        timerHeader?.text = "⛔ WAKTU HABIS"
        timerHeader?.setTextColor(Color.parseColor("#FF1744"))
        timerContainer?.setBackgroundResource(R.drawable.neon_timer_hud_alert_bg)
        timerTextView?.animate()?.scaleX(1.12f)?.scaleY(1.12f)?.setDuration(250)
            ?.withEndAction { timerTextView.animate()?.scaleX(1f)?.scaleY(1f)?.setDuration(250)?.start() }
            ?.start()
    }
}
