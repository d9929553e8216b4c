/*
 * Runs a single rental countdown for this TV, keeping the rental flags, end time, bill and HUD
 * style in SharedPreferences so that init can restore them after a restart. Each public call
 * changes the fields and saves them first. It then posts UI work to the main looper, which either
 * draws a countdown overlay through startLocalTimer or shows locked text through
 * TextDisplayService. init must run before anything else: until then prefs and service are null,
 * so saves and UI calls silently do nothing. Tablet timestamps are converted to and from local
 * time using a stored clock skew.
 */
package com.evranix.rentalpsku

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.OvershootInterpolator
import android.widget.TextView
import java.util.concurrent.TimeUnit

object TvRentalManager {
    private const val TAG = "TvRentalManager"
    private const val PREFS_NAME = "tv_rental_prefs"
    private const val KEY_IS_ACTIVE = "rental_is_active"
    private const val KEY_IS_PAUSED = "rental_is_paused"
    private const val KEY_IS_FINISHED = "rental_is_finished"
    private const val KEY_ENDS_AT = "rental_ends_at"
    private const val KEY_DURATION_MS = "rental_duration_ms"
    private const val KEY_STATION_TEXT = "rental_station_text"
    private const val KEY_COLOR = "rental_color"
    private const val KEY_SIZE = "rental_size"
    private const val KEY_POS = "rental_pos"
    private const val KEY_PAUSED_REMAINING_MS = "rental_paused_remaining_ms"
    private const val KEY_BILL = "rental_bill"
    private const val KEY_START_TIME = "rental_start_time"
    private const val KEY_CLOCK_SKEW = "rental_clock_skew_ms"

    /**
     * Skew changes up to this many ms are treated as jitter, so prefs are not rewritten on every
     * tablet message.
     */
    private const val CLOCK_SKEW_CHANGE_MS = 500L

    /**
     * Values returned by getRentalState; callers compare against these exact strings.
     */
    const val STATE_CLEAR = "clear"
    const val STATE_DIJEDA = "dijeda"
    const val STATE_HABIS = "habis"
    const val STATE_MAIN = "main"
    const val STATE_TERKUNCI = "terkunci"

    /**
     * Selisih jam: clockSkewMs = jam_tablet - jam_TV (ms). Disimpan di SharedPreferences
     * dan dipakai oleh toLocalTime/toTabletTime.
     */
    @Volatile
    var clockSkewMs: Long = 0L
        private set

    /**
     * Mengadopsi jam tablet dari timestamp (epoch ms). Perubahan selisih yang kecil
     * (≤ CLOCK_SKEW_CHANGE_MS) diabaikan.
     */
    fun adoptTabletClock(tabletNowMs: Long) {
        // A zero or negative timestamp is treated as absent.
        if (tabletNowMs <= 0) return
        // Example: if the tablet sends 1_000_000 while the local clock reads 999_000, the skew is
        // 1000. If the stored skew is 800, the difference of 200 is within 500, so the skew is
        // left unchanged.
        val skew = tabletNowMs - System.currentTimeMillis()
        if (kotlin.math.abs(skew - clockSkewMs) <= CLOCK_SKEW_CHANGE_MS) return
        Log.i(TAG, "Clock difference to the tablet: ${skew}ms (was ${clockSkewMs}ms)")
        clockSkewMs = skew
        // Before init, prefs is null and the new skew lives only in memory; init later overwrites
        // it with the stored value.
        prefs?.edit()?.putLong(KEY_CLOCK_SKEW, skew)?.apply()
    }

    /** Tablet epoch ms → local epoch ms for this TV. 0 stays 0. */
    fun toLocalTime(tabletEpochMs: Long): Long =
        if (tabletEpochMs <= 0) 0L else tabletEpochMs - clockSkewMs

    /** Local epoch ms → tablet epoch ms. 0 stays 0. */
    fun toTabletTime(localEpochMs: Long): Long =
        if (localEpochMs <= 0) 0L else localEpochMs + clockSkewMs

