/*
 * Runs the main TV screen of the app: it checks the license stored in the "app_prefs" preferences
 * and the overlay permission, starts TextDisplayService and shows the local server's state, and
 * shows the internet relay panel with its PIN-gated pair code and remote key. onCreate binds every
 * view first and then registers listeners and broadcast receivers, because the render methods
 * write to those views. While the screen is resumed, a one-second poller calls renderServerStatus,
 * which calls renderRemoteStatus, which calls renderPairCode, so countdowns and deadlines are
 * re-evaluated every second. onResume registers pairConfirmer with RemoteLink so the owner can
 * approve cashier connections, and onPause withdraws it, closes any open dialog and hides the key
 * again.
 */
package com.evranix.rentalpsku

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.InputFilter
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.NetworkInterface
import java.net.SocketException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import kotlin.math.min

/**
 * Views are bound only in onCreate. Any code that can run before that, or after a failed lookup,
 * checks isInitialized before touching them.
 */
class MainActivity : FragmentActivity() {

    /**
     * This field, licenseText, refreshLicenseButton and revokeLicenseButton are not private. The
     * activity instance is passed to runLicenseCheck, runLicenseRevoke and showIpAddress.
     */
    lateinit var ipAddressText: TextView
    private lateinit var serverStatusText: TextView
    private lateinit var displayText: TextView
    private lateinit var permissionButton: Button
    lateinit var licenseText: TextView
    private lateinit var licenseCodeText: TextView
    lateinit var refreshLicenseButton: Button
    lateinit var revokeLicenseButton: Button
    private lateinit var exitButton: Button
    private lateinit var testWelcomeButton: Button
    private lateinit var statusDot: View
    private lateinit var portsText: TextView
    private lateinit var webSocketText: TextView
    /**
     * Starts at SERVER_PORT. A server-status broadcast overwrites it, and so does the first
     * listening port each time the server is seen running.
     */
    private var currentPort = SERVER_PORT
    /**
     * Null means no failure has been reported. Only serverStatusReceiver sets or clears it: a "not
     * running" broadcast stores its error text, and a "running" broadcast clears it.
     */
    private var lastServerError: String? = null
    /**
     * Bound to the main looper, so statusPoller always runs on the UI thread and can touch views.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself 1000 ms after each run. This gives the on-screen countdowns one-second
     * resolution and lets expired deadlines take effect within about a second.
     */
    private val statusPoller = object : Runnable {
        override fun run() {
            renderServerStatus()
            // The chain runs until onPause removes the pending callback.
            uiHandler.postDelayed(this, 1000)
        }
    }

    // Koneksi dari apk kasir lain lewat internet (lihat RemoteLink).
    private lateinit var remoteIdText: TextView
    /**
     * Shows RemoteLink's connection state. Its text and color are rewritten on every poll.
     */
    private lateinit var remoteStatusText: TextView
    private lateinit var remoteKeyText: TextView
    private lateinit var remoteKeyButton: Button
    private lateinit var remotePairCodeText: TextView
    private lateinit var remotePairHintText: TextView
    private lateinit var remotePairButton: Button
    private lateinit var remoteKeyRow: View
    private lateinit var remoteRotateButton: Button
    /**
     * Deadline on the SystemClock.uptimeMillis clock until which the remote key may be shown; 0
     * means hidden. A press at uptime 500000 sets it to 560000.
     */
    private var remoteKeyShownUntil = 0L
    /**
     * Holds the one PIN, new-PIN or rotate-key dialog that is currently open. A new dialog can
     * then replace it, and onPause can close it.
     */
    private var pinDialog: AlertDialog? = null

