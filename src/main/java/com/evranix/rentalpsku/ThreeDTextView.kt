/*
 * Draws text as a solid block: first a blurred ground shadow, then a stack of copies of the text
 * layout shifted diagonally by stepOffset pixels per layer and tinted darker with depth, then an
 * outlined, glowing front face. Assigning frontColor or extrusionDepth rebuilds the shade palette
 * in depthShades, which onDraw reads by layer index. start3DAnimation plays one entry animation
 * chosen by a string and then hands over to an endless idle wobble kept in animSet.
 * stop3DAnimation cancels both and restores neutral transforms. Attaching to a window starts the
 * "rise" entry, and detaching stops everything.
 */
package com.evranix.rentalpsku

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.BounceInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.TextView

/**
 * =============================================================================
 *  ThreeDTextView — Teks Memanjang ke Depan + Animasi Masuk 3D
 * =============================================================================
 *  - Menggambar ekstrusi ketebalan dengan tumpukan bayangan berlapis
 *    (N-layers stacked shadows) searah vektor sehingga membentuk blok
 *    kubus/huruf yang dapat disentuh oleh cahaya.
 *  - Varian animasi teks masuk:
 *    1. "rise"/"bawah"/"bottom" : Terbit ke atas (Rising/Scaling)
 *    2. "spin"/"putar"/"rotate" : Berputar pada sumbu Y (Spinning)
 *    3. "drop"/"atas"/"top"     : Jatuh dari atas (Falling/Dropping)
 *    4. "flip"/"flip_3d"        : Terbalik 3D (3D Flipping)
 *    Lainnya                    : Langsung mengambang (Floating 3D Parallax)
 * =============================================================================
 */
class ThreeDTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextView(context, attrs, defStyleAttr) {

    // ── Warna dasar kabinet (bisa diubah lewat kode saat runtime) ───
    var frontColor: Int = Color.parseColor("#FFCC00")
        set(value) { field = value; recomputeExtrusionPalette(); invalidate() }

    /** Jumlah lapisan bertumpuk ke samping-bawah (ketebalan ekstrusi). */
    var extrusionDepth: Int = 20
        set(value) { field = value; recomputeExtrusionPalette(); invalidate() }

    /** Pixel per lapisan. Makin besar → ketebalan terasa makin dalam. */
    var stepOffset: Float = 2f

    /**
     * Slot 0 is never written or read. Shades live at indices 1..extrusionDepth, so layer i in
     * onDraw, drawn at offset i * stepOffset, reads depthShades[i] directly.
     */
    private var depthShades: IntArray = IntArray(extrusionDepth + 1)

    init {
        // A software layer makes every layout.draw pass and shadow blur in onDraw render into an
        // offscreen bitmap for this view.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        typeface = android.graphics.Typeface.DEFAULT_BOLD
        // The property setters do not run for the initial values, so without this call every shade
        // would stay 0, which is fully transparent, until frontColor or extrusionDepth is
        // assigned.
        recomputeExtrusionPalette()
    }

    // ── Generate shading sisi samping ─────────────────────────────────────────
    private fun recomputeExtrusionPalette() {
        // The array is reallocated only when the depth changed, which keeps its length at
        // extrusionDepth + 1 so that depthShades[extrusionDepth] stays in range.
        if (depthShades.size != extrusionDepth + 1) {
            depthShades = IntArray(extrusionDepth + 1)
        }

        val hsv = FloatArray(3)
        // Working in HSV lets every side shade keep the front hue while only saturation and
        // brightness change.
        Color.colorToHSV(frontColor, hsv)
        val hue = hsv[0]
        val satBase = hsv[1]
        val valBase = hsv[2]

        for (i in 1..extrusionDepth) {
            // progress runs from 0 for the layer next to the face (i = 1) toward, but never
            // reaching, 1. With depth 20, layer 20 has progress 0.95, a value factor of 0.65 -
            // 0.4275 = 0.2225 and a saturation factor of 1.19. For #FFCC00 (value 1) the
            // brightness therefore falls from 0.65 to about 0.22.
            val progress = (i - 1).toFloat() / extrusionDepth
            // Ketebalan semakin dalam/jauh semakin gelap dan saturasi warna sedikit diperkuat
            val valFactor = 0.65f - (progress * 0.45f)
            val satFactor = 1.0f + (progress * 0.20f)

            // Saturation is clamped at 1 because its factor can exceed 1. Brightness is floored at
            // 0.10, so the deep layers of a dark front colour never reach pure black.
            val shadeHsv = floatArrayOf(
                hue,
                (satBase * satFactor).coerceIn(0f, 1f),
                (valBase * valFactor).coerceIn(0.10f, 1f)
            )
            depthShades[i] = Color.HSVToColor(shadeHsv)
        }
    }

    /**
     * Each setText call reruns the length-based sizing, so a text size set earlier in XML or code
     * is replaced by the next text change.
     */
    override fun setText(text: CharSequence?, type: BufferType?) {
        super.setText(text, type)
        val strText = text?.toString() ?: ""
        autoAdjustTextSize(strText)
    }