    /**
     * Both are set only by init; every safe call on them makes calls made before init silent
     * no-ops.
     */
    private var prefs: SharedPreferences? = null
    private var service: TextDisplayService? = null
    private var timerWindowManager: WindowManager? = null
    private var timerView: View? = null
    /**
     * The active countdown, replaced by startLocalTimer and cancelled by removeTimerHud.
     */
    private var countDownTimer: CountDownTimer? = null

    @Volatile
    private var bill: RentalBill? = null

    @Volatile
    var isActive: Boolean = false
        private set
    @Volatile
    var isPaused: Boolean = false
        private set
    @Volatile
    var isFinished: Boolean = false
        private set

    @Volatile
    var durationMs: Long = 0L
        private set
    @Volatile
    var endsAt: Long = 0L
        private set
    /**
     * Remaining time captured at pause. resumeRental uses it when no future end time is given and
     * then clears it, and getRemainingMs reports it while paused.
     */
    private var pausedRemainingMs: Long = 0L

    @Volatile
    var stationText: String = ""
        private set
    /**
     * The default matches the fallback color used in startLocalTimer when parsing fails.
     */
    private var timerColor: String = "#00F0FF"
    private var timerSize: String = ""
    private var timerPos: String = ""
    /**
     * Layout key the current HUD was built for; refitTimerHud compares it with a freshly computed
     * key.
     */
    private var hudDrawnFor: String = ""

    fun init(service: TextDisplayService) {
        this.service = service
        prefs = service.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Loading may post UI work, so service must already be assigned, as it is on the line
        // above.
        loadFromPrefs()
    }

    private fun loadFromPrefs() {
        prefs?.let { p ->
            isActive = p.getBoolean(KEY_IS_ACTIVE, false)
            isPaused = p.getBoolean(KEY_IS_PAUSED, false)
            isFinished = p.getBoolean(KEY_IS_FINISHED, false)
            endsAt = p.getLong(KEY_ENDS_AT, 0L)
            durationMs = p.getLong(KEY_DURATION_MS, 0L)
            stationText = p.getString(KEY_STATION_TEXT, "") ?: ""
            timerColor = p.getString(KEY_COLOR, "#00F0FF") ?: "#00F0FF"
            timerSize = p.getString(KEY_SIZE, "") ?: ""
            timerPos = p.getString(KEY_POS, "") ?: ""
            pausedRemainingMs = p.getLong(KEY_PAUSED_REMAINING_MS, 0L)
            // Replaces any skew adopted in memory before init.
            clockSkewMs = p.getLong(KEY_CLOCK_SKEW, 0L)
            // No saved bill gives fromJson a null argument.
            bill = RentalBill.fromJson(p.getString(KEY_BILL, null))

            // Restart recovery: a paused rental shows the locked pause text, a finished or expired
            // one locks the screen, and any other rental resumes the timer with the time still
            // left.
            if (isActive) {
                val now = System.currentTimeMillis()
                if (isPaused) {
                    Handler(Looper.getMainLooper()).post {
                        service?.showOffscreenText("Rental Sedang Berhenti", isLocked = true)
                    }
                } else {
                    // endsAt is local epoch time. If it passed while the app was down, the rental
                    // locks now; lockScreenTimeUp persists the finished flag.
                    if (isFinished || (endsAt > 0 && now >= endsAt)) {
                        isFinished = true
                        Handler(Looper.getMainLooper()).post {
                            lockScreenTimeUp()
                        }
                    } else {
                        // An endsAt of 0 falls back to the full duration.
                        val remaining = if (endsAt > 0) maxOf(0L, endsAt - now) else durationMs
                        Handler(Looper.getMainLooper()).post {
                            startLocalTimer(remaining)
                        }
                    }
                }
            }
        }
    }