    /**
     * Copies the "display_text" extra into the main text view. A broadcast without that extra sets
     * the text to null, which empties the view.
     */
    private val textUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "com.evranix.rentalpsku.TEXT_UPDATED") {
                val text = intent.getStringExtra("display_text")
                displayText.text = text
            }
        }
    }

    /**
     * Reads running, port and error from the broadcast. Missing extras default to not running and
     * SERVER_PORT.
     */
    private val serverStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "com.evranix.rentalpsku.SERVER_STATUS") {
                val running = intent.getBooleanExtra("server_status", false)
                val port = intent.getIntExtra("server_port", SERVER_PORT)
                val error = intent.getStringExtra("server_error")
                currentPort = port
                // Example: running=false with no error extra stores the fallback message "Server
                // gagal dimulai". running=true clears any stored error, whatever the extras say.
                lastServerError = if (running) null else (error ?: "Server gagal dimulai")
                // Replaces the main display text with the error once per report, not on every
                // poll, so the error stays visible until new text arrives.
                lastServerError?.let { displayText.text = "⚠ $it" }
                renderServerStatus()
            }
        }
    }

    companion object {
        /**
         * Compared against the request code in onActivityResult.
         */
        private const val OVERLAY_PERMISSION_REQ_CODE = 1234
        /**
         * How long the "connected to" prefix stays after a pairing: 180 s, measured against
         * RemoteLink.pairedAt on the wall clock.
         */
        private const val PAIRED_SHOW_MS = 180_000L
        /**
         * How long the remote key stays visible after "show": 60 s on the uptime clock.
         */
        private const val REMOTE_KEY_SHOW_MS = 60_000L
        /**
         * Public so other classes can use the same default port.
         */
        const val SERVER_PORT = 1717
    }

    /**
     * The order matters. Views are bound, then the license and permission checks run, then
     * listeners and receivers are registered, and last the service and server start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Any failed lookup or cast toasts, finishes the activity and returns. In that case no
        // listener or receiver is registered.
        try {
            ipAddressText = findViewById(R.id.ipAddressText)
            serverStatusText = findViewById(R.id.serverStatusText)
            displayText = findViewById(R.id.displayText)
            permissionButton = findViewById(R.id.permissionButton)
            exitButton = findViewById(R.id.exitButton)
            licenseText = findViewById(R.id.licenseText)
            licenseCodeText = findViewById(R.id.licenseCodeText)
            refreshLicenseButton = findViewById(R.id.refreshLicenseButton)
            revokeLicenseButton = findViewById(R.id.revokeLicenseButton)
            statusDot = findViewById(R.id.statusDot)
            portsText = findViewById(R.id.portsText)
            webSocketText = findViewById(R.id.webSocketText)
            testWelcomeButton = findViewById(R.id.testWelcomeButton)
            remoteIdText = findViewById(R.id.remoteIdText)
            remoteStatusText = findViewById(R.id.remoteStatusText)
            remoteKeyText = findViewById(R.id.remoteKeyText)
            remoteKeyButton = findViewById(R.id.remoteKeyButton)
            remotePairCodeText = findViewById(R.id.remotePairCodeText)
            remotePairHintText = findViewById(R.id.remotePairHintText)
            remotePairButton = findViewById(R.id.remotePairButton)
            remoteKeyRow = findViewById(R.id.remoteKeyRow)
            remoteRotateButton = findViewById(R.id.remoteRotateButton)

            // Panel perintah disembunyikan bila tingginya kurang dari 72dp.
            val commandsScroll = findViewById<View>(R.id.commandsScroll)
            // Hides the commands panel when its laid-out height is below 72 dp. It is made
            // INVISIBLE rather than GONE, so it keeps its space and later layout passes still
            // report its real height.
            commandsScroll.addOnLayoutChangeListener { view, _, top, _, bottom, _, _, _, _ ->
                val minHeight = (72 * resources.displayMetrics.density).toInt()
                val targetVisibility = if (bottom - top >= minHeight) View.VISIBLE else View.INVISIBLE
                // Only changes visibility when it differs from the target, so an unchanged state
                // does not trigger another layout.
                if (view.visibility != targetVisibility) view.visibility = targetVisibility
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "Error finding views: ${e.message}")
            Toast.makeText(this, "Terjadi kesalahan saat memuat UI", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // Refresh re-verifies the stored license online. Revoke first asks for confirmation.
        refreshLicenseButton.setOnClickListener { verifyLicense() }
        revokeLicenseButton.setOnClickListener { showRevokeConfirmation() }

        // Cek status lisensi
        checkLicenseStatus()

        // Cek izin overlay
        checkOverlayPermission()

        // Dapatkan alamat IP
        displayIpAddress()

        // Listener tombol izin
        permissionButton.setOnClickListener {
            // Sends the user to system settings; the result is picked up again in onResume.
            requestOverlayPermission()
        }

        // Asks TextDisplayService to show a sample welcome screen.
        testWelcomeButton.setOnClickListener { showTestWelcome() }

        // Panel koneksi dari apk kasir lain lewat internet.
        // Must run before the pair, key and rotate buttons use RemoteLink. onResume calls it
        // again.
        RemoteLink.init(this)
        // The button has two roles. When the card is unlocked it asks RemoteLink for a fresh pair
        // code; otherwise it starts the PIN flow.
        remotePairButton.setOnClickListener {
            if (RemoteLink.isUnlocked) {
                // Kartu sudah terbuka: tombol ini meminta kode baru.
                RemoteLink.newPairCode()
                // Placeholder hint. The next render replaces it once RemoteLink has a code.
                remotePairHintText.text = "Meminta kode baru..."
            } else {
                // Kartu terkunci: buka dulu dengan PIN pemilik.
                askPin()
            }
        }
        remoteKeyButton.setOnClickListener {
            // Toggles the key's visibility. With the deadline at 1060000, a press at 1030000 sets
            // it to 0 (hide). A press at 1070000, after expiry, sets it to 1130000 (show again).
            val now = SystemClock.uptimeMillis()
            // Tombol ini menukar antara menampilkan dan menyembunyikan kunci.
            remoteKeyShownUntil = if (now < remoteKeyShownUntil) 0L else now + REMOTE_KEY_SHOW_MS
            renderRemoteStatus()
        }
        // Rotating the key needs confirmation, and only works while the card is unlocked.
        remoteRotateButton.setOnClickListener { confirmRotateKey() }

        // Listener tombol keluar
        exitButton.setOnClickListener {
            // Jika tidak bisa kembali ke background, tutup aplikasi
            if (!moveTaskToBack(true)) {
                // moveTaskToBack returns false when the task could not be moved back. The
                // activities of this affinity are then finished instead.
                finishAffinity()
            }
        }

        // Daftarkan receiver dengan cara yang aman berdasarkan versi Android
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Registered as not exported, so broadcasts from other apps are not delivered. They
            // stay registered until onDestroy, so updates also arrive while the screen is paused.
            registerReceiver(
                textUpdateReceiver,
                IntentFilter("com.evranix.rentalpsku.TEXT_UPDATED"),
                RECEIVER_NOT_EXPORTED
            )
            registerReceiver(
                serverStatusReceiver,
                IntentFilter("com.evranix.rentalpsku.SERVER_STATUS"),
                RECEIVER_NOT_EXPORTED
            )
            registerReceiver(
                imageUpdateReceiver,
                IntentFilter("com.evranix.rentalpsku.IMAGE_UPDATED"),
                RECEIVER_NOT_EXPORTED
            )
        } else {
            registerReceiver(
                textUpdateReceiver,
                IntentFilter("com.evranix.rentalpsku.TEXT_UPDATED"),
                Context.RECEIVER_NOT_EXPORTED
            )
            registerReceiver(
                serverStatusReceiver,
                IntentFilter("com.evranix.rentalpsku.SERVER_STATUS"),
                Context.RECEIVER_NOT_EXPORTED
            )
            registerReceiver(
                imageUpdateReceiver,
                IntentFilter("com.evranix.rentalpsku.IMAGE_UPDATED"),
                Context.RECEIVER_NOT_EXPORTED
            )
        }

        // The display service is started on every create. The server step runs only when overlays
        // are allowed, which is always true below Android M.
        startTextDisplayService()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
            // If the permission is missing here, the server is started later from
            // checkOverlayPermission or onActivityResult once it is granted.
            startLocalServer()
        }
    }

    /**
     * Sets the license label from the stored key and optional expiry date. When no key is stored
     * it opens LicenseActivity and finishes this screen. onResume also calls it, so the redirect
     * happens on every resume without a key.
     */
    fun checkLicenseStatus() {
        val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val licenseKey = prefs.getString("license_key", null)
        val expiryDate = prefs.getString("license_expiry", null)

        // A stored key with no expiry date shows as permanently active.
        if (licenseKey != null) {
            // Tampilkan kode lisensi
            licenseCodeText.text = licenseKey

            // Cek tanggal kedaluwarsa jika ada
            if (expiryDate != null) {
                try {
                    // The "yyyy-MM-dd" pattern parses to midnight at the start of the expiry day,
                    // in the default time zone. From that moment on, after() is false and the
                    // license shows as expired.
                    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    val expiryDateObj = sdf.parse(expiryDate)
                    val currentDate = Date()

                    // An unparseable date makes parse throw, and the catch block shows the license
                    // as active.
                    if (expiryDateObj != null && expiryDateObj.after(currentDate)) {
                        // Hitung sisa hari
                        val daysLeft =
                            ((expiryDateObj.time - currentDate.time) / (1000 * 60 * 60 * 24)).toInt()
                        licenseText.text = "Aktif - $daysLeft hari tersisa"
                        // holo_green_light marks active, holo_red_light marks expired or inactive.
                        licenseText.setTextColor(resources.getColor(android.R.color.holo_green_light))
                    } else {
                        licenseText.text = "Kedaluwarsa"
                        licenseText.setTextColor(resources.getColor(android.R.color.holo_red_light))
                    }
                } catch (e: Exception) {
                    // Jika error saat parsing tanggal, tetap tampilkan aktif
                    licenseText.text = "Aktif"
                    licenseText.setTextColor(resources.getColor(android.R.color.holo_green_light))
                }
            } else {
                // Jika tidak ada tanggal kedaluwarsa, tampilkan aktif permanen
                licenseText.text = "Aktif"
                licenseText.setTextColor(resources.getColor(android.R.color.holo_green_light))
            }
        } else {
            licenseText.text = "Tidak aktif"
            licenseText.setTextColor(resources.getColor(android.R.color.holo_red_light))

            // Arahkan ke halaman lisensi
            val intent = Intent(this, LicenseActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Returns silently, without touching the button, when either the key or the device id is
     * missing.
     */
    private fun verifyLicense() {
        val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val licenseKey = prefs.getString("license_key", null) ?: return
        val deviceId = prefs.getString("device_id", null) ?: return

        // Disabled before the background check starts, so repeated presses do not start parallel
        // checks.
        refreshLicenseButton.isEnabled = false
        refreshLicenseButton.text = "Checking..."

        // The network check runs on the IO dispatcher. It gets the prefs, key, device id and this
        // activity.
        CoroutineScope(Dispatchers.IO).launch {
            runLicenseCheck(prefs, licenseKey, deviceId, this@MainActivity)
        }
    }

    /**
     * Revoke only starts from the positive button. "Batal" just closes the dialog.
     */
    private fun showRevokeConfirmation() {
        AlertDialog.Builder(this)
            .setTitle("Cabut Lisensi (Revoke)")
            .setMessage("Apakah Anda yakin ingin mencabut (revoke) lisensi pada TV ini? Setelah di-revoke, TV tidak bisa digunakan dan butuh lisensi baru.\n\nPastikan TV terkoneksi ke internet.")
            .setPositiveButton("Ya, Cabut") { _, _ -> revokeLicense() }
            .setNegativeButton("Batal", null)
            .show()
    }

    /**
     * A missing key returns silently. A missing device id returns with a toast telling the user to
     * revoke from the admin panel.
     */
    private fun revokeLicense() {
        val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val licenseKey = prefs.getString("license_key", null) ?: return
        val deviceId = prefs.getString("device_id", null)

        if (deviceId == null) {
            Toast.makeText(this, "ID perangkat tidak ditemukan, cabut lisensi dari panel admin", Toast.LENGTH_LONG).show()
            return
        }

        // Both license buttons are disabled before the IO work starts, so a refresh cannot run
        // alongside the revoke.
        revokeLicenseButton.isEnabled = false
        revokeLicenseButton.text = "Memproses..."
        refreshLicenseButton.isEnabled = false

        CoroutineScope(Dispatchers.IO).launch {
            revokeLicense(licenseKey, deviceId, prefs)
        }
    }

    private fun updateInstructionsWithPort(port: Int) {
        try {
            // Cek apakah view-nya ada sebelum mengupdate teksnya
            findViewById<TextView?>(R.id.textApiInstructions)?.text =
                "GET http://[IP]:${port}/text?text=Pesan%20Anda"
            findViewById<TextView?>(R.id.sleepApiInstructions)?.text =
                "GET http://[IP]:${port}/sleep"
            findViewById<TextView?>(R.id.sleepDelayApiInstructions)?.text =
                "GET http://[IP]:${port}/sleep?delay=30s"
            findViewById<TextView?>(R.id.wakeApiInstructions)?.text =
                "GET http://[IP]:${port}/wakeup"
            findViewById<TextView?>(R.id.timerApiInstructions)?.text =
                "GET http://[IP]:${port}/timer?duration=1m&text=Waktu%20Habis"
            findViewById<TextView?>(R.id.removeApiInstructions)?.text =
                "GET http://[IP]:${port}/remove"
        } catch (e: Exception) {
            Log.e("MainActivity", "Error updating instructions: ${e.message}")
        }
    }

    /**
     * Either way the status is drawn at once. When the server is not running, the display service
     * is started, and the real state arrives later by broadcast or poll.
     */
    private fun startLocalServer() {
        if (TvServerApplication.isServerRunning) {
            renderServerStatus()
        } else {
            // Server belum hidup: bangunkan service-nya lalu tunggu status
            // lewat siaran.
            startTextDisplayService()
            renderServerStatus()
        }
    }

    /**
     * Chooses one of three states. Running needs both the server flag and at least one listening
     * port. Otherwise a stored error means the error state, and anything else means "starting".
     */
    private fun renderServerStatus() {
        if (!::serverStatusText.isInitialized) return

        val listeningPorts = TvServerApplication.listeningPorts
        // Example: flag true but no ports yet counts as not running, so the label stays at
        // starting or error.
        val running = TvServerApplication.isServerRunning && listeningPorts.isNotEmpty()
        val color = when {
            running -> 0xFF3DDC84.toInt()
            lastServerError != null -> 0xFFFF5252.toInt()
            else -> 0xFFFFB300.toInt()
        }

        if (running) {
            serverStatusText.text = "Server aktif"
            portsText.text = listeningPorts.joinToString(" · ")
            // first() is only reached when the list is known to be non-empty. With ports [1717,
            // 1718] the label reads "1717 · 1718" and the instructions use 1717.
            currentPort = listeningPorts.first()
            updateInstructionsWithPort(currentPort)
        } else if (lastServerError != null) {
            serverStatusText.text = "Server bermasalah"
            portsText.text = "-"
        } else {
            serverStatusText.text = "Memulai server..."
            portsText.text = "1717 · 1718"
        }

        // Server hidup setelah boot: minimalkan UI sekali.
        if (running && TvServerApplication.minimizeAfterBoot) {
            // The flag is cleared before minimizing, so the next poll does not send the task back
            // again.
            TvServerApplication.minimizeAfterBoot = false
            moveTaskToBack(true)
        }

        val wsPort = TvServerApplication.webSocketPort
        // A positive port means the WebSocket is up. Zero or negative shows the waiting text.
        webSocketText.text = if (wsPort > 0) "WebSocket $wsPort aktif" else "WebSocket menunggu port 1719"
        // mutate() gives this view its own drawable state, so the color change does not reach
        // other views that share the background. When the background is not a GradientDrawable,
        // the cast gives null and the color step is skipped.
        val dot = statusDot.background.mutate() as? GradientDrawable
        dot?.setColor(color)
        // Runs on every poll, so the relay panel refreshes at the same one-second rate.
        renderRemoteStatus()
    }

    /**
     * Shows the relay id, state text and key row. An empty id shows "ID -".
     */
    private fun renderRemoteStatus() {
        if (!::remoteIdText.isInitialized) return
        val remoteId = RemoteLink.remoteId()
        remoteIdText.text = if (remoteId.isEmpty()) "ID -" else "ID ${RemoteLink.group(remoteId)}"
        val error = RemoteLink.lastError
        val text = when (RemoteLink.state) {
            RemoteLink.State.ONLINE ->
                "Terhubung ke relay, bisa diremote dari luar"
            RemoteLink.State.CONNECTING ->
                "Menghubungkan ke relay..."
            RemoteLink.State.WAITING ->
                "Terputus, mencoba lagi" + (if (error != null) ": $error" else "")
            RemoteLink.State.REJECTED ->
                "Ditolak relay" + (if (error != null) ": $error" else "")
            RemoteLink.State.OFF ->
                "Mati" + (if (error != null) " ($error)" else "")
        }
        remoteStatusText.text = text
        remoteStatusText.setTextColor(
            if (RemoteLink.state == RemoteLink.State.ONLINE) 0xFF3DDC84.toInt() else 0x99FFFFFF.toInt()
        )

        val unlocked = RemoteLink.isUnlocked
        val remoteKey = RemoteLink.remoteKey()
        // The key shows only when the card is unlocked, a key exists and the uptime deadline has
        // not passed. Because this runs every second, the key disappears within about a second of
        // its 60 s window ending.
        val keyVisible = unlocked && remoteKey.isNotEmpty() && SystemClock.uptimeMillis() < remoteKeyShownUntil
        // Panel kunci rahasia hanya ada bagi yang sudah melewati PIN di layar ini.
        remoteKeyRow.visibility = if (unlocked) View.VISIBLE else View.GONE
        remoteKeyText.visibility = if (keyVisible) View.VISIBLE else View.GONE
        if (keyVisible) remoteKeyText.text = "Kunci ${RemoteLink.group(remoteKey)}"
        remoteKeyButton.text = if (keyVisible) "Sembunyikan kunci" else "Tampilkan kunci"
        renderPairCode()
    }

    /**
     * Shows the pair code and its countdown. Both depend on RemoteLink being ONLINE and the card
     * being unlocked.
     */
    private fun renderPairCode() {
        if (!::remotePairCodeText.isInitialized) return
        val online = RemoteLink.state == RemoteLink.State.ONLINE
        val unlocked = RemoteLink.isUnlocked
        val code = RemoteLink.pairCode
        val now = SystemClock.elapsedRealtime()
        // The code is valid until the earlier of its own expiry and the unlock expiry, both read
        // on the elapsedRealtime clock. If 95000 ms remain on the code and 300000 on the unlock,
        // msLeft is 95000.
        val msLeft = min(RemoteLink.pairCodeUntil, RemoteLink.unlockedUntil) - now
        val pairedName = RemoteLink.pairedName
        // pairedAt is compared on the wall clock. A pairing 100 s ago still shows the prefix; one
        // 200 s ago does not.
        val pairedActive = pairedName != null && System.currentTimeMillis() - RemoteLink.pairedAt < PAIRED_SHOW_MS
        remotePairCodeText.visibility = if (online) View.VISIBLE else View.GONE
        remotePairButton.visibility = if (online) View.VISIBLE else View.GONE
        remotePairHintText.setTextColor(if (pairedActive) 0xFF3DDC84.toInt() else 0x99FFFFFF.toInt())
        // When offline, the code and button are hidden, and only the hint explains why.
        if (!online) {
            remotePairHintText.text = "Kode sambung kasir muncul setelah TV terhubung ke relay"
            return
        }
        val prefix = if (pairedActive) "Tersambung ke $pairedName. " else ""
        // A locked card masks the code. The hint gives, in order of priority, the lockout wait,
        // the "enter PIN" case, or the "create a PIN" case.
        if (!unlocked) {
            remotePairButton.text = "Tampilkan kode"
            remotePairCodeText.text = "••• •••"
            remotePairCodeText.alpha = 0.4f
            val wait = RemoteLink.pinWaitMs()
            remotePairHintText.text = prefix + when {
                wait > 0 -> "Terlalu banyak PIN salah. Coba lagi dalam ${minutesText(wait)}."
                RemoteLink.hasPin() -> "Kode dikunci PIN pemilik: tekan Tampilkan kode, lalu ketik PIN."
                else -> "Kode dikunci PIN pemilik. TV ini belum punya PIN: tekan Tampilkan kode untuk membuatnya."
            }
            return
        }
        remotePairButton.text = "Kode baru"
        // A missing or expired code shows dashes and a "requesting" hint. The button then reads
        // "Kode baru" so the owner can request one.
        if (code != null && msLeft > 0) {
            // Inserts a space after the third character for readability.
            val spaced = code.substring(0, 3) + " " + code.substring(3)
            remotePairCodeText.text = spaced
            remotePairCodeText.alpha = 1f
            val secondsLeft = msLeft / 1000
            // msLeft 95000 gives secondsLeft 95, shown as "1:35". Locale.US keeps the digits
            // ASCII.
            val timer = String.format(Locale.US, "%d:%02d", secondsLeft / 60, secondsLeft % 60)
            remotePairHintText.text = prefix + "Ketik kode ini di aplikasi kasir. Berlaku $timer lagi, untuk satu kasir."
        } else {
            remotePairCodeText.text = "--- ---"
            remotePairCodeText.alpha = 0.4f
            remotePairHintText.text = prefix + "Meminta kode sambung..."
        }
    }

    /** Menit dibulatkan ke atas supaya waktu tunggu tidak pernah tertulis "0 menit". */
    private fun minutesText(msLeft: Long): String {
        // Adds 59,999 before dividing by 60,000. 1 ms gives 1, 60,001 ms gives 2, and 120,000 ms
        // gives 2. Zero falls into the "<= 1" branch and still reads "1 menit".
        val minutes = (msLeft + 59_999) / 60_000
        return if (minutes <= 1) "1 menit" else "$minutes menit"
    }

    /**
     * Builds a single-line numeric password field limited to 8 characters. last selects DONE for
     * the final field and NEXT for earlier ones, so the keyboard moves between the two fields of
     * the new-PIN dialog.
     */
    private fun pinField(hint: String, last: Boolean = true) = EditText(this).apply {
        setSingleLine(true)
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        transformationMethod = HiddenDigits
        filters = arrayOf(InputFilter.LengthFilter(8))
        this.hint = hint
        imeOptions = if (last) EditorInfo.IME_ACTION_DONE else EditorInfo.IME_ACTION_NEXT
    }

    /**
     * Stacks the fields vertically with 20 dp side padding, half that on top and none at the
     * bottom. At density 1.5 that is 30 px sides and 15 px top.
     */
    private fun pinBox(vararg fields: EditText): View {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (20 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding / 2, padding, 0)
        }
        fields.forEach(box::addView)
        return box
    }

    /** Minta PIN pemilik lalu buka kartu kode sambung. */
    private fun askPin() {
        // Without a stored PIN the owner is sent straight to creating one.
        if (!RemoteLink.hasPin()) {
            askNewPin()
            return
        }
        val wait = RemoteLink.pinWaitMs()
        // During a lockout no dialog opens; a toast shows the rounded-up wait instead.
        if (wait > 0) {
            Toast.makeText(this, "Terlalu banyak PIN salah. Coba lagi dalam ${minutesText(wait)}.", Toast.LENGTH_LONG).show()
            return
        }
        val field = pinField("PIN pemilik")
        // The positive button gets a null listener here. Its real handler is attached after show,
        // which stops the dialog from closing by itself, so a wrong PIN keeps it open for another
        // try.
        val dialog = AlertDialog.Builder(this)
            .setTitle("PIN pemilik")
            .setMessage("Ketik PIN pemilik untuk menampilkan kode sambung dan kunci remote TV ini (paling lama 10 menit, selama layar ini terbuka).")
            .setView(pinBox(field))
            .setPositiveButton("Buka", null)
            .setNegativeButton("Batal", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                // Each PinCheck result is handled. Ok unlocks the card and moves focus to the pair
                // button. NoPin switches to creating a PIN. Wait closes the dialog and redraws the
                // lockout hint. Wrong clears the field.
                when (val result = RemoteLink.checkPin(field.text.toString())) {
                    is RemoteLink.PinCheck.Ok -> {
                        dialog.dismiss()
                        RemoteLink.unlock()
                        renderRemoteStatus()
                        remotePairButton.requestFocus()
                    }
                    is RemoteLink.PinCheck.NoPin -> {
                        dialog.dismiss()
                        askNewPin()
                    }
                    is RemoteLink.PinCheck.Wait -> {
                        dialog.dismiss()
                        renderRemoteStatus()
                    }
                    is RemoteLink.PinCheck.Wrong -> {
                        field.text.clear()
                        // A wrong PIN that starts a lockout closes the dialog with a toast.
                        // Otherwise the dialog stays open and shows how many tries are left.
                        if (result.waitMs > 0) {
                            dialog.dismiss()
                            Toast.makeText(this, "PIN salah. Coba lagi dalam ${minutesText(result.waitMs)}.", Toast.LENGTH_LONG).show()
                            renderRemoteStatus()
                        } else {
                            dialog.setMessage("PIN salah. Sisa ${result.triesLeft} kali coba sebelum harus menunggu.")
                        }
                    }
                }
            }
        }
        // Tombol Selesai di keyboard langsung memeriksa PIN.
        field.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
            // Returning true only for DONE lets the system handle any other editor action.
            actionId == EditorInfo.IME_ACTION_DONE
        }
        // Registers the dialog as the single open PIN dialog, then focuses the field.
        showPinDialog(dialog, field)
    }

    /** TV belum punya PIN: izinkan pemilik membuat satu sekarang. */
    private fun askNewPin() {
        // The first field uses NEXT, so the keyboard moves on to the repeat field.
        val newField = pinField("PIN baru (4-8 angka)", last = false)
        val againField = pinField("Ulangi PIN")
        val dialog = AlertDialog.Builder(this)
            .setTitle("Buat PIN pemilik")
            .setMessage("TV ini belum punya PIN. PIN membuka kode sambung dan kunci remote di layar ini, jadi orang lain yang memegang remote TV tidak bisa menyambungkan HP-nya. Simpan baik-baik: menggantinya lewat aplikasi kasir (Konektor TV, kartu PIN TV), dari jaringan toko maupun lewat internet.")
            .setView(pinBox(newField, againField))
            .setPositiveButton("Simpan", null)
            .setNegativeButton("Batal", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val newPin = newField.text.toString()
                val problem = RemoteLink.pinProblem(newPin)
                // Checks run in order: the PIN's own rules from RemoteLink, then that both entries
                // match, then storing it. A rule failure clears both fields; a mismatch clears
                // only the second.
                when {
                    problem != null -> {
                        newField.text.clear()
                        againField.text.clear()
                        dialog.setMessage("$problem.")
                        newField.requestFocus()
                    }
                    newPin != againField.text.toString() -> {
                        againField.text.clear()
                        dialog.setMessage("Kedua PIN tidak sama. Ketik ulang PIN yang sama di kolom kedua.")
                        againField.requestFocus()
                    }
                    // createPin returning false means no new PIN was stored.
                    !RemoteLink.createPin(newPin) -> {
                        // PIN ternyata sudah ada: minta PIN itu saja.
                        dialog.dismiss()
                        askPin()
                    }
                    else -> {
                        dialog.dismiss()
                        Toast.makeText(this, "PIN pemilik tersimpan", Toast.LENGTH_SHORT).show()
                        // A newly created PIN unlocks the card right away, without a second
                        // prompt.
                        RemoteLink.unlock()
                        renderRemoteStatus()
                        remotePairButton.requestFocus()
                    }
                }
            }
        }
        // DONE on the repeat field presses Save.
        againField.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
            actionId == EditorInfo.IME_ACTION_DONE
        }
        showPinDialog(dialog, newField)
    }

    /**
     * Closes any earlier PIN dialog before storing and showing the new one. The dismiss callback
     * clears pinDialog only while it still points to this dialog, so a late callback from an older
     * dialog cannot wipe the reference to a newer one.
     */
    private fun showPinDialog(dialog: AlertDialog, focus: EditText) {
        pinDialog?.dismiss()
        dialog.setOnDismissListener { if (pinDialog === dialog) pinDialog = null }
        pinDialog = dialog
        dialog.show()
        focus.requestFocus()
    }

    /**
     * Ganti kunci remote, konfirmasi dulu: kunci lama langsung tak berlaku dan
     * semua kasir yang sudah punya kunci lama terputus.
     */
    private fun confirmRotateKey() {
        // Only reachable when unlocked; a call on a locked card does nothing.
        if (!RemoteLink.isUnlocked) return
        val dialog = AlertDialog.Builder(this)
            .setTitle("Ganti kunci remote?")
            .setMessage(
                "Semua aplikasi kasir yang tersambung lewat internet terputus dan " +
                    "harus disambungkan ulang: otomatis saat Cek di Konektor TV bila " +
                    "ADB TV ini Online, atau dengan kode sambung. Pakai ini bila ada " +
                    "HP atau PC tak dikenal yang tersambung ke TV ini."
            )
            .setPositiveButton("Ganti kunci") { _, _ ->
                RemoteLink.configure(this, null, null, true)
                // Resets the key deadline, so the new key is not shown until the owner asks again.
                remoteKeyShownUntil = 0L
                Toast.makeText(this, "Kunci remote diganti: kasir yang lama terputus", Toast.LENGTH_LONG).show()
                renderRemoteStatus()
            }
            .setNegativeButton("Batal", null)
            .create()
        // Shares the pinDialog slot with the PIN dialogs, so opening one closes the other and
        // onPause closes whichever is open.
        dialog.setOnDismissListener { if (pinDialog === dialog) pinDialog = null }
        pinDialog?.dismiss()
        pinDialog = dialog
        dialog.show()
        // Focus starts on "Batal", so a single confirm press does not rotate the key.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.requestFocus()
    }

    private fun greetingForNow(): String {
        // Picks a greeting from the local hour. 04–10 is Pagi, 11–14 Siang, 15–17 Sore, and 18–03
        // Malam; for example 03:00 gives Malam.
        val hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
        return when (hour) {
            in 4..10 -> "Selamat Pagi"
            in 11..14 -> "Selamat Siang"
            in 15..17 -> "Selamat Sore"
            else -> "Selamat Malam"
        }
    }

    private fun showTestWelcome() {
        // Sends the welcome action with fixed sample extras and an "8s" duration. Only the
        // greeting changes with the time of day.
        val intent = Intent(this, TextDisplayService::class.java).apply {
            action = "com.evranix.rentalpsku.ACTION_SHOW_WELCOME"
            putExtra("style", "hotel")
            putExtra("greeting", greetingForNow())
            putExtra("title", "Budi Santoso")
            putExtra("subtitle", "Member · 1.250 poin")
            putExtra("message", "Selamat menikmati permainan Anda")
            putExtra("header", "Rental PS")
            putExtra("duration", "8s")
        }
        // Delivered with startService to the display service that onCreate has already started.
        startService(intent)
    }

    /**
     * Runs on create and on every resume. The button is always shown: a warning style while
     * overlays are denied, an OK style once granted, and then the server is started.
     */
    private fun checkOverlayPermission() {
        permissionButton.visibility = View.VISIBLE

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                permissionButton.text = "Izin Overlay: Perlu Aktif"
                permissionButton.setBackgroundResource(R.drawable.btn_warn)
                Toast.makeText(
                    this,
                    "Izin overlay diperlukan. Aktifkan di Pengaturan > Aplikasi > Rentalpsku > Tampilkan di atas aplikasi lain",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                permissionButton.text = "Izin Overlay: Aktif ✓"
                permissionButton.setBackgroundResource(R.drawable.btn_ok)
                // Once the permission is granted, each call starts the server or redraws its
                // status.
                startLocalServer()
            }
        } else {
            // Untuk Android versi lama, izin overlay sudah diberikan saat instalasi
            permissionButton.text = "Izin Overlay: Aktif ✓"
            permissionButton.setBackgroundResource(R.drawable.btn_ok)
            startLocalServer()
        }
    }

    /**
     * Opens the app management list, or falls back to the main settings page if that fails. Below
     * Android M it does nothing.
     */
    private fun requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                // Buka daftar aplikasi di pengaturan
                try {
                    val intent =
                        Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)
                    startActivity(intent)
                    // The toast tells the user where in settings to find the overlay option.
                    Toast.makeText(
                        this,
                        "Buka Aplikasi > Izin tambahan > Tampilkan di atas aplikasi lain",
                        Toast.LENGTH_LONG
                    ).show()
                } catch (e: Exception) {
                    // Jika gagal, coba ke halaman pengaturan utama
                    try {
                        val intent = Intent(Settings.ACTION_SETTINGS)
                        startActivity(intent)
                        Toast.makeText(
                            this,
                            "Buka Aplikasi > Rentalpsku > Izin tambahan > Tampilkan di atas aplikasi lain",
                            Toast.LENGTH_LONG
                        ).show()
                    } catch (e2: Exception) {
                        // Reached only when neither settings screen can be opened.
                        e2.printStackTrace()
                        Toast.makeText(
                            this,
                            "Tidak dapat membuka pengaturan. Aktifkan izin overlay secara manual",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } else {
                Toast.makeText(this, "Izin overlay sudah aktif ✓", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * On a result with OVERLAY_PERMISSION_REQ_CODE, rechecks the permission and starts the service
     * and server once overlays are allowed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            checkOverlayPermission()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
                // Setelah izin diberikan, mulai service
                startTextDisplayService()
                startLocalServer()
            }
        }
    }

    /**
     * On Android O and later the service is started with startForegroundService; earlier versions
     * use startService.
     */
    private fun startTextDisplayService() {
        val intent = Intent(this, TextDisplayService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A service started this way must call startForeground shortly after starting, or the
            // system stops it.
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    /**
     * Looks up the address on the IO dispatcher, then shows it from the Main dispatcher, because
     * views may only be touched on the UI thread.
     */
    private fun displayIpAddress() {
        CoroutineScope(Dispatchers.IO).launch {
            val ipAddress = getLocalIpAddress()
            CoroutineScope(Dispatchers.Main).launch {
                showIpAddress(ipAddress)
            }
        }
    }

    /**
     * Returns the first non-loopback address without a colon, in the order the interfaces list
     * them. Colons appear only in IPv6 text, so this picks the first IPv4 address.
     */
    private fun getLocalIpAddress(): String {
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                val addrs = Collections.list(intf.inetAddresses)
                for (addr in addrs) {
                    if (!addr.isLoopbackAddress) {
                        val sAddr = addr.hostAddress
                        val isIPv4 = sAddr.indexOf(':') < 0
                        if (isIPv4) return sAddr
                    }
                }
            }
        } catch (ex: SocketException) {
            ex.printStackTrace()
        }
        // Returned when no IPv4 address is found or enumeration throws SocketException.
        return "Tidak ditemukan"
    }

    override fun onPause() {
        super.onPause()
        // Stops the poller, so nothing redraws while the screen is hidden.
        uiHandler.removeCallbacks(statusPoller)
        // Tutup kartu kode sambung begitu layar hilang.
        RemoteLink.pairingScreen(false, null)
        pairDialog?.dismiss()
        pairDialog = null
        pinDialog?.dismiss()
        pinDialog = null
        // Closes both dialog slots and hides the key, so returning to the screen never shows it
        // again without a new press.
        remoteKeyShownUntil = 0L
    }

    override fun onResume() {
        super.onResume()
        // Removes any pending run before posting, so repeated resumes never start a second
        // one-second chain.
        uiHandler.removeCallbacks(statusPoller)
        uiHandler.post(statusPoller)
        RemoteLink.init(this)
        // Registers pairConfirmer, so pairing requests can prompt the owner while the screen is
        // visible.
        RemoteLink.pairingScreen(true, pairConfirmer)
        // Periksa izin overlay
        checkOverlayPermission()
        // Runs again on every resume, so a license removed or expired while away is caught at
        // once.
        checkLicenseStatus()

        // Pulihkan teks terakhir yang tampil
        try {
            val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            val lastText = prefs.getString("last_text", null)
            // Only a non-empty stored text replaces what is shown.
            if (lastText != null && lastText.isNotEmpty()) {
                displayText.text = lastText
            }
        } catch (e: Exception) {
            // Tidak fatal bila gagal, abaikan
        }
    }

    /** Menanyakan pemilik apakah apk kasir lain boleh mengendalikan TV ini lewat internet. */
    private val pairConfirmer = object : RemoteLink.PairConfirmer {
        // Replaces any earlier request dialog and asks the owner. The answer callback is called at
        // most once.
        override fun ask(name: String, answer: (Boolean) -> Unit) {
            pairDialog?.dismiss()
            // Jawaban hanya diteruskan sekali.
            var replied = false
            // Pressing a button also dismisses the dialog, which calls reply(false) afterwards.
            // The replied guard makes the button's answer win. Back or cancel answers false, and
            // so does any other dismissal.
            val reply: (Boolean) -> Unit = { allowed ->
                if (!replied) {
                    replied = true
                    answer(allowed)
                }
            }
            val dialog = AlertDialog.Builder(this@MainActivity)
                .setTitle("Sambungkan aplikasi kasir?")
                .setMessage(
                    "\"$name\" dari jaringan lain meminta kendali TV ini lewat internet.\n\n" +
                        "Tekan Izinkan hanya bila Anda sendiri yang sedang memasukkan kode " +
                        "sambung. Tanpa jawaban, permintaan ditolak dalam 60 detik."
                )
                .setPositiveButton("Izinkan") { _, _ -> reply(true) }
                .setNegativeButton("Tolak") { _, _ -> reply(false) }
                .setOnCancelListener { reply(false) }
                .create()
            // The dismiss callback clears pairDialog only if it still refers to this dialog. This
            // keeps it from clearing a newer request that has already replaced it.
            dialog.setOnDismissListener {
                reply(false)
                if (pairDialog === dialog) pairDialog = null
            }
            pairDialog = dialog
            dialog.show()
            // Fokus awal pada tombol Tolak.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.requestFocus()
        }

        // Closing the dialog here runs its dismiss callback, which answers false if the owner had
        // not replied yet.
        override fun cancel() {
            pairDialog?.dismiss()
            pairDialog = null
        }
    }

    /**
     * Declared after pairConfirmer. The object reads it only when its methods run, which is after
     * construction.
     */
    private var pairDialog: AlertDialog? = null

    /**
     * Unregistering throws if onCreate returned before registering the receivers. That exception
     * is swallowed.
     */
    override fun onDestroy() {
        super.onDestroy()

        try {
            unregisterReceiver(textUpdateReceiver)
            unregisterReceiver(serverStatusReceiver)
            unregisterReceiver(imageUpdateReceiver)
        } catch (e: Exception) {
            // Abaikan error saat unregister receiver
        }
    }

    /**
     * Initialized during construction, so it exists before onCreate registers it, even though it
     * is declared last.
     */
    private val imageUpdateReceiver = ImageUpdateReceiver()
}
