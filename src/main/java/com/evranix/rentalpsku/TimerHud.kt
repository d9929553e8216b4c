/*
 * Styles a timer overlay view. Requested size and position names are checked by ShopProfile, and
 * the shop's stored setting is used when a name is rejected. One of three dp size sets is applied
 * to the digits, header and display text. The whole tree is then scaled by ScreenFit, and glow
 * room is reserved. margin and offsetY give pixel offsets for placing the block in a corner.
 */
package com.evranix.rentalpsku

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import kotlin.math.roundToInt

object TimerHud {

    fun sizeName(context: Context, requested: String): String =
        ShopProfile.normalizeHudSize(requested) ?: ShopProfile.hudSize(context)

    fun position(context: Context, requested: String): String =
        ShopProfile.normalizeHudPos(requested) ?: ShopProfile.hudPos(context)

    fun style(view: View, size: String, message: Boolean) {
        val context = view.context
        // Any resolved name other than "small" or "large" gets the medium set.
        val sizes = when (sizeName(context, size)) {
            "small" -> Sizes(18f, 7.5f, 8.5f, 12f)
            "large" -> Sizes(34f, 11.5f, 13f, 20f)
            else -> Sizes(24f, 9f, 10f, 15f)
        }
        view.findViewById<NeonTextView>(R.id.timerText)?.apply {
            // Auto-size is turned off so it cannot override the fixed dp size set next.
            setAutoSize(false)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizes.digits)
        }
        view.findViewById<TextView>(R.id.timerHeader)
            ?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizes.header)
        view.findViewById<TextView>(R.id.displayText)
            ?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, if (message) sizes.message else sizes.text)

        // Scale the whole timer block first, then leave room for the glow that will draw outside it.
        ScreenFit.scaleTree(view, ScreenFit.factor(view.context))
        view.findViewById<NeonTextView>(R.id.timerText)?.reserveGlowRoom()
    }

    /**
     * 14 dp times the screen factor. For example, density 2 with factor 1 gives 28 px.
     */
    fun margin(context: Context): Int =
        (14f * context.resources.displayMetrics.density * ScreenFit.factor(context)).roundToInt()

    /**
     * Only "tr" and "tl" count as top corners, so any other value is treated as bottom.
     */
    fun isTop(corner: String): Boolean = corner == "tr" || corner == "tl"

    fun offsetY(context: Context, corner: String): Int =
        margin(context) + PromoTicker.inset(isTop(corner))

    /** 3_725_000 ms gives "01:02:05"; 65_000 ms, with no hours, gives "01:05". */
    fun formatTimerText(ms: Long): String {
        val seconds = ms / 1000
        val h = seconds / 3600
        val m = seconds / 60 % 60
        val s = seconds % 60
        return if (h > 0) String.format("%02d:%02d:%02d", h, m, s) else String.format("%02d:%02d", m, s)
    }

    private class Sizes(
        val digits: Float,
        val header: Float,
        val text: Float,
        val message: Float
    )
}
