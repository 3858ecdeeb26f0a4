/*
 * Checks a remote endpoint for a newer build, shows an update dialog, and downloads the package
 * and opens the installer for it. check fetches JSON on a background thread. When the reported
 * code is above the running VERSION_CODE and a url is present, it stores the result in pending and
 * calls show on the UI thread. show's positive button calls start, which asks for the install
 * permission, queues the download and registers a completion receiver that passes the file's uri
 * to install. All state lives in this singleton object, so every activity shares it.
 */
package info.zennerix.app

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Updater {

    data class Info(
        val code: Int,
        val name: String,
        val notes: String,
        val force: Boolean,
        val url: String
    )

    /**
     * The last newer build found, or null; if its force flag is set, check skips its throttle.
     */
    private var pending: Info? = null
    /**
     * Kept so that show does nothing while an earlier update dialog is still on screen.
     */
    private var dialog: AlertDialog? = null
    /**
     * -1 means no download is in progress; while it holds an id, start refuses to queue another.
     */
    private var downloadId = -1L
    /**
     * Epoch millis of the last check that got past the throttle; the starting 0 lets the first
     * call through.
     */
    private var lastCheck = 0L

    // 10 dakikadan sık çağrıyı atlar (zorunlu güncelleme bekliyorsa atlamaz).
    fun check(activity: Activity, always: Boolean = false) {
        // Example: a check at t makes a call at t+300000 return early, unless always is true or
        // the pending update is forced; a call at t+600000 goes ahead.
        val now = System.currentTimeMillis()
        if (!always && now - lastCheck < 600_000 &&
            (pending == null || !pending!!.force)) return
        // Stamped before the request, so a failed fetch also starts a new 10-minute window.
        lastCheck = now
        Thread {
            val info = try {
                val u = URL("https://updates.example/?p=api&do=app_update&v=${BuildConfig.VERSION_CODE}")
                val c = u.openConnection() as HttpURLConnection
                c.connectTimeout = 8000; c.readTimeout = 8000
                val txt = c.inputStream.bufferedReader().readText()
                val j = JSONObject(txt)
                c.disconnect()
                Info(
                    j.optInt("code"), j.optString("name"),
                    j.optString("notes"), j.optBoolean("force"),
                    j.optString("url")
                )
            } catch (_: Exception) { null }
            // A failed fetch or parse, a code that is not newer, or an empty url clears pending;
            // optInt turns a missing code into 0.
            if (info != null && info.code > BuildConfig.VERSION_CODE && info.url.isNotEmpty()) {
                pending = info
                // The dialog is shown only if the activity is not finishing, because it needs a
                // live window.
                activity.runOnUiThread { if (!activity.isFinishing) show(activity, info) }
            } else {
                pending = null
            }
        }.start()
    }

    private fun show(activity: Activity, info: Info) {
        // A version the user postponed with the negative button is not offered again unless it is
        // forced.
        if (!info.force && Prefs.skippedVersion(activity) == info.code) return
        if (dialog?.isShowing == true) return
        val body = buildString {
            append(if (info.force)
                "Tətbiqdən istifadə etmək üçün yeni versiyanı quraşdırın."
            else "Yeni versiya hazırdır.")
            if (info.notes.isNotBlank()) append("\n\n").append(info.notes)
        }
        val b = AlertDialog.Builder(activity)
            .setTitle("🔄 ZenneRix ${info.name}")
            .setMessage(body)
            .setCancelable(!info.force)
            .setPositiveButton("Yenilə", null)
        // Forced updates get no negative button and cannot be cancelled, so the user can only
        // update.
        if (!info.force) b.setNegativeButton("Sonra") { _, _ ->
            Prefs.setSkippedVersion(activity, info.code)
        }
        val d = b.create()
        // The click handler is set after the dialog is shown, so tapping the button does not
        // dismiss the dialog by itself; a forced dialog stays open.
        d.setOnShowListener {
            d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                start(activity, info)
                if (!info.force) d.dismiss() // sertse dialog açıq qalır, "Yenilə" yeniləyir
            }
        }
        d.show()
        dialog = d
    }

    private fun start(activity: Activity, info: Info) {
        // Without this permission the user is sent to settings and has to tap the button again
        // afterwards.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            Toast.makeText(activity, "ZenneRix üçün «Naməlum tətbiqləri quraşdır» icazəsini açın, sonra geri qayıdın", Toast.LENGTH_LONG).show()
            try {
                activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
            } catch (_: Exception) {}
            return
        }
        if (downloadId != -1L) {
            Toast.makeText(activity, "Yüklənir…", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            val dm = activity.getSystemService(DownloadManager::class.java)
            // köhnə apk-ları təmizlə
            activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.listFiles()
                ?.forEach { if (it.name.endsWith(".apk")) it.delete() }
            val req = DownloadManager.Request(Uri.parse(info.url))
                .setTitle("ZenneRix ${info.name}")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, "ZenneRix-${info.code}.apk")
            downloadId = dm.enqueue(req)
            Toast.makeText(activity, "Yeni versiya yüklənir…", Toast.LENGTH_SHORT).show()
            // yükləmə bitəndə özü açsın
            val appCtx = activity.applicationContext
            val r = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -2)
                    // The completion broadcast arrives for every download, so other ids are
                    // ignored; the default of -2 never matches.
                    if (id != downloadId) return
                    try { appCtx.unregisterReceiver(this) } catch (_: Exception) {}
                    // downloadId is reset first so that a new download can start; a null uri means
                    // the download failed.
                    val did = downloadId; downloadId = -1L
                    val uri = dm.getUriForDownloadedFile(did)
                    if (uri == null) {
                        Toast.makeText(ctx, "Yükləmə alınmadı — yenidən cəhd edin", Toast.LENGTH_LONG).show()
                        return
                    }
                    install(ctx, uri)
                }
            }
            ContextCompat.registerReceiver(appCtx, r,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                ContextCompat.RECEIVER_EXPORTED)
        } catch (e: Exception) {
            // If queuing the download or registering the receiver throws, the url is opened in a
            // browser instead.
            downloadId = -1L
            // yedek: brauzerlə aç
            try { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.url))) } catch (_: Exception) {}
        }
    }

    /**
     * NEW_TASK is needed because ctx may not be an activity, and the read grant lets the installer
     * open the content uri.
     */
    private fun install(ctx: Context, uri: Uri) {
        val i = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try { ctx.startActivity(i) } catch (e: Exception) {
            Toast.makeText(ctx, "Quraşdırma açılmadı", Toast.LENGTH_LONG).show()
        }
    }
}
