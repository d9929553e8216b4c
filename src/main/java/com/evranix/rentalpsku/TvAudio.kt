/*
 * Mutes the music stream while a lock is active, if the shop profile allows it, and lifts the mute
 * while an announcement plays. The three public entry points update two flags under the object's
 * lock and then call apply, which reconciles the flags with the actual stream state. A
 * shared-preferences flag records that the app itself muted, so only a mute the app made is
 * undone, even after the process restarts.
 */
package com.evranix.rentalpsku

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.util.Log

object TvAudio {
    private const val TAG = "TvAudio"
    private const val PREFS = "tv_audio"
    private const val KEY_MUTED_BY_APP = "muted_by_app"

    private var wantMute = false
    private var announcing = false

    fun isSupported(context: Context): Boolean {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
        return !audio.isVolumeFixed
    }

    @Synchronized
    fun setLocked(context: Context, locked: Boolean) {
        // A lock mutes only when the profile's mute-on-lock option is on.
        wantMute = locked && ShopProfile.muteOnLock(context)
        apply(context)
    }

    @Synchronized
    fun announcementStarted(context: Context) {
        announcing = true
        apply(context)
    }

    @Synchronized
    fun announcementFinished(context: Context) {
        announcing = false
        apply(context)
    }

    private fun apply(context: Context) {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val mutedByApp = prefs.getBoolean(KEY_MUTED_BY_APP, false)
        try {
            // A mute is wanted only while locked and no announcement is playing.
            if (wantMute && !announcing) {
                if (audio.isVolumeFixed) return
                val alreadyMuted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    audio.isStreamMute(AudioManager.STREAM_MUSIC)
                } else {
                    mutedByApp
                }
                // A stream that is already muted is left alone and not marked as muted by the app,
                // so unlocking will not unmute it. Below API 23 the mute state cannot be read and
                // counts as muted only when the app muted it, so its cumulative mute is not
                // requested twice.
                if (alreadyMuted) return
                setMuted(audio, true)
                prefs.edit().putBoolean(KEY_MUTED_BY_APP, true).apply()
                Log.i(TAG, "TV muted for the lock screen")
            } else if (mutedByApp) {
                setMuted(audio, false)
                prefs.edit().putBoolean(KEY_MUTED_BY_APP, false).apply()
                Log.i(TAG, "TV sound back")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Mute not possible: ${e.message}")
        }
    }

    @Suppress("DEPRECATION")
    private fun setMuted(audio: AudioManager, muted: Boolean) {
        // ADJUST_MUTE and ADJUST_UNMUTE exist from API 23, and older versions use setStreamMute.
        // Flags of 0 request no volume UI and no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audio.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                if (muted) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE,
                0
            )
        } else {
            audio.setStreamMute(AudioManager.STREAM_MUSIC, muted)
        }
    }
}
