package info.zennerix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.webkit.WebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun web(a: MainActivity) = a.findViewById<WebView>(R.id.web)

    @Test fun opensHomePageWithBridge() {
        val a = Host.start().get()
        assertEquals(R.style.Theme_ZenneRix, shadowOf(a).callGetThemeResId())
        val w = shadowOf(web(a))
        assertEquals("https://zennerix.info/", w.lastLoadedUrl)
        assertNotNull(w.getJavascriptInterface("ZenneRixAppNative"))
    }
}
