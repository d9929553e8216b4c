/*
 * Static helpers that each wrap one API 26 platform call: creating a notification channel,
 * starting a foreground service from MainActivity, registering a receiver with flags, and creating
 * an audio focus request builder (noOp does nothing). Callers must check the SDK level first.
 */
package com.evranix.rentalpsku

import android.app.NotificationChannel
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioFocusRequest

object Api26Calls {
    @JvmStatic
    fun notificationChannel(
        channelId: String,
        name: CharSequence,
        importance: Int
    ): NotificationChannel = NotificationChannel(channelId, name, importance)

    @JvmStatic
    fun startForegroundService(activity: MainActivity, intent: Intent): ComponentName? =
        activity.startForegroundService(intent)

    @JvmStatic
    fun registerReceiver(
        activity: MainActivity,
        receiver: BroadcastReceiver,
        filter: IntentFilter,
        flags: Int
    ): Intent? = activity.registerReceiver(receiver, filter, flags)

    @JvmStatic
    fun audioFocusRequestBuilder(focusGain: Int): AudioFocusRequest.Builder = AudioFocusRequest.Builder(focusGain)

    @JvmStatic
    fun noOp() {}
}
