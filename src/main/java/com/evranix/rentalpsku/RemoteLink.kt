package com.evranix.rentalpsku

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps ONE outbound WebSocket to the relay. Every `cmd` frame is executed
 * against the local HTTP routes ([LocalCommand.run]) and the whole response
 * is sent back as a `result` frame.
 *
 * Pairing between a cashier app and this TV goes through the relay. While the
 * pairing screen is visible and a pairing window is open ([unlock], up to
 * [PIN_UNLOCK_MS]), the relay hands the TV a 6-digit code; a cashier app that
 * claims it is handed the remote id + key. When the claim asks for
 * confirmation, the owner answers on the TV through the screen's
 * [PairConfirmer]. Outside a window pairing is refused.
 *
 * Threading: everything runs on our own HandlerThread; the OkHttp listeners
 * hop onto it before touching state. Relay commands run on [commandRunner].
 *
 * Persistent SharedPreferences, keys:
 *   remote_id    : 10-char Crockford-base32 code
 *   remote_key   : 20-char code the remote must present (sent to the relay only as a SHA-256 hash)
 *   remote_secret: bearer token for this TV's WebSocket connection
 *   relay_url    : ws(s) URL of the relay
 *   enabled      : connect when started (default true)
 *
 * Local owner PIN:
 *   owner_pin_salt/_hash : salt + SHA-256(salt:pin)
 *   owner_pin_fails      : consecutive wrong-PIN count (resets on a correct PIN)
 *   owner_pin_locked_until: wall-clock block deadline set after 5 wrong tries
 */
object RemoteLink {
    private const val TAG = "RemoteLink"
    const val ACTION_REMOTE_INFO = "com.evranix.rentalpsku.ACTION_REMOTE_INFO"
    const val ACTION_REMOTE_CONFIG = "com.evranix.rentalpsku.ACTION_REMOTE_CONFIG"

    private const val PREFS = "remote_prefs"
    private const val KEY_ID = "remote_id"
    private const val KEY_SECRET = "remote_secret"
    private const val KEY_KEY = "remote_key"
    private const val KEY_URL = "relay_url"
    private const val KEY_ENABLED = "enabled"

    private const val KEY_PIN_SALT = "owner_pin_salt"
    private const val KEY_PIN_HASH = "owner_pin_hash"
    private const val KEY_PIN_FAILS = "owner_pin_fails"
    private const val KEY_PIN_LOCKED_UNTIL = "owner_pin_locked_until"
    private const val PIN_FREE_TRIES = 5
    private const val PIN_LOCKOUT_MS = 15 * 60 * 1000L
    // Lockout deadline in the elapsedRealtime() clock, kept next to the persisted
    // wall-clock one; pinWaitMs() uses whichever ends later.
    @Volatile
    private var pinWaitUntilElapsed = 0L

    /** PIN bounds: 4-8 digits. */
    const val PIN_MIN = 4
    const val PIN_MAX = 8

    private const val PROTOCOL_VERSION = 1
    private const val PING_INTERVAL_S = 30L
    private const val MAX_FRAME_CHARS = 64_000

    /** Crockford base32: no I, L, O, U - readable, unambiguous. */
    private const val CROCKFORD = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    private val RETRY_DELAYS_MS = longArrayOf(2_000, 4_000, 8_000, 15_000, 30_000, 60_000)
    private const val REJECTED_RETRY_MS = 5 * 60_000L // relay refused us: back off
    private const val PAIR_RENEW_BEFORE_MS = 20_000L
    private const val PAIR_ASK_GAP_MS = 4_000L

    /** Extra commands refused for callers coming in over the relay. */
    private val REFUSED_COMMANDS: List<String> = listOf("remote")

    enum class State { OFF, CONNECTING, ONLINE, WAITING, REJECTED }

    // ── runtime state (read by the UI; @Volatile so a plain read is fine) ──
    @Volatile var state: State = State.OFF
        private set
    @Volatile var onlineSince: Long = 0L
        private set

