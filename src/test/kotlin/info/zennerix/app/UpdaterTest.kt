/*
 * Checks the in-app update flow, where the release that SiteStub serves as newest decides whether
 * a launch shows the update dialog. The dialog's buttons either skip that version or download the
 * APK and hand it to the installer. Updater's static fields are reset by reflection before each
 * test, and SiteStub.releases is put back after, since both outlive a test. launch() starts
 * MainActivity, whose onResume runs the check, and waits until the dialog shows.
 */
package info.zennerix.app

import android.app.DownloadManager
import android.content.Intent
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.SiteStub

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The stub's release list as loaded from site.json, put back in restore() because release()
     * replaces it for the whole JVM.
     */
    private val saved = SiteStub.releases
    private lateinit var a: MainActivity

    /**
     * Each named field must exist as a static field of Updater, or getDeclaredField or set(null,
     * …) throws and every test fails in setup.
     */
    @Before fun start() {
        // Updater keeps its state for the process; each test is a new process
        mapOf("dialog" to null, "pending" to null, "downloadId" to -1L, "lastCheck" to 0L).forEach { (f, v) ->
            Updater::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, v)
        }
        SiteStub.start()
        Host.answeredFirstRun(); Prefs.setAsked(app, "fsi"); Prefs.setAskedBattery(app)
    }

    @After fun restore() { SiteStub.releases = saved }

    private fun release(code: Int, force: Boolean) {
        // SiteStub answers app_update with the highest code in this list, so this single entry is
        // the release offered.
        SiteStub.releases = listOf(JSONObject().put("code", code).put("name", "1.$code").put("notes", "Yeniliklər")
            .put("force", force).put("url", "https://updates.example/zennerix-$code.apk"))
    }

    /**
     * Null when the latest dialog is not an AlertDialog or has been dismissed.
     */
    private fun shown() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    /** a launch and its own update check (onResume) */
    private fun launch(): AlertDialog {
        a = Host.start().get()
        Host.waitFor("the update dialog") { shown() != null }
        return shown()!!
    }

    @Test fun newerReleaseShowsDialogAndLaterSkipsIt() {
        release(118, false)
        val d = launch()
        assertEquals("🔄 ZenneRix 1.118\nYeni versiya hazırdır.\n\nYeniliklər", Host.dialog())
        assertTrue(shadowOf(d).isCancelable)
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); Host.idle()
        assertEquals(118, Prefs.skippedVersion(a))
        Updater.check(a, true)
        // With no dialog to wait for, a fixed pause lets the background check answer before the
        // main looper is idled.
        Thread.sleep(1500); Host.idle()
        assertNull(shown())
    }

    @Test fun forcedReleaseCannotBeDismissed() {
        release(119, true)
        val d = launch()
        assertFalse(shadowOf(d).isCancelable)
        assertFalse(d.getButton(AlertDialog.BUTTON_NEGATIVE).isShown)
    }

    @Test fun releaseNotNewerShowsNothing() {
        release(117, false)
        // 117 shows nothing while 118 shows the dialog, so the app's own version code is at least
        // 117 and below 118.
        Host.start()
        Thread.sleep(1500); Host.idle()
        assertNull(shown())
    }

    @Test fun updateDownloadsTheApkAndOpensTheInstaller() {
        release(118, false)
        val d = launch()
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Without permission to install packages, the first tap opens the unknown-sources settings
        // instead of downloading.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Naməlum tətbiqləri quraşdır"))

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val dm = a.getSystemService(DownloadManager::class.java)
        // The request id is looked up among 0 and 1 rather than assumed.
        val req = (0L..1L).firstNotNullOf { shadowOf(dm).getRequest(it) }
        assertEquals("https://updates.example/zennerix-118.apk", shadowOf(req).uri.toString())
        assertFalse(d.isShowing)

        // Marks the download as successful and broadcasts completion with its id; the installer
        // then opens with the APK MIME type.
        shadowOf(req).status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(req).id))
        Host.idle()
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
    }
}
