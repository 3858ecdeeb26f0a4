/*
 * Hosts the app's website in a WebView and links it to native features: file pickers, camera,
 * microphone and location prompts, downloads, Google sign-in, deep links and first-run permission
 * dialogs. onCreate configures the WebView and attaches two clients. The WebViewClient routes
 * navigation, and the WebChromeClient turns page requests into Android permission prompts or
 * pickers. Every permission prompt goes through the single askPerms launcher. Its result callback
 * serves whichever request left state in pendingWebPerm or pendingGeo. Downloads split two ways:
 * blob: and data: links go to the injected DL_HOOK script, and other links go to DownloadManager.
 */
package info.zennerix.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

/**
 * zennerix.info üçün WebView qabığı. Google OAuth başlanğıcı WebView-dən çıxarılıb native
 * Google girişinə verilir, alınmasa brauzerdə davam edir.
 */
class MainActivity : AppCompatActivity() {

    /**
     * DL_HOOK installs only once per page, because window.__paSave acts as a guard, and only when
     * the native bridge exposes saveFile. It reads the file as a data URL and passes only the
     * base64 part after the first comma, with a default name when the download attribute is empty.
     * The click listener runs in the capture phase so it can cancel the link's default action
     * before the page's own handlers run.
     */
    companion object {
        // Səhifədə blob:/data: linkli `a[download]` yükləmələrini tutur: həm a.click() patch-lənir,
        // həm capture-click dinləyicisi qoyulur; fayl oxunub native saveFile körpüsünə verilir.
        const val DL_HOOK = "(function(){if(window.__paSave||!window.ZenneRixAppNative||!ZenneRixAppNative.saveFile)return;\n" +
            "window.__paSave=function(h,n){fetch(h).then(function(r){return r.blob()}).then(function(b){" +
            "var f=new FileReader();f.onload=function(){var s=String(f.result),i=s.indexOf(',');" +
            "ZenneRixAppNative.saveFile(s.slice(i+1),n||'portall-fayl',b.type||'')};f.readAsDataURL(b)}).catch(function(){})};\n" +
            "function hit(a){var h=a&&a.getAttribute&&a.getAttribute('href')||'';" +
            "if(!a.hasAttribute('download')||!/^(blob|data):/.test(h))return false;" +
            "window.__paSave(a.href,a.getAttribute('download')||'');return true}\n" +
            "var oc=HTMLAnchorElement.prototype.click;HTMLAnchorElement.prototype.click=function(){" +
            "if(hit(this))return;return oc.apply(this,arguments)};\n" +
            "document.addEventListener('click',function(e){var a=e.target.closest&&e.target.closest('a[download]');" +
            "if(a&&hit(a))e.preventDefault()},true)})();"
    }

    private lateinit var web: WebView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var bar: ProgressBar
    /**
     * Holds the page's file-chooser callback from onShowFileChooser until pickFiles delivers a
     * result.
     */
    private var fileCb: ValueCallback<Array<Uri>>? = null
    /**
     * Holds a camera or microphone request from the page while Android permissions are being
     * asked, so askPerms can answer it.
     */
    private var pendingWebPerm: PermissionRequest? = null
    /**
     * Holds the location prompt's origin and callback for askPerms to answer after the permission
     * dialog closes.
     */
    private var pendingGeo: Pair<String?, GeolocationPermissions.Callback?>? = null
    private val host = Uri.parse("https://zennerix.info/").host ?: "zennerix.info"

