/*
 * Drives the app's JavaScript bridge the way a page would. It takes the object registered as
 * "ZenneRixAppNative" from a freshly started MainActivity's WebView and calls its methods
 * directly. Each test then reads the Android-side result: stored prefs, unique WorkManager work,
 * window flags, started activities, MediaStore rows and toasts. Host.idle runs the main looper
 * before the assertions that read UI state.
 */
package info.zennerix.app

import android.app.NotificationManager
import android.content.ContentUris
import android.content.Intent
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.work.WorkManager
import info.zennerix.app.Host.web
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppBridgeTest {
    /**
     * Host.start runs the manifest's providers and builds a new MainActivity for each test
     * instance, so the bridge below belongs to this instance's WebView.
     */
    private val a = Host.start().get()
    /** the bridge as the page sees it */
    private val bridge = shadowOf(web(a)).getJavascriptInterface("ZenneRixAppNative") as AppBridge

    @Test fun stepsAreTodaysOnlyAndDeviceIsNamed() {
        // Steps saved under today's date are reported. The same count saved under an old date
        // reads "0", so the date key alone decides whether anything is shown.
        Prefs.saveSteps(a, StepWorker.today(), 1234, 5000f)
        assertEquals("1234", bridge.getSteps())
        Prefs.saveSteps(a, "2000-01-01", 1234, 5000f)
        assertEquals("0", bridge.getSteps())

        // The lowercase manufacturer is expected back capitalized, then the model, then the
        // release in brackets.
        ShadowBuild.setManufacturer("acme"); ShadowBuild.setModel("X1"); ShadowBuild.setVersionRelease("14")
        assertEquals("Acme X1 (Android 14)", bridge.getDevice())
    }

    @Test fun pageActions() {
        bridge.setAppKey("k1")
        assertEquals("k1", Prefs.appKey(a))
        // Besides storing the key, setAppKey is expected to enqueue exactly one unique work named
        // "steps_now".
        assertEquals(1, WorkManager.getInstance(a).getWorkInfosForUniqueWork("steps_now").get().size)

        // The window flags are read only after the main looper has run, which is why idle comes
        // before each assertion.
        bridge.setSecure(true); Host.idle()
        assertTrue(a.window.attributes.flags and FLAG_SECURE != 0)
        bridge.setSecure(false); Host.idle()
        assertFalse(a.window.attributes.flags and FLAG_SECURE != 0)

        // Drains the activities started during launch, so nextStartedActivity below returns the
        // one each bridge call starts.
        while (shadowOf(a).nextStartedActivity != null) Unit
        bridge.openAppSettings()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)
        bridge.openFullScreenCallSettings()
        val fsi = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, fsi.action)
        assertEquals("package:info.zennerix.app", fsi.dataString)

        // the system has not allowed full-screen intents here (the first run asks for it)
        assertFalse(a.getSystemService(NotificationManager::class.java).canUseFullScreenIntent())
        // The bridge reports the system's answer, which is false here.
        assertFalse(bridge.canFullScreenCall())
    }

    @Test fun saveFileWritesIntoDownloadsAndOpensIt() {
        val resolver = shadowOf(a.contentResolver)
        // Registering an output stream for row 1 of Downloads lets the shadow resolver capture the
        // bytes that saveFile writes, so they can be compared as "salam".
        val uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1)
        val file = ByteArrayOutputStream()
        resolver.registerOutputStream(uri, file)
        while (shadowOf(a).nextStartedActivity != null) Unit

        // The name "a/b::c.pdf" is expected as "a_b_c.pdf", so a run of slashes and colons becomes
        // a single underscore.
        bridge.saveFile(Base64.encodeToString("salam".toByteArray(), Base64.NO_WRAP), "a/b::c.pdf", "application/pdf")
        Host.idle()
        val row = resolver.insertStatements.single().contentValues
        assertEquals("a_b_c.pdf", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("Download/ZenneRix", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        val viewer = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals(uri, viewer.data)
        assertEquals("salam", file.toString())
        assertEquals("application/pdf", viewer.type)

        // A lone "a" cannot be decoded as Base64, and the MIME type is empty. The expected outcome
        // is a toast, not a crash.
        bridge.saveFile("a", "x.pdf", "")
        Host.idle()
        assertEquals("Fayl saxlanmadı", ShadowToast.getTextOfLatestToast())
    }
}