    /**
     * apply() writes asynchronously. Clock skew is not written here; adoptTabletClock stores it on
     * its own.
     */
    private fun saveToPrefs() {
        prefs?.let { p ->
            val billJson = bill?.toJson()?.toString()
            // A null billJson passed to putString removes the key, so loadFromPrefs later reads
            // null.
            p.edit()
                .putBoolean(KEY_IS_ACTIVE, isActive)
                .putBoolean(KEY_IS_PAUSED, isPaused)
                .putBoolean(KEY_IS_FINISHED, isFinished)
                .putLong(KEY_ENDS_AT, endsAt)
                .putLong(KEY_DURATION_MS, durationMs)
                .putString(KEY_STATION_TEXT, stationText)
                .putString(KEY_COLOR, timerColor)
                .putString(KEY_SIZE, timerSize)
                .putString(KEY_POS, timerPos)
                .putLong(KEY_PAUSED_REMAINING_MS, pausedRemainingMs)
                .putString(KEY_BILL, billJson)
                .apply()
        }
    }

    fun startRental(
        duration: Long,
        targetEndsAt: Long = 0L,
        text: String = "",
        color: String = "#00F0FF",
        size: String = "",
        pos: String = "",
        startBill: RentalBill? = null
    ) {
        val now = System.currentTimeMillis()
        // targetEndsAt is compared with the local clock, so callers pass local time. It is used
        // only if it lies in the future. Example: duration 3_600_000 with targetEndsAt 0 gives now
        // plus one hour.
        val finalEndsAt = if (targetEndsAt > now) targetEndsAt else now + duration
        val remaining = maxOf(0L, finalEndsAt - now)

        Log.i(TAG, "startRental duration=$duration, endsAt=$finalEndsAt, text='$text', bill=${startBill != null}")
        // The existing bill is carried over only while a rental is running and unfinished: it is
        // merged into startBill, or kept alone when startBill is null. Otherwise it is discarded.
        val merged = startBill?.mergedWith(if (isActive && !isFinished) bill else null)
        bill = merged ?: (if (isActive && !isFinished) bill else null)
        isActive = true
        isPaused = false
        isFinished = false
        durationMs = duration
        endsAt = finalEndsAt
        stationText = text
        timerColor = color
        timerSize = size
        timerPos = pos
        pausedRemainingMs = 0L
        // State is saved before the UI post, so a restart before the post runs still restores the
        // new rental.
        saveToPrefs()

        // The popup is cleared before the timer or the lock screen is drawn.
        Handler(Looper.getMainLooper()).post {
            service?.removePopup()
            if (remaining > 0) {
                startLocalTimer(remaining)
            } else {
                lockScreenTimeUp()
            }
        }
    }

    /**
     * Menjeda rental dan menyimpan sisa waktunya. [show] false: teks jeda tidak ditampilkan.
     */
    fun pauseRental(pauseText: String = "Rental Sedang Berhenti", show: Boolean = true): Boolean {
        // Returns false and changes nothing when no rental is active.
        if (!isActive) return false
        Log.i(TAG, "pauseRental text='$pauseText'")
        isPaused = true
        val now = System.currentTimeMillis()
        // Example: endsAt = now + 300_000 stores 300_000. When endsAt is 0, 0 is stored.
        pausedRemainingMs = if (endsAt > 0) maxOf(0L, endsAt - now) else 0L
        saveToPrefs()
        Handler(Looper.getMainLooper()).post {
            removeTimerHud()
            if (show) service?.showOffscreenText(pauseText, isLocked = true)
        }
        return true
    }

    fun resumeRental(newEndsAt: Long = 0L) {
        if (!isActive) return
        Log.i(TAG, "resumeRental newEndsAt=$newEndsAt")
        isPaused = false
        val now = System.currentTimeMillis()
        // Priority order: a future newEndsAt wins, otherwise now plus the paused remainder,
        // otherwise endsAt stays as it was. Example: 300_000 left and newEndsAt 0 gives endsAt =
        // now + 300_000.
        if (newEndsAt > now) {
            endsAt = newEndsAt
        } else if (pausedRemainingMs > 0) {
            endsAt = now + pausedRemainingMs
        }
        pausedRemainingMs = 0L
        // If neither branch applied and the old endsAt is already past, remaining is 0 and the
        // screen locks.
        val remaining = maxOf(0L, endsAt - now)
        saveToPrefs()
        Handler(Looper.getMainLooper()).post {
            service?.removePopup()
            if (remaining > 0) {
                startLocalTimer(remaining)
            } else {
                lockScreenTimeUp()
            }
        }
    }