    /**
     * parseResult gives null on cancel, and that null still reaches the page so its chooser
     * closes. The callback is then cleared so it is answered only once.
     */
    private val pickFiles = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        fileCb?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(r.resultCode, r.data))
        fileCb = null
    }

    /**
     * One launcher serves three flows: web media requests, location prompts and the start-up
     * permissions. Each block below acts only if its pending state or result key is present.
     */
    private val askPerms = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { res ->
        pendingWebPerm?.let {
            // Keeps only the resources whose Android permission is now held. Example: the page
            // asks for video and audio, and the user allows the camera but refuses the microphone,
            // so the page is granted [VIDEO] only. Any resource other than video or audio is
            // always dropped.
            val granted = it.resources.filter { r ->
                when (r) {
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE ->
                        res[Manifest.permission.CAMERA] != false && has(Manifest.permission.CAMERA)
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE ->
                        has(Manifest.permission.RECORD_AUDIO)
                    else -> false
                }
            }.toTypedArray()
            // An empty filtered list denies the whole request instead of granting nothing.
            if (granted.isNotEmpty()) it.grant(granted) else it.deny()
            pendingWebPerm = null
        }
        // The third argument, true, makes the WebView remember this origin's answer, so later
        // prompts from it are not raised again.
        pendingGeo?.let { (origin, cb) ->
            cb?.invoke(origin, has(Manifest.permission.ACCESS_FINE_LOCATION) ||
                has(Manifest.permission.ACCESS_COARSE_LOCATION), true)
            pendingGeo = null
        }
        // Only an explicit grant in this result triggers the call. An unrelated permission result
        // does not.
        if (res[Manifest.permission.ACTIVITY_RECOGNITION] == true) {
            StepWorker.runNow(this) // icazə verilən kimi addımları yenilə
        }
    }

    /**
     * Checks the current grant state, not the result of a dialog.
     */
    private fun has(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        web = findViewById(R.id.web)
        swipe = findViewById(R.id.swipe)
        bar = findViewById(R.id.bar)

        // JavaScript and DOM storage are required for DL_HOOK and the site's scripts. The user
        // agent keeps the default string and adds an app marker with a version.
        with(web.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false // media toxunuşsuz da oynasın
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(false)
            allowFileAccess = false
            cacheMode = WebSettings.LOAD_DEFAULT
            userAgentString = "$userAgentString ZenneRixApp/${BuildConfig.VERSION_NAME}"
            setGeolocationEnabled(true)
        }
        CookieManager.getInstance().setAcceptCookie(true)
        // The native bridge added next is exposed to page scripts under the name that DL_HOOK
        // checks before it installs.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)
        // Səhifə üçün native körpü (saveFile və s.)
        web.addJavascriptInterface(AppBridge(this), "ZenneRixAppNative")

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                val u = r.url
                val mine = u.host == host || u.host == "www.$host"
                // Google OAuth başlanğıcı (zennerix?p=oauth&provider=google): WebView-dən çıxart,
                // native Google girişi açılsın, alınmasa brauzerdə davam etsin.
                if (mine && u.getQueryParameter("p") == "oauth"
                    && u.getQueryParameter("provider") == "google"
                    && u.getQueryParameter("code") == null // geri dönüş WebView-də qalsın
                ) {
                    // The browser fallback opens the same OAuth URL with app=1 added. Example:
                    // ?p=oauth&provider=google becomes ?p=oauth&provider=google&app=1.
                    val browserUri = u.buildUpon().appendQueryParameter("app", "1").build()
                    // On success the token is URL-encoded into the gid parameter, and the WebView
                    // loads the OAuth page with it.
                    val loadTok: (String) -> Unit = { tok ->
                        web.loadUrl("https://zennerix.info/?p=oauth&gid=" + Uri.encode(tok))
                    }
                    // The reason is cut to 160 characters for the toast. The first attempt targets
                    // the chosen browser package. If that start fails, a plain VIEW intent lets
                    // the system choose, and a second failure is swallowed.
                    val fallback: (String) -> Unit = { why ->
                        Toast.makeText(this@MainActivity,
                            "Google pəncərəsi açılmadı: ${why.take(160)}\nBrauzerlə davam edilir…",
                            Toast.LENGTH_LONG).show()
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, browserUri)
                                .addCategory(Intent.CATEGORY_BROWSABLE)
                                .setPackage(browserPkg()))
                        } catch (e: Exception) {
                            try { startActivity(Intent(Intent.ACTION_VIEW, browserUri)) } catch (e2: Exception) {}
                        }
                    }
                    // Both callbacks go to GoogleLogin.start. Returning true stops the WebView
                    // from loading the OAuth URL itself.
                    GoogleLogin.start(this@MainActivity, loadTok, fallback)
                    return true
                }
                // Only http or https pages on the own host stay inside the WebView.
                if ((u.scheme == "https" || u.scheme == "http") &&
                    (u.host == host || u.host == "www.$host")) return false
                // Other hosts and schemes open externally. If no app can handle them, the link is
                // dropped, and true still keeps the WebView from loading it.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, u)) // kənar keçidlər xarici tətbiqdə
                } catch (e: ActivityNotFoundException) { /* ignore */ }
                return true
            }

            override fun onPageFinished(v: WebView, url: String?) {
                // The hook is injected again after every page load because each new page has a
                // fresh window. The cookie flush writes the session to storage.
                v.evaluateJavascript(DL_HOOK, null)
                swipe.isRefreshing = false
                bar.visibility = View.GONE
                CookieManager.getInstance().flush()
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(v: WebView, p: Int) {
                // The bar is hidden once progress reaches 100.
                bar.visibility = if (p < 100) View.VISIBLE else View.GONE
                bar.progress = p
            }

            // Səhifə kamera/mikrofon istəyir — əvvəlcə Android icazəsi
            override fun onPermissionRequest(req: PermissionRequest) {
                // The callback is moved onto the UI thread because permission launches and the
                // pending field are used there.
                runOnUiThread {
                    val need = mutableListOf<String>()
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE in req.resources &&
                        !has(Manifest.permission.CAMERA)) need += Manifest.permission.CAMERA
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE in req.resources &&
                        !has(Manifest.permission.RECORD_AUDIO)) need += Manifest.permission.RECORD_AUDIO
                    // When every needed Android permission is already held, all requested
                    // resources are granted at once with no dialog.
                    if (need.isEmpty()) req.grant(req.resources)
                    else { pendingWebPerm = req; askPerms.launch(need.toTypedArray()) }
                }
            }

            // If location is already allowed, the prompt is answered at once and remembered.
            // Otherwise the callback waits in pendingGeo.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?, cb: GeolocationPermissions.Callback?,
            ) {
                if (has(Manifest.permission.ACCESS_FINE_LOCATION) ||
                    has(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    cb?.invoke(origin, true, true)
                } else {
                    runOnUiThread {
                        pendingGeo = origin to cb
                        askPerms.launch(arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION))
                    }
                }
            }

            override fun onShowFileChooser(
                v: WebView?, cb: ValueCallback<Array<Uri>>?, p: FileChooserParams?
            ): Boolean {
                // Any earlier chooser callback is answered with null first, so the page is never
                // left waiting on an unanswered chooser.
                fileCb?.onReceiveValue(null)
                fileCb = cb
                // A missing params object or a failed launch clears the callback. Returning false
                // tells the WebView no chooser was shown.
                return try {
                    pickFiles.launch(p!!.createIntent()); true
                } catch (e: Exception) {
                    fileCb = null; false
                }
            }
        }

        // blob: and data: URLs cannot be fetched by DownloadManager, so they are handed back to
        // the page script.
        web.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            if (url.startsWith("blob:") || url.startsWith("data:")) {
                // blob:/data: DownloadManager ilə yüklənə bilməz — səhifədəki hook-a ötür.
                val name = URLUtil.guessFileName(url, contentDisposition, mimetype)
                // JSONObject.quote turns both values into safe JS string literals. If the hook is
                // absent, the && short-circuit makes the call a no-op.
                web.evaluateJavascript("window.__paSave&&window.__paSave(" +
                    JSONObject.quote(url) + "," + JSONObject.quote(name) + ")", null)
                return@setDownloadListener
            }
            // The page's cookies and user agent are copied onto the request so session-protected
            // files download the same way as in the WebView. The file goes to the public Downloads
            // folder.
            try {
                val name = URLUtil.guessFileName(url, contentDisposition, mimetype)
                val cookies = CookieManager.getInstance().getCookie(url)
                val req = DownloadManager.Request(Uri.parse(url))
                    .setMimeType(mimetype)
                    .addRequestHeader("User-Agent", userAgent)
                if (cookies != null) req.addRequestHeader("Cookie", cookies)
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
                getSystemService(DownloadManager::class.java).enqueue(req)
                Toast.makeText(this, "Yüklənir: $name", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // If building or queueing the download throws, the URL is handed to an external
                // app instead.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }

        swipe.setEnabled(false)
        // When there is no WebView history, the callback disables itself and re-dispatches. The
        // default back action then handles the press, and the callback turns on again for when the
        // task comes back from the background.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (web.canGoBack()) web.goBack()
                else { isEnabled = false; onBackPressedDispatcher.onBackPressed(); isEnabled = true }
            }
        })

        // FCM token dəyişibsə yadda saxla və köhnə appKey-i sıfırla
        FirebaseMessaging.getInstance().token.addOnSuccessListener { tok ->
            if (tok != Prefs.token(this)) {
                // This runs asynchronously once the messaging token arrives, possibly after
                // onCreate returns. Prefs is written only when the token differs from the stored
                // one.
                Prefs.setToken(this, tok)
                Prefs.setAppKey(this, "") // növbəti qeydiyyat yeni tokenlə getsin
            }
        }

        // A restored WebView keeps its history and page, so the start URL loads only on a fresh
        // launch.
        if (savedInstanceState != null) web.restoreState(savedInstanceState)
        else web.loadUrl(startUrl(intent))
        StepWorker.schedule(this)
        askStartPermissions()
    }

    /**
     * Defolt brauzer: resolveActivity nəticəsi, yoxdursa HTTPS açan tətbiqlərdən
     * ZenneRix olmayan ilki.
     */
    private fun browserPkg(): String? {
        val url = Uri.parse("https://www.google.com/")
        // resolveActivity reports the package "android" when only the system chooser matches. That
        // result, or this app itself, falls through to the first other app that can open an https
        // link.
        val res = packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, url), PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
        if (res != null && res != "android" && res != packageName) return res
        return packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, url), 0)
            .map { it.activityInfo.packageName }.firstOrNull { it != packageName }
    }

    /**
     * Açılış URL-i: zennerix://login?t=<40hex> uzaq-token girişi, bizim hostdan olan
     * deep-link, ya da "url" extra-sı (yalnız bizim host üçün https); əks halda ana səhifə.
     */
    private fun startUrl(i: Intent?): String {
        val d = i?.data
        if (d != null && d.scheme == "zennerix" && d.host == "login") {
            val t = d.getQueryParameter("t").orEmpty()
            if (t.matches(Regex("^[a-f0-9]{40}$")))
                return "https://zennerix.info/?p=oauth&app_tok=$t"
        }
        if (d != null && (d.host == host || d.host == "www.$host")) return d.toString()
        val u = i?.getStringExtra("url").orEmpty()
        // The url extra must be https and on the own host. Anything else falls back to the home
        // page.
        if (u.startsWith("https://")) {
            val h = Uri.parse(u).host
            if (h == host || h == "www.$host") return u
        }
        return "https://zennerix.info/"
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The call notification is cleared before the early return, so an intent carrying only
        // answer_call still cancels it.
        if (intent.getBooleanExtra("answer_call", false)) Notif.cancelCall(this)
        // An intent with no data and a blank url extra leaves the current page as it is.
        if (intent.data == null && intent.getStringExtra("url").isNullOrBlank())
            return
        web.loadUrl(startUrl(intent))
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, including the first launch.
        StepWorker.runNow(this)
        Updater.check(this)
    }

    override fun onSaveInstanceState(out: Bundle) {
        // Pairs with restoreState in onCreate.
        super.onSaveInstanceState(out); web.saveState(out)
    }

    /**
     * Başlanğıc icazələri sıra ilə: bildirişlər + fəaliyyət (addım), sonra hər dəfə ən çox bir
     * dialoq — tam ekran zəng, Xiaomi autostart, batareya istisnası. Hər biri bir dəfə soruşulur.
     */
    private fun askStartPermissions() {
        // Zəng bildirişdən açıldısa — bildirişi söndür
        if (intent?.getBooleanExtra("answer_call", false) == true) Notif.cancelCall(this)
        // 1) Bildirişlər + Fəaliyyət — bir sual paketində
        val perms = mutableListOf<String>()
        // Each permission is marked as asked before the request is launched. Dismissing the dialog
        // still counts, so the permission is never asked again automatically.
        if (Build.VERSION.SDK_INT >= 33 && !has(Manifest.permission.POST_NOTIFICATIONS) &&
            !Prefs.asked(this, "notif")) {
            perms += Manifest.permission.POST_NOTIFICATIONS
            Prefs.setAsked(this, "notif")
        }
        // Fəaliyyət — addım sayı üçün
        if (Build.VERSION.SDK_INT >= 29 && !has(Manifest.permission.ACTIVITY_RECOGNITION) &&
            !Prefs.asked(this, "steps")) {
            perms += Manifest.permission.ACTIVITY_RECOGNITION
            Prefs.setAsked(this, "steps")
        }
        // Both permissions go in one launch. Its result reaches askPerms, where only the
        // activity-recognition grant is acted on.
        if (perms.isNotEmpty()) askPerms.launch(perms.toTypedArray())

        // 2) Android 14+ — kilidli ekranda zəng ekranı tam açılsın
        if (Build.VERSION.SDK_INT >= 34 &&
            !getSystemService(NotificationManager::class.java).canUseFullScreenIntent() &&
            !Prefs.asked(this, "fsi")) {
            // The flag is set before the dialog is shown, so closing it with "Later" also counts
            // as asked.
            Prefs.setAsked(this, "fsi")
            AlertDialog.Builder(this)
                .setTitle("📞 Zəng ekranı")
                .setMessage("Telefon kilidli olanda zəng ekranının tam açılması üçün icazə verin.")
                .setPositiveButton("İcazə ver") { _, _ ->
                    try { startActivity(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:$packageName"))) } catch (_: Exception) {}
                }
                .setNegativeButton("Sonra", null).show()
            return // bir açılışda bir dialoq
        }

        // 3) Xiaomi/Redmi/Poco — "Avtomatik başlatma" (Autostart) ayarı
        val powerManager = getSystemService(PowerManager::class.java)
        // The manufacturer is matched by name substrings. A failed start of the component-specific
        // settings screen falls back to the app's details page.
        if (Build.MANUFACTURER.lowercase().let { it.contains("xiaomi") || it.contains("redmi") || it.contains("poco") }
            && !Prefs.askedAuto(this)) {
            Prefs.setAskedAuto(this)
            val autoIntent = Intent().setComponent(
                ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
            AlertDialog.Builder(this)
                .setTitle("📞 Tətbiq bağlı olanda da zəng gəlsin")
                .setMessage("Xiaomi telefonlarında ZenneRix üçün «Avtomatik başlatma» (Autostart) açıq olmalıdır. Açılan siyahıda ZenneRix-ı aktiv edin.")
                .setPositiveButton("Aç") { _, _ ->
                    try { startActivity(autoIntent) } catch (_: Exception) {
                        try { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))) } catch (_: Exception) {}
                    }
                }
                .setNegativeButton("Sonra", null).show()
            return
        }

        // The battery dialog is reached only if no earlier dialog returned. It appears at most
        // once, and only while the app is still under battery optimization.
        if (!Prefs.askedBattery(this) && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
            Prefs.setAskedBattery(this)
            AlertDialog.Builder(this)
                .setTitle("🔋 Bildirişlər gecikməsin")
                .setMessage("Zəng və mesajların dərhal gəlməsi üçün ZenneRix-ı batareya qənaətindən çıxarın.")
                .setPositiveButton("Ayarla") { _, _ ->
                    try {
                        startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:$packageName")))
                    } catch (_: Exception) { /* cihazda yoxdur — sakit keç */ }
                }
                .setNegativeButton("Sonra", null).show()
        }
    }
}
