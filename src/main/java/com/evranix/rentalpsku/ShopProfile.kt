/*
 * The shop's profile for the lock screen and the timer HUD, kept in its own SharedPreferences:
 * name, type (rental / karaoke), tagline, unit label, footer, accent colour, mute-on-lock, logo,
 * HUD size and corner, and how long a bill stays on the lock screen.
 */
package com.evranix.rentalpsku

import android.content.Context
import android.graphics.Color
import android.util.Base64
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object ShopProfile {
    private const val PREFS = "shop_profile"
    private const val DEFAULT_COLOR = "#00F0FF"
    private val TYPES = setOf("rental", "karaoke")
    private val HUD_SIZES = setOf("small", "compact", "large")
    private val HUD_POSITIONS = setOf("br", "bl", "tr", "tl")

    val KEYS = listOf("name", "type", "tagline", "label", "footer", "color", "mute", "logo",
        "hud_size", "hud_pos", "bill_seconds")

    class Profile(
        val name: String,
        val type: String,
        val tagline: String,
        val label: String,
        val footer: String,
        val color: Int,
        val logoVersion: Int
    ) {
        val isKaraoke: Boolean get() = type == "karaoke"
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun get(context: Context): Profile {
        val p = prefs(context)
        return Profile(
            p.getString("name", "") ?: "",
            p.getString("type", "rental") ?: "rental",
            p.getString("tagline", "") ?: "",
            p.getString("label", "") ?: "",
            p.getString("footer", "") ?: "",
            Color.parseColor(p.getString("color", DEFAULT_COLOR) ?: DEFAULT_COLOR),
            p.getInt("logo_version", 0)
        )
    }

    fun logoFile(context: Context): File = File(context.filesDir, "shop_logo")

    fun normalizeHudSize(s: String?): String? = s?.trim()?.lowercase()?.takeIf { it in HUD_SIZES }
    fun normalizeHudPos(s: String?): String? = s?.trim()?.lowercase()?.takeIf { it in HUD_POSITIONS }
    fun hudSize(context: Context): String = prefs(context).getString("hud_size", "compact") ?: "compact"
    fun hudPos(context: Context): String = prefs(context).getString("hud_pos", "br") ?: "br"
    fun muteOnLock(context: Context): Boolean = prefs(context).getBoolean("mute", false)

    fun toJson(context: Context): JSONObject {
        val p = prefs(context)
        return JSONObject().put("ok", true)
            .put("name", p.getString("name", ""))
            .put("type", p.getString("type", "rental"))
            .put("tagline", p.getString("tagline", ""))
            .put("label", p.getString("label", ""))
            .put("footer", p.getString("footer", ""))
            .put("color", p.getString("color", DEFAULT_COLOR))
            .put("mute", muteOnLock(context))
            .put("logo_version", p.getInt("logo_version", 0))
            .put("hud_size", hudSize(context))
            .put("hud_pos", hudPos(context))
            .put("bill_seconds", p.getInt("bill_seconds", 60))
    }

    /** Checks every field first, so one bad field changes nothing; answers with the new profile. */
    fun update(context: Context, fields: Map<String, String>): JSONObject {
        val edit = prefs(context).edit()
        var logo: String? = null
        for ((key, raw) in fields) {
            val value = raw.trim()
            val problem: String? = when (key) {
                "name", "tagline", "label", "footer" -> { edit.putString(key, value); null }
                "type" -> if (value.lowercase() in TYPES) { edit.putString(key, value.lowercase()); null }
                          else "type harus rental atau karaoke"
                "color" -> if (runCatching { Color.parseColor(value) }.isSuccess) { edit.putString(key, value); null }
                           else "color harus #RRGGBB"
                "mute" -> { edit.putBoolean(key, value == "1" || value.equals("true", true)); null }
                "hud_size" -> normalizeHudSize(value)?.let { edit.putString(key, it); null }
                              ?: "hud_size harus small, compact atau large"
                "hud_pos" -> normalizeHudPos(value)?.let { edit.putString(key, it); null }
                             ?: "hud_pos harus br, bl, tr atau tl"
                "bill_seconds" -> value.toIntOrNull()?.takeIf { it in 0..3600 }?.let { edit.putInt(key, it); null }
                                  ?: "bill_seconds harus 0-3600"
                "logo" -> { logo = value; null }
                else -> null
            }
            if (problem != null) return JSONObject().put("ok", false).put("error", problem)
        }
        logo?.let { source ->
            try {
                val bytes = if (source.startsWith("data:")) Base64.decode(source.substringAfter(","), Base64.DEFAULT)
                            else fetch(source)
                logoFile(context).writeBytes(bytes)
                edit.putInt("logo_version", prefs(context).getInt("logo_version", 0) + 1)
            } catch (e: Exception) {
                return JSONObject().put("ok", false).put("error", "logo gagal dimuat: ${e.message}")
            }
        }
        edit.commit()
        return toJson(context)
    }

    private fun fetch(url: String): ByteArray {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 8000
            conn.readTimeout = 10000
            if (conn.responseCode != 200) throw IllegalStateException("HTTP ${conn.responseCode}")
            return conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }
}