    fun syncRentalTime(targetEndsAt: Long) {
        // Syncing applies only to a running rental; paused and finished rentals keep their state.
        if (!isActive || isPaused || isFinished) return

        val now = System.currentTimeMillis()
        // Example: endsAt 10_000 against a target of 11_500 is a drift of 1500, which is ignored.
        // A target of 13_000 gives a drift of 3000, so endsAt is updated and the timer restarts.
        val drift = kotlin.math.abs(endsAt - targetEndsAt)
        // Timer hanya diulang jika beda > 2000ms (2 detik)
        if (drift > 2000) {
            Log.i(TAG, "syncRentalTime: drift ${drift}ms. Updating endsAt from $endsAt to $targetEndsAt")
            endsAt = targetEndsAt
            saveToPrefs()

            val remaining = maxOf(0L, endsAt - now)
            Handler(Looper.getMainLooper()).post {
                if (remaining > 0) {
                    // startLocalTimer removes the previous HUD and countdown first, so only one
                    // timer runs.
                    startLocalTimer(remaining)
                } else {
                    lockScreenTimeUp()
                }
            }
        }
    }

    /**
     * Station text and HUD style are kept for the next rental. Only the timer overlay is removed
     * here, not any locked text.
     */
    fun stopRental() {
        Log.i(TAG, "stopRental")
        isActive = false
        isPaused = false
        isFinished = false
        endsAt = 0L
        durationMs = 0L
        pausedRemainingMs = 0L
        bill = null
        saveToPrefs()

        Handler(Looper.getMainLooper()).post {
            removeTimerHud()
        }
    }

    /**
     * Kunci layar saat waktu habis. [extra] digabung dengan tagihan terkini, lalu durasi sewa
     * dimasukkan ke tagihan yang dikembalikan. [show] false: teks akhir tidak ditampilkan.
     */
    fun lockScreenTimeUp(finishText: String = "Waktu Habis", extra: RentalBill? = null, show: Boolean = true): RentalBill? {
        Log.i(TAG, "lockScreenTimeUp text='$finishText'")
        // isActive stays true, so getRentalState reports STATE_HABIS until stopRental runs.
        isFinished = true
        saveToPrefs()

        // extra is merged with the current bill; without extra, the current bill is used as is.
        val merged = extra?.mergedWith(bill) ?: bill
        // Uses the full booked duration in whole minutes, truncated: 90_000 ms gives 1. The stored
        // bill is not changed; the result is only shown and returned.
        val billOut = merged?.withDuration(RentalBill.minutesText(durationMs / 60000))
        Handler(Looper.getMainLooper()).post {
            removeTimerHud()
            if (show) {
                service?.showOffscreenText(finishText, isLocked = true, bill = billOut)
            }
        }
        return billOut
    }

    /**
     * Tagihan akhir: tagihan terkini (digabung dengan [extra]) dengan waktu terpakai
     * = durasi − sisa, dibulatkan ke atas per menit. null kalau tidak ada tagihan.
     */
    fun finishBill(extra: RentalBill?): RentalBill? {
        // Returns null when there is neither an extra bill nor a stored bill.
        val base = extra?.mergedWith(bill) ?: bill ?: return null
        // Elapsed time is 0 when inactive, the full duration once finished, and otherwise duration
        // minus the time left.
        val elapsed = if (!isActive) 0L
        else if (isFinished) durationMs
        else durationMs - (if (isPaused) pausedRemainingMs else remainingMs)
        // Rounds up to the next minute. Example: 599_999 ms gives 659_998 / 60_000 = 10, and
        // 600_001 ms gives 11.
        val mins = (maxOf(0L, elapsed) + 59_999L) / 60_000L
        return base.withDuration(RentalBill.minutesText(mins))
    }

    val rentalState: String get() {
        return if (isActive) {
            when {
                isPaused -> STATE_DIJEDA
                // An endsAt of 0 counts as still running.
                !isFinished && (endsAt <= 0 || System.currentTimeMillis() < endsAt) -> STATE_MAIN
                else -> STATE_HABIS
            }
        } else {
            // With no rental active, STATE_TERKUNCI and STATE_CLEAR are told apart by the
            // service's lock state.
            if (service?.isScreenLocked() == true) STATE_TERKUNCI else STATE_CLEAR
        }
    }

