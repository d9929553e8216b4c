/*
 * Runs an embedded NanoHTTPD HTTP server on the TV and turns requests from a tablet or browser
 * into on-screen and device actions: text and lock screens, welcome splashes, images, audio
 * announcements, a corner timer HUD, the shop profile, a promo ticker, and TV sleep and wake.
 * serve() matches each request by path and method and reads the body or query string. Display work
 * goes to the constructor callbacks or the service through main-thread coroutines, while rental
 * bookkeeping goes through TvRentalManager. One timer overlay (view, window manager,
 * CountDownTimer, corner, message flag) is shared by startTimer, removeTimer and refitTimerWindow,
 * and startTimer always clears the previous HUD first. Each response serve returns carries
 * permissive CORS headers, and unmatched requests get an HTML help page with status 404.
 */
package com.evranix.rentalpsku

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.OvershootInterpolator
import android.widget.TextView

import fi.iki.elonen.NanoHTTPD

import java.io.IOException
import java.util.HashMap
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * port is also printed in the help page. textDisplayCallback receives the text, the lock flag and
 * an optional bill. When serviceReference is null, the shop, promo and audio endpoints answer 503,
 * the HUD cannot be shown, and sleep/wake use shell key events. When welcomeDisplayCallback is
 * null, welcome requests still report success but nothing is shown.
 */
