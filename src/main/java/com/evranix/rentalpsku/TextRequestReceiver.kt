/*
 * Receives broadcast intents, as sent with adb am broadcast, and routes each action either to a
 * local handler or to TextDisplayService. Remote-link, shop-profile and promo actions call
 * RemoteLink, ShopProfile or PromoTicker directly and return their JSON result to the sender
 * through reply. Display, audio, license and text actions are rebuilt as explicit intents for
 * TextDisplayService and passed to TextDisplayService.deliver. Extras are read loosely: flags
 * accept a Boolean, an Int equal to 1, or the strings "1" or "true", and other values are turned
 * into strings.
 */
package com.evranix.rentalpsku

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class TextRequestReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or an action not listed here matches no branch, so the broadcast is
        // ignored and no result data is set.
        when (intent?.action) {
            // ── Config jarak jauh ──
            "com.evranix.rentalpsku.ACTION_REMOTE_INFO" -> {
                // init is called with the context before info on every request, and info's JSON
                // result is sent back as the broadcast result.
                RemoteLink.init(context)
                reply(RemoteLink.info(true).toString())
            }
            "com.evranix.rentalpsku.ACTION_REMOTE_CONFIG" -> {
                //   adb shell am broadcast -n com.evranix.rentalpsku/.TextRequestReceiver \
                //     -a com.evranix.rentalpsku.ACTION_REMOTE_CONFIG \
                //     --es url "https://relay.example" --ez enabled true [--ez rotate_key true]
                //   (--es pin "0000" untuk set; --ez clear_pin true untuk buang)
                val url = intent.getStringExtra("url")
                // enabled stays nullable, so an absent or unrecognised extra reaches configure as
                // null rather than as false.
                val enabled = flagExtra(intent, "enabled")
                // Unlike enabled, rotate_key and clear_pin fall back to false when absent or
                // unrecognised; for example, "--ei rotate_key 2" gives false.
                val rotateKey = flagExtra(intent, "rotate_key") == true
                // PIN boleh disalur sebagai string ("--es pin 0000") atau
                // nilai ("--ei pin 0000") — flagExtra faham Boolean/1/"true" sahaja,
                // jadi PIN ambil terus mentah supaya "0000" tak jadi "false".
                val pin = intent.extras?.get("pin")?.toString()
                val clearPin = flagExtra(intent, "clear_pin") == true
                // Only whether a PIN was given is logged, never its value.
                Log.i(TAG, "ACTION_REMOTE_CONFIG received: url=${url ?: "-"} " +
                        "enabled=${enabled ?: "-"} rotate_key=$rotateKey " +
                        "pin=${if (pin != null) "given" else "-"} clear_pin=$clearPin")
                reply(RemoteLink.configure(
                        context, url, enabled, rotateKey, pin, clearPin).toString())
            }
            // ── Identiti kedai (penyewa) ──
            "com.evranix.rentalpsku.ACTION_SET_SHOP" -> {
                //   adb shell am broadcast -n com.evranix.rentalpsku/.TextRequestReceiver \
                //     -a com.evranix.rentalpsku.ACTION_SET_SHOP --es <kunci> "..."
                //   (tanpa ekstra = papar tetapan semasa)
                // Peta dibina terus dari senarai KEYS.
                val fields = ShopProfile.KEYS.mapNotNull { k ->
                    if (intent.extras?.containsKey(k) == true) {
                        // Only keys listed in ShopProfile.KEYS are collected, and other extras are
                        // dropped. A key that is present with a null value still enters the map as
                        // "".
                        k to (intent.extras?.get(k)?.toString() ?: "")
                    } else null
                }.toMap()
                Log.i(TAG, "ACTION_SET_SHOP received: ${fields.keys}")
                // An empty map means none of the known keys were sent, so the current profile is
                // returned instead of calling update.
                val r = if (fields.isEmpty()) ShopProfile.toJson(context)
                        else ShopProfile.update(context, fields)
                reply(r.toString())
            }
            // ── Promo ticker ──
            "com.evranix.rentalpsku.ACTION_SHOW_PROMO", "com.evranix.rentalpsku.ACTION_REMOVE_PROMO" -> {
                // Contoh:
                //   adb shell am broadcast -n com.evranix.rentalpsku/.TextRequestReceiver \
                //     -a com.evranix.rentalpsku.ACTION_SHOW_PROMO --es <kunci> "..."
                //   adb shell am broadcast -n com.evranix.rentalpsku/.TextRequestReceiver \
                //     -a com.evranix.rentalpsku.ACTION_REMOVE_PROMO
                // Tanpa ekstra pada ACTION_SHOW_PROMO = papar status semasa.
                val fields = PromoTicker.KEYS.mapNotNull { k ->
                    if (intent.extras?.containsKey(k) == true) {
                        // This is the same collection as in the shop branch, driven by
                        // PromoTicker.KEYS.
                        k to (intent.extras?.get(k)?.toString() ?: "")
                    } else null
                }.toMap()
                Log.i(TAG, "${intent.action} received: ${fields.keys}")
                // REMOVE is checked first, so any extras sent with it are ignored. SHOW with no
                // known keys only reports status and changes nothing.
                val r = when {
                    intent.action == "com.evranix.rentalpsku.ACTION_REMOVE_PROMO" -> PromoTicker.remove(context)
                    fields.isEmpty() -> PromoTicker.status(context)
                    else -> PromoTicker.show(context, fields)
                }
                reply(r.toString())
                // Kalau servis belum hidup, hantar tindakan yang sama kepadanya.
                if (TextDisplayService.instance == null && r.optBoolean("ok", false)) {
                    TextDisplayService.deliver(context, Intent(intent.action))
                }
            }
            "com.evranix.rentalpsku.ACTION_SHOW_IMAGE" -> {
                // image_url takes priority over url. A missing URL is still forwarded, as a null
                // extra.
                val url = intent.getStringExtra("image_url") ?: intent.getStringExtra("url")
                Log.i(TAG, "ACTION_SHOW_IMAGE received: url='${url ?: ""}'")
                val i = Intent(context, TextDisplayService::class.java).apply {
                    action = "com.evranix.rentalpsku.ACTION_SHOW_IMAGE"
                    putExtra("image_url", url)
                }
                TextDisplayService.deliver(context, i)
            }
            "com.evranix.rentalpsku.ACTION_SHOW_TIMER" -> {
                // All three values are read with getStringExtra, so a duration sent with --ei
                // arrives as null rather than as a number.
                val duration = intent.getStringExtra("duration")
                val overlayText = intent.getStringExtra("timer_text") ?: intent.getStringExtra("text")
                val overlayTitle = intent.getStringExtra("timer_title") ?: intent.getStringExtra("title")
                Log.i(TAG, "ACTION_SHOW_TIMER received: duration='${duration ?: ""}', text='${overlayText ?: ""}', title='${overlayTitle ?: ""}'")
                val i = Intent(context, TextDisplayService::class.java).apply {
                    action = "com.evranix.rentalpsku.ACTION_SHOW_TIMER"
                    putExtra("duration", duration)
                    putExtra("timer_text", overlayText)
                    putExtra("timer_title", overlayTitle)
                }
                TextDisplayService.deliver(context, i)
            }
            "com.evranix.rentalpsku.ACTION_ACTIVATE_LICENSE" -> {
                // The key is looked up as license, then license_key, then code, and is always
                // forwarded under license.
                val licenseKey = intent.getStringExtra("license") ?: intent.getStringExtra("license_key") ?: intent.getStringExtra("code")
                Log.i(TAG, "ACTION_ACTIVATE_LICENSE received: license=${if (licenseKey != null) "given" else "-"}")
                val i = Intent(context, TextDisplayService::class.java).apply {
                    action = "com.evranix.rentalpsku.ACTION_ACTIVATE_LICENSE"
                    putExtra("license", licenseKey)
                }
                TextDisplayService.deliver(context, i)
            }
            "com.evranix.rentalpsku.ACTION_SHOW_WELCOME" -> {
                Log.i(TAG, "ACTION_SHOW_WELCOME received: forwarding to service")
                val i = Intent(context, TextDisplayService::class.java).apply {
                    action = "com.evranix.rentalpsku.ACTION_SHOW_WELCOME"
                    // Every incoming extra is copied unchanged, so the service sees exactly what
                    // the sender supplied.
                    intent.extras?.let { putExtras(it) }
                }
                TextDisplayService.deliver(context, i)
            }
            "com.evranix.rentalpsku.ACTION_PLAY_AUDIO", "com.evranix.rentalpsku.ACTION_SPEAK" -> {
                Log.i(TAG, "${intent.action} received: forwarding to service")
                val i = Intent(context, TextDisplayService::class.java).apply {
                    // Both actions share this branch, and the original action is kept so the
                    // service can tell them apart.
                    action = intent.action
                    intent.extras?.let { putExtras(it) }
                }
                TextDisplayService.deliver(context, i)
            }
            "com.evranix.rentalpsku.ACTION_SAVE_LICENSE_LOCAL" -> {
                // The lookup order is the same as for activation, but the action differs, so the
                // service receives a save request rather than an activation.
                val licenseKey = intent.getStringExtra("license") ?: intent.getStringExtra("license_key") ?: intent.getStringExtra("code")
                Log.i(TAG, "ACTION_SAVE_LICENSE_LOCAL received: license=${if (licenseKey != null) "given" else "-"}")
                val i = Intent(context, TextDisplayService::class.java).apply {
                    action = "com.evranix.rentalpsku.ACTION_SAVE_LICENSE_LOCAL"
                    putExtra("license", licenseKey)
                }
                TextDisplayService.deliver(context, i)
            }
            "com.evranix.rentalpsku.ACTION_SHOW_TEXT" -> {
                // display_text is preferred over text when both are given.
                val text = intent.getStringExtra("display_text") ?: intent.getStringExtra("text")
                Log.i(TAG, "ACTION_SHOW_TEXT received via ADB: text='${text ?: ""}'")
                
                // Save debug info
                try {
                    // The last received text and its time are written to app_prefs. Any failure is
                    // swallowed so that it never blocks forwarding.
                    val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                    prefs.edit()
                        .putString("last_text_adb", text ?: "")
                        .putLong("last_text_adb_time", System.currentTimeMillis())
                        .apply()
                } catch (e: Exception) {
                }
                
                // Parsing matches flagExtra but defaults to false. For example, "--es lock TRUE"
                // gives true, "--ei lock 2" gives false, and a missing extra gives false.
                val lock = intent.extras?.let { ex ->
                    val v = ex["lock"]
                    when (v) {
                        is Boolean -> v
                        is Int -> v == 1
                        is String -> v == "1" || v.equals("true", ignoreCase = true)
                        else -> false
                    }
                } ?: false
                val i = Intent(context, TextDisplayService::class.java).apply {
                    action = "com.evranix.rentalpsku.ACTION_SHOW_TEXT"
                    // The copied extras are added first, then display_text and lock overwrite
                    // them. This way the service always gets the resolved text and a real Boolean
                    // lock, even when the sender used "text" or a string lock.
                    intent.extras?.let { putExtras(it) }
                    putExtra("display_text", text)
                    putExtra("lock", lock)
                }
                Log.i(TAG, "Forwarding to service TextDisplayService with text")
                
                // Save debug: also record we forwarded this
                try {
                    // A second write records that the receiver reached the forwarding step for
                    // this action.
                    val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                    prefs.edit()
                        .putLong("receiver_ping_time", System.currentTimeMillis())
                        .putString("receiver_last_action", "ACTION_SHOW_TEXT")
                        .apply()
                } catch (e: Exception) {}
                
                TextDisplayService.deliver(context, i)
            }
            "com.evranix.rentalpsku.ACTION_REMOVE_TEXT" -> {
                Log.i(TAG, "ACTION_REMOVE_TEXT received: forwarding to service")
                // No extras are needed; the action alone tells the service to remove the text.
                val i = Intent(context, TextDisplayService::class.java).apply {
                    action = "com.evranix.rentalpsku.ACTION_REMOVE_TEXT"
                }
                TextDisplayService.deliver(context, i)
            }
        }
    }

    /** Balas hasil kepada pemanggil siaran; sebarang ralat diabaikan. */
    private fun reply(json: String) {
        try {
            // The JSON becomes the broadcast's result data, which is what an adb am broadcast
            // caller sees printed. Exceptions are swallowed so that a failed reply never aborts
            // the handler.
            setResultData(json)
        } catch (e: Exception) {}
    }

    /** Baca flag boolean dengan selamat: terima Boolean/Int/String tanpa as-cast. */
    private fun flagExtra(intent: Intent, key: String): Boolean? = when (val v = intent.extras?.get(key)) {
        is Boolean -> v
        is Int -> v == 1
        is String -> v == "1" || v.equals("true", ignoreCase = true)
        else -> null
    }

    companion object {
        /**
         * This one tag is used for every log line from the receiver, so all its traffic can be
         * filtered together.
         */
        private const val TAG = "TextRequestReceiver"
    }
}