    /**
     * Reports the paused remainder while paused and the live difference to endsAt while running.
     * It returns 0 when inactive or finished.
     */
    val remainingMs: Long get() {
        if (!isActive || isFinished) return 0L
        if (isPaused) return pausedRemainingMs
        return maxOf(0L, endsAt - System.currentTimeMillis())
    }

    /**
     * Must run on the main thread, so every caller reaches it through a main-looper post or from
     * the main thread. It replaces any existing HUD.
     */
    private fun startLocalTimer(timeMs: Long) {
        removeTimerHud()

        val svc = service ?: return
        timerWindowManager = svc.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        val inflater = svc.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
        // Without a window manager or an inflater, no HUD or countdown is created.
        if (timerWindowManager == null || inflater == null) return

        val view = inflater.inflate(R.layout.timer_with_text_layout, null)
        timerView = view
        val timerContainer = view.findViewById<View>(R.id.timerContainer)
        val timerHeader = view.findViewById<TextView>(R.id.timerHeader)
        val timerTextView = view.findViewById<NeonTextView>(R.id.timerText)
        val displayText = view.findViewById<TextView>(R.id.displayText)

        // Setup dynamic colors and content
        val parsedColor = try {
            Color.parseColor(timerColor)
        } catch (e: Exception) {
            Color.parseColor("#00F0FF")
        }

        timerTextView?.setNeonGlowColor(parsedColor)
        timerHeader?.setTextColor(parsedColor)

        // Station text is shown only when it is non-empty; otherwise its view is collapsed.
        if (stationText.isNotEmpty()) {
            displayText?.visibility = View.VISIBLE
            displayText?.text = stationText
        } else {
            displayText?.visibility = View.GONE
        }

        // Gaya dan ukuran timer-HUD diterapkan lewat TimerHud.style.
        TimerHud.style(view, timerSize, message = false)

        // Posisi (sudut), margin dan offset dari TimerHud.
        val margin = TimerHud.margin(svc)
        val position = TimerHud.position(svc, timerPos)
        val offsetY = TimerHud.offsetY(svc, position)
        // Records the layout key used here so refitTimerHud can detect later changes.
        hudDrawnFor = hudKey(svc)

        // Overlay window type: TYPE_APPLICATION_OVERLAY on O and later, TYPE_SYSTEM_ALERT before.
        // It is not focusable, so key input goes to the app underneath.
        val layoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )

        // Corner codes: bl, tl and tr; any other value places the HUD bottom-right.
        layoutParams.gravity = when (position) {
            "bl" -> Gravity.BOTTOM or Gravity.START
            "tl" -> Gravity.TOP or Gravity.START
            "tr" -> Gravity.TOP or Gravity.END
            else -> Gravity.BOTTOM or Gravity.END
        }
        // x is the margin from the horizontal edge; y is the offset from the top or bottom edge.
        layoutParams.x = margin
        layoutParams.y = offsetY

        // If adding the view fails, the method returns before the countdown is created.
        try {
            timerWindowManager?.addView(view, layoutParams)
        } catch (e: Exception) {
            Log.e(TAG, "Error adding timerView: ${e.message}")
            return
        }

        // Start neon glow pulse and fade in animation
        timerTextView?.startNeonAnimation(false)
        // Fades in from 40px below with a slight overshoot.
        view.alpha = 0f
        view.translationY = 40f
        view.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(400)
            .setInterpolator(OvershootInterpolator(1.2f))
            .start()

        // Local to this HUD, so the red alert styling is applied once per timer and reset whenever
        // the timer is rebuilt.
        var isUrgentState = false

