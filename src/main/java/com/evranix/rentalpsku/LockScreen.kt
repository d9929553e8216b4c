/*
 * Builds the full-screen lock splash from an inflated layout and keeps it moving while it is
 * shown. The constructor fills the texts, the logo or icon, the optional equalizer bars and the
 * bill card, and switches to a side-by-side layout when a bill is given. It then scales the tree,
 * pads it, paints it and places the glows, leaving the content transparent. A one-time layout
 * listener, or a timer if no layout pass comes, shrinks the texts to fit and fades the content in.
 * Callers show view, call start to run a 50 ms tick that animates the glows, sheen, mark and bars,
 * and call stop to halt it.
 */
package com.evranix.rentalpsku

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.ObjectKey
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The full-screen lock splash: logo, shop name, tagline and message, with an
 * optional bill card beside the brand block.
 *
 * The splash moves on three counts - the glows breathing, a sheen sweeping
 * along the divider, and (on karaoke) a row of equalizer bars. All of it runs
 * off one handler between [start] and [stop].
 *
 * @param bill null for the single-column look; set it to put the bill next to
 *             the brand block.
 */
class LockScreen(
    private val context: Context,
    val message: String,
    val bill: RentalBill?
) {

    /**
     * Read once, so the label, name, colour, logo version and type all come from this snapshot; a
     * changed profile needs a new LockScreen.
     */
    private val profile = ShopProfile.get(context)
    /**
     * Raw display density, used on its own by dp() and together with factor by px().
     */
    private val density = context.resources.displayMetrics.density

    /**
     * Scale factor for this panel from [ScreenFit.factor]; [px] uses it and
     * [ScreenFit.scaleTree] enlarges the XML sizes to match.
     */
    private val factor = ScreenFit.factor(context)

    /** Splash colours come from the shop profile. */
    private val accent = profile.color
    /**
     * Example: an accent with hue 340 gives a second accent with hue 28, because shiftHue wraps
     * the sum at 360.
     */
    private val secondAccent = shiftHue(accent, 48f)

    /**
     * Fixed for the life of the object; it picks the layout, the divider and sheen axis, and the
     * message's line limit.
     */
    private val twoColumns = bill != null

    /**
     * Bound to the main looper, so the tick and the reveal timer run on the UI thread, where views
     * may be changed.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Filled only by addBars on karaoke shops; otherwise it stays empty and the bar loops in
     * paint() and the tick do nothing.
     */
    private val bars = mutableListOf<View>()

    /** The inflated splash. */
    val view: View = LayoutInflater.from(context)
        .inflate(R.layout.lock_splash_layout, null)

    /**
     * These fields are non-null, so a missing id fails at construction; each view is looked up
     * once and reused by paint(), placeGlows() and every tick.
     */
    private val glowA: View = view.findViewById(R.id.lockGlowA)
    private val glowB: View = view.findViewById(R.id.lockGlowB)
    private val content: View = view.findViewById(R.id.lockContent)
    private val divider: View = view.findViewById(R.id.lockDivider)
    private val sweep: View = view.findViewById(R.id.lockSweep)
    private val topBar: View = view.findViewById(R.id.lockTopBar)
    private val fit: View = view.findViewById(R.id.lockFit)
    private val footer: View = view.findViewById(R.id.lockFooter)
    /**
     * Assigned in init to whichever of the photo or the badge fillMark() showed; the tick floats
     * this view.
     */
    private val mark: View

    /** Padding the XML set, before any inset is added on top of it. */
    private val basePads: IntArray

    /**
     * Keeps start() from posting a second tick loop, and makes a tick that runs after stop() end
     * without reposting.
     */
    private var running = false
    /**
     * Time zero for every animation phase; each start() resets it, so the motion begins again
     * after a stop and a restart.
     */
    private var startedAt = 0L
    /** The content fades in only once. */
    private var revealed = false

    /**
     * Order matters: content is filled and rearranged before scaling, basePads is read after
     * scaling, and the fit listener is attached last.
     */
    init {
        fillTexts()
        // mark is a val, so it must be set here, and before start() can make the tick read it.
        mark = fillMark()
        // The bars must exist before paint(), which gives each of them its gradient.
        if (profile.isKaraoke) addBars()
        bill?.let { fillBill(it) }
        if (twoColumns) arrangeColumns()

        // Runs once every view has been added and sized, so it walks the finished tree.
        ScreenFit.scaleTree(view, factor)

        // Captured after scaleTree, so it holds the padding the tree has at this point;
        // applyInsets() adds to these saved values rather than to the current padding, so repeated
        // calls replace the inset instead of stacking it.
        basePads = intArrayOf(
            topBar.paddingTop,
            fit.paddingTop,
            fit.paddingBottom,
            footer.paddingBottom
        )
        // First application; the method stays public so it can be called again when the ticker
        // insets change.
        applyInsets()
        paint()
        placeGlows()

        // Hidden until reveal() fades it in.
        content.alpha = 0f
        // Attached last, so the fit pass sees the final layout params, text sizes and padding.
        fitWhenLaidOut()
    }

    /** Starts the idle motion; the tick reposts itself until [stop]. */
    fun start() {
        if (running) return
        running = true
        startedAt = SystemClock.uptimeMillis()
        // The first frame runs through the handler rather than inline, and each frame then reposts
        // itself.
        handler.post(tick)
    }

    fun stop() {
        running = false
        // Passing null removes every pending callback on this handler, including the reveal timer
        // from fitWhenLaidOut if it has not fired yet.
        handler.removeCallbacksAndMessages(null)
        // Cancels a reveal still in progress.
        content.animate().cancel()
    }

    /**
     * Adds the top and bottom insets from [PromoTicker] to the padding the
     * XML set on the top bar, the fit area and the footer.
     */
    fun applyInsets() {
        // Example: a base top padding of 20 and a top inset of 30 give 50; a later call with an
        // inset of 0 goes back to 20.
        val top = PromoTicker.inset(top = true)
        val bottom = PromoTicker.inset(top = false)
        // Only the top of the top bar and the bottom of the footer change, while the fit area
        // takes both insets.
        topBar.setPaddingRelative(
            topBar.paddingStart, basePads[0] + top,
            topBar.paddingEnd, topBar.paddingBottom
        )
        fit.setPaddingRelative(
            fit.paddingStart, basePads[1] + top,
            fit.paddingEnd, basePads[2] + bottom
        )
        footer.setPaddingRelative(
            footer.paddingStart, footer.paddingTop,
            footer.paddingEnd, basePads[3] + bottom
        )
    }

    private fun fillTexts() {
        view.findViewById<TextView>(R.id.lockLabel).apply {
            // A blank label hides the chip entirely rather than showing an empty pill.
            if (profile.label.isBlank()) {
                visibility = View.GONE
            } else {
                text = profile.label.uppercase()
            }
        }

        val name = view.findViewById<TextView>(R.id.lockShopName)
        val tagline = view.findViewById<TextView>(R.id.lockTagline)
        // Example: with a blank name and the tagline "Open", the name line shows "Open" in its own
        // case and the tagline line is hidden.
        if (profile.name.isBlank()) {
            // Without a shop name the tagline takes the name line.
            name.text = profile.tagline
            tagline.visibility = View.GONE
        } else {
            name.text = profile.name
            tagline.text = profile.tagline.uppercase()
        }

        view.findViewById<TextView>(R.id.lockMessage).text = message

        // The same view as the footer field, so applyInsets() still pads it even when it is hidden
        // here.
        view.findViewById<TextView>(R.id.lockFooter).apply {
            if (profile.footer.isBlank()) {
                visibility = View.GONE
            } else {
                text = profile.footer
            }
        }
    }

    /**
     * Photo when the shop has one, drawn mark when it does not. Returns the
     * view that floats in the tick.
     */
    private fun fillMark(): View {
        val photo = view.findViewById<ImageView>(R.id.lockLogo)
        val badge = view.findViewById<View>(R.id.lockBadge)

        val file = ShopProfile.logoFile(context)
        // The photo is tried only when the version is positive and the file exists; otherwise the
        // drawn mark is used.
        if (profile.logoVersion > 0 && file.exists()) {
            try {
                // The application context ties the request to the application's lifecycle rather
                // than to a screen's.
                Glide.with(context.applicationContext)
                    .load(file)
                    .signature(ObjectKey(profile.logoVersion))
                    // The path stays the same when the logo changes; the
                    // version signature tells the copies apart.
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(photo)
                photo.visibility = View.VISIBLE
                badge.visibility = View.GONE
                // Returning here skips the icon setup, so the badge stays hidden.
                return photo
            } catch (e: Exception) {
                // A logo that will not load costs the photo, not the splash.
                Log.w(TAG, "Logo not shown: ${e.message}")
            }
        }

        val iconView = view.findViewById<ImageView>(R.id.lockIcon)

        // Karaoke is checked first, so a karaoke shop gets the mic icon whatever its type.
        val res = when {
            profile.isKaraoke -> R.drawable.ic_lock_mic
            profile.type == "rental" -> R.drawable.ic_lock_gamepad
            else -> R.drawable.ic_lock_tv
        }
        try {
            iconView.setImageResource(res)
            // The same icon serves every shop colour.
            iconView.setColorFilter(accent, PorterDuff.Mode.SRC_IN)
        } catch (e: Exception) {
            // Last resort: show an emoji instead of the drawable.
            iconView.visibility = View.GONE
            // The text fallback picks by karaoke alone, so every other shop type gets the same
            // character.
            view.findViewById<TextView>(R.id.lockIconText).apply {
                visibility = View.VISIBLE
                text = if (profile.isKaraoke) "\uD83C\uDFA4" else "\uD83C\uDFAE"
            }
        }
        // The badge, not the icon inside it, is returned, so the whole circle floats.
        return badge
    }

    /** The equalizer bars, shown only on the karaoke splash. */
    private fun addBars() {
        val row = view.findViewById<LinearLayout>(R.id.lockBars)
        row.visibility = View.VISIBLE
        // Each bar is 7 dp wide with 3 dp on each side, so the eleven bars need 11 × 13 = 143 dp
        // of row width.
        repeat(BAR_COUNT) {
            val bar = View(context)
            val lp = LinearLayout.LayoutParams(dp(7f), ViewGroup.LayoutParams.MATCH_PARENT)
            lp.setMarginStart(dp(3f))
            lp.setMarginEnd(dp(3f))
            row.addView(bar, lp)
            bars += bar
        }
    }

    /** The bill card. Every part of it is optional: customer, rows, total and note. */
    private fun fillBill(bill: RentalBill) {
        view.findViewById<View>(R.id.lockBill).visibility = View.VISIBLE

        val customer = view.findViewById<TextView>(R.id.lockCustomer)
        if (bill.customer.isBlank()) customer.visibility = View.GONE else customer.text = bill.customer

        val rows = view.findViewById<LinearLayout>(R.id.lockRows)
        // The duration, when present, is always the first row, ahead of the item pairs in list
        // order.
        if (bill.duration.isNotBlank()) addRow(rows, "Durasi", bill.duration)
        bill.items.forEach { (label, value) -> addRow(rows, label, value) }
        // Checked after every row is added, so a bill with no rows shows no empty block.
        if (rows.childCount == 0) rows.visibility = View.GONE

        // Example: a bill with only a total shows the total row; the check further down then also
        // hides the line above it.
        if (bill.total.isBlank()) {
            // No total: drop its line and its row.
            view.findViewById<View>(R.id.lockTotalLine).visibility = View.GONE
            view.findViewById<View>(R.id.lockTotalRow).visibility = View.GONE
        } else {
            view.findViewById<TextView>(R.id.lockTotal).text = bill.total
        }

        // Nothing above the total line to separate it from.
        if (bill.customer.isBlank() && rows.childCount == 0) {
            view.findViewById<View>(R.id.lockTotalLine).visibility = View.GONE
        }

        view.findViewById<TextView>(R.id.lockNote).apply {
            if (bill.note.isBlank()) {
                visibility = View.GONE
            } else {
                text = bill.note
            }
        }
    }

    private fun addRow(rows: LinearLayout, label: String, value: String) {
        // The label takes weight 1 and ellipsizes while the value wraps its content, so a long
        // label is cut before the value is.
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        row.addView(TextView(context).apply {
            text = label
            setTextColor(COLOR_MUTED)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(18f).toFloat())
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        row.addView(TextView(context).apply {
            text = value
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(18f).toFloat())
            // Passing the current typeface keeps the font family and only adds bold.
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            maxLines = 1
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { marginStart = dp(16f) })

        // Every row, the first included, gets 5 dp above it.
        rows.addView(row, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(5f) })
    }

    /** Turns the bill beside the brand block, which the XML stacks by default. */
    private fun arrangeColumns() {
        (content as LinearLayout).orientation = LinearLayout.HORIZONTAL
        // content is smart-cast after the cast above; if lockContent is not a LinearLayout,
        // construction fails with a ClassCastException.
        content.gravity = Gravity.CENTER_VERTICAL

        // Weights rather than widths, so the 1:1.3 split holds on any panel.
        val brand = view.findViewById<View>(R.id.lockBrand)
        // Example: with 2300 px left after the divider and its margins, brand (weight 1) gets 1000
        // px and info (weight 1.3) gets 1300 px.
        brand.layoutParams = LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
        )

        // The divider becomes a 2 dp vertical bar as tall as the row, with 34 dp of space on
        // either side.
        divider.layoutParams = LinearLayout.LayoutParams(
            dp(2f), ViewGroup.LayoutParams.MATCH_PARENT
        ).apply {
            setMarginStart(dp(34f))
            setMarginEnd(dp(34f))
            topMargin = dp(12f)
            bottomMargin = dp(12f)
        }
        // The sheen now travels down the vertical divider.
        sweep.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, dp(90f)
        )

        val info = view.findViewById<View>(R.id.lockInfo)
        info.layoutParams = LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.3f
        )

        // Fixed sizes for both logo forms, so the brand column keeps its height whichever one
        // shows.
        view.findViewById<View>(R.id.lockLogo).layoutParams.height = dp(112f)

        view.findViewById<View>(R.id.lockBadge).layoutParams.let {
            it.width = dp(100f)
            it.height = dp(100f)
        }

        // Side by side, the message gets at most two lines.
        view.findViewById<TextView>(R.id.lockShopName)
            .setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(40f).toFloat())
        view.findViewById<TextView>(R.id.lockMessage).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(34f).toFloat())
            maxLines = 2
        }

        (view.findViewById<View>(R.id.lockBill).layoutParams as ViewGroup.MarginLayoutParams)
            .topMargin = dp(16f)
    }

    private fun paint() {
        // Three stops: the dark top at both ends and the accent-tinted bottom colour in the
        // middle.
        view.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(
                BACKDROP_TOP,
                // Lifted toward the accent, so the floor keeps the shop's
                // colour instead of going flat black.
                blend(BACKDROP_BOTTOM, accent, 0.08f),
                BACKDROP_TOP
            )
        )

        // An alpha of 46 of 255 gives about an 18% fill, and 179 about a 70% stroke.
        view.findViewById<View>(R.id.lockLabel).background = rounded(
            radius = px(40f).toFloat(),
            fill = withAlpha(accent, 46),
            strokeWidth = px(1.5f),
            strokeColor = withAlpha(accent, 179)
        )

        view.findViewById<View>(R.id.lockBadge).background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(withAlpha(accent, 36))
            setStroke(px(2f), withAlpha(accent, 204))
        }

        // A shadow glow around the name; the padding gives the blur room to
        // spread.
        view.findViewById<TextView>(R.id.lockShopName).let {
            // Example: at density 2 and factor 1.5 the glow is 48 px, giving 48 px of padding on
            // every side and top and bottom margins each cut by 48.
            val glow = px(NAME_GLOW_DP)
            it.setShadowLayer(glow.toFloat(), 0f, 0f, withAlpha(accent, 166))
            it.setPadding(glow, glow, glow, glow)
            // Negative margins keep the padding from moving the name.
            (it.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
                lp.topMargin -= glow
                // Only the top and bottom are offset; the side padding narrows the width
                // fitTextView() measures for the name.
                lp.bottomMargin -= glow
                // Reassigned so the view requests a layout with the changed margins.
                it.layoutParams = lp
            }
        }

        view.findViewById<TextView>(R.id.lockTagline).setTextColor(accent)

        // Drop shadow sized with px(), so it scales with the panel.
        view.findViewById<TextView>(R.id.lockMessage).setShadowLayer(
            px(10f).toFloat(), 0f, px(2f).toFloat(), 0x99000000.toInt()
        )

        // Side by side the divider is vertical, stacked it is horizontal.
        val axis = if (twoColumns) GradientDrawable.Orientation.TOP_BOTTOM
        else GradientDrawable.Orientation.LEFT_RIGHT
        // Transparent at both ends with the full accent in the middle, along the same axis the
        // sheen travels.
        divider.background = GradientDrawable(axis, intArrayOf(
            withAlpha(accent, 0), accent, withAlpha(accent, 0)
        ))

        // The head is white so the streak still reads when it crosses the
        // accent itself.
        sweep.background = GradientDrawable(axis, intArrayOf(0x00FFFFFF, 0xF2FFFFFF.toInt(), 0x00FFFFFF))

        // Its corner radius and stroke use px(), so the card's outline scales with the panel.
        view.findViewById<View>(R.id.lockBill).background = rounded(
            radius = px(20f).toFloat(),
            fill = 0xD90A1020.toInt(),
            strokeWidth = px(1.5f),
            strokeColor = withAlpha(accent, 102)
        )

        view.findViewById<TextView>(R.id.lockBillTitle).setTextColor(accent)
        view.findViewById<TextView>(R.id.lockTotal).setTextColor(accent)

        // Each bar runs from the accent at its base to secondAccent at its top.
        bars.forEach { bar ->
            bar.background = GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                intArrayOf(accent, secondAccent)
            ).apply { cornerRadius = px(3f).toFloat() }
        }
    }

    private fun placeGlows() {
        // Sized off the panel's longer edge, so the glows keep their share of
        // the screen at any resolution.
        val screen = ScreenFit.screenSize(context)
        // Example: a 1920×1080 panel gives a side of 1382; the floor of 1 keeps the size positive
        // if the screen size reads zero.
        val side = (maxOf(screen.first, screen.second) * 0.72f).roundToInt().coerceAtLeast(1)

        // With a side of 1382, glowA sits 442 px left of and 608 px above the top-left corner, so
        // only part of it is on screen.
        glowA.layoutParams = FrameLayout.LayoutParams(side, side, Gravity.START or Gravity.TOP).apply {
            leftMargin = -(side * 0.32f).roundToInt()
            topMargin = -(side * 0.44f).roundToInt()
        }

        // With the same side, glowB reaches 415 px past the right edge and 636 px below the
        // bottom.
        glowB.layoutParams = FrameLayout.LayoutParams(side, side, Gravity.END or Gravity.BOTTOM).apply {
            rightMargin = -(side * 0.30f).roundToInt()
            bottomMargin = -(side * 0.46f).roundToInt()
        }

        glowA.background = glow(accent, side)
        glowB.background = glow(secondAccent, side)
    }

    /** A radial wash that fades to nothing before it reaches the corner. */
    private fun glow(color: Int, side: Int) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        gradientType = GradientDrawable.RADIAL_GRADIENT
        // Half the side, so the gradient reaches full transparency at the oval's edge.
        gradientRadius = side / 2f
        colors = intArrayOf(
            withAlpha(color, 92),
            withAlpha(color, 28),
            withAlpha(color, 0)
        )
    }

    /**
     * Fits the texts once the fit area has a width, then reveals the content.
     * A timer reveals it anyway if that layout pass never comes.
     */
    private fun fitWhenLaidOut() {
        val target = fit
        target.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // A zero width means layout has not happened yet; returning keeps the listener
                // attached for the next pass.
                if (target.width == 0) return
                // Removed before fitting, because changing text sizes triggers further layout
                // passes that would otherwise run this again.
                target.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // A failed fit is only logged, and the content is still revealed.
                try {
                    fitTexts()
                } catch (e: Exception) {
                    Log.w(TAG, "Texts not fitted: ${e.message}")
                }
                reveal()
            }
        })
        // In case no layout pass comes.
        handler.postDelayed({ reveal() }, REVEAL_FALLBACK_MS)
    }

    /**
     * Shrinks a text to fit its width and line limit, keeping the size it
     * shipped with as the ceiling and a share of it as the floor.
     */
    private fun fitTextView(id: Int, max: Int, min: Float, width: Int? = null) {
        // This local shadows the view field; a missing id or a view that is gone or invisible is
        // skipped.
        val view = view.findViewById<TextView>(id) ?: return
        if (view.visibility != View.VISIBLE) return
        val usable = width ?: (view.width - view.paddingLeft - view.paddingRight)
        // Example: a 60 px text with min 0.5 may shrink to no less than 30 px.
        ScreenFit.fitText(view, usable, max, view.textSize * min)
    }

    private fun fitTexts() {
        fitTextView(R.id.lockShopName, max = 2, min = 0.5f)
        // One line less beside a bill card.
        fitTextView(R.id.lockMessage, max = if (twoColumns) 2 else 3, min = 0.45f)

        if (twoColumns) {
            fitTextView(R.id.lockCustomer, max = 1, min = 0.55f)

            // The total and its label share the row, so measure the label
            // and give the rest to the number.
            val totalRow = view.findViewById<LinearLayout>(R.id.lockTotalRow)
            // Assumes the label is the row's first child and a TextView.
            val label = totalRow.getChildAt(0) as TextView
            val labelWidth = label.paint.measureText(label.text.toString()).roundToInt()
            // Example: a 500 px row with a 120 px label leaves 344 px for the number when px(18)
            // is 36.
            val width = totalRow.width - labelWidth - px(18f)
            fitTextView(R.id.lockTotal, max = 1, min = 0.55f, width = width)
        }

        // The footer is a reminder, not the message - smaller beats cut off.
        val footerView = view.findViewById<TextView>(R.id.lockFooter)
        // The width passed here is the same one fitTextView() would work out by default.
        fitTextView(
            R.id.lockFooter, max = 1, min = 0.75f,
            width = footerView.width - footerView.paddingLeft - footerView.paddingRight
        )
    }

    private fun reveal() {
        // The flag is set before animating, so a second call during the fade does nothing.
        if (revealed) return
        revealed = true
        // A short rise and a fade.
        content.translationY = px(14f).toFloat()
        content.animate().alpha(1f).translationY(0f).setDuration(450L)
            .setInterpolator(DecelerateInterpolator()).start()
    }

    private val tick = object : Runnable {
        override fun run() {
            // A tick already queued when stop() ran ends here without reposting.
            if (!running) return
            val t = (SystemClock.uptimeMillis() - startedAt) / 1000f

            // A single oscillating value, opposite ways: the two glows swap
            // strength, so the colour drifts across the panel instead of
            // pulsing in one hue.
            val a = (sin(TWO_PI * t / BREATHE_SECONDS) + 1f) / 2f
            // Example: at t = 0, a = 0.5 and both alphas are 0.725; at t = 1.75 s, a = 1, so glowA
            // is 1.0 and glowB 0.45.
            glowA.alpha = 0.45f + 0.55f * a
            glowB.alpha = 0.45f + 0.55f * (1f - a)

            // The sheen rides the divider: down it when it is vertical, along
            // it when it is horizontal.
            val progress = (t % SWEEP_SECONDS) / SWEEP_SECONDS
            // Example: at t = 1.8 s progress is 0.5, and a 1000 px divider with a 200 px sheen
            // gives 1200 px of travel and a translationX of 400; progress 0 and 1 put the sheen
            // just outside either end.
            if (twoColumns) {
                val travel = divider.height + sweep.height
                sweep.translationY = travel * progress - sweep.height
            } else {
                val travel = divider.width + sweep.width
                sweep.translationX = travel * progress - sweep.width
            }

            // translation, not margin: this nudges by a few pixels and must
            // not relayout the block it is inside.
            mark.translationY = sin(TWO_PI * t / FLOAT_SECONDS) * px(4f).toFloat()

            // Angular speeds run from 1.7 rad/s for the first bar to 4.8 rad/s for the eleventh,
            // with a phase offset of 1.37 rad per bar.
            bars.forEachIndexed { index, bar ->
                bar.pivotY = bar.height.toFloat() // grow up, off the baseline
                // Each bar has its own speed and phase, so they never move
                // together.
                val energy = abs(
                    sin(t * (1.7f + index * 0.31f) + index * 1.37f)
                )
                // abs keeps the energy within 0 to 1, so the height scale stays between 0.18 and
                // 1.0.
                bar.scaleY = 0.18f + 0.82f * energy
            }

            // The delay counts from the end of each frame, so the real rate is a little under 20
            // fps; motion follows the clock, not the frame count.
            handler.postDelayed(this, FRAME_MS)
        }
    }

    /**
     * Density only, without the panel factor, and with no floor, so small values can round to 0.
     */
    private fun dp(value: Float): Int = (value * density).roundToInt()

    /**
     * Example: at density 2 and factor 1.5, px(4) is 12 and px(0.2) rounds 0.6 up to 1; the floor
     * of 1 keeps thin strokes and shadows visible.
     */
    private fun px(value: Float): Int = (value * density * factor).roundToInt().coerceAtLeast(1)

    companion object {
        private const val TAG = "LockScreen"

        private const val BAR_COUNT = 11

        /** 20fps. Enough movement to read as alive, cheap enough for a TV. */
        private const val FRAME_MS = 50L

        /** The glow around the brand name, in dp, so it scales with the panel. */
        private const val NAME_GLOW_DP = 16f

        private const val BREATHE_SECONDS = 7f
        private const val FLOAT_SECONDS = 5f
        private const val SWEEP_SECONDS = 3.6f
        private const val TWO_PI = (PI * 2).toFloat()

        /** The ends of the backdrop gradient. */
        private val BACKDROP_TOP = 0xFF04060D.toInt()
        private val BACKDROP_BOTTOM = 0xFF0B1226.toInt()
        // How long the constructor waits before revealing the content without a fit pass.
        private const val REVEAL_FALLBACK_MS = 900L

        // Used for the label side of every bill row.
        private val COLOR_MUTED = 0xD9FFFFFF.toInt()

        /** A sample bill for previews. */
        fun sampleBill() = RentalBill(
            customer = "Budi",
            total = RentalBill.formatMoney("25000"),
            duration = "2 jam",
            items = listOf(
                "Sewa 2 jam" to RentalBill.formatMoney("20000"),
                "Es teh" to RentalBill.formatMoney("5000")
            ),
            note = "Contoh tagihan"
        )

        // Shared by the label chip and the bill card.
        private fun rounded(radius: Float, fill: Int, strokeWidth: Int, strokeColor: Int) =
            GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = radius
                setColor(fill)
                setStroke(strokeWidth, strokeColor)
            }

        /** Replaces the alpha of a 0xAARRGGBB colour. */
        fun withAlpha(color: Int, alpha: Int): Int =
            (color and 0x00FFFFFF) or (alpha.coerceIn(0, 255) shl 24)

        // Example: with a share of 0.08, a channel of 10 blended toward 210 becomes 10 + 200 ×
        // 0.08 = 26; alpha is always taken from from.
        private fun blend(from: Int, to: Int, share: Float): Int {
            fun mix(x: Int, y: Int) = (x + (y - x) * share).roundToInt().coerceIn(0, 255)
            return Color.argb(
                Color.alpha(from),
                mix(Color.red(from), Color.red(to)),
                mix(Color.green(from), Color.green(to)),
                mix(Color.blue(from), Color.blue(to))
            )
        }

        /** Rotates a colour's hue, so every shop's second glow agrees with its first. */
        private fun shiftHue(color: Int, degrees: Float): Int {
            val hsv = FloatArray(3)
            Color.colorToHSV(color, hsv)
            // Example: a hue of 340 shifted by 48 gives 388 % 360 = 28; positive shifts keep the
            // hue within 0 to 360.
            hsv[0] = (hsv[0] + degrees) % 360f
            // The original alpha is kept, so the shifted colour is exactly as opaque as the input.
            return Color.HSVToColor(Color.alpha(color), hsv)
        }
    }
}
