/*
 * The start: opens the app as Android would (Robolectric stands in for the device), with the site's
 * stand-in up, and prints what the screen shows: the page that the WebView loaded, and any dialog
 * or toast. A link or a "url" extra may be given, as a deep link or a notification would:
 *   mvn -q test -Dtest=Start -Dlink='zennerix://login?t=<40 hex>'   or   -Durl=https://zennerix.info/...
 */
package info.zennerix.app

import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.SiteStub

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        SiteStub.start()
        val i = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        System.getProperty("link")?.takeIf { it.isNotEmpty() }?.let { i.setAction(Intent.ACTION_VIEW).data = Uri.parse(it) }
        System.getProperty("url")?.takeIf { it.isNotEmpty() }?.let { i.putExtra("url", it) }
        val a = Host.start(i).get()
        // the update check of onResume answers on its own thread
        val end = System.currentTimeMillis() + 5000
        while (ShadowDialog.getShownDialogs().none { "ZenneRix 1." in Host.dialog(it) } && System.currentTimeMillis() < end) {
            Thread.sleep(50); Host.idle()
        }
        println("WebView: " + shadowOf(Host.web(a)).lastLoadedUrl)
        ShadowDialog.getShownDialogs().map { Host.dialog(it) }.filter { it.isNotEmpty() }
            .forEach { println("Dialog: " + it.replace("\n", " | ")) }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
    }
}
