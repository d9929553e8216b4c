/*
 * A TextView whose text glows in one colour (a shadow layer) and can pulse; the timer HUD uses it
 * for its digits.
 */
package com.evranix.rentalpsku

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class NeonTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextView(context, attrs) {

    private var pulse: ObjectAnimator? = null

    fun setNeonGlowColor(color: Int) {
        setTextColor(color)
        setShadowLayer(GLOW_RADIUS, 0f, 0f, color)
    }

    fun setAutoSize(enabled: Boolean) {
        setAutoSizeTextTypeWithDefaults(if (enabled) AUTO_SIZE_TEXT_TYPE_UNIFORM else AUTO_SIZE_TEXT_TYPE_NONE)
    }

    /** Pads the view by the glow radius so the glow is not clipped at its edges. */
    fun reserveGlowRoom() {
        val room = GLOW_RADIUS.toInt()
        setPadding(paddingLeft + room, paddingTop + room, paddingRight + room, paddingBottom + room)
    }

    /** Pulses the glow; [urgent] pulses faster. */
    fun startNeonAnimation(urgent: Boolean) {
        pulse?.cancel()
        pulse = ObjectAnimator.ofFloat(this, "alpha", 1f, 0.7f).apply {
            duration = if (urgent) 400L else 1200L
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            start()
        }
    }

    override fun onDetachedFromWindow() {
        pulse?.cancel()
        pulse = null
        super.onDetachedFromWindow()
    }

    private companion object {
        const val GLOW_RADIUS = 12f
    }
}