    /** Last human-readable connection problem; cleared once online. */
    @Volatile var lastError: String? = null
        private set

    /** How long a pairing window stays open after [unlock]. */
    const val PIN_UNLOCK_MS = 10 * 60_000L

    /** How long the TV waits for the owner to approve a handover before auto-denying. */
    const val PAIR_CONFIRM_MS = 60_000L

    private var prefs: SharedPreferences? = null
    private var appContext: Context? = null
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    private var httpPort: () -> Int = { MainActivity.SERVER_PORT }

    // two daemon threads run relay commands off the socket thread
    private val commandRunner: ExecutorService = Executors.newFixedThreadPool(2) { r ->
        Thread(r, "remote-cmd").apply { isDaemon = true }
    }

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS) // websocket: the relay may stay quiet (PING still flows every PING_INTERVAL_S)
            .writeTimeout(15, TimeUnit.SECONDS)
            .pingInterval(PING_INTERVAL_S, TimeUnit.SECONDS)
            .build()
    }

    private var running = false
    private var socket: WebSocket? = null
    private var attempt = 0
    private var networkCallbackRegistered = false

    private val random = SecureRandom()

    // ---- lifecycle ------------------------------------------------------

    @Synchronized
    fun init(context: Context) {
        if (prefs != null) return
        appContext = context.applicationContext
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        ensureIdentity()
    }

    @Synchronized
    fun start(context: Context, port: () -> Int) {
        httpPort = port
        init(context)
        if (handler == null) {
            thread = HandlerThread("remote-link").apply { start() }
            handler = Handler(thread!!.looper)
        }
        registerNetworkCallback()
        post {
            running = true
            if (socket == null) {
                attempt = 0
                connectNow()
            }
        }
    }

    @Synchronized
    fun stop() {
        unregisterNetworkCallback()
        post {
            running = false
            handler?.removeCallbacksAndMessages(RETRY_TOKEN)
            closeSocket("service stopped")
            state = State.OFF
        }
    }

    /**
     * Called when settings change. Reconnects with the new values. Rotating the
     * key invalidates the old one at the relay.
     *
     * [pin]: null leaves the stored PIN alone, anything else must pass
     * [pinProblem]; [clearPin] removes the PIN. Why a PIN was refused comes back
     * as `pin_error`.
     */
    fun configure(context: Context, url: String?, enabled: Boolean?, rotateKey: Boolean, pin: String? = null, clearPin: Boolean = false): JSONObject {
        init(context)
        val p = prefs ?: return info(includeKey = true)
        var pinResult: String? = null
        when {
            clearPin -> setPin(null)
            pin != null -> when (val problem = pinProblem(pin.trim())) {
                null -> if (!isPin(pin.trim()) && !setPin(pin.trim())) pinResult = "PIN gagal disimpan"
                else -> pinResult = problem
            }
        }
        if (url != null || enabled != null || rotateKey) {
            val e = p.edit()
            if (url != null) {
                val clean = url.trim()
                if (clean.isEmpty()) e.remove(KEY_URL) else e.putString(KEY_URL, clean)
            }
            if (enabled != null) e.putBoolean(KEY_ENABLED, enabled)
            if (rotateKey) e.putString(KEY_KEY, randomCode(20))
            e.commit()

            post {
                handler?.removeCallbacksAndMessages(RETRY_TOKEN)
                closeSocket("settings changed")
                attempt = 0
                if (running) connectNow() else state = State.OFF
            }
        }
        return info(includeKey = true).also { answer ->
            pinResult?.let { answer.put("pin_error", it) }
        }
    }

    /** Link info; the key and the PIN salt/hash only when [includeKey]. */
    fun info(includeKey: Boolean): JSONObject {
        val p = prefs
        return JSONObject().apply {
            put("enabled", isEnabled())
            put("url", relayUrl())
            put("id", p?.getString(KEY_ID, "") ?: "")
            if (includeKey) {
                put("key", p?.getString(KEY_KEY, "") ?: "")
            }
            put("pin_set", hasPin())
            if (includeKey && hasPin()) {
                // salt + hash only, never the PIN
                put("pin_salt", p?.getString(KEY_PIN_SALT, "") ?: "")
                put("pin_hash", p?.getString(KEY_PIN_HASH, "") ?: "")
            }
            put("state", state.name.lowercase(Locale.ROOT))
            put("online_since", if (state == State.ONLINE) onlineSince else 0L)
            lastError?.let { put("error", it) }
        }
    }

    /**
     * The pairing screen reports when it is shown or hidden. Hiding it drops
     * the confirmer and closes any open pairing window.
     */
    fun pairingScreen(visible: Boolean, confirm: PairConfirmer?) {
        confirmer = if (visible) confirm else null
        pairWanted = visible
        if (!visible) {
            lockPairing()
        }
    }

    /**
     * The remote screen asks for a fresh pairing code right now (the refresh
     * button). Only acts inside an open window.
     */
    fun newPairCode() = post {
        if (isUnlocked) requestPairCode(force = true)
    }

    /** True while the pairing screen is visible and a pairing window is open. */
    val isUnlocked: Boolean get() = pairWanted && SystemClock.elapsedRealtime() < unlockedUntil

    @Volatile var unlockedUntil = 0L
        private set

    @Volatile var pairedName: String? = null
        private set

    @Volatile var pairedAt: Long = 0L
        private set

    /** Open the pairing window for [PIN_UNLOCK_MS]. */
    fun unlock() {
        unlockedUntil = SystemClock.elapsedRealtime() + PIN_UNLOCK_MS
        post {
            requestPairCode(force = true)
            handler?.removeCallbacksAndMessages(LOCK_TOKEN)
            handler?.postAtTime(Runnable { lockPairing() }, LOCK_TOKEN, SystemClock.uptimeMillis() + PIN_UNLOCK_MS)
        }
    }

    /** Close the window at once (timer, screen hidden, a claimed pairing). */
    fun lockPairing() {
        unlockedUntil = 0L
        pairCode = null
        pairCodeUntil = 0L
        post {
            handler?.removeCallbacksAndMessages(PAIR_TOKEN)
            handler?.removeCallbacksAndMessages(LOCK_TOKEN)
        }
    }

    /** Whether an owner PIN is set. */
    fun hasPin(): Boolean = !prefs?.getString(KEY_PIN_HASH, null).isNullOrEmpty()

    /** A valid PIN is 4-8 digits. */
    fun validPin(pin: String): Boolean = pin.length in PIN_MIN..PIN_MAX && pin.all { it in '0'..'9' }

    /**
     * What is wrong with a PIN being chosen, or null when it is one we accept.
     */
    fun pinProblem(pin: String): String? {
        if (!validPin(pin)) return "PIN harus $PIN_MIN-$PIN_MAX angka"
        // weak: all the same digit, or the whole PIN a run up or down
        for (index in pin.indices) {
            if (pin[index] == pin[0]) continue
            if ("0123456789".contains(pin) ||
                "9876543210".contains(pin)
            ) break
            return null
        }
        return "PIN terlalu mudah ditebak (angka sama semua atau berurutan): pilih PIN lain"
    }

    /** How long a wrong-PIN lockout still makes you wait, in ms (0 = none). */
    fun pinWaitMs(): Long {
        // whichever deadline ends LATER, so moving the wall clock back cannot
        // shorten the wait
        val persistent = (prefs?.getLong(KEY_PIN_LOCKED_UNTIL, 0L) ?: 0L) - System.currentTimeMillis()
        val fresh = maxOf(pinWaitUntilElapsed - SystemClock.elapsedRealtime(), 0L)
        return maxOf(persistent, fresh).coerceAtMost(PIN_LOCKOUT_MS)
    }

    /** Does this PIN match the stored salted SHA-256 hash? Does not touch the failure counter. */
    @Synchronized
    fun isPin(pin: String): Boolean {
        val p = prefs ?: return false
        val hash = p.getString(KEY_PIN_HASH, null)
        val salt = p.getString(KEY_PIN_SALT, null)
        if (hash.isNullOrEmpty() || salt.isNullOrEmpty() || !validPin(pin)) return false
        return sameHash(sha256("$salt:$pin"), hash)
    }

    /**
     * Outcome of checking a PIN: [PIN_FREE_TRIES] consecutive wrong tries lock
     * for [PIN_LOCKOUT_MS]. A correct PIN resets everything.
     */
    sealed class PinCheck {
        object NoPin : PinCheck()
        object Ok : PinCheck()
        data class Wait(val waitMs: Long) : PinCheck()
        data class Wrong(val triesLeft: Int, val waitMs: Long) : PinCheck()
    }

    @Synchronized
    fun checkPin(pin: String): PinCheck {
        val p = prefs ?: return PinCheck.NoPin
        val hash = p.getString(KEY_PIN_HASH, null)
        val salt = p.getString(KEY_PIN_SALT, null)
        if (hash.isNullOrEmpty() || salt.isNullOrEmpty()) return PinCheck.NoPin
        val wait = pinWaitMs()
        if (wait > 0) return PinCheck.Wait(wait)
        val ok = validPin(pin) && sameHash(sha256("$salt:$pin"), hash)
        if (ok) {
            p.edit().putInt(KEY_PIN_FAILS, 0).remove(KEY_PIN_LOCKED_UNTIL).commit()
            pinWaitUntilElapsed = 0L
            return PinCheck.Ok
        }
        val fails = p.getInt(KEY_PIN_FAILS, 0) + 1
        val edit = p.edit().putInt(KEY_PIN_FAILS, fails)
        val lock = if (fails >= PIN_FREE_TRIES) {
            val now = System.currentTimeMillis()
            edit.putLong(KEY_PIN_LOCKED_UNTIL, now + PIN_LOCKOUT_MS)
            pinWaitUntilElapsed = SystemClock.elapsedRealtime() + PIN_LOCKOUT_MS
            PIN_LOCKOUT_MS
        } else 0L
        edit.commit()
        return PinCheck.Wrong((PIN_FREE_TRIES - fails).coerceAtLeast(0), lock)
    }

    /**
     * Set or clear the owner PIN (null clears it). Returns false when prefs are
     * not ready or a PIN is being set that does not match our 4-8 digit rule.
     */
    @Synchronized
    fun setPin(pin: String?): Boolean {
        val p = prefs ?: return false
        if (pin != null && !validPin(pin)) return false
        val edit = p.edit()
            .putInt(KEY_PIN_FAILS, 0)
            .remove(KEY_PIN_LOCKED_UNTIL)
        if (pin == null) {
            edit.remove(KEY_PIN_HASH).remove(KEY_PIN_SALT)
        } else {
            val salt = randomHex(16)
            edit.putString(KEY_PIN_SALT, salt)
                .putString(KEY_PIN_HASH, sha256("$salt:$pin"))
        }
        edit.commit()
        pinWaitUntilElapsed = 0L
        lockPairing() // closes any open pairing window
        Log.i(TAG, if (pin == null) "Owner PIN removed" else "Owner PIN set")
        return true
    }

    /** Set the PIN only when none exists yet. */
    @Synchronized
    fun createPin(pin: String): Boolean = !hasPin() && setPin(pin)

    /** Group a relay code for the screen: 6582922594 -> 65829-22594. */
    fun group(code: String, size: Int = 5): String = code.chunked(size).joinToString("-")

    // ---- internals ------------------------------------------------------

    /** Read from prefs every time, so a changed toggle applies on the next connect. */
    private fun isEnabled(): Boolean = prefs?.getBoolean(KEY_ENABLED, true) ?: false

    private fun relayUrl(): String =
        prefs?.getString(KEY_URL, null)?.takeIf { it.isNotBlank() } ?: "wss://relay.example/tv"

    private fun post(block: () -> Unit) {
        handler?.post { block() }
    }

    private fun connectNow() {
        val h = handler ?: return
        h.removeCallbacksAndMessages(RETRY_TOKEN)
        if (!running || socket != null) return
        val rawUrl = relayUrl()
        if (!isEnabled() || rawUrl.isBlank()) {
            state = State.OFF
            lastError = if (rawUrl.isBlank()) "alamat relay belum diatur" else null
            return
        }
        val p = prefs ?: return
        val id = p.getString(KEY_ID, "") ?: ""
        val secret = p.getString(KEY_SECRET, "") ?: ""
        val key = p.getString(KEY_KEY, "") ?: ""

        val separator = if (rawUrl.contains('?')) '&' else '?'
        val url = "$rawUrl${separator}id=$id&v=$PROTOCOL_VERSION"
        val request = try {
            Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $secret")
                .header("X-TV-Id", id)
                .header("X-TV-Key-Hash", sha256(key))
                .header("X-TV-App", BuildConfig.VERSION_NAME)
                .build()
        } catch (e: IllegalArgumentException) {
            state = State.OFF
            lastError = "alamat relay salah: $rawUrl"
            return
        }

        state = State.CONNECTING
        Log.i(TAG, "Connecting to $rawUrl as $id")
        socket = client.newWebSocket(request, listener)
    }

    private fun closeSocket(reason: String) {
        socket?.let {
            try {
                it.close(1000, reason)
            } catch (_: Exception) {
            }
            it.cancel()
        }
        socket = null
    }

    private fun scheduleRetry(rejected: Boolean) {
        val h = handler ?: return
        if (!running || !isEnabled()) {
            // stopped, or switched off: no retry
            state = State.OFF
            return
        }
        val delayMs = if (rejected) {
            REJECTED_RETRY_MS
        } else {
            val base = RETRY_DELAYS_MS[attempt.coerceAtMost(RETRY_DELAYS_MS.size - 1)]
            base + (Math.random() * base * 0.3).toLong() // jitter
        }
        attempt++
        state = if (rejected) State.REJECTED else State.WAITING
        h.postAtTime(Runnable { connectNow() }, RETRY_TOKEN, SystemClock.uptimeMillis() + delayMs)
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            post {
                if (socket !== webSocket) return@post
                Log.i(TAG, "Connected to the relay")
                state = State.ONLINE
                lastError = null
                onlineSince = System.currentTimeMillis()
                attempt = 0
                webSocket.send(deviceInfo().toString())
                pairAskedAt = 0L
                requestPairCode(force = true)
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (text == "pong" || text == "ping") return // keepalive text frames
            if (text.length > MAX_FRAME_CHARS) return
            val msg = try {
                JSONObject(text)
            } catch (_: Exception) {
                return
            }
            when (msg.optString("type")) {
                "cmd" -> commandRunner.execute { runCommand(webSocket, msg) }
                "pair_code" -> post { onPairCode(webSocket, msg) }
                "pair_claim" -> post { onPairClaim(webSocket, msg) }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            post {
                if (socket !== webSocket) return@post
                socket = null
                Log.i(TAG, "Relay closed the connection ($code $reason)")
                lastError = reason.ifBlank { "koneksi ditutup ($code)" }
                scheduleRetry(rejected = code == 4001 || code == 4009)
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            post {
                if (socket !== webSocket) return@post
                socket = null
                val httpCode = response?.code ?: 0
                val rejected = httpCode == 401 || httpCode == 403 || httpCode == 409
                lastError = when {
                    httpCode == 401 || httpCode == 403 -> "relay menolak TV ini (HTTP $httpCode)"
                    httpCode == 409 -> "ID remote dipakai TV lain"
                    t is SocketTimeoutException -> "relay tidak menjawab"
                    t is UnknownHostException -> "tidak ada internet / alamat relay tidak dikenal"
                    httpCode != 0 -> "HTTP $httpCode"
                    else -> t.message ?: t.javaClass.simpleName
                }
                Log.w(TAG, "Relay connection failed: $lastError")
                scheduleRetry(rejected)
            }
        }
    }

    // ---- CASHIER APP PAIRING --------------------------------------------

    /** The pairing screen registers here so the owner can approve a handover. */
    interface PairConfirmer {
        /** Ask the owner; call [answer] with the decision, from any thread. */
        fun ask(name: String, answer: (Boolean) -> Unit)

        /** The ask no longer applies (timed out); drop any dialog. */
        fun cancel()
    }

    @Volatile private var confirmer: PairConfirmer? = null
    /** Is the pairing screen visible? */
    @Volatile private var pairWanted = false
    /** Current pairing code from the relay and when it expires (elapsedRealtime). */
    @Volatile var pairCode: String? = null
        private set
    @Volatile var pairCodeUntil = 0L
        private set
    private var confirming = false

    // elapsedRealtime of the last pair_new we sent, to space the asks out
    private var pairAskedAt = 0L

    private val RETRY_TOKEN = Any()
    private val PAIR_TOKEN = Any()
    private val CONFIRM_TOKEN = Any()
    private val LOCK_TOKEN = Any()

    private val PAIR_CODE_RE = Regex("\\d{6}")
    private val NAME_JUNK_RE = Regex("[\\p{Cntrl}<>]")

    /**
     * Ask the relay for a new pairing code while the window is open and the
     * link is online. Without [force], only when the current code is about to
     * expire. Asks closer than [PAIR_ASK_GAP_MS] apart are deferred, not dropped.
     */
    private fun requestPairCode(force: Boolean) {
        val h = handler ?: return
        val sock = socket ?: return
        if (!isUnlocked || state != State.ONLINE) return
        val now = SystemClock.elapsedRealtime()
        if (!force && pairCode != null && pairCodeUntil - now > PAIR_RENEW_BEFORE_MS) return
        val gap = now - pairAskedAt
        if (gap < PAIR_ASK_GAP_MS) {
            h.removeCallbacksAndMessages(PAIR_TOKEN)
            h.postAtTime({ requestPairCode(force = true) }, PAIR_TOKEN, SystemClock.uptimeMillis() + (PAIR_ASK_GAP_MS - gap))
            return
        }
        pairAskedAt = now
        sock.send(JSONObject().put("type", "pair_new").toString())
    }

    private fun onPairCode(ws: WebSocket, msg: JSONObject) {
        if (socket !== ws || !isUnlocked) return
        val code = msg.optString("code")
        if (!code.matches(PAIR_CODE_RE)) return // a malformed code shows nothing
        val validForSeconds = msg.optLong("expires_in", 600L).coerceIn(30L, 3600L)
        pairCode = code
        pairCodeUntil = SystemClock.elapsedRealtime() + validForSeconds * 1000
        // renew the code before it expires
        val h = handler ?: return
        h.removeCallbacksAndMessages(PAIR_TOKEN)
        val wait = (validForSeconds * 1000 - PAIR_RENEW_BEFORE_MS).coerceAtLeast(1_000L)
        h.postAtTime({
            // no new code while the owner is being asked about the current one
            if (isUnlocked && !confirming) requestPairCode(force = true)
        }, PAIR_TOKEN, SystemClock.uptimeMillis() + wait)
    }

    /**
     * A cashier app claims the current code. The claim must arrive on the
     * current socket inside an open window with the live code. Without
     * `confirm` it is granted at once; with it the owner is asked on the TV
     * (auto-denied after [PAIR_CONFIRM_MS]). Only one ask runs at a time.
     */
    private fun onPairClaim(ws: WebSocket, msg: JSONObject) {
        val rid = msg.optString("rid")
        val code = msg.optString("code")
        val claimedName = msg.optString("name").replace(NAME_JUNK_RE, "").trim().take(40)
        val current = pairCode

        if (socket !== ws || !isUnlocked || current == null || code != current || SystemClock.elapsedRealtime() >= pairCodeUntil) {
            deny(ws, rid, reason = "wrong"); return
        }

        if (!msg.optBoolean("confirm")) {
            grant(ws, rid, claimedName); return
        }

        val ask = confirmer
        if (ask == null || confirming) {
            deny(ws, rid, reason = if (ask != null) "timeout" else "wrong"); return
        }
        val h = handler ?: return
        confirming = true
        var settled = false
        val settle = { allowed: Boolean, reason: String ->
            post {
                if (!settled) {
                    settled = true
                    confirming = false
                    h.removeCallbacksAndMessages(CONFIRM_TOKEN)
                    if (allowed && isUnlocked && pairCode == code) {
                        grant(ws, rid, claimedName)
                    } else {
                        deny(ws, rid, reason = if (allowed) "wrong" else reason)
                        // a declined code is out of play: show a fresh one
                        if (!allowed && pairCode == code) {
                            pairCode = null
                            pairCodeUntil = 0L
                            requestPairCode(force = true)
                        }
                    }
                }
            }
        }
        h.postAtTime({
            mainHandler.post { confirmer?.cancel() }
            settle(false, "timeout")
        }, CONFIRM_TOKEN, SystemClock.uptimeMillis() + PAIR_CONFIRM_MS)
        mainHandler.post {
            val screen = confirmer
            if (screen == null) settle(false, "timeout")
            else screen.ask(claimedName.ifEmpty { "Aplikasi kasir" }) { allowed -> settle(allowed, "denied") }
        }
    }

    private fun deny(ws: WebSocket, rid: String, reason: String) {
        ws.send(
            JSONObject()
                .put("type", "pair_no")
                .put("rid", rid)
                .put("reason", reason)
                .toString()
        )
    }

    /** Hand the remote id + key to the claiming app, then close the window. */
    private fun grant(ws: WebSocket, rid: String, appName: String) {
        ws.send(
            JSONObject()
                .put("type", "pair_ok")
                .put("rid", rid)
                .put("id", remoteId())
                .put("key", remoteKey())
                .toString()
        )
        Log.i(TAG, "Paired with a cashier app")
        pairedName = appName.ifEmpty { "aplikasi kasir" }
        pairedAt = System.currentTimeMillis()
        lockPairing()
    }

    private fun runCommand(ws: WebSocket, msg: JSONObject) {
        val rid = msg.optString("rid")
        val params = msg.optJSONObject("params") ?: JSONObject()
        val cmd = msg.optString("cmd").trim().lowercase(Locale.ROOT).trimStart('/')
        val result = JSONObject().put("type", "result").put("rid", rid).put("cmd", cmd)
        when (cmd) {
            "pin" -> ws.send(pinCommand(params, result).toString())
            else -> try {
                val r = LocalCommand.run(httpPort(), cmd, params, true, REFUSED_COMMANDS)
                result.put("ok", r.ok)
                if (r.status > 0) result.put("status", r.status)
                r.body?.let { result.put("body", it) }
                r.contentType?.let { result.put("content_type", it) }
                if (r.headers.isNotEmpty()) result.put("headers", JSONObject().apply { r.headers.forEach { (k, v) -> put(k, v) } })
                r.error?.let { result.put("error", it) }
                ws.send(result.toString())
            } catch (e: Exception) {
                result.put("ok", false).put("error", e.message ?: e.javaClass.simpleName)
                ws.send(result.toString())
            }
        }
    }

    /** Sets the owner PIN on behalf of a remote; answers "same" when it is already the PIN. */
    private fun pinCommand(params: JSONObject, result: JSONObject): JSONObject {
        val newPin = params.optString("pin").trim()
        val problem = pinProblem(newPin)
        if (problem != null) {
            return result.put("ok", false).put("status", 400).put("error", problem)
        }
        val outcome = if (isPin(newPin)) {
            "same"
        } else {
            if (!setPin(newPin)) return result.put("ok", false).put("status", 500).put("error", "PIN gagal disimpan")
            "set"
        }
        Log.i(TAG, "Owner PIN over the relay: $outcome")
        return result.put("ok", true).put("status", 200).put("content_type", "application/json")
            .put("body", JSONObject().put("ok", true).put("pin", outcome).toString())
    }

    fun deviceInfo(): JSONObject = JSONObject().apply {
        put("type", "info")
        put("app", BuildConfig.VERSION_NAME)
        put("model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        put("sdk", Build.VERSION.SDK_INT)
        put("lan_ip", localIp())
        put("ports", JSONArray(TvServerApplication.listeningPorts))
        put("ws_port", TvServerApplication.webSocketPort)
    }

    // ---- identity -------------------------------------------------------

    private fun ensureIdentity() {
        val p = prefs ?: return
        if (p.getString(KEY_ID, null).isNullOrEmpty() ||
            p.getString(KEY_SECRET, null).isNullOrEmpty() ||
            p.getString(KEY_KEY, null).isNullOrEmpty()
        ) {
            p.edit()
                .apply {
                    if (p.getString(KEY_ID, null).isNullOrEmpty()) putString(KEY_ID, randomCode(10))
                    if (p.getString(KEY_SECRET, null).isNullOrEmpty()) putString(KEY_SECRET, randomHex(32))
                    if (p.getString(KEY_KEY, null).isNullOrEmpty()) putString(KEY_KEY, randomCode(20))
                }
                .commit()
        }
    }

    fun remoteId(): String = prefs?.getString(KEY_ID, "") ?: ""
    fun remoteKey(): String = prefs?.getString(KEY_KEY, "") ?: ""

    private fun randomCode(len: Int): String = buildString(len) {
        repeat(len) { append(CROCKFORD[random.nextInt(CROCKFORD.length)]) }
    }

    private fun randomHex(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }
        .joinToString("") { "%02x".format(it) }

    fun sha256(s: String): String = MessageDigest.getInstance("SHA-256")
        .digest(s.toByteArray())
        .joinToString("") { "%02x".format(it) }

    private fun sameHash(a: String, b: String): Boolean {
        return MessageDigest.isEqual(a.toByteArray(), b.toByteArray())
    }

    /** First non-loopback IPv4 address, or "" when none. */
    private fun localIp(): String {
        return try {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .flatMap { Collections.list(it.inetAddresses) }
                .firstOrNull { !it.isLoopbackAddress && it.hostAddress?.contains(':') == false }
                ?.hostAddress ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    // ---- network changes ------------------------------------------------

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // a network came up: do not wait out the backoff, try now
            post {
                if (running && socket == null && isEnabled()) {
                    attempt = 0
                    connectNow()
                }
            }
        }
    }

    private fun registerNetworkCallback() {
        val cm = appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cm.registerDefaultNetworkCallback(networkCallback)
            } else {
                cm.registerNetworkCallback(
                    NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                    networkCallback
                )
            }
            networkCallbackRegistered = true
        } catch (e: Exception) {
            Log.w(TAG, "No network callback: ${e.message}")
        }
    }

    private fun unregisterNetworkCallback() {
        if (!networkCallbackRegistered) return
        val cm = appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        try {
            cm.unregisterNetworkCallback(networkCallback)
        } catch (_: Exception) {
        }
        networkCallbackRegistered = false
    }
}
