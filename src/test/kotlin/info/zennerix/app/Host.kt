package info.zennerix.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Does the host's part: what Android does around the app's code, and what a user or page does. */
object Host {
    /** the providers that the manifest declares, started before the app's code as Android does */
    fun providers() {
        FirebaseApp.clearInstancesForTest()
        // a new process each test: the startup and WorkManager singletons begin anew
        for ((c, f) in listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDefaultInstance"))
            c.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "info.zennerix.app.firebaseinitprovider")
        Robolectric.setupContentProvider(InitializationProvider::class.java, "info.zennerix.app.androidx-startup")
    }

    fun start(i: Intent? = null): ActivityController<MainActivity> {
        providers()
        return Robolectric.buildActivity(MainActivity::class.java, i).setup()
    }

    /** a later launch: the first-run prompts were answered before */
    fun answeredFirstRun() {
        val c = RuntimeEnvironment.getApplication()
        Prefs.setAsked(c, "notif"); Prefs.setAsked(c, "steps")
    }

    fun web(a: MainActivity): WebView = a.findViewById(R.id.web)

    /** a tapped link, as the WebView hands it to shouldOverrideUrlLoading */
    fun tap(a: MainActivity, url: String): Boolean =
        shadowOf(web(a)).webViewClient.shouldOverrideUrlLoading(web(a), object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** runs the main looper until ok() holds, for work that the app does on other threads */
    fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            idle(); Thread.sleep(20)
        }
    }

    /** title and message of a dialog (the latest one), "" when it is not showing */
    fun dialog(d: Any? = ShadowDialog.getLatestDialog()): String {
        if (d !is AlertDialog || !d.isShowing) return ""
        return listOf(androidx.appcompat.R.id.alertTitle, android.R.id.message)
            .joinToString("\n") { d.findViewById<TextView>(it)?.text ?: "" }
    }
}
