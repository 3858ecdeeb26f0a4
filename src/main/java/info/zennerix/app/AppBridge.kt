/*
 * Exposes native features to JavaScript in a WebView page: each @JavascriptInterface method can be
 * called by name from the page. Simple getters return values read from Prefs and build
 * information. setAppKey saves a key and starts StepWorker. Other methods open system settings
 * screens, toggle screenshot blocking, and save base64 data as a file. WebView runs these calls
 * off the main thread, so setSecure goes through runOnUiThread and saveFile posts its toasts and
 * viewer launch to the main Looper.
 */
package info.zennerix.app

import android.app.Activity
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.widget.Toast
import java.io.File
import java.io.IOException

/** JS körpüsü: WebView səhifəsinə nativ imkanları (token, addımlar, ayarlar, fayl saxlama) verir */
class AppBridge(private val c: Context) {
    /**
     * A fixed string the page can compare to tell which bridge it is talking to.
     */
    @JavascriptInterface fun version(): String = BuildConfig.VERSION_NAME
    @JavascriptInterface fun getToken(): String = Prefs.token(c)
    @JavascriptInterface fun getAppKey(): String = Prefs.appKey(c)

    // yalnız bu günün sayı; saxlanan gün başqadırsa 0
    @JavascriptInterface fun getSteps(): String =
        (if (Prefs.stepDay(c) == StepWorker.today()) Prefs.stepToday(c) else 0).toString()

    /**
     * For example, manufacturer "acme", model "X1" and release "14" give "Acme X1 (Android 14)".
     * Only the first letter is capitalised.
     */
    @JavascriptInterface fun getDevice(): String =
        Build.MANUFACTURER.replaceFirstChar { it.uppercase() } + " " +
        Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")"

    /** açarı saxla və addım sinxronunu dərhal işə sal */
    @JavascriptInterface fun setAppKey(k: String) {
        Prefs.setAppKey(c, k)
        StepWorker.runNow(c)
    }

    /** FLAG_SECURE: ekran şəklini/yazısını qadağan et və ya yenidən icazə ver */
    @JavascriptInterface fun setSecure(on: Boolean) {
        (c as? Activity)?.runOnUiThread {
            // This only works when c is an Activity. For any other Context the cast gives null
            // and nothing happens.
            if (on) {
                c.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            } else {
                c.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }

    /** bu proqramın sistem ayarlarını aç */
    @JavascriptInterface fun openAppSettings() {
        // Any failure to start the screen is swallowed, so the page gets no error back.
        try {
            // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when c is not an Activity.
            c.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + c.packageName)
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {}
    }

    /** Android 14+ tam-ekran zəng bildirişinə icazə varmı; köhnə versiyada həmişə true */
    @JavascriptInterface fun canFullScreenCall(): Boolean =
        if (Build.VERSION.SDK_INT < 34) true
        else (c.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() ?: true)

    /** Android 14+: tam-ekran bildiriş icazəsinin ayarlar ekranını aç */
    @JavascriptInterface fun openFullScreenCallSettings() {
        // The full-screen-intent settings action only exists from API 34, so older devices return
        // at once.
        if (Build.VERSION.SDK_INT < 34) return
        try {
            c.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + c.packageName)
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {}
    }

    /** faylı Yükləmələr/ZenneRix-da saxla və açmağa çalış. Android 10+ MediaStore-a yazır,
        köhnə cihaz proqramın xüsusi qovluğuna yazır */
    @JavascriptInterface fun saveFile(b64: String, name0: String, mime0: String) {
        // Created before the try so that both the success path and the catch can post their toasts
        // to the main thread.
        val h = Handler(Looper.getMainLooper())
        try {
            // Malformed base64 throws IllegalArgumentException, which lands in the catch and shows
            // the failure toast.
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            // Each run of characters not allowed in file names becomes one underscore, so
            // "a/b::c.pdf" becomes "a_b_c.pdf". A name that is empty after trimming becomes the
            // default, and the result is capped at 100 characters.
            val name = name0.replace(Regex("[\\\\/:*?\"<>|]+"), "_").trim()
                .ifEmpty { "zennerix-fayl" }.take(100)
            val mime = mime0.ifEmpty { "application/octet-stream" }
            var openUri: Uri? = null
            // API 29 is Android 10, where RELATIVE_PATH lets the file land in Downloads/ZenneRix
            // without a storage permission.
            if (Build.VERSION.SDK_INT >= 29) {
                val v = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    put(MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS + "/ZenneRix")
                }
                // If insert or the stream gives null, nothing is written and the catch shows the
                // failure toast.
                val uri = c.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v)
                    ?: throw IOException("insert")
                (c.contentResolver.openOutputStream(uri) ?: throw IOException("stream"))
                    .use { o -> o.write(bytes) }
                openUri = uri
            } else {
                // Falls back to internal filesDir when external storage is unavailable. An
                // existing file with the same name is overwritten, and openUri stays null on this
                // path.
                val file = File(c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    ?: c.filesDir, name)
                file.writeBytes(bytes)
            }
            h.post {
                Toast.makeText(c, "✓ Yükləndi: Yükləmələr/ZenneRix/$name", Toast.LENGTH_LONG).show()
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the MediaStore entry.
                // If no app handles the MIME type, the exception is ignored.
                openUri?.let {
                    try {
                        c.startActivity(Intent(Intent.ACTION_VIEW)
                            .setDataAndType(it, mime)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                or Intent.FLAG_GRANT_READ_URI_PERMISSION))
                    } catch (e: Exception) {}
                }
            }
        } catch (e: Exception) {
            h.post { Toast.makeText(c, "Fayl saxlanmadı", Toast.LENGTH_LONG).show() }
        }
    }
    /**
     * The page can call this to detect that it is running inside the app.
     */
    @JavascriptInterface fun isApp(): Boolean = true
}
