/*
 * Fits views laid out for a fixed 960x540 design to the device by multiplying their pixel sizes by
 * one factor, and shrinks text that overflows its line limit. factor, screenKey and screenSize all
 * read display metrics through realMetrics, which falls back to the resource metrics when the
 * window service fails or reports no size. A caller works out factor and passes it to scaleTree,
 * which changes padding, sizes, margins and text of the views in place. fitText is separate and
 * starts from whatever text size the view has when it is called.
 */
package com.evranix.rentalpsku

import android.content.Context
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * Scales layouts designed for a 960x540 dp canvas to the real screen size.
 */
object ScreenFit {
    /**
     * The design sizes are in dp, which is why factor divides by density: its result multiplies
     * values that are already in pixels.
     */
    const val DESIGN_WIDTH_DP = 960f
    const val DESIGN_HEIGHT_DP = 540f

    /** Scale factor for this screen: the smaller of the real pixel size over
     *  the design size on each axis, divided by the display density and
     *  clamped to 0.25..8. Returns 1 when the size is unknown. */
    fun factor(context: Context): Float {
        val dm = realMetrics(context)
        // Taking the longer side as width and the shorter as height gives the same factor in
        // portrait and landscape.
        val w = maxOf(dm.widthPixels, dm.heightPixels).toFloat()
        val h = minOf(dm.widthPixels, dm.heightPixels).toFloat()
        if (w <= 0f || h <= 0f) return 1f
        val density = context.resources.displayMetrics.density.takeIf { it > 0f } ?: 1f
        // The tighter axis wins: 2400x1080 px at density 2.75 gives min(2.5, 2.0) = 2.0, then 2.0
        // / 2.75 is about 0.727; 1920x1080 at density 2 gives exactly 1.
        val raw = minOf(w / DESIGN_WIDTH_DP, h / DESIGN_HEIGHT_DP)
        return (raw / density).coerceIn(0.25f, 8f)
    }

    /** Per-screen key made of real width, height and density dpi. */
    fun screenKey(context: Context): String {
        val dm = realMetrics(context)
        // Unlike factor, width and height are used in the order reported, so the key can differ
        // between orientations.
        return "${dm.widthPixels}x${dm.heightPixels}@${context.resources.displayMetrics.densityDpi}"
    }

    /** Real screen size in pixels. */
    fun screenSize(context: Context): Pair<Int, Int> {
        val dm = realMetrics(context)
        return dm.widthPixels to dm.heightPixels
    }

    private fun realMetrics(context: Context): DisplayMetrics {
        val dm = DisplayMetrics()
        // If getRealMetrics throws, including when the service is not a WindowManager, the
        // resource metrics are copied in instead.
        try {
            @Suppress("DEPRECATION")
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                .defaultDisplay.getRealMetrics(dm)
        } catch (e: Exception) {
            // Fall back to the resources' display metrics.
            dm.setTo(context.resources.displayMetrics)
        }
        // A non-positive size after the call also triggers the fallback, so callers see such sizes
        // only when the resources report them too.
        if (dm.widthPixels <= 0 || dm.heightPixels <= 0) {
            dm.setTo(context.resources.displayMetrics)
        }
        return dm
    }

    /** Scales padding, minimum sizes, fixed layout sizes, margins, text sizes
     *  and image size caps of [view] and all its children by [factor].
     *  No-op when [factor] is about 1. */
    fun scaleTree(view: View, factor: Float) {
        // Values are multiplied in place, so running scaleTree twice on the same tree scales it
        // twice.
        if (kotlin.math.abs(factor - 1f) < 0.01f) return
        // Rounds to the nearest pixel: 15 px at factor 0.727 becomes 11.
        fun s(v: Int) = (v * factor).roundToInt()
        fun scaleOne(view: View) {
            view.setPadding(s(view.paddingLeft), s(view.paddingTop),
                s(view.paddingRight), s(view.paddingBottom))
            view.minimumWidth = s(view.minimumWidth)
            view.minimumHeight = s(view.minimumHeight)
            view.layoutParams?.let { lp ->
                // Only fixed sizes are scaled; MATCH_PARENT / WRAP_CONTENT
                // and zero (<= 0) stay as they are.
                if (lp.width > 0) lp.width = s(lp.width)
                if (lp.height > 0) lp.height = s(lp.height)
                if (lp is ViewGroup.MarginLayoutParams) {
                    // Start and end margins are read before setMargins, so they are scaled from
                    // their values before this call and not after left and right have been scaled.
                    val ms = lp.marginStart
                    val me = lp.marginEnd
                    lp.setMargins(s(lp.leftMargin), s(lp.topMargin),
                        s(lp.rightMargin), s(lp.bottomMargin))
                    lp.setMarginStart(s(ms))
                    lp.setMarginEnd(s(me))
                }
            }
            if (view is TextView) {
                // textSize is in pixels, so the new size is set in pixels too: 24 px at factor 1.5
                // becomes 36 px.
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.textSize * factor)
                view.compoundDrawablePadding = s(view.compoundDrawablePadding)
            }
            if (view is ImageView) {
                // Only a set size cap is scaled; an unbounded one stays.
                if (view.maxWidth in 1 until Int.MAX_VALUE) view.maxWidth = s(view.maxWidth)
                if (view.maxHeight in 1 until Int.MAX_VALUE) view.maxHeight = s(view.maxHeight)
            }
        }
        // The view is scaled before its children, and each child's call checks the same factor
        // against the 1% threshold again.
        scaleOne(view)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                scaleTree(view.getChildAt(i), factor)
            }
        }
    }

    /** Limits [view] to [maxLines] with an end ellipsis and steps its text
     *  size down until the text fits [maxLines] at [widthPx], never above the
     *  current size and never below [minPx]. */
    fun fitText(view: TextView, widthPx: Int, maxLines: Int, minPx: Float) {
        // A null text returns before maxLines and ellipsize are set; empty text or a non-positive
        // width keeps both but leaves the size alone.
        val text = view.text ?: return
        view.maxLines = maxLines
        view.ellipsize = TextUtils.TruncateAt.END
        if (text.isEmpty() || widthPx <= 0) return
        val natural = view.textSize
        // Trial sizes are measured on a copy of the view's paint, so the view is only changed when
        // the final size is set.
        val paint = TextPaint(view.paint)
        var size = natural
        // Each round shrinks the size by 8%: from 40 px with minPx 30 it tries 40, 36.8, 33.86 and
        // 31.15, then clamps to 30 and stops without measuring; text that still overflows is cut
        // by the end ellipsis. A starting size at or below minPx is kept as it is.
        while (size > minPx) {
            paint.textSize = size
            if (lineCount(text, paint, widthPx) <= maxLines) break
            size = maxOf(minPx, size * 0.92f)
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }

    /**
     * Both branches lay out the text with no extra line spacing and no font padding, so the same
     * settings decide the line count on every API level.
     */
    private fun lineCount(text: CharSequence, paint: TextPaint, width: Int): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
                .setIncludePad(false)
                .build()
                .lineCount
        } else {
            @Suppress("DEPRECATION")
            StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                1f, 0f, false).lineCount
        }
}
