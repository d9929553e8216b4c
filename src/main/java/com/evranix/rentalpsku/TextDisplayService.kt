/*
 * The foreground service behind the app: it runs the HTTP control server (TextServer) and its
 * WebSocket twin, starts the rental manager and the remote link, and owns the one fullscreen
 * popup (text, lock screen, image or welcome splash) shown over whatever the TV is playing.
 */
package com.evranix.rentalpsku

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.net.NetworkInterface
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class TextDisplayService : Service() {

    val SERVER_PORTS = listOf(MainActivity.SERVER_PORT)
    val IMAGE_TIMEOUT_MS = 10_000

    var popupView: View? = null
    var previewView: View? = null
    var windowManager: WindowManager? = null
    var isPopupLocked = false
    var popupSwapAt = 0L
    var textServer: TextServer? = null
    var announcementPlayer: AnnouncementPlayer? = null
        private set
    private var webSocketServer: TextWebSocketServer? = null
    private var lockScreen: LockScreen? = null
    private val handler = Handler(Looper.getMainLooper())

    /** True while any popup covers the screen. */
    val isScreenCovered: Boolean get() = popupView != null

    fun isScreenLocked(): Boolean = popupView != null && isPopupLocked

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        startForeground(NOTIFICATION_ID, notification("TV Server berjalan"))
        announcementPlayer = AnnouncementPlayer(this)
        TvRentalManager.init(this)
        startServers()
    }

    private fun startServers() {
        val boundPort = Ref.IntRef().apply { element = SERVER_PORTS.first() }
        var error: String? = null
        try {
            val server = TextServer(
                boundPort.element,
                { text, lock, bill -> showOffscreenText(text, lock, bill) },
                { url -> showImage(url) },
                this,
                { data -> showWelcome(data) }
            )
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
            textServer = server
            TvServerApplication.serverInstance = server
            TvServerApplication.listeningPorts = listOf(boundPort.element)
            TvServerApplication.isServerRunning = true
        } catch (e: Exception) {
            error = e.message ?: e.javaClass.simpleName
            TvServerApplication.isServerRunning = false
        }
        try {
            val wsPort = boundPort.element + 2
            webSocketServer = TextWebSocketServer(wsPort, WebSocketServerProvider(this), BoundPortResolver(boundPort))
                .also { it.start(TextWebSocketServer.SOCKET_READ_TIMEOUT_MS, false) }
            TvServerApplication.webSocketPort = wsPort
        } catch (e: Exception) {
            TvServerApplication.webSocketPort = 0
        }
        RemoteLink.start(this, WebSocketPortResolver(this))
        sendBroadcast(Intent("com.evranix.rentalpsku.SERVER_STATUS").setPackage(packageName).apply {
            putExtra("server_status", error == null)
            putExtra("server_port", boundPort.element)
            error?.let { putExtra("server_error", it) }
        })
        if (error == null) StartTextServerMessageTask(this, localIp(), boundPort).execute()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.evranix.rentalpsku.ACTION_SHOW_TEXT" -> showOffscreenText(
                intent.getStringExtra("display_text") ?: "", intent.getBooleanExtra("lock", false))
            "com.evranix.rentalpsku.ACTION_REMOVE_TEXT" -> removeCurrentPopup()
            "com.evranix.rentalpsku.ACTION_SHOW_IMAGE" -> intent.getStringExtra("image_url")?.let { showImage(it) }
            "com.evranix.rentalpsku.ACTION_SHOW_TIMER" -> intent.getStringExtra("duration")?.let {
                textServer?.startTimerFromService(it, intent.getStringExtra("timer_text") ?: "", intent.getStringExtra("timer_title"))
            }
            "com.evranix.rentalpsku.ACTION_SHOW_WELCOME" -> showWelcome(WelcomeData(
                title = intent.getStringExtra("title") ?: "SELAMAT DATANG",
                subtitle = intent.getStringExtra("subtitle") ?: "",
                message = intent.getStringExtra("message") ?: "",
                style = intent.getStringExtra("style") ?: "3d",
                duration = intent.getStringExtra("duration") ?: "5s",
                header = intent.getStringExtra("header") ?: "",
                greeting = intent.getStringExtra("greeting") ?: ""
            ))
            "com.evranix.rentalpsku.ACTION_PLAY_AUDIO" -> intent.getStringExtra("url")?.let {
                if (AnnouncementPlayer.isPlayableUrl(it)) announcementPlayer?.playUrl(it,
                    AnnouncementPlayer.parsePercent(intent.getStringExtra("volume")), null)
            }
            "com.evranix.rentalpsku.ACTION_SPEAK" -> intent.getStringExtra("text")?.let {
                announcementPlayer?.speak(it, 1, null, null)
            }
            "com.evranix.rentalpsku.ACTION_ACTIVATE_LICENSE" -> intent.getStringExtra("license")?.let { activateLicense(it) }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        removePopup()
        textServer?.stop()
        webSocketServer?.stop()
        announcementPlayer?.stop()
        RemoteLink.stop()
        TvServerApplication.isServerRunning = false
        TvServerApplication.serverInstance = null
        TvServerApplication.listeningPorts = emptyList()
        if (instance === this) instance = null
        super.onDestroy()
    }

    /**
     * Sends [code] and this TV's device id to the activation server, as LicenseActivity does; the
     * key and device id are stored only when the server answers success, and the outcome is toasted.
     */
    private fun activateLicense(code: String) {
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        val deviceId = prefs.getString("device_id", null) ?: UUID.randomUUID().toString()
        CoroutineScope(Dispatchers.IO).launch {
            val outcome = try {
                val connection = postLicense(LICENSE_ACTIVATE_URL, code, deviceId)
                val toast = if (connection.responseCode == 200) {
                    val json = JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
                    if (json.getBoolean("success")) {
                        prefs.edit().putString("license_key", code).putString("device_id", deviceId).apply()
                        LicenseActivationSuccess(this@TextDisplayService)
                    } else {
                        LicenseMessageToast(this@TextDisplayService, json.getString("message"))
                    }
                } else {
                    val errorMsg = Ref.ObjectRef<String>().apply { element = "License activation failed" }
                    try {
                        val errJson = JSONObject(connection.errorStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
                        if (errJson.has("message")) errorMsg.element = errJson.getString("message")
                    } catch (ignored: Exception) { }
                    LicenseErrorToast(this@TextDisplayService, errorMsg)
                }
                connection.disconnect()
                toast
            } catch (e: Exception) {
                NetworkErrorToast(this@TextDisplayService, e)
            }
            handler.post(outcome)
        }
    }

    // ---- popups ---------------------------------------------------------

    fun showOffscreenText(text: String, isLocked: Boolean = false, bill: RentalBill? = null) =
        ShowOffscreenTextTask(this, null, isLocked, bill, text).execute()

    fun showOffscreenText(text: String, isLocked: Boolean, view: View?) =
        ShowOffscreenTextTask(this, view, isLocked, null, text).execute()

    /** A locked screen already showing [text] with no bill stays as it is. */
    fun keepLockScreen(text: String): Boolean =
        isScreenLocked() && lockScreen?.let { it.message == text && it.bill == null } == true

    fun showLockScreenNow(text: String, bill: RentalBill?): Boolean = try {
        val screen = LockScreen(this, text, bill)
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.addView(screen.view, overlayParams())
        windowManager = wm
        popupView = screen.view
        isPopupLocked = true
        lockScreen = screen
        screen.applyInsets()
        screen.start()
        PromoTicker.bringToFront()
        scheduleAudioCheck()
        true
    } catch (e: Exception) {
        false
    }

    /** Puts the bill on the lock screen for bill_seconds, then shows the same text without it. */
    fun startBillHold(bill: RentalBill?) {
        bill ?: return
        val shown = popupView
        val seconds = ShopProfile.toJson(this).optInt("bill_seconds", 60)
        if (seconds <= 0) return
        handler.postDelayed({
            if (popupView === shown) lockScreen?.let { showOffscreenText(it.message, true, shown) }
        }, seconds * 1000L)
    }

    fun previewLockScreen(withBill: Boolean): String {
        showOffscreenText("Contoh layar kunci", true, if (withBill) LockScreen.sampleBill() else null)
        previewView = popupView
        val shown = popupView ?: return "gagal"
        handler.postDelayed({ if (popupView === shown) removePopup() }, 12_000L)
        return "ok"
    }

    /** Mutes the TV while a locked popup is up, if the shop asks for it. */
    fun scheduleAudioCheck() {
        handler.post { TvAudio.setLocked(this, isScreenLocked()) }
    }

    fun removePopup() {
        lockScreen?.stop()
        lockScreen = null
        val view = popupView
        popupView = null
        previewView = null
        isPopupLocked = false
        if (view != null) try { windowManager?.removeView(view) } catch (e: Exception) { }
        scheduleAudioCheck()
    }

    fun removeCurrentPopup() = removePopup()

    private fun showImage(url: String) {
        removePopup()
        val view = LayoutInflater.from(this).inflate(R.layout.image_display_layout, null)
        val image = view.findViewById<ImageView>(R.id.displayImage)
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        try {
            wm.addView(view, overlayParams())
        } catch (e: Exception) {
            updateNotification(url)
            return
        }
        windowManager = wm
        popupView = view
        val cached = File(cacheDir, "image_${url.hashCode()}")
        CoroutineScope(Dispatchers.Main).launch { OffscreenImageLoader(this@TextDisplayService, url, cached, view, image).run() }
        sendBroadcast(Intent("com.evranix.rentalpsku.IMAGE_UPDATED").setPackage(packageName).putExtra("image_url", url))
    }

    private fun showWelcome(data: WelcomeData) {
        removePopup()
        val view = LayoutInflater.from(this).inflate(R.layout.welcome_splash_layout, null)
        view.findViewById<TextView>(R.id.splashMessage)?.text =
            listOf(data.greeting, data.title, data.subtitle, data.message).filter { it.isNotEmpty() }.joinToString("\n")
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        try {
            wm.addView(view, overlayParams())
        } catch (e: Exception) {
            updateNotification(data.title)
            return
        }
        windowManager = wm
        popupView = view
        val millis = textServer?.parseDurationPublic(data.duration)?.takeIf { it > 0 } ?: 5000L
        WelcomeDurationTimer(millis, view.findViewById(R.id.durationBadge), this).start()
        if (data.bgImageUrl.isNotEmpty()) {
            val bg = view.findViewById<ImageView>(R.id.splashBgImage)
            CoroutineScope(Dispatchers.Main).launch {
                WelcomeBackgroundTask(this@TextDisplayService, data, File(cacheDir, "welcome_bg"), bg).execute()
            }
        }
        if (data.imageUrl.isNotEmpty()) {
            val logo = view.findViewById<ImageView>(R.id.splashLogo)
            CoroutineScope(Dispatchers.Main).launch {
                WelcomeLogoTask(this@TextDisplayService, data, File(cacheDir, "welcome_logo"), logo).execute()
            }
        }
    }

    fun setupSplashLogoAnimation(view: View) {
        view.alpha = 0f
        view.animate().alpha(1f).setDuration(600).start()
    }

    suspend fun downloadAndCacheImage(url: String, file: File): Boolean =
        downloadAndCacheImage(this, url, file, 3)

    private fun overlayParams() = WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT
    ).apply { gravity = Gravity.CENTER }

    // ---- notification ---------------------------------------------------

    fun updateNotification(text: String) {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, notification(text))
        sendBroadcast(Intent("com.evranix.rentalpsku.TEXT_UPDATED").setPackage(packageName).putExtra("display_text", text))
    }

    private fun notification(text: String): Notification {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "TV Server", NotificationManager.IMPORTANCE_LOW))
        }
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL_ID)
                      else @Suppress("DEPRECATION") Notification.Builder(this)
        return builder.setContentTitle(getString(R.string.app_name)).setContentText(text)
            .setSmallIcon(R.drawable.ic_notification).build()
    }

    private fun localIp(): String = try {
        NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .firstOrNull { !it.isLoopbackAddress && it.address.size == 4 }?.hostAddress ?: "127.0.0.1"
    } catch (e: Exception) { "127.0.0.1" }

    companion object {
        private const val NOTIFICATION_ID = 1717
        private const val CHANNEL_ID = "tv_server"

        @Volatile
        var instance: TextDisplayService? = null
            private set

        /** Hands an intent to the running service, or starts it with the intent. */
        fun deliver(context: Context, intent: Intent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
            else context.startService(intent)
        }
    }
}
