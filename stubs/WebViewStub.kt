/*
 * Stand-in for the WebView provider's FileChooserParams.parseResult, which Robolectric has no
 * WebView engine for: the picked file (or files) of an OK result, null otherwise. Registered in
 * src/test/resources/robolectric.properties.
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class WebViewStub {
    companion object {
        @JvmStatic @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val clip = data.clipData
            if (clip != null) return Array(clip.itemCount) { clip.getItemAt(it).uri }
            return data.data?.let { arrayOf(it) }
        }
    }
}