    private fun autoAdjustTextSize(str: String) {
        val len = str.length
        // The bands are chosen by character count. For example, a 17-character label lands in the
        // second band and gets 54. Null or empty text counts as length 0 and gets the largest
        // size, 68.
        val targetSize = when {
            len <= 14 -> 68f
            len <= 20 -> 54f
            len <= 28 -> 44f
            else -> 36f
        }
        // Assigning textSize from Kotlin uses TextView.setTextSize(float), whose unit is sp.
        textSize = targetSize
    }

    // ── Penggambaran ──────────────────────────────────────────────────────────
    override fun onDraw(canvas: Canvas) {
        val layout = this.layout
        // Before the first layout pass there is nothing to extrude, so plain TextView drawing is
        // used.
        if (layout == null) { super.onDraw(canvas); return }

        canvas.save()
        // Layout.draw paints at the origin, so shifting by the total padding places the glyphs
        // where TextView would normally put them.
        canvas.translate(totalPaddingLeft.toFloat(), totalPaddingTop.toFloat())

        val paint = this.paint
        // This is the TextView's own paint, also used for measuring. Style and stroke width are
        // saved here and restored at the end so later measuring sees the original settings.
        val prevStroke  = paint.style
        val prevWidth   = paint.strokeWidth
        paint.style     = Paint.Style.FILL

        val d = extrusionDepth.toFloat()
        val s = stepOffset

        // ─── LAPISAN 0: BAYANGAN JATUH DASAR (GROUND DROP SHADOW) ───────────────
        // Memberi kesan terangkat tinggi dan dasar berpijak yang tebal.
        paint.color = Color.parseColor("#80000000") // Hitam semi-transparan
        // The ground copy sits at the deepest layer offset, and its shadow is pushed further out.
        // With the defaults d = 20 and s = 2, the copy is drawn 40 px right and down and its
        // blurred shadow lands at 84 by 86 px.
        paint.setShadowLayer(16f, d * s + 4f, d * s + 6f, Color.parseColor("#CC000000"))
        canvas.save()
        canvas.translate(d * s, d * s)
        layout.draw(canvas)
        canvas.restore()
        // Without clearing, every extrusion layer below would also cast its own blurred shadow.
        paint.clearShadowLayer() // bersihkan sebelum ekstrusi samping

        // ─── EKSTRUSI 3D BLOK KELILING ──────────────────────────────────────────
        // Menggambar tumpukan dari belakang (paling gelap) ke depan (paling terang mendekati fore-face)
        for (i in extrusionDepth downTo 1) {
            // Layers are drawn back to front, so each nearer, lighter copy covers the darker one
            // behind it. With the defaults, the layers span offsets from 40 px down to 2 px.
            paint.color = depthShades[i]
            canvas.save()
            canvas.translate(i * s, i * s)
            layout.draw(canvas)
            canvas.restore()
        }

        // ─── PERMUKAAN UTAMA (FACE) ─────────────────────────────────────────────
        // Fase A: Membuat frame outline putih tipis (0xFFFFEE) untuk efek border/garpu elegan
        paint.style       = Paint.Style.STROKE
        // The outline pass traces the glyph edges at the face position, with a halo of radius 8 in
        // frontColor.
        paint.strokeWidth = 2.5f
        paint.color       = Color.parseColor("#FFFFEE")
        paint.setShadowLayer(8f, 0f, 0f, frontColor) // pedar halo glow lokal
        layout.draw(canvas)

        // Fase B: Pengecatan solid di dalam bingkai garpu
        paint.style = Paint.Style.FILL
        paint.color = frontColor
        // The fill is painted over the outline, hiding its inner half, and adds a white glow of
        // radius 14.
        paint.setShadowLayer(14f, 0f, 0f, Color.WHITE)
        layout.draw(canvas)

        // Reset
        paint.style       = prevStroke
        paint.strokeWidth = prevWidth
        paint.clearShadowLayer()

        // Undoes the padding translation made at the start of onDraw.
        canvas.restore()
    }

    // ── ANIMASI 3D & REAKTIF ────────────────────────────────────────────────
    private var animSet: android.animation.AnimatorSet? = null