        // Ticks every second for timeMs, though the displayed value comes from endsAt whenever it
        // is set.
        countDownTimer = object : CountDownTimer(timeMs, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Recomputing from endsAt keeps the display correct after an endsAt change or a
                // delayed tick.
                var actualRemaining = millisUntilFinished
                if (endsAt > 0) {
                    actualRemaining = maxOf(0L, endsAt - System.currentTimeMillis())
                }

                // Example: 3_725_000 ms gives 1h 2m 5s, shown as "01:02:05". 65_000 ms has no
                // hours and is shown as "01:05".
                val hours = TimeUnit.MILLISECONDS.toHours(actualRemaining)
                val minutes = TimeUnit.MILLISECONDS.toMinutes(actualRemaining) % 60
                val seconds = TimeUnit.MILLISECONDS.toSeconds(actualRemaining) % 60

                val formattedText = if (hours > 0) {
                    String.format("%02d:%02d:%02d", hours, minutes, seconds)
                } else {
                    String.format("%02d:%02d", minutes, seconds)
                }

                timerTextView?.text = formattedText

                // Dynamic press tick animation on each second change
                timerTextView?.animate()
                    ?.scaleX(1.06f)
                    ?.scaleY(1.06f)
                    ?.setDuration(120)
                    ?.withEndAction {
                        // Each tick scales the text up for 120 ms and then back down for 120 ms.
                        timerTextView.animate()
                            ?.scaleX(1.0f)
                            ?.scaleY(1.0f)
                            ?.setDuration(120)
                            ?.start()
                    }
                    ?.start()

                // 1-Minute Critical Red Alert
                if (actualRemaining <= 60000 && !isUrgentState) {
                    // At 60 seconds or less, the HUD switches once to the red alert background,
                    // header and glow.
                    isUrgentState = true
                    timerContainer?.setBackgroundResource(R.drawable.neon_timer_hud_alert_bg)
                    timerHeader?.text = "⚠️ SEGERA HABIS"
                    timerHeader?.setTextColor(Color.parseColor("#FF1744"))
                    timerTextView?.setNeonGlowColor(Color.parseColor("#FF1744"))
                }

                // Pengaman: selesaikan saat sisa waktu mencapai nol.
                if (actualRemaining <= 0) {
                    // Cancelling first stops further ticks, so the countdown's own scheduled
                    // onFinish does not run a second time.
                    cancel()
                    onFinish()
                }
            }

            override fun onFinish() {
                Log.i(TAG, "Autonomous countdown finished! Locking screen on TV.")
                // lockScreenTimeUp also sets the flag and saves it; setting it here makes the
                // state finished before the HUD is removed.
                isFinished = true
                removeTimerHud()
                lockScreenTimeUp()
            }
        }.start()
    }

    /**
     * Pasang ulang timer-HUD bila kunci tampilannya (ukuran, posisi, offset, layar)
     * berubah sejak dipasang.
     */
    fun refitTimerHud() {
        val svc = service ?: return
        // Only a running rental that currently has a HUD is refitted.
        if (timerView == null || !isActive || isPaused || isFinished) return
        // An unchanged key leaves the existing overlay untouched.
        if (hudKey(svc) == hudDrawnFor) return
        val remaining = remainingMs
        // The rebuilt timer starts from the live remaining time.
        if (remaining > 0) startLocalTimer(remaining)
    }

    /** Kunci tampilan timer-HUD: ukuran|posisi|offsetY|layar. */
    private fun hudKey(s: TextDisplayService): String {
        // The key combines the size name, corner, vertical offset and screen key, so a change in
        // any one of them triggers a refit.
        val pos = TimerHud.position(s, timerPos)
        return "${TimerHud.sizeName(s, timerSize)}|$pos|${TimerHud.offsetY(s, pos)}|${ScreenFit.screenKey(s)}"
    }

    /** Remove timer HUD overlay if present. */
    fun removeTimerHud() {
        // The countdown is cancelled first so that no tick touches a view being removed.
        countDownTimer?.cancel()
        countDownTimer = null
        val view = timerView
        val windowManager = timerWindowManager
        if (windowManager != null && view != null) {
            // The field is cleared before removal, so state resets even if removeView throws, for
            // example when the view is not attached.
            timerView = null
            try {
                windowManager.removeView(view)
            } catch (e: Exception) {
                // ignore
            }
        }
    }
}
