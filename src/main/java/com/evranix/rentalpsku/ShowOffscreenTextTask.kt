/*
 * Puts a text message on screen for a TextDisplayService: it drops a request whose target view is
 * no longer showing, or an untargeted locked one that keepLockScreen accepts, then removes the
 * current popup. It tries the lock screen when locked and otherwise adds a fullscreen overlay
 * window. Results are shared through the service's fields (popupView, previewView, windowManager,
 * isPopupLocked, popupSwapAt), so later tasks can check whether their target popup is still
 * current. If overlays aren't permitted or the window setup throws, the text goes to the service
 * notification instead.
 */
package com.evranix.rentalpsku

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

/**
 * Shows [text] in a fullscreen overlay popup, or hands it to the lock screen when
 * [isLocked] and the lock screen accepts it.
 */
internal class ShowOffscreenTextTask(
    private val service: TextDisplayService,
    private val onlyIfShowing: View?,
    private val isLocked: Boolean,
    private val bill: RentalBill?,
    private val text: String
) {
    /**
     * The guard runs before removePopup, so a rejected request leaves the current popup untouched.
     */
    fun execute() {
        // Only apply an update if the targeted popup is still the one on screen.
        if ((onlyIfShowing != null && service.popupView != onlyIfShowing) ||
            (onlyIfShowing == null && isLocked && bill == null && service.keepLockScreen(text))) {
            return
        }
        // Computed before the old popup is removed; it tells whether this call is refreshing the
        // preview.
        val wasPreview = onlyIfShowing != null && onlyIfShowing == service.previewView
        // Remember when the popup was last swapped.
        service.popupSwapAt = SystemClock.uptimeMillis()
        service.removePopup()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(service)) {
            service.updateNotification(text) // Can't overlay; fall back to the notification.
            return
        }

        // Locked mode: try the lock screen first, the overlay window is the fallback.
        if (isLocked && service.showLockScreenNow(text, bill)) {
            // A refreshed preview keeps previewView pointing at the new popup; only an untargeted
            // call starts the bill hold with the given bill, which may be null.
            if (wasPreview) service.previewView = service.popupView
            else if (onlyIfShowing == null) service.startBillHold(bill)
            return
        }

        try {
            // Kept on the service; addView below reads it back from there.
            service.windowManager = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // Full screen, never takes key focus, keeps the screen on and shows over the lock
            // screen; API 26 and later need TYPE_APPLICATION_OVERLAY, older versions use
            // TYPE_PHONE.
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                else WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                android.graphics.PixelFormat.TRANSLUCENT
            )
            params.gravity = Gravity.CENTER
            val inflater = service.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.popup_layout, null)!!
            view.findViewById<TextView>(R.id.popupText)?.text = text
            view.findViewById<Button>(R.id.closeButton)?.let { btn ->
                // Locked popups can't be dismissed.
                btn.visibility = if (isLocked) View.GONE else View.VISIBLE
                btn.setOnClickListener { service.removePopup() }
            }
            // The inflated tree is scaled to the screen before it is attached.
            ScreenFit.scaleTree(view, ScreenFit.factor(service))
            service.windowManager?.addView(view, params)
            // Set only after addView succeeds, so on an exception the service holds no reference
            // to this view.
            service.popupView = view
            service.isPopupLocked = isLocked
            PromoTicker.bringToFront()
            service.scheduleAudioCheck()
        } catch (e: Exception) {
            // Any failure in window setup, such as a rejected addView, falls back to the
            // notification.
            e.printStackTrace()
            service.updateNotification(text)
        }
    }
}