    /**
     * Every call starts with stop3DAnimation, so a running entry or idle animation is cancelled
     * and transforms are reset before the new start state is set.
     */
    fun start3DAnimation(animVariant: String = "rise") {
        stop3DAnimation()

        // Kamera sinematik tebal untuk memunculkan rotasi lewat kedalaman sinematik
        cameraDistance = 5000f * resources.displayMetrics.density

        // The variant is matched case-insensitively, and unknown names skip the entry and go
        // straight to the idle float. The camera distance set above is 5000 dp in pixels (15000 px
        // at density 3), which keeps the X and Y rotations from distorting too strongly.
        when (animVariant.lowercase()) {
            "rise", "bawah", "bottom" -> {
                // 1. Terbit Ke Atas (Rising/Scaling)
                alpha         = 0f
                // The start pose is below the resting position, shrunk and tipped back. Each
                // branch animates to the neutral pose (alpha 1, translation 0, scale 1, rotation
                // 0), the same values stop3DAnimation resets to.
                translationY  = 220f
                scaleX        = 0.65f
                scaleY        = 0.65f
                rotationX     = 35f // miring seperti menyembul dari lantai
                
                // withEndAction runs only when the animation ends normally, so cancelling an entry
                // through stop3DAnimation never starts the idle float.
                animate()
                    .alpha(1f)
                    .translationY(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .rotationX(0f)
                    .setDuration(700)
                    .setInterpolator(OvershootInterpolator(1.4f))
                    .withEndAction { startIdle3DFloat() }
                    .start()
            }
            "spin", "putar", "rotate" -> {
                // 2. Berputar pada sumbu Y (Spinning)
                alpha     = 0f
                // The spin starts facing away (-180° about Y) at one fifth of full size.
                rotationY = -180f
                scaleX    = 0.20f
                scaleY    = 0.20f
                
                animate()
                    .alpha(1f)
                    .rotationY(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(800)
                    .setInterpolator(DecelerateInterpolator())
                    .withEndAction { startIdle3DFloat() }
                    .start()
            }
            "drop", "atas", "top" -> {
                // 3. Melayang Dari Atas (Falling/Dropping)
                alpha         = 0f
                // The mirror image of "rise": the text starts above, enlarged and tipped the other
                // way, and bounces into place.
                translationY  = -220f
                scaleX        = 1.3f
                scaleY        = 1.3f
                rotationX     = -30f // menukik ke atas sebelum mendarat
                
                animate()
                    .alpha(1f)
                    .translationY(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .rotationX(0f)
                    .setDuration(700)
                    .setInterpolator(BounceInterpolator()) // Efek pantulan fisik realistis
                    .withEndAction { startIdle3DFloat() }
                    .start()
            }
            "flip_3d", "flip" -> {
                // 4. Terbalik 3D (3D Flipping)
                alpha         = 0f
                // At 90° about X the text is edge-on, so the flip grows from a flat line.
                rotationX     = 90f
                scaleX        = 0.8f
                scaleY        = 0.8f
                
                animate()
                    .alpha(1f)
                    .rotationX(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(600)
                    .setInterpolator(OvershootInterpolator(1.2f))
                    .withEndAction { startIdle3DFloat() }
                    .start()
            }
            else -> {
                // Varian lain: langsung mengambang (Floating 3D Parallax)
                startIdle3DFloat()
            }
        }
    }

    private fun startIdle3DFloat() {
        // animSet is non-null exactly while an idle set runs, and this guard keeps a second set
        // from being started on top of it.
        if (animSet != null) return

        // Pantulan/kemiringan 3D reaktif otomatis berkelanjutan
        val rotY = android.animation.ObjectAnimator.ofFloat(this, "rotationY", -18f, 18f).apply {
            // Each property swings between its two values forever, reversing direction every
            // cycle. The durations (3000, 2400, 2600 and 3200 ms) differ, so the combined motion
            // drifts out of phase instead of looping tightly.
            duration = 3000
            repeatMode = android.animation.ObjectAnimator.REVERSE
            repeatCount = android.animation.ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
        }
        
        val rotX = android.animation.ObjectAnimator.ofFloat(this, "rotationX", -8f, 8f).apply {
            duration = 2400
            repeatMode = android.animation.ObjectAnimator.REVERSE
            repeatCount = android.animation.ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
        }

        // Gerakan melayang organic
        val transY = android.animation.ObjectAnimator.ofFloat(this, "translationY", -16f, 16f).apply {
            duration = 2600
            repeatMode = android.animation.ObjectAnimator.REVERSE
            repeatCount = android.animation.ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
        }

        // Pedar skala organic
        val sX = android.animation.ObjectAnimator.ofFloat(this, "scaleX", 0.98f, 1.04f).apply {
            duration = 3200
            repeatMode = android.animation.ObjectAnimator.REVERSE
            repeatCount = android.animation.ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
        }
        val sY = android.animation.ObjectAnimator.ofFloat(this, "scaleY", 0.98f, 1.04f).apply {
            duration = 3200
            repeatMode = android.animation.ObjectAnimator.REVERSE
            repeatCount = android.animation.ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
        }

        animSet = android.animation.AnimatorSet().apply {
            // All five animators start together. The set is stored so that stop3DAnimation can
            // cancel it and startIdle3DFloat can tell that it is running.
            playTogether(rotY, rotX, transY, sX, sY)
            start()
        }
    }

    fun stop3DAnimation() {
        // Both animations are cancelled before the values are reset. Otherwise the next animation
        // frame would overwrite the reset.
        animate().cancel()
        animSet?.cancel()
        animSet = null
        // Reset nilai transform
        rotationX = 0f
        rotationY = 0f
        translationY = 0f
        scaleX = 1f
        scaleY = 1f
        // Alpha is reset too, because a cancelled entry may have started from 0 and would
        // otherwise leave the text invisible.
        alpha = 1f
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Detaching clears animSet, so every re-attach replays the "rise" entry.
        if (animSet == null) {
            start3DAnimation("rise")
        }
    }

    override fun onDetachedFromWindow() {
        // The infinite idle animators are stopped before the view leaves the window.
        stop3DAnimation()
        super.onDetachedFromWindow()
    }
}
