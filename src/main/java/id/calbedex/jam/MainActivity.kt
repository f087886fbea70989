/*
 * Shows a bundled web page full-screen in a WebView, with the screen kept on. At start it reads a
 * saved device code, or asks for one in a dialog that cannot be dismissed. The code and the API
 * base reach the page as query parameters. An uncaught exception or a dead render process restarts
 * the activity in a fresh task.
 */
package id.calbedex.jam

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import kotlin.system.exitProcess

class MainActivity : Activity() {

    companion object {
        const val API_BASE = "https://api.masjidku.example"
        const val KEY_DEV = "deviceId"
    }

    private var web: WebView? = null

    @SuppressLint("SourceLockedOrientationActivity", "SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Layar tetap menyala, mode imersif penuh
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemUi()

        // Crash watchdog: kalau app crash, restart otomatis
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> restartSelf() }

        // A missing key returns the empty default, so both a first run and a blank value lead to
        // the prompt.
        val dev = prefs().getString(KEY_DEV, "")
        if (dev.isNullOrBlank()) {
            askDeviceId()
        } else {
            startWeb(dev)
        }
    }

    private fun startWeb(dev: String) {
        val v = WebView(this).apply {
            setBackgroundColor(Color.BLACK)
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                allowFileAccess = true
                cacheMode = WebSettings.LOAD_DEFAULT
                // Lets page audio and video start without a tap.
                mediaPlaybackRequiresUserGesture = false
                // Fixes text scaling so the system font size does not change the page layout.
                textZoom = 100
            }
            webViewClient = object : WebViewClient() {
                // Kalau render process mati, restart app
                override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                    // Returning true keeps the system from killing the app for the renderer crash,
                    // and restartSelf then ends the process itself.
                    restartSelf(); return true
                }
            }
        }
        // Kept so onDestroy can release the WebView.
        web = v
        setContentView(v)
        // Parameter API di-inject via query string
        v.loadUrl("file:///android_asset/tv/index.html?d=$dev&api=$API_BASE")
    }

    private fun askDeviceId() {
        val input = EditText(this).apply {
            hint = "contoh: kbh-0001"
            inputType = InputType.TYPE_CLASS_TEXT
        }
        AlertDialog.Builder(this)
            .setTitle("Kode Perangkat")
            .setMessage("Masukkan kode perangkat dari Masjidku.example")
            .setView(input)
            .setCancelable(false)
            .setPositiveButton("Simpan") { _, _ ->
                val v = input.text.toString().trim().lowercase()
                // Input is trimmed and lowercased first, so " KBH-0001 " is saved as "kbh-0001".
                // "ab" has too few characters, so the dialog opens again.
                if (v.matches(Regex("^[a-z0-9-]{3,32}$"))) {
                    prefs().edit().putString(KEY_DEV, v).apply()
                    startWeb(v)
                } else askDeviceId()
            }
            .show()
    }

    private fun restartSelf() {
        // Starting from the application context needs NEW_TASK, and CLEAR_TASK drops the old task.
        // exitProcess then kills this process so the activity starts in a new one.
        applicationContext.startActivity(Intent(applicationContext, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        exitProcess(0)
    }

    private fun hideSystemUi() {
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Dialogs or swipes can bring the system bars back, so the flags are set again when focus
        // returns.
        if (hasFocus) hideSystemUi()
    }

    override fun onDestroy() { web?.destroy(); super.onDestroy() }

    /**
     * The single "jam" file is read in onCreate and written by the device code dialog.
     */
    private fun prefs() = getSharedPreferences("jam", MODE_PRIVATE)
}
