/*
 * Checks how a tapped Google OAuth link is handled. When the site stub supplies a client id and
 * the sign-in stub succeeds, the app signs in on the device and loads the site's oauth page with
 * the ID token as "gid". When the site gives no id, or sign-in fails, a toast is shown and the
 * link opens in the browser with "&app=1" added. A cancelled sign-in changes nothing that can be
 * seen. The setup marks the first-run prompts as answered and drains launch-time activities, so
 * each test sees only what its taps start.
 */
package info.zennerix.app

import android.content.Intent
import android.net.Uri
import android.util.Base64
import info.zennerix.app.Host.web
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.SignInStub
import stubs.SiteStub

@RunWith(RobolectricTestRunner::class)
class GoogleLoginTest {
    private val link = "https://zennerix.info/?p=oauth&provider=google"
    private lateinit var a: MainActivity

    @Before fun start() {
        SiteStub.start()
        SiteStub.google = "cid-1.apps.googleusercontent.com"
        SignInStub.mode = SignInStub.Mode.SIGN_IN
        Host.answeredFirstRun()
        a = Host.start().get()
        while (shadowOf(a).nextStartedActivity != null) Unit
    }

    @Test fun googleLinkSignsInNatively() {
        // True means the app takes over the link instead of letting the WebView load it.
        assertTrue(Host.tap(a, link))
        Host.waitFor("the sign-in page") { "gid=" in shadowOf(web(a)).lastLoadedUrl }
        val page = Uri.parse(shadowOf(web(a)).lastLoadedUrl)
        assertEquals("https://zennerix.info/?p=oauth&gid=", page.toString().substringBefore("gid=") + "gid=")
        // Decodes the middle, payload segment of the token to check that its audience is the
        // client id the site stub gave.
        val claims = JSONObject(String(Base64.decode(page.getQueryParameter("gid")!!.split('.')[1], Base64.URL_SAFE)))
        assertEquals("cid-1.apps.googleusercontent.com", claims.getString("aud"))

        // A link that already carries a "code" parameter is left for the WebView to load.
        assertFalse(Host.tap(a, "$link&code=4/xyz"))
    }

    @Test fun signInOffOrFailingGoesToTheBrowser() {
        SiteStub.google = ""
        assertTrue(Host.tap(a, link))
        Host.waitFor("the fallback") { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("saytda Google girişi söndürülüb"))
        val browser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("$link&app=1", browser.dataString)

        SiteStub.google = "cid-1.apps.googleusercontent.com"
        SignInStub.mode = SignInStub.Mode.FAIL
        Host.tap(a, link)
        Host.waitFor("the failure") { "NoCredentialException" in ShadowToast.getTextOfLatestToast() }
        // After a failed sign-in, the browser fallback receives the same "&app=1" link as when the
        // site has sign-in turned off.
        assertEquals("$link&app=1", shadowOf(a).nextStartedActivity.dataString)

        SignInStub.mode = SignInStub.Mode.CANCEL
        ShadowToast.reset()
        Host.tap(a, link)
        // A cancel gives nothing to wait for. A fixed sleep followed by idle lets any background
        // work finish before the test checks that no toast, activity or page load happened.
        Thread.sleep(1000); Host.idle()
        assertNull(ShadowToast.getLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals("https://zennerix.info/", shadowOf(web(a)).lastLoadedUrl)
    }
}
