/*
 * Exercises MainActivity as both Android and a page would. It launches through Host, then plays
 * the system's part: it answers permission requests, returns picker results and presses back. It
 * also plays the page's part by calling WebView client callbacks. Each test then checks what the
 * activity loads, starts, grants or toasts. PageRequest plays a page's media request, and
 * asked/answer play the system permission dialog. answer must follow the activity's request,
 * because it consumes that pending intent. later() marks the first-run prompts as answered, so
 * their permission request does not sit ahead of the one a test triggers.
 */
package info.zennerix.app

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.util.Pair
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE
import android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import info.zennerix.app.Host.web
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** a page's camera/microphone request */
    private class PageRequest(private val res: Array<String>) : PermissionRequest() {
        // Holds what the activity grants. It stays null when the activity grants nothing.
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://zennerix.info/")
        override fun getResources() = res
        override fun grant(r: Array<String>) { granted = r }
        override fun deny() { denied = true }
    }

    /** the system's permission dialog: what it asks for, and the user's answer handed back */
    private fun asked(a: Activity): Intent = shadowOf(a).peekNextStartedActivityForResult().intent
    /**
     * Under Robolectric, a runtime permission request shows up as a started-for-result intent, and
     * this extra holds the requested names.
     */
    private fun names(i: Intent) = i.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
    /**
     * Grants are paired with the asked names in order, and zip drops any names without a grant.
     * The shadow app's permission state is set before the result arrives, so checks made inside
     * the activity's callback see the answer.
     */
    private fun answer(a: Activity, vararg grants: Int) {
        val ask = shadowOf(a).nextStartedActivityForResult.intent
        names(ask).zip(grants.toList()).forEach { (p, g) ->
            if (g == PERMISSION_GRANTED) shadowOf(app).grantPermissions(p) else shadowOf(app).denyPermissions(p)
        }
        // Delivers a result shaped like the platform's permission result, which runs the
        // activity's request callback.
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names(ask))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grants))
    }

    private fun later(): MainActivity {
        Host.answeredFirstRun()
        return Host.start().get()
    }

    @Test fun opensHomePageWithBridge() {
        val a = Host.start().get()
        assertEquals(R.style.Theme_ZenneRix, shadowOf(a).callGetThemeResId())
        val w = shadowOf(web(a))
        assertEquals("https://zennerix.info/", w.lastLoadedUrl)
        assertNotNull(w.getJavascriptInterface("ZenneRixAppNative"))
        // Only the suffix of the user agent is checked: it must end with the app token and
        // version.
        assertTrue(web(a).settings.userAgentString.endsWith(" ZenneRixApp/1.17"))
    }

    @Test fun deepLinksAndUrlExtraChooseTheStartPage() {
        // t is 40 lowercase hex characters.
        val t = "0123456789abcdef0123456789abcdef01234567"
        fun view(u: String) = Intent(Intent.ACTION_VIEW, Uri.parse(u))
        fun opened(i: Intent) = shadowOf(web(Host.start(i).get())).lastLoadedUrl
        assertEquals("https://zennerix.info/?p=oauth&app_tok=$t", opened(view("zennerix://login?t=$t")))
        // The same token in uppercase falls back to the home page, so only lowercase hex is
        // accepted.
        assertEquals("https://zennerix.info/", opened(view("zennerix://login?t=${t.uppercase()}")))
        // The www host counts as the app's own host and loads as given.
        assertEquals("https://www.zennerix.info/p/1", opened(view("https://www.zennerix.info/p/1")))
        assertEquals("https://zennerix.info/m/2", opened(Intent().putExtra("url", "https://zennerix.info/m/2")))
        // A "url" extra for another host, or for plain http, falls back to the home page.
        assertEquals("https://zennerix.info/", opened(Intent().putExtra("url", "https://other.example/")))
        assertEquals("https://zennerix.info/", opened(Intent().putExtra("url", "http://zennerix.info/m/2")))

        val c = Host.start()
        // A new intent to the running activity loads its link. An intent with neither a link nor a
        // url leaves the current page in place.
        c.newIntent(view("https://zennerix.info/news"))
        assertEquals("https://zennerix.info/news", shadowOf(web(c.get())).lastLoadedUrl)
        c.newIntent(Intent())
        assertEquals("https://zennerix.info/news", shadowOf(web(c.get())).lastLoadedUrl)
    }

    @Test fun ownHostLinksStayOthersOpenOutside() {
        val a = later()
        // False keeps the app's own links in the WebView, with no activity started. True hands
        // other hosts to an ACTION_VIEW intent.
        assertFalse(Host.tap(a, "https://zennerix.info/forum"))
        assertNull(shadowOf(a).nextStartedActivity)
        assertTrue(Host.tap(a, "https://other.example/x"))
        val out = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, out.action)
        assertEquals("https://other.example/x", out.dataString)
    }

    @Test fun backGoesBackInHistoryElseLeaves() {
        val a = Host.start().get()
        val w = shadowOf(web(a))
        w.setCanGoBack(true)
        // With history, back calls goBack once and the activity keeps running.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, w.goBackInvocations)
        assertFalse(a.isFinishing)
        w.setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
        // the task only went to the background: back on its return goes back in history again
        w.setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(2, w.goBackInvocations)
    }

    @Test fun pageMediaRequestGetsOnlyWhatIsHeld() {
        val a = later()
        val chrome = shadowOf(web(a)).webChromeClient
        val req = PageRequest(arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE))
        // The page's video and audio resources become runtime requests for CAMERA and
        // RECORD_AUDIO. They are read after idle has run the looper.
        chrome.onPermissionRequest(req); Host.idle()
        assertArrayEquals(arrayOf(CAMERA, RECORD_AUDIO), names(asked(a)))
        // The camera is granted and the microphone denied, so the page receives only video
        // capture.
        answer(a, PERMISSION_GRANTED, PERMISSION_DENIED)
        assertArrayEquals(arrayOf(RESOURCE_VIDEO_CAPTURE), req.granted)

        // With the camera denied and denied again at the prompt, the whole page request is denied
        // and nothing is granted.
        shadowOf(app).denyPermissions(CAMERA)
        val none = PageRequest(arrayOf(RESOURCE_VIDEO_CAPTURE))
        chrome.onPermissionRequest(none); Host.idle()
        answer(a, PERMISSION_DENIED)
        assertTrue(none.denied)
        assertNull(none.granted)
    }

    @Test fun locationPromptWaitsForPermissionUnlessHeld() {
        val a = later()
        val chrome = shadowOf(web(a)).webChromeClient
        var allowed: Boolean? = null
        val cb = GeolocationPermissions.Callback { _, allow, _ -> allowed = allow }
        // The prompt is not answered until the runtime request for fine and coarse location comes
        // back.
        chrome.onGeolocationPermissionsShowPrompt("https://zennerix.info/", cb); Host.idle()
        assertNull(allowed)
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), names(asked(a)))
        // Fine is denied and coarse granted, yet the page is allowed, so either location
        // permission is enough.
        answer(a, PERMISSION_DENIED, PERMISSION_GRANTED)
        assertEquals(true, allowed)

        allowed = null
        // Coarse location is now held, so the answer comes at once, with no system request and no
        // idle.
        chrome.onGeolocationPermissionsShowPrompt("https://zennerix.info/", cb)
        assertEquals(true, allowed)
    }

    @Test fun fileChooserResultReachesThePage() {
        val a = later()
        val w = web(a)
        val chrome = shadowOf(w).webChromeClient
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val got = mutableListOf<List<Uri>?>()
        val cb = ValueCallback<Array<Uri>> { got += it?.toList() }
        val photo = Uri.parse("content://media/photo/1")

        // True tells the WebView that the activity has taken the callback and will answer it.
        assertTrue(chrome.onShowFileChooser(w, cb, params))
        val picker = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, Intent().setData(photo))
        assertEquals(listOf(listOf(photo)), got)

        chrome.onShowFileChooser(w, cb, params)
        // A cancelled picker hands null to the page.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(null, got.last())

        got.clear()
        // Opening a second chooser while one is still pending yields exactly one null before any
        // result arrives.
        chrome.onShowFileChooser(w, cb, params)
        chrome.onShowFileChooser(w, cb, params)
        assertEquals(listOf(null), got)
    }

    @Test fun downloadsGoToDownloadManagerOrThePageHook() {
        val a = Host.start().get()
        val w = shadowOf(web(a))
        // The site's cookie is expected to be copied into the download request's headers.
        CookieManager.getInstance().setCookie("https://zennerix.info/", "sid=abc")
        w.downloadListener.onDownloadStart("https://zennerix.info/f/r.pdf", "UA/1",
            "attachment; filename=\"r.pdf\"", "application/pdf", 10)
        val dm = shadowOf(a.getSystemService(DownloadManager::class.java))
        assertEquals(1, dm.requestCount)
        // The request id is not known in advance, so ids 0 and 1 are tried and the first one found
        // is used.
        val req = shadowOf((0L..1L).firstNotNullOf { dm.getRequest(it) })
        assertEquals("https://zennerix.info/f/r.pdf", req.uri.toString())
        assertTrue(req.requestHeaders.contains(Pair("User-Agent", "UA/1")))
        assertTrue(req.requestHeaders.contains(Pair("Cookie", "sid=abc")))
        // The file name comes from Content-Disposition and lands in the public Download folder.
        assertTrue(req.destination.toString().endsWith("/Download/r.pdf"))
        assertEquals("Yüklənir: r.pdf", ShadowToast.getTextOfLatestToast())

        // A blob URL does not reach DownloadManager. Instead it goes to the page's hook as
        // JSON-escaped JavaScript. The name is built from the last path segment plus "csv", taken
        // from text/csv.
        w.downloadListener.onDownloadStart("blob:https://zennerix.info/9f1c", "UA/1", "", "text/csv", 0)
        assertEquals("window.__paSave&&window.__paSave(\"blob:https:\\/\\/zennerix.info\\/9f1c\",\"9f1c.csv\")",
            w.lastEvaluatedJavascript)

        // the hook, injected on each page, saves through the bridge that the page has
        w.webViewClient.onPageFinished(web(a), "https://zennerix.info/")
        val hook = w.lastEvaluatedJavascript
        assertEquals(MainActivity.DL_HOOK, hook)
        // Every saveFile call in the hook must go to the name the bridge is registered under.
        // Renaming either side alone would break saving.
        val calls = Regex("(\\w+)\\.saveFile\\(").findAll(hook).map { it.groupValues[1] }.toSet()
        assertEquals(setOf("ZenneRixAppNative"), calls)
        assertNotNull(w.getJavascriptInterface("ZenneRixAppNative"))
    }

    @Test fun firstRunAsksOnceThenOneDialogPerLaunch() {
        // The manufacturer is set before the first launch, and every later launch in this test
        // keeps it.
        ShadowBuild.setManufacturer("Xiaomi")
        val first = Host.start().get()
        // Only the first launch asks for notification and activity-recognition permission
        // together, and it also shows the first dialog.
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS, ACTIVITY_RECOGNITION), names(shadowOf(first).nextStartedActivityForResult.intent))
        assertTrue(Host.dialog(), Host.dialog().startsWith("📞 Zəng ekranı"))
        // The second launch makes no permission request and shows the next dialog.
        val second = Host.start().get()
        assertNull(shadowOf(second).peekNextStartedActivityForResult())
        assertTrue(Host.dialog(), Host.dialog().startsWith("📞 Tətbiq bağlı olanda da zəng gəlsin"))
        Host.start()
        assertTrue(Host.dialog(), Host.dialog().startsWith("🔋 Bildirişlər gecikməsin"))
        val shown = ShadowDialog.getShownDialogs().size
        Host.start()
        // Once the three dialogs have been shown, a fourth launch adds none.
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }
}