class TextServer(
    private val port: Int,
    internal val textDisplayCallback: (String, Boolean, RentalBill?) -> Unit,  // (text, lock, bill)
    private val imageDisplayCallback: (String) -> Unit,
    private val serviceReference: TextDisplayService? = null,
    private val welcomeDisplayCallback: ((WelcomeData) -> Unit)? = null
) : NanoHTTPD(port) {

    /**
     * Drives the HUD ticks. It is cancelled by removeTimer and by showText when a countdown must
     * end.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * The HUD view and the window manager it was added to. removeTimer needs both and does nothing
     * when either is null.
     */
    private var timerView: View? = null
    private var timerWindowManager: WindowManager? = null
    /**
     * Corner chosen by the last startTimer call. refitTimerWindow reuses it to recompute the
     * vertical offset without the original request.
     */
    private var timerCorner: String = "br"
    // True while the timer HUD shows a titled message (/timer?title=...) instead of a countdown
    private var isTimerMessage: Boolean = false
    /**
     * Pending delayed /sleep. A new delayed request cancels and replaces it, and sleepTV and
     * stop() cancel it.
     */
    private var sleepTimer: CountDownTimer? = null
    /**
     * Created only when a service is supplied. Without it, sleep/wake fall back to key events and
     * /device-admin-status reports inactive.
     */
    private var nonSystemTvPower: NonSystemTvPower? = null

    init {
        if (serviceReference != null) {
            nonSystemTvPower = NonSystemTvPower(serviceReference)
        }
    }
    
    // helper untuk CORS headers
    private fun addCorsHeaders(response: Response): Response {
        // The wildcard origin lets a web page served from another host (for example on the tablet)
        // call this server from a browser.
        response.addHeader("Access-Control-Allow-Origin", "*")
        response.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
        response.addHeader("Access-Control-Allow-Headers", "Content-Type, Content-Length, Accept-Encoding, X-CSRF-Token, Authorization")
        response.addHeader("Access-Control-Allow-Credentials", "true")
        return response
    }
    
    // helper untuk response dengan CORS headers
    private fun newCorsResponse(status: Response.Status, mimeType: String, message: String): Response {
        return addCorsHeaders(newFixedLengthResponse(status, mimeType, message))
    }

    /**
     * Checks run top to bottom and the first match returns, so order matters. OPTIONS is answered
     * before any path check. /rental is matched by prefix for every method. /timer is matched by
     * prefix for GET only.
     */
    override fun serve(session: IHTTPSession): Response {
        val method = session.method
        val uri = session.uri
        
        // Handle CORS preflight
        if (method == Method.OPTIONS) {
            // Preflight gets an empty 200 for any path, so the browser then sends the real
            // request.
            return addCorsHeaders(newFixedLengthResponse(Response.Status.OK, "text/plain", ""))
        }

        // POST - WELCOME ENDPOINT
        if ((uri == "/wellcome" || uri == "/welcome") && method == Method.POST) {
            return try {
                val map = HashMap<String, String>()
                // For a raw (non-form) POST body, NanoHTTPD stores the body text under the
                // "postData" key of this map.
                session.parseBody(map)
                val postData = map["postData"] ?: ""

                // An empty body still produces a splash built from defaults: title SELAMAT DATANG,
                // style 3d, duration 5s.
                val json = if (postData.isNotEmpty()) JSONObject(postData) else JSONObject()
                val welcomeData = parseWelcomeDataFromJson(json)
                
                // serve runs on a NanoHTTPD worker thread, so the callback is posted to the main
                // dispatcher. The response is built without waiting, so "success" does not confirm
                // the splash was shown.
                CoroutineScope(Dispatchers.Main).launch {
                    welcomeDisplayCallback?.invoke(welcomeData)
                }

                val response = JSONObject().apply {
                    put("status", "success")
                    put("message", "Welcome splashscreen displayed")
                    put("title", welcomeData.title)
                    put("style", welcomeData.style)
                    // The JSON parser never returns an empty duration (it falls back to "5s"), so
                    // on this POST path the field is always included.
                    if (welcomeData.duration.isNotEmpty()) put("duration", welcomeData.duration)
                }
                newCorsResponse(Response.Status.OK, "application/json", response.toString())
            } catch (e: Exception) {
                // Any failure, whether reading the body or malformed JSON, becomes a 400 with the
                // exception message in JSON.
                newCorsResponse(
                    Response.Status.BAD_REQUEST, "application/json",
                    JSONObject().put("status", "error").put("message", e.message.toString()).toString()
                )
            }
        }

        // GET - WELCOME ENDPOINT
        if ((uri == "/wellcome" || uri == "/welcome") && method == Method.GET) {
            val parameters = session.parameters

            // Each query key contributes only its first value.
            val welcomeData = parseWelcomeDataFromParams(parameters)
            
            CoroutineScope(Dispatchers.Main).launch {
                welcomeDisplayCallback?.invoke(welcomeData)
            }

            val response = JSONObject().apply {
                put("status", "success")
                put("message", "Welcome splashscreen displayed")
                put("title", welcomeData.title)
                put("style", welcomeData.style)
                // On GET, an explicit empty ?duration= gives "" (the params parser falls back only
                // on a missing key), so the field is left out of the reply.
                if (welcomeData.duration.isNotEmpty()) put("duration", welcomeData.duration)
            }
            return newCorsResponse(Response.Status.OK, "application/json", response.toString())
        }

        // POST /text
        if (uri == "/text" && method == Method.POST) {
            return try {
                val map = HashMap<String, String>()
                session.parseBody(map)
                val postData = map["postData"] ?: ""

                try {
                    // The JSON parse sits in its own try, so a malformed body gives 400 "Invalid
                    // JSON". The outer catches handle only parseBody failures. This inner catch
                    // also absorbs any exception thrown while dispatching the text.
                    val json = JSONObject(postData)
                    val text = json.optString("text", "")

                    if (text.isNotEmpty()) {
                        // Check if this JSON contains animated text parameters
                        if (json.has("style") || json.has("animation")) {
                            val welcomeData = parseWelcomeDataFromJson(json)
                            CoroutineScope(Dispatchers.Main).launch {
                                welcomeDisplayCallback?.invoke(welcomeData)
                            }
                            newCorsResponse(Response.Status.OK, "application/json", """{"status":"success","message":"Animated text displayed"}""")
                        } else {
                            // Regular text display
                            val isLocked = isLockValue(json.optString("lock"))
                            // Locking always ends the countdown. endtimer alone ends it without
                            // locking. Example: lock=true gives locked and ended; endtimer=1
                            // without lock gives unlocked but ended.
                            val endsCountdown = isLocked || isLockValue(json.optString("endtimer"))
                            val rentalState = json.optString("rental_state", "")
                            // jsonGetter treats empty JSON strings as missing, so "customer":""
                            // contributes nothing to the bill.
                            showText(text, isLocked, endsCountdown, rentalState, RentalBill.from(jsonGetter(json)))
                            newCorsResponse(Response.Status.OK, "text/plain", "Text displayed")
                        }
                    } else {
                        newCorsResponse(Response.Status.BAD_REQUEST, "text/plain", "Missing 'text' field")
                    }
                } catch (e: Exception) {
                    newCorsResponse(Response.Status.BAD_REQUEST, "text/plain", "Invalid JSON: ${e.message}")
                }
            } catch (e: IOException) {
                newCorsResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Server Error: ${e.message}")
            } catch (e: ResponseException) {
                // ResponseException carries its own HTTP status, which is passed through
                // unchanged.
                addCorsHeaders(newFixedLengthResponse(e.status, "text/plain", e.message))
            }
        }

        // GET /text
        if (uri == "/text" && method == Method.GET) {
            val parameters = session.parameters
            val text = parameters["text"]?.get(0)

            // text= with an empty value counts as missing and gives 400.
            return if (!text.isNullOrEmpty()) {
                // Check if this GET request contains animated text parameters
                if (parameters.containsKey("style") || parameters.containsKey("animation")) {
                    val welcomeData = parseWelcomeDataFromParams(parameters)
                    CoroutineScope(Dispatchers.Main).launch {
                        welcomeDisplayCallback?.invoke(welcomeData)
                    }
                    newCorsResponse(Response.Status.OK, "text/plain", "Animated text displayed")
                } else {
                    // Regular text display
                    val isLocked = isLockValue(parameters["lock"]?.get(0))
                    // Same rule as the POST path: lock implies endtimer.
                    val endsCountdown = isLocked || isLockValue(parameters["endtimer"]?.get(0))
                    val rentalState = parameters["rental_state"]?.get(0).orEmpty()
                    showText(text, isLocked, endsCountdown, rentalState, RentalBill.from(paramGetter(parameters)))
                    newCorsResponse(Response.Status.OK, "text/plain", "Text displayed")
                }
            } else {
                newCorsResponse(Response.Status.BAD_REQUEST, "text/plain", "Missing 'text' parameter")
            }
        }

        // GET/POST /remove
        if (uri == "/remove" && (method == Method.GET || method == Method.POST)) {
            // akhir sesi: hentikan catatan sewa yang tersisa
            TvRentalManager.stopRental()
            // The rental is stopped synchronously on the server thread. The popup and HUD are
            // removed later on the main thread. The promo ticker is not touched here and needs
            // /promo/remove.
            CoroutineScope(Dispatchers.Main).launch {
                serviceReference?.removeCurrentPopup()
                removeTimer()
            }
            return newCorsResponse(Response.Status.OK, "text/plain", "Popup and timer removed")
        }

        // GET /ping - Check server availability
        if (uri == "/ping" && method == Method.GET) {
            // Besides "pong", the headers report screen and rental state, so a ping doubles as a
            // cheap status poll.
            return attachStatusHeaders(newCorsResponse(Response.Status.OK, "text/plain", "pong"))
        }

        // GET /status - Rental snapshot for the tablet
        if (uri == "/status" && method == Method.GET) {
            // Priority: with no service or an uncovered screen the state is clear. A covered
            // screen counts as locked when the service reports a lock, and as covered otherwise.
            val screen = when {
                serviceReference == null -> SCREEN_CLEAR
                !serviceReference.isScreenCovered -> SCREEN_CLEAR
                serviceReference.isScreenLocked() -> SCREEN_LOCKED
                else -> SCREEN_COVERED
            }
            val response = JSONObject().apply {
                put("online", true)
                put("rental_state", TvRentalManager.rentalState)
                put("screen", screen)
                // ends_at goes out through toTabletTime, the counterpart of the toLocalTime
                // conversion applied to incoming ends_at, so the tablet gets the value back in its
                // own time base.
                put("ends_at", TvRentalManager.toTabletTime(TvRentalManager.endsAt))
                put("clock_skew_ms", TvRentalManager.clockSkewMs)
                put("remaining_ms", TvRentalManager.remainingMs)
                put("is_active", TvRentalManager.isActive)
                put("is_paused", TvRentalManager.isPaused)
                put("is_finished", TvRentalManager.isFinished)
            }
            return attachStatusHeaders(newCorsResponse(Response.Status.OK, "application/json", response.toString()))
        }

        // GET /rental/* - lifecycle sewa tablet (start/pause/resume/stop/finish/sync)
        if (uri.startsWith("/rental")) {
            // Any method and any path starting with /rental is routed here. Paths other than the
            // six named ones take their action from ?action=.
            return handleRentalRequest(session, uri)
        }

        // GET /timer
        if (uri.startsWith("/timer") && method == Method.GET) {
            // Prefix match, so /timer/anything is handled the same as /timer.
            return handleTimerRequest(session)
        }

        // GET/POST /sleep
        if (uri == "/sleep" && (method == Method.GET || method == Method.POST)) {
            return handleSleepRequest(session)
        }

        // GET/POST /wakeup
        if (uri == "/wakeup" && (method == Method.GET || method == Method.POST)) {
            return handleWakeupRequest(session)
        }

        // GET /device-admin-status - Cek status Device Admin
        if (uri == "/device-admin-status" && method == Method.GET) {
            return handleDeviceAdminStatusRequest()
        }

        // GET /remote - remote link info
        if (uri == "/remote" && method == Method.GET) {
            // Returns RemoteLink.info(false) as JSON, unchanged.
            return newCorsResponse(Response.Status.OK, "application/json", RemoteLink.info(false).toString())
        }

        // GET/POST /shop - profil toko (layar kunci: nama, jenis, tagline, warna, logo)
        if (uri == "/shop" && (method == Method.GET || method == Method.POST)) {
            return handleShopRequest(session, method)
        }

        // GET/POST /promo   - teks promo berjalan (running text)
        // GET      /promo/remove - hapus teks promo
        if ((uri == "/promo" || uri == "/promo/remove") && (method == Method.GET || method == Method.POST)) {
            return handlePromoRequest(session, method, uri)
        }
        
        // POST /image
        if (uri == "/image" && method == Method.POST) {
            return try {
                val map = HashMap<String, String>()
                session.parseBody(map)
                val postData = map["postData"] ?: ""

                try {
                    val json = JSONObject(postData)
                    val url = json.optString("url", "")

                    if (url.isNotEmpty()) {
                        // Any non-empty string is passed on. Fetching and displaying it is left to
                        // the callback, and the response does not wait for it.
                        CoroutineScope(Dispatchers.Main).launch {
                            imageDisplayCallback.invoke(url)
                        }
                        newCorsResponse(Response.Status.OK, "text/plain", "Image displayed")
                    } else {
                        newCorsResponse(Response.Status.BAD_REQUEST, "text/plain", "Missing 'url' field")
                    }
                } catch (e: Exception) {
                    newCorsResponse(Response.Status.BAD_REQUEST, "text/plain", "Invalid JSON: ${e.message}")
                }
            } catch (e: IOException) {
                newCorsResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Server Error: ${e.message}")
            } catch (e: ResponseException) {
                addCorsHeaders(newFixedLengthResponse(e.status, "text/plain", e.message))
            }
        }

        // GET /image
        if (uri == "/image" && method == Method.GET) {
            // Only the first url value is used, and an empty one gives 400.
            val url = session.parameters["url"]?.get(0)
            return if (!url.isNullOrEmpty()) {
                CoroutineScope(Dispatchers.Main).launch {
                    imageDisplayCallback.invoke(url)
                }
                newCorsResponse(Response.Status.OK, "text/plain", "Image displayed")
            } else {
                newCorsResponse(Response.Status.BAD_REQUEST, "text/plain", "Missing 'url' parameter")
            }
        }

        // GET/POST audio announcements — /audio (URL), /speak (text TTS), /audio/stop
        if ((uri == "/audio" || uri == "/speak" || uri == "/audio/stop") &&
            (method == Method.GET || method == Method.POST)
        ) {
            // handleAnnouncementRequest chooses between play, speak and stop by the exact uri.
            return handleAnnouncementRequest(session, uri)
        }

        // Default: return help page
        val helpHtml =
            """<html><body style="font-family: sans-serif; padding: 20px; background: #0c0d14; color: #eee;">""" +
            """<h1 style="color: #00F0FF;">Kontrol TV Rental PS (TvServer)</h1>""" +
            """<p>Server berjalan di port: <strong style="color: #FF007F;">$port</strong></p>""" +
            """<h3>Daftar Endpoint API:</h3><ul>""" +
            """<li><strong>POST /wellcome</strong> atau <strong>/welcome</strong> (JSON):<br><code>{"title": "SELAMAT DATANG", "subtitle": "STATION 01", "message": "Selamat Bermain!", "style": "neon", "duration": "10s"}</code><br><em>Pilihan style: <code>neon</code>, <code>3d</code>, <code>cyber</code>, <code>pulse</code></em></li>""" +
            """<li><strong>GET /wellcome</strong> atau <strong>/welcome</strong>:<br><code>http://[IP]:$port/wellcome?title=SELAMAT%20DATANG&subtitle=STATION%2001&style=3d&duration=10s</code></li>""" +
            """<li><strong>POST /text</strong> dengan JSON <code>{"text": "Pesan Anda"}</code> (opsional: <code>"style": "neon"</code>)</li>""" +
            """<li><strong>GET /text</strong>: <code>http://[IP]:$port/text?text=Pesan%20Anda</code><br><em>Opsional <code>lock=1</code> (POST: <code>"lock": "1"</code>): layar kunci tanpa tombol Close, hitung mundur sewa ikut hilang. <code>endtimer=1</code>: hanya menghapus hitung mundur sewa</em></li>""" +
            """<li><strong>GET /timer</strong>: <code>http://[IP]:$port/timer?duration=1m&text=Pesan%20timer</code><br><em>Opsional <code>title=PESAN%20DARI%20KASIR</code>: tampil sebagai pesan (judul di atas, tanpa hitung mundur), hilang sendiri setelah durasi</em></li>""" +
            """<li><strong>POST /image</strong> dengan JSON <code>{"url": "https://example.com/image.jpg"}</code></li>""" +
            """<li><strong>GET /image</strong>: <code>http://[IP]:$port/image?url=https://example.com/image.jpg</code></li>""" +
            """<li><strong>GET /audio</strong>: <code>http://[IP]:$port/audio?url=http://host/panggilan.wav&volume=100</code> (putar suara, opsi <code>system_volume=0-100</code>)</li>""" +
            """<li><strong>GET /speak</strong>: <code>http://[IP]:$port/speak?text=Perhatian&repeat=2</code> (dibacakan suara TV, bahasa Indonesia)</li>""" +
            """<li><strong>GET /audio/stop</strong>: Hentikan suara yang sedang diputar</li>""" +
            """<li><strong>GET /sleep</strong>: Matikan TV (opsi <code>?delay=30s</code>)</li>""" +
            """<li><strong>GET /wakeup</strong>: Hidupkan TV</li>""" +
            """<li><strong>GET /remove</strong>: Hapus popup / splashscreen / timer</li>""" +
            """<li><strong>GET /rental/finish</strong>: Sesi selesai, TV terkunci dengan tagihan: <code>?customer=Budi&amp;total=35000&amp;items=Sewa%202%20jam:30000;Es%20teh:5000&amp;note=Bayar%20di%20kasir</code> (nama pelanggan & total juga bisa dikirim saat <code>/timer</code> atau <code>/rental/start</code>, tampil saat waktu habis)</li>""" +
            """<li><strong>GET/POST /shop</strong>: Tampilan layar kunci: <code>name</code>, <code>type</code> (rental / karaoke), <code>tagline</code>, <code>label</code> (nama unit, mis. PS 3), <code>footer</code>, <code>color</code> (#RRGGBB), <code>mute</code> (1/0, bisukan TV saat terkunci), <code>logo</code> (alamat gambar, atau data:image base64 lewat POST JSON), <code>hud_size</code> (small / compact / large, ukuran kotak timer), <code>hud_pos</code> (br / bl / tr / tl, pojoknya), <code>bill_seconds</code> (lama tagihan tampil di layar kunci, 0-3600 detik, bawaan 60). <code>preview=1</code> menampilkan contoh layar kunci 12 detik (<code>bill=1</code> dengan contoh tagihan)</li>""" +
            """<li><strong>GET/POST /promo</strong>: Teks promo berjalan di pita tipis atas layar, tetap tampil saat main maupun terkunci: <code>?text=Diskon%2020%25%20main%203%20jam&amp;duration=2h</code>. Opsional <code>duration</code> (detik, 30m, 2h, 3d; 0 = sampai dihapus), <code>label</code> (bawaan PROMO, kosong = tanpa label), <code>speed</code> (slow / normal / fast), <code>pos</code> (top / bottom), <code>size</code> (small / normal / large), <code>color</code> (#RRGGBB). Tanpa <code>text</code>: status promo. <strong>/promo/remove</strong> menghapusnya (<code>/remove</code> tidak)</li>""" +
            """<li><strong>GET /ping</strong>: Cek ketersediaan server. Header <code>X-Screen</code>: <code>locked</code> bila layar kunci (teks lock=1) tampil, <code>covered</code> bila popup fullscreen lain tampil, <code>clear</code> bila layar terbuka</li>""" +
            """</ul><p><strong>Catatan:</strong> Popup / Welcome Splashscreen akan tampil fullscreen sampai dihapus melalui /remove atau durasi timer habis.</p>""" +
            "<p>\u00a9 Vendor.example Aplikasi Rental PS - 080000000000</p></body></html>"

        // The help page is sent with status 404, so unknown paths are still reported as not found
        // while documenting the endpoints. $port is filled in from the constructor.
        return addCorsHeaders(newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", helpHtml))
    }

    // lock=1/true = layar kunci tanpa tombol Close; endtimer=1 hanya
    // menghapus hitung mundur sewa
    private fun isLockValue(value: String?) = value == "1" || value.equals("true", ignoreCase = true)

    // Map-agnostic readers so RentalBill parsing is shared between query and JSON paths
    private fun paramGetter(params: Map<String, List<String>>): (String) -> String? =
        { key -> params[key]?.firstOrNull() }
    /**
     * org.json optString returns "" for a missing key and turns numbers into text (35000 becomes
     * "35000"). takeIf turns "" into null, so an empty JSON field counts as absent. paramGetter
     * keeps an empty query value such as ?label= as "".
     */
    private fun jsonGetter(json: JSONObject): (String) -> String? =
        { key -> json.optString(key).takeIf { it.isNotEmpty() } }

    /**
     * Classifies the text as a pause screen, a time-up screen or a plain message, updates
     * TvRentalManager to match, then shows the text on the main thread and removes the countdown
     * HUD when endsCountdown is set.
     */
    private fun showText(
        text:         String,
        isLocked:     Boolean,
        endsCountdown: Boolean,
        rentalState:  String,        // "dijeda" | "habis" | "" (otomatis)
        bill:         RentalBill?
    ) {
        // An explicit rental_state wins. Without one, only a locked text containing "Berhenti" or
        // "jeda" (any case) counts as a pause.
        val isPause = if (rentalState == TvRentalManager.STATE_DIJEDA) {
            true
        } else {
            // Fallback heuristik (layar kunci bertulisan jeda)
            isLocked && (text.contains("Berhenti", ignoreCase = true) ||
                         text.contains("jeda", ignoreCase = true))
        }
        // Pause excludes end. A locked "Waktu Habis" with no rental_state is an end screen. A
        // locked text containing both "jeda" and "Habis" is treated as a pause.
        val isEnd = !isPause && (rentalState == TvRentalManager.STATE_HABIS ||
                                 (isLocked && text.contains("Habis", ignoreCase = true)))
        var lockScreen = isLocked
        var shownBill = bill
        // Pause, end and plain countdown end are mutually exclusive, in that order. A pause locks
        // the screen only when pauseRental returns true. A time-up screen always locks.
        when {
            isPause -> if (TvRentalManager.pauseRental(text, false)) lockScreen = true
            isEnd -> {
                // The bill shown is whatever lockScreenTimeUp returns, which replaces the bill
                // parsed from the request.
                shownBill = TvRentalManager.lockScreenTimeUp(text, bill, false)
                lockScreen = true
            }
            endsCountdown -> TvRentalManager.stopRental()
        }
        // The text is shown first, then the HUD is taken down. This path removes the HUD even in
        // titled-message mode, unlike endCountdown.
        CoroutineScope(Dispatchers.Main).launch {
            textDisplayCallback(text, lockScreen, shownBill)
            if (endsCountdown) {
                countDownTimer?.cancel()
                countDownTimer = null
                isTimerMessage = false
                removeTimer()
            }
        }
    }

    // Ends the countdown HUD unless it is showing a titled message
    internal fun endCountdown() {
        // A titled message HUD (from /timer?title=) survives. Only a real countdown is removed.
        if (!isTimerMessage) {
            removeTimer()
        }
    }

    // === AUDIO ANNOUNCEMENTS =================================================

    // `volume` / `system_volume` accepted both in the JSON body and as query params
    private fun announcementParams(session: IHTTPSession): Map<String, String> {
        // Query values are read first and JSON body keys then overwrite them. Example: ?volume=50
        // with body {"volume":80} gives "80". Only POST bodies are read. A parse failure
        // propagates to the caller, which answers 400.
        val merged = mutableMapOf<String, String>()
        val body = if (session.method == Method.POST) {
            val map = HashMap<String, String>()
            session.parseBody(map)
            map["postData"].orEmpty()
        } else ""
        session.parameters.forEach { (key, values) ->
            values.firstOrNull()?.let { merged[key] = it }
        }
        if (body.isNotBlank()) {
            val json = JSONObject(body)
            // optString turns numeric JSON values into text, so {"repeat":2} becomes "2".
            json.keys().forEach { key -> merged[key] = json.optString(key) }
        }
        return merged
    }

    private fun announcementJson(status: Response.Status, success: Boolean, message: String): Response {
        // On success the text goes under "message", on failure under "error", e.g.
        // {"success":false,"error":"Missing 'url' parameter"}.
        val body = JSONObject()
            .put("success", success)
            .put(if (success) "message" else "error", message)
            .toString()
        return newCorsResponse(status, "application/json", body)
    }

    // GET/POST /audio         (url)        -> play a sound from a URL
    // GET/POST /speak         (text)       -> Indonesian TTS announcement
    // GET/POST /audio/stop                  -> stop current audio
    private fun handleAnnouncementRequest(session: IHTTPSession, uri: String): Response {
        // Without a running service or player the request fails with 503 before the body is read.
        val player = serviceReference?.announcementPlayer
            ?: return announcementJson(Response.Status.SERVICE_UNAVAILABLE, false, "Service suara belum berjalan")

        val params = try {
            announcementParams(session)
        } catch (e: Exception) {
            return announcementJson(Response.Status.BAD_REQUEST, false, "Invalid request: ${e.message}")
        }

        // Both percentages are parsed for every route, but /audio/stop ignores them.
        val volume = AnnouncementPlayer.parsePercent(params["volume"])
        val systemVolume = AnnouncementPlayer.parsePercent(params["system_volume"])

        // Only /audio, /speak and /audio/stop reach this method, so the else branch is /speak.
        return when (uri) {
            "/audio/stop" -> {
                player.stop()
                announcementJson(Response.Status.OK, true, "Audio stopped")
            }

            "/audio" -> {
                // The URL is trimmed first. isPlayableUrl decides acceptance, and a rejected URL
                // gets the http/https message.
                val url = params["url"]?.trim().orEmpty()
                when {
                    url.isEmpty() -> announcementJson(
                        Response.Status.BAD_REQUEST, false,
                        "Missing 'url' parameter"
                    )
                    !AnnouncementPlayer.isPlayableUrl(url) -> announcementJson(
                        Response.Status.BAD_REQUEST, false,
                        "Only http/https URLs are supported"
                    )
                    else -> {
                        player.playUrl(url, volume, systemVolume)
                        announcementJson(Response.Status.OK, true, "Audio playing")
                    }
                }
            }

            else -> {
                val text = params["text"]?.trim().orEmpty()
                // A missing or non-integer repeat falls back to 1, e.g. "2x" gives 1. Any upper or
                // lower bound is left to speak.
                val repeat = params["repeat"]?.trim()?.toIntOrNull() ?: 1
                when {
                    text.isEmpty() -> announcementJson(
                        Response.Status.BAD_REQUEST, false,
                        "Missing 'text' parameter"
                    )
                    // Only an UNAVAILABLE status blocks speaking. Any other status goes on to
                    // speak.
                    player.speechStatus() == AnnouncementPlayer.SpeechStatus.UNAVAILABLE ->
                        announcementJson(
                            Response.Status.SERVICE_UNAVAILABLE, false,
                            "Text-to-speech bahasa Indonesia tidak tersedia di TV ini"
                        )
                    else -> {
                        player.speak(text, repeat, volume, systemVolume)
                        announcementJson(Response.Status.OK, true, "Speaking")
                    }
                }
            }
        }
    }

    // Add X-Screen and rental state headers so callers can detect screen/rental state
    private fun attachStatusHeaders(response: Response, lockingNow: Boolean = false): Response {
        val service = serviceReference
        if (service != null) {
            // lockingNow forces "locked" because the finish/stop popup is posted to the main
            // thread after this response is built, so the live service would still report the old
            // state.
            val state = when {
                lockingNow -> SCREEN_LOCKED
                !service.isScreenCovered -> SCREEN_CLEAR
                service.isScreenLocked() -> SCREEN_LOCKED
                else -> SCREEN_COVERED
            }
            // X-Screen is omitted when there is no service, but the rental headers are always
            // added.
            response.addHeader(SCREEN_HEADER, state)
        }
        // With lockingNow the rental state is reported as STATE_TERKUNCI, for the same timing
        // reason as the screen state.
        val rentalState = if (lockingNow) TvRentalManager.STATE_TERKUNCI else TvRentalManager.rentalState
        response.addHeader("X-Rental-State", rentalState)
        response.addHeader("X-Ends-At", TvRentalManager.toTabletTime(TvRentalManager.endsAt).toString())
        response.addHeader("X-Remaining-Ms", TvRentalManager.remainingMs.toString())
        return response
    }

    // GET /rental/pause, /rental/resume, /rental/stop, /rental/finish, /rental/sync, /rental/start
    // GET /rental?action=pause  (same action values)
    private fun handleRentalRequest(session: IHTTPSession, uri: String): Response {
        // The path suffix wins. Only an unrecognised /rental path falls back to ?action=, and an
        // unknown or empty action gives 400 at the end.
        val params = session.parameters
        val action = when (uri) {
            "/rental/pause" -> "pause"
            "/rental/resume" -> "resume"
            "/rental/stop" -> "stop"
            "/rental/finish" -> "finish"
            "/rental/sync" -> "sync"
            "/rental/start" -> "start"
            else -> params["action"]?.get(0).orEmpty()
        }
        // A missing duration becomes 0. An unparseable one becomes -1 from parseDuration and is
        // passed on as is.
        val durationParam = params["duration"]?.get(0).orEmpty()
        val durationMs = if (durationParam.isNotEmpty()) parseDuration(durationParam) else 0L
        // The tablet clock is adopted before ends_at is converted, so toLocalTime works with this
        // request's clock. A missing now is passed as 0.
        val tabletNow = params["now"]?.get(0)?.toLongOrNull() ?: 0L
        TvRentalManager.adoptTabletClock(tabletNow)
        val tvEndsAt = TvRentalManager.toLocalTime(params["ends_at"]?.get(0)?.toLongOrNull() ?: 0L)
        val text = params["text"]?.get(0).orEmpty()
        val color = params["color"]?.get(0) ?: "#00F0FF"
        val size = params["size"]?.get(0) ?: ""
        // pos is preferred over position when both are present.
        val position = params["pos"]?.get(0) ?: params["position"]?.get(0) ?: ""

        when (action) {
            "start" -> {
                val bill = RentalBill.from(paramGetter(params))
                TvRentalManager.startRental(durationMs, tvEndsAt, text, color, size, position, bill)
                val resp = JSONObject().apply {
                    put("status", "success"); put("action", "start"); put("rental_state", TvRentalManager.rentalState)
                }
                return attachStatusHeaders(newCorsResponse(Response.Status.OK, "application/json", resp.toString()))
            }
            "pause" -> {
                // A pause without text shows "Rental Sedang Berhenti".
                val pauseText = text.ifEmpty { "Rental Sedang Berhenti" }
                TvRentalManager.pauseRental(pauseText)
                val resp = JSONObject().apply {
                    put("status", "success"); put("action", "pause"); put("rental_state", TvRentalManager.rentalState)
                }
                return attachStatusHeaders(newCorsResponse(Response.Status.OK, "application/json", resp.toString()))
            }
            "resume" -> {
                TvRentalManager.resumeRental(tvEndsAt)
                val resp = JSONObject().apply {
                    put("status", "success"); put("action", "resume"); put("rental_state", TvRentalManager.rentalState)
                }
                return attachStatusHeaders(newCorsResponse(Response.Status.OK, "application/json", resp.toString()))
            }
            "sync" -> {
                // Only a positive converted end time re-anchors the rental. Otherwise the reply
                // reports success and nothing changes.
                if (tvEndsAt > 0) TvRentalManager.syncRentalTime(tvEndsAt)
                val resp = JSONObject().apply {
                    put("status", "success"); put("action", "sync"); put("rental_state", TvRentalManager.rentalState)
                }
                return attachStatusHeaders(newCorsResponse(Response.Status.OK, "application/json", resp.toString()))
            }
            "stop", "finish" -> {
                // finish and stop share this branch. finish always locks and falls back to
                // FINISH_TEXT. stop locks only with lock=1/true.
                val wasFinish = action == "finish"
                // Optional itemized bill — attached to the ending screen/popup
                val requestBill = RentalBill.from(paramGetter(params))
                // finishBill is called while the rental is still running, before stopRental.
                val bill = TvRentalManager.finishBill(requestBill)
                TvRentalManager.stopRental()
                val lockScreen = wasFinish || isLockValue(params["lock"]?.get(0))
                // A plain /rental/stop ends the rental without a popup. Example:
                // /rental/stop?lock=1 shows a locked "Rental selesai", and /rental/finish shows a
                // locked TERIMA KASIH.
                if (wasFinish || text.isNotEmpty() || lockScreen || requestBill != null) {
                    val displayText = text.ifEmpty { if (wasFinish) FINISH_TEXT else "Rental selesai" }
                    // The countdown is ended before the popup, but a titled message HUD is left in
                    // place.
                    CoroutineScope(Dispatchers.Main).launch {
                        // Replace any running countdown before showing the popup
                        endCountdown()
                        serviceReference?.showOffscreenText(displayText, lockScreen, bill = bill)
                    }
                }
                val resp = JSONObject().apply {
                    put("status", "success"); put("action", action)
                    // Reports STATE_TERKUNCI when locking, because the popup is not on screen yet
                    // when this reply is built.
                    put("rental_state", if (lockScreen) TvRentalManager.STATE_TERKUNCI else TvRentalManager.rentalState)
                    bill?.let { put("bill", it.toJson()) }
                }
                // lockScreen is passed as lockingNow so the headers match the rental_state in the
                // body.
                return attachStatusHeaders(newCorsResponse(Response.Status.OK, "application/json", resp.toString()), lockScreen)
            }
            else -> return newCorsResponse(Response.Status.BAD_REQUEST, "text/plain", "Unknown rental action: $action")
        }
    }

    // GET/POST /promo — running-text promo overlay (see PromoTicker)
    private fun handlePromoRequest(session: IHTTPSession, method: Method, uri: String): Response {
        // Promo needs the service, and without it the reply is a 503 JSON error.
        val service = serviceReference ?: return newCorsResponse(
            Response.Status.SERVICE_UNAVAILABLE, "application/json",
            """{"ok":false,"error":"TV Server is starting"}"""
        )
        val response = if (uri == "/promo/remove") {
            PromoTicker.remove(service)
        } else {
            // The reader is chosen by method. A malformed POST body returns 400 from the whole
            // method. An empty body is treated as {} and leads to a status query.
            val get: (String) -> String? = if (method == Method.POST) {
                try {
                    val map = HashMap<String, String>()
                    session.parseBody(map)
                    val body = map["postData"] ?: ""
                    val json = if (body.isBlank()) JSONObject() else JSONObject(body)
                    jsonGetter(json)
                } catch (e: Exception) {
                    return newCorsResponse(
                        Response.Status.BAD_REQUEST, "application/json",
                        JSONObject().put("ok", false).put("error", "JSON tidak valid: ${e.message}").toString()
                    )
                }
            } else {
                paramGetter(session.parameters)
            }
            // Only keys in PromoTicker.KEYS are forwarded. Through GET an empty value such as
            // label= is forwarded as "", but through POST JSON an empty string is dropped by
            // jsonGetter.
            val input = mutableMapOf<String, String>()
            for (key in PromoTicker.KEYS) {
                val value = get(key) ?: continue
                input[key] = value
            }
            // GET /promo with no text = status query
            if (input.containsKey("text")) PromoTicker.show(service, input)
            else PromoTicker.status(service)
        }
        // The HTTP status follows the result's "ok" field, and a missing field counts as false
        // (400).
        val ok = response.optBoolean("ok", false)
        return newCorsResponse(
            if (ok) Response.Status.OK else Response.Status.BAD_REQUEST,
            "application/json", response.toString()
        )
    }

    // GET/POST /shop — shop profile shown on the lock screen.
    // Query params or JSON body: name, type (rental/karaoke), tagline, label, footer, color,
    // mute, logo (URL or data:image base64), hud_size, hud_pos,
    // bill_seconds (lama tagihan tampil di layar kunci, dalam detik).
    // No params = returns the current profile. preview=1 shows a quick preview
    // (add bill=1 to preview the bill card too).
    private fun handleShopRequest(session: IHTTPSession, method: Method): Response {
        // Same service requirement and 503 reply as /promo.
        val service = serviceReference ?: return newCorsResponse(
            Response.Status.SERVICE_UNAVAILABLE, "application/json",
            """{"ok":false,"error":"TV Server is starting"}"""
        )
        val input = mutableMapOf<String, String>()
        val get: (String) -> String? = if (method == Method.POST) {
            try {
                val map = HashMap<String, String>()
                session.parseBody(map)
                val body = map["postData"] ?: ""
                val json = if (body.isBlank()) JSONObject() else JSONObject(body)
                jsonGetter(json)
            } catch (e: Exception) {
                return newCorsResponse(
                    Response.Status.BAD_REQUEST, "application/json",
                    JSONObject().put("ok", false).put("error", "JSON tidak valid: ${e.message}").toString()
                )
            }
        } else {
            paramGetter(session.parameters)
        }
        // Only keys in ShopProfile.KEYS are collected, so preview and bill never reach the profile
        // update.
        for (key in ShopProfile.KEYS) {
            get(key)?.let { input[key] = it }
        }
        // No fields -> just return the current profile
        val response = if (input.isEmpty()) ShopProfile.toJson(service)
                       else ShopProfile.update(service, input)
        // With no recognised fields the current profile is returned. The status follows its "ok"
        // field, as in /promo.
        val ok = response.optBoolean("ok", false)
        // The preview runs only after an ok result. preview=1 or preview=true qualifies.
        if (ok && isLockValue(get("preview"))) {
            // Lock-screen preview on the UI thread; the result is reported back.
            // bill=1 previews the bill card too.
            val previewBill = isLockValue(get("bill"))
            // The preview must run on the main thread, so it is posted as a FutureTask and this
            // server thread waits up to 3 s. On timeout or error the reply carries "gagal: ..."
            // instead of the result, and the posted task may still run later.
            val future = FutureTask { service.previewLockScreen(previewBill) }
            Handler(Looper.getMainLooper()).post(future)
            val previewResult = try {
                future.get(3, TimeUnit.SECONDS)
            } catch (e: Exception) {
                "gagal: ${e.message}"
            }
            response.put("preview", previewResult)
        }
        return newCorsResponse(
            if (ok) Response.Status.OK else Response.Status.BAD_REQUEST,
            "application/json", response.toString()
        )
    }

    // GET /timer
    // duration format: 30s, 1m, 1.5m, 90s
    // text: optional display text
    // color: optional hex color for text (default #00F0FF)
    // size: optional compact | small | large
    // pos: optional corner (tr/tl/bl/br)
    // title: optional message mode — tampil pesan `text` di pojok (judul `title`
    //   di atas, tanpa hitung mundur), hilang sendiri setelah `duration`.
    private fun handleTimerRequest(session: IHTTPSession): Response {
        // Only the first value of each query key is used.
        val params = session.parameters
        val durationStr = params["duration"]?.get(0)
        val text = params["text"]?.get(0) ?: ""
        val color = params["color"]?.get(0) ?: "#00F0FF"
        val size = params["size"]?.get(0) ?: ""
        // pos is preferred over position.
        val position = params["pos"]?.get(0) ?: params["position"]?.get(0) ?: ""
        // adopt the tablet clock so ends_at can be converted to local time
        val tabletNow = params["now"]?.get(0)?.toLongOrNull() ?: 0L
        // The clock is adopted before ends_at is converted, so the conversion uses this request's
        // tablet time.
        TvRentalManager.adoptTabletClock(tabletNow)
        val tvEndsAt = TvRentalManager.toLocalTime(params["ends_at"]?.get(0)?.toLongOrNull() ?: 0L)

        // sync=1: re-anchor a running sesi sewa without touching its text/bubble
        if (params["sync"]?.get(0) == "1" || params["sync"]?.get(0) == "true") {
            // sync with a usable ends_at returns here without touching text or HUD. Without one,
            // the request falls through to normal timer handling and may start a rental if a
            // duration is given.
            if (tvEndsAt > 0) {
                TvRentalManager.syncRentalTime(tvEndsAt)
                val resp = JSONObject().apply {
                    put("status", "success"); put("action", "sync"); put("ends_at", TvRentalManager.toTabletTime(tvEndsAt))
                }
                return attachStatusHeaders(newCorsResponse(Response.Status.OK, "application/json", resp.toString()))
            }
        }

        // title = bubble-message mode: pesan tanpa hitung mundur, hilang sendiri setelah durasi
        val messageTitle = params["title"]?.get(0)?.trim()?.takeIf { it.isNotEmpty() }

        // duration optional when tvEndsAt supplied (sesi terjadwal)
        if (!durationStr.isNullOrEmpty() || tvEndsAt > 0) {
            try {
                // An explicit duration wins. Otherwise the remaining time to ends_at is used,
                // floored at 0. Example: ends_at 90 s ahead gives 90000.
                val durationMs = if (!durationStr.isNullOrEmpty()) parseDuration(durationStr)
                                 else maxOf(0L, tvEndsAt - System.currentTimeMillis())
                // A positive duration or any positive end time is accepted. "abc" (-1) or "0s" (0)
                // with no ends_at gives the invalid-format 400.
                if (durationMs > 0 || tvEndsAt > 0) {
                    // A non-blank title selects message mode. It shows a HUD for the duration and
                    // does not touch the rental state.
                    if (messageTitle != null) {
                        // Message bubble (bukan hitung mundur) — auto-hilang setelah durasi.
                        // Tidak ada stopRental: ini tidak mengubah status sewa.
                        CoroutineScope(Dispatchers.Main).launch {
                            startTimer(durationMs, text, color, size, position, messageTitle)
                        }
                        return attachStatusHeaders(newCorsResponse(Response.Status.OK, "text/plain", "Message timer started for $durationStr with text: $text"))
                    }
                    // Sesi sewa — delegate to TvRentalManager
                    val bill = RentalBill.from(paramGetter(params))
                    // Without a title the request starts a rental through TvRentalManager. This
                    // class then shows no HUD itself.
                    TvRentalManager.startRental(durationMs, tvEndsAt, text, color, size, position, bill)
                    return attachStatusHeaders(newCorsResponse(Response.Status.OK, "text/plain", "Rental timer started for ${durationStr ?: "${durationMs}ms"} with text: $text"))
                } else {
                    return newCorsResponse(Response.Status.BAD_REQUEST, "text/plain", "Invalid duration format. Use format like '30s', '1m', '1.5m', etc.")
                }
            } catch (e: Exception) {
                // Exceptions from parsing or from startRental become a 400 with the exception
                // message.
                return newCorsResponse(Response.Status.BAD_REQUEST, "text/plain", "Error parsing duration: ${e.message}")
            }
        }
        // Reached when neither duration nor a positive ends_at was given.
        return newCorsResponse(Response.Status.BAD_REQUEST, "text/plain", "Missing 'duration' parameter (e.g., '1m' for 1 minute)")
    }

    // GET/POST /sleep
    // delay: optional delay before sleep (e.g., '30s', '1m')
    private fun handleSleepRequest(session: IHTTPSession): Response {
        val params = session.parameters
        val delayStr = params["delay"]?.get(0)

        if (!delayStr.isNullOrEmpty()) {
            try {
                // The delay must be positive. "0" and "-5" give -1 and "0s" gives 0, and each of
                // these gets a 400.
                val delayMs = parseDuration(delayStr)
                if (delayMs > 0) {
                    CoroutineScope(Dispatchers.Main).launch {
                        // A notice is shown first, then any earlier delayed sleep is replaced, so
                        // only the latest delay counts. The 1 s tick does nothing and only
                        // onFinish matters.
                        textDisplayCallback("TV akan dimatikan dalam $delayStr", false, null)
                        sleepTimer?.cancel()
                        sleepTimer = object : CountDownTimer(delayMs, 1000) {
                            override fun onTick(millisUntilFinished: Long) {
                                // nothing to update per tick
                            }

                            override fun onFinish() {
                                sleepTV()
                            }
                        }.start()
                    }
                    return newCorsResponse(Response.Status.OK, "text/plain", "TV akan dimatikan dalam $delayStr")
                } else {
                    return newCorsResponse(Response.Status.BAD_REQUEST, "text/plain", "Invalid delay format. Use format like '30s', '1m', '1.5m', etc.")
                }
            } catch (e: Exception) {
                return newCorsResponse(Response.Status.BAD_REQUEST, "text/plain", "Error parsing delay: ${e.message}")
            }
        } else {
            // Sleep immediately
            CoroutineScope(Dispatchers.Main).launch {
                // Immediate sleep. sleepTV also cancels any pending delayed sleep.
                sleepTV()
            }
            return newCorsResponse(Response.Status.OK, "text/plain", "TV akan dimatikan")
        }
    }

    // GET/POST /wakeup
    private fun handleWakeupRequest(session: IHTTPSession): Response {
        // The wake runs on the main thread after the response is sent, so the reply does not
        // confirm the TV woke.
        CoroutineScope(Dispatchers.Main).launch {
            wakeupTV()
        }
        return newCorsResponse(Response.Status.OK, "text/plain", "TV akan dihidupkan")
    }

    // Eksekusi sleep TV sekarang (dipanggil saat countdown /sleep habis).
    internal fun sleepTV() {
        // Cancelling here lets an immediate /sleep override a pending delayed one. When called
        // from that timer's own onFinish, the cancel does nothing.
        sleepTimer?.cancel()
        textDisplayCallback("TV akan dimatikan sekarang", false, null)
        // Prefer NonSystemTvPower
        nonSystemTvPower?.let {
            it.sleepTV()
        } ?: run {
            // Fallback: sleep key event, which leaves a TV that is already off as it is
            try {
                // The shell key event is the fallback when no power helper exists. Failures are
                // only printed, and the HTTP reply has already been sent.
                Runtime.getRuntime().exec("input keyevent 223")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun wakeupTV() {
        // Mirrors sleepTV, with the wake helper or the wake key event. No pending timer is
        // involved.
        textDisplayCallback("TV akan dihidupkan sekarang", false, null)
        // Prefer NonSystemTvPower
        nonSystemTvPower?.let {
            it.wakeTV()
        } ?: run {
            // Fallback: wakeup key event, which leaves a TV that is already on as it is
            try {
                Runtime.getRuntime().exec("input keyevent 224")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // GET /device-admin-status
    private fun handleDeviceAdminStatusRequest(): Response {
        return try {
            // Without a power helper the status is reported as inactive.
            val isActive = nonSystemTvPower?.isDeviceAdminActive() ?: false
            // The JSON is built from a string template. The message text depends only on isActive.
            val response = """
                {
                    "device_admin_active": $isActive,
                    "status": "${if (isActive) "active" else "inactive"}",
                    "message": "${if (isActive) "Device Admin aktif - lockNow() tersedia" else "Device Admin tidak aktif - perlu aktivasi manual"}"
                }
            """.trimIndent()
            newCorsResponse(Response.Status.OK, "application/json", response)
        } catch (e: Exception) {
            val errorResponse = """
                {
                    "error": "${e.message}",
                    "device_admin_active": false,
                    "status": "error"
                }
            """.trimIndent()
            newCorsResponse(Response.Status.INTERNAL_ERROR, "application/json", errorResponse)
        }
    }

    // Parse duration string to milliseconds
    // Supports: 30s, 1m, 1.5m, 90s, 1h, etc.
    private fun parseDuration(durationStr: String): Long {
        // Check if it's just a number (assume seconds)
        durationStr.trim().toLongOrNull()?.let {
            // A bare number means seconds: "45" gives 45000. Zero or negative, e.g. "0" or "-3",
            // gives -1.
            return if (it > 0) it * 1000 else -1
        }

        // Parse format like 1.5m, 30s, etc.
        val pattern = Pattern.compile("^(\\d+(\\.\\d+)?)([smh])$")
        val matcher = pattern.matcher(durationStr.trim())

        if (matcher.matches()) {
            val value = matcher.group(1)?.toDoubleOrNull() ?: return -1
            val unit = matcher.group(3) ?: return -1

            val multiplier = when (unit) {
                "s" -> 1
                "m" -> 60
                "h" -> 3600
                else -> return -1
            }
            // The result is truncated to whole milliseconds, so "0.0005s" gives 0.
            return (value * multiplier * 1000).toLong()
        }
        
        return -1 // Invalid format
    }

    /**
     * Callers invoke this on the main thread because it creates views and a CountDownTimer. With a
     * title it shows a self-dismissing message. Without one it shows a countdown that calls
     * lockScreenTimeUp when it reaches zero.
     */
    private fun startTimer(
        durationMs: Long,
        displayText: String,
        colorHex: String = "#00F0FF",
        sizeParam: String = "",
        positionParam: String = "",
        title: String? = null
    ) {
        // Clearing first keeps a single HUD and resets isTimerMessage, which is set again below.
        removeTimer()  // defensive: hapus HUD lama sebelum HUD baru ditambahkan

        // If the service, window manager or inflater is missing, the method returns after the old
        // HUD is already gone. No new HUD or CountDownTimer exists, so no time-up handling
        // follows.
        val service = serviceReference ?: return
        timerWindowManager = service.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        if (timerWindowManager == null) return

        val inflater = service.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return
        // Inflated without a parent. Its layout params come from addView below.
        timerView = inflater.inflate(R.layout.timer_with_text_layout, null)

        // The views are looked up with ?., so a missing id skips that styling step instead of
        // failing.
        val container  = timerView?.findViewById<View>(R.id.timerContainer)
        val timeHeader = timerView?.findViewById<TextView>(R.id.timerHeader)
        val timerText  = timerView?.findViewById<NeonTextView>(R.id.timerText)
        val displayTextView = timerView?.findViewById<TextView>(R.id.displayText)

        // HUD color follows colorHex (timer digits glow, header tint),
        // fallback to the default cyan if the color is invalid.
        val textColor = try {
            // Color.parseColor throws on strings such as "00F0FF" without a #, and the catch then
            // falls back to cyan.
            Color.parseColor(colorHex)
        } catch (e: Exception) {
            Color.parseColor("#00F0FF")
        }
        timerText?.setNeonGlowColor(textColor)
        timeHeader?.setTextColor(textColor)

        // Set display text jika ada
        if (displayText.isNotEmpty()) {
            // Empty text hides the line completely, so the HUD shrinks to the clock.
            displayTextView?.visibility = View.VISIBLE
            displayTextView?.text = displayText
        } else {
            displayTextView?.visibility = View.GONE
        }

        // Message mode (/timer&title=): header shows the message title, no countdown.
        val hasTitle = !title.isNullOrEmpty()
        // Set before the HUD is shown. endCountdown reads it to decide whether to spare this HUD.
        isTimerMessage = hasTitle
        if (hasTitle) {
            timeHeader?.text = title
            // In message mode the header shows the title and the digits are hidden. onTick below
            // also skips writing them.
            timerText?.visibility = View.GONE
            displayTextView?.setTextColor(Color.WHITE)
        }

        timerView?.let { TimerHud.style(it, sizeParam, hasTitle) }
        val windowMargin = TimerHud.margin(service)
        // Android O and newer requires TYPE_APPLICATION_OVERLAY for app overlays, and older
        // versions use TYPE_SYSTEM_ALERT. FLAG_NOT_FOCUSABLE leaves key input to the app
        // underneath.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            android.graphics.PixelFormat.TRANSLUCENT
        )

        // The stored corner lets refitTimerWindow recompute the offset later. Values other than
        // tr, tl or bl fall to the bottom-right branch.
        val corner = TimerHud.position(service, positionParam)
        timerCorner = corner

        val topMargin = TimerHud.offsetY(service, corner)
        // Every corner uses the same x and y. Gravity only chooses which screen edges those
        // offsets are measured from.
        when (corner) {
            "tr" -> { params.gravity = Gravity.END or Gravity.TOP
                params.x = windowMargin; params.y = topMargin }
            "tl" -> { params.gravity = Gravity.START or Gravity.TOP
                params.x = windowMargin; params.y = topMargin }
            "bl" -> { params.gravity = Gravity.START or Gravity.BOTTOM
                params.x = windowMargin; params.y = topMargin }
            else -> { params.gravity = Gravity.END or Gravity.BOTTOM
                params.x = windowMargin; params.y = topMargin }
        }

        timerWindowManager?.addView(timerView, params)

        // Start neon animation on timer text (hanya untuk hitung mundur;
        // pesan berheader judul tanpa jam → tanpa animasi)
        if (!hasTitle) timerText?.startNeonAnimation(false)

        // Animate entry (slide up + fade in + scale)
        timerView?.apply {
            // The HUD starts transparent, 40 px lower and at 85 % size, then animates to its
            // resting state in 400 ms with a slight overshoot.
            alpha = 0f
            translationY = 40f
            scaleX = 0.85f
            scaleY = 0.85f
            animate()
                .alpha(1f)
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(400)
                .setInterpolator(OvershootInterpolator(1.2f))
                .start()
        }

        // A local flag captured by the timer object, so the final-stretch effect fires only once
        // per HUD.
        var animTriggered = false
        countDownTimer = object : CountDownTimer(durationMs, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                if (!hasTitle) {
                    timerText?.text = TimerHud.formatTimerText(millisUntilFinished)
                }

                // The first tick at or below 11 s starts the urgent neon effect and enlarges the
                // container to 108 %. A 5 s timer triggers on its first tick, a 60 s timer near 11
                // s left.
                if (millisUntilFinished <= 11000 && !animTriggered) {
                    animTriggered = true
                    if (!hasTitle) timerText?.startNeonAnimation(true)
                    container?.apply {
                        animate()
                            .scaleX(1.08f)
                            .scaleY(1.08f)
                            .setDuration(300)
                            .setInterpolator(android.view.animation.AccelerateDecelerateInterpolator())
                            .start()
                    }
                }
            }

            override fun onFinish() {
                // Time-expired handling only for a real countdown; a message just disappears
                if (!hasTitle) TvRentalManager.lockScreenTimeUp()
                // Removes the HUD once the time is up.
                removeTimer()
            }
        }.start()
    }

    /**
     * The timer is cancelled and the flag reset before the view is detached. timerView is cleared
     * before the fade starts so a following startTimer can install a new HUD while the old one
     * fades. timerWindowManager is kept, so a second call returns early because the view is null.
     */
    internal fun removeTimer() {
        countDownTimer?.cancel()
        countDownTimer = null
        isTimerMessage = false
        val view = timerView
        val wm = timerWindowManager
        if (wm == null || view == null) return
        timerView = null
        // Animate exit before removing
        try {
            // The view fades down and shrinks over 250 ms and is removed in the end action.
            // Removal errors, such as an already detached view, are ignored.
            view.animate()
                .alpha(0f)
                .translationY(50f)
                .scaleX(0.8f)
                .scaleY(0.8f)
                .setDuration(250)
                .withEndAction {
                    try { wm.removeView(view) } catch (e: Exception) { }
                }
                .start()
        } catch (e: Exception) {
            // If the animation cannot be started, the view is removed at once.
            try { wm.removeView(view) } catch (e: Exception) { }
        }
    }

    override fun stop() {
        // The HUD and any pending delayed sleep are cleared before the server stops, so no timer
        // fires after the server is gone.
        removeTimer()
        sleepTimer?.cancel()
        sleepTimer = null
        super.stop()
    }

    // Re-apply the vertical offset of the live timer HUD for its corner.
    fun refitTimerWindow() {
        // Does nothing when no HUD is shown, the service is missing, or the view has no window
        // layout params yet.
        val view = timerView ?: return
        val service = serviceReference ?: return
        val lp = view.layoutParams as? WindowManager.LayoutParams ?: return
        // Only the vertical offset is updated; X/gravity untouched.
        val wantY = TimerHud.offsetY(service, timerCorner)
        // Skips the window update when the offset is unchanged.
        if (lp.y == wantY) return
        lp.y = wantY
        try {
            timerWindowManager?.updateViewLayout(view, lp)
        } catch (e: Exception) {
            // view detached mid-update — ignore
        }
    }

    // Helper method to start timer from outside
    fun startTimerFromService(durationStr: String, displayText: String, title: String? = null) {
        // Follows the same split as /timer. Without a title it starts a rental with no end time
        // (0L). With a title it shows a message HUD. An invalid or non-positive duration is
        // silently ignored.
        try {
            val durationMs = parseDuration(durationStr)
            if (durationMs > 0) {
                val messageTitle = title?.trim()?.takeIf { it.isNotEmpty() }
                if (messageTitle == null) {
                    // Tanpa judul: jalankan sesi sewa lewat TvRentalManager
                    TvRentalManager.startRental(durationMs, 0L, displayText)
                } else {
                    // Message with title — auto-vanishing, no rental running
                    CoroutineScope(Dispatchers.Main).launch {
                        startTimer(durationMs, displayText, title = messageTitle)
                    }
                }
            }
        } catch (e: Exception) {
            // ignore
        }
    }

    // Helper to remove timer from outside
    fun removeTimerFromService() {
        try {
            // Any exception from removing the view is swallowed here.
            removeTimer()
        } catch (e: Exception) {
            // ignore
        }
    }

    // Ends the countdown HUD on the main thread, for callers outside the server
    fun endCountdownFromService() {
        // Posted to the main thread because endCountdown may touch the HUD views.
        CoroutineScope(Dispatchers.Main).launch {
            endCountdown()
        }
    }

    // Expose parseDuration for service
    fun parseDurationPublic(durationStr: String): Long {
        // Same rules as parseDuration: seconds for bare numbers, -1 for invalid input.
        return parseDuration(durationStr)
    }
    
    // helper untuk parse WelcomeData dari JSON
    private fun parseWelcomeDataFromJson(json: JSONObject): WelcomeData {
        // Each field takes the first alias whose value is non-empty. A present but empty key falls
        // through, so {"title":"","text":"Halo"} gives the title Halo.
        val title = when {
            json.has("title") && json.optString("title").isNotEmpty() -> json.optString("title")
            json.has("text") && json.optString("text").isNotEmpty() -> json.optString("text")
            else -> "SELAMAT DATANG"
        }
        val subtitle = json.optString("subtitle", "")
        val message = when {
            json.has("message") && json.optString("message").isNotEmpty() -> json.optString("message")
            json.has("pesan") && json.optString("pesan").isNotEmpty() -> json.optString("pesan")
            else -> ""
        }
        val footer = json.optString("footer", "")
        val style = when {
            json.has("style") && json.optString("style").isNotEmpty() -> json.optString("style")
            json.has("mode") && json.optString("mode").isNotEmpty() -> json.optString("mode")
            else -> "3d"
        }
        val anim = when {
            json.has("anim") && json.optString("anim").isNotEmpty() -> json.optString("anim")
            json.has("animation") && json.optString("animation").isNotEmpty() -> json.optString("animation")
            else -> "rise"
        }
        // optString returns the fallback only for a missing key, so an explicit "image_anim":""
        // stays "".
        val imageAnim = json.optString("image_anim", "pulse")
        val color = when {
            json.has("color") && json.optString("color").isNotEmpty() -> json.optString("color")
            json.has("primary_color") && json.optString("primary_color").isNotEmpty() -> json.optString("primary_color")
            json.has("warna") && json.optString("warna").isNotEmpty() -> json.optString("warna")
            else -> "#00F0FF"
        }
        val secondaryColor = when {
            json.has("secondary_color") && json.optString("secondary_color").isNotEmpty() -> json.optString("secondary_color")
            json.has("accent_color") && json.optString("accent_color").isNotEmpty() -> json.optString("accent_color")
            else -> "#FF007F"
        }
        val background = when {
            json.has("bg_color") && json.optString("bg_color").isNotEmpty() -> json.optString("bg_color")
            json.has("background") && json.optString("background").isNotEmpty() -> json.optString("background")
            else -> "#080814"
        }
        // Duration stays a string such as "10s". It is not parsed here and is only passed on in
        // WelcomeData.
        val duration = when {
            json.has("duration") && json.optString("duration").isNotEmpty() -> json.optString("duration")
            json.has("durasi") && json.optString("durasi").isNotEmpty() -> json.optString("durasi")
            else -> "5s"
        }
        val imageUrl = when {
            json.has("image_url") && json.optString("image_url").isNotEmpty() -> json.optString("image_url")
            json.has("url") && json.optString("url").isNotEmpty() -> json.optString("url")
            json.has("logo") && json.optString("logo").isNotEmpty() -> json.optString("logo")
            else -> ""
        }
        val bgImageUrl = when {
            json.has("bg_image_url") && json.optString("bg_image_url").isNotEmpty() -> json.optString("bg_image_url")
            json.has("bg_image") && json.optString("bg_image").isNotEmpty() -> json.optString("bg_image")
            json.has("bg_url") && json.optString("bg_url").isNotEmpty() -> json.optString("bg_url")
            else -> ""
        }
        val header = when {
            json.has("header") && json.optString("header").isNotEmpty() -> json.optString("header")
            json.has("rental_name") && json.optString("rental_name").isNotEmpty() -> json.optString("rental_name")
            json.has("badge") && json.optString("badge").isNotEmpty() -> json.optString("badge")
            else -> ""
        }
        val greeting = json.optString("greeting", "")
        // WelcomeData is built positionally, so the argument order must match its constructor.
        return WelcomeData(title, subtitle, message, footer, style, color, secondaryColor, background, duration, imageUrl, anim, imageAnim, bgImageUrl, header, greeting)
    }

    // helper untuk parse WelcomeData dari query parameters
    private fun parseWelcomeDataFromParams(params: Map<String, List<String>>): WelcomeData {
        // Unlike the JSON path, ?: falls through only on a missing key. ?title=&text=Halo gives an
        // empty title, not Halo.
        val title = params["title"]?.getOrNull(0) ?: params["text"]?.getOrNull(0) ?: "SELAMAT DATANG"
        val subtitle = params["subtitle"]?.getOrNull(0) ?: ""
        val message = params["message"]?.getOrNull(0) ?: params["pesan"]?.getOrNull(0) ?: ""
        val footer = params["footer"]?.getOrNull(0) ?: ""
        val style = params["style"]?.getOrNull(0) ?: params["mode"]?.getOrNull(0) ?: "3d"
        val anim = params["anim"]?.getOrNull(0) ?: params["animation"]?.getOrNull(0) ?: "rise"
        val imageAnim = params["image_anim"]?.getOrNull(0) ?: "pulse"
        val color = params["color"]?.getOrNull(0) ?: params["primary_color"]?.getOrNull(0) ?: params["warna"]?.getOrNull(0) ?: "#00F0FF"
        val secondaryColor = params["secondary_color"]?.getOrNull(0) ?: params["accent_color"]?.getOrNull(0) ?: "#FF007F"
        val background = params["bg_color"]?.getOrNull(0) ?: params["background"]?.getOrNull(0) ?: "#080814"
        val duration = params["duration"]?.getOrNull(0) ?: params["durasi"]?.getOrNull(0) ?: "5s"
        val imageUrl = params["image_url"]?.getOrNull(0) ?: params["url"]?.getOrNull(0) ?: params["logo"]?.getOrNull(0) ?: ""
        val bgImageUrl = params["bg_image_url"]?.getOrNull(0) ?: params["bg_image"]?.getOrNull(0) ?: params["bg_url"]?.getOrNull(0) ?: ""
        val header = params["header"]?.getOrNull(0) ?: params["rental_name"]?.getOrNull(0) ?: params["badge"]?.getOrNull(0) ?: ""
        // The sapaan alias for greeting is accepted only in query parameters, not in JSON.
        val greeting = params["greeting"]?.getOrNull(0) ?: params["sapaan"]?.getOrNull(0) ?: ""
        return WelcomeData(title, subtitle, message, footer, style, color, secondaryColor, background, duration, imageUrl, anim, imageAnim, bgImageUrl, header, greeting)
    }

    /**
     * Screen-state strings shared by GET /status and the X-Screen header, plus the default text
     * for /rental/finish.
     */
    companion object {
        // Teks layar terkunci bawaan saat /finish tanpa text
        const val FINISH_TEXT = "TERIMA KASIH"
        // Status layar yang dilaporkan GET /status dan header X-Screen
        const val SCREEN_CLEAR = "clear"      // layar bebas halangan
        const val SCREEN_LOCKED = "locked"    // layar kunci (teks lock=1) tampil
        const val SCREEN_COVERED = "covered"  // popup fullscreen lain tampil
        const val SCREEN_HEADER = "X-Screen"
    }
}
