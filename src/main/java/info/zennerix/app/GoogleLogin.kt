/*
 * Signs the user in with Google in two stages. First it fetches a JSON config on the IO dispatcher
 * and takes its "google" field as the Web client-id. Then it passes that id to Credential Manager
 * to get a Google ID token. The coroutine runs in the activity's lifecycleScope, so it is
 * cancelled when the activity is destroyed, and the callbacks run on the main thread. Each start
 * call ends in at most one of onToken or onFail, or in neither if the user cancels.
 */
package info.zennerix.app

import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Credential Manager ilə Google girişi: Web client-id saytdan alınır, id_token onToken-ə verilir */
object GoogleLogin {

    fun start(
        a: android.app.Activity,
        onToken: (String) -> Unit,
        onFail: (String) -> Unit
    ) {
        // An Activity that is not a LifecycleOwner fails at once with "lifecycle".
        val owner = (a as? LifecycleOwner) ?: return onFail("lifecycle")
        owner.lifecycleScope.launch {
            // saytdan Web client-id; xəta olsa "!" + səbəb qaytarılır
            val webId = withContext(Dispatchers.IO) {
                try {
                    val conn = (java.net.URL("https://site.example/?p=api&do=app_cfg")
                        .openConnection() as java.net.HttpURLConnection).apply {
                        connectTimeout = 8000; readTimeout = 8000
                    }
                    val txt = conn.inputStream.bufferedReader().use { it.readText() }
                    // optString returns "" when the key is absent, which the check below treats as
                    // Google sign-in being turned off.
                    JSONObject(txt).optString("google")
                } catch (e: Exception) {
                    "!" + (e.message ?: e.javaClass.simpleName)
                }
            }
            // The "!" prefix marks a fetch error. For example, "!timeout" is reported as "sayta
            // qoşulmadı timeout".
            if (webId.isEmpty() || webId.startsWith("!")) {
                return@launch onFail(
                    if (webId.isEmpty()) "saytda Google girişi söndürülüb"
                    else "sayta qoşulmadı " + webId.drop(1)
                )
            }

            // User cancellation calls neither callback, so the caller just hears nothing.
            try {
                val opt = GetSignInWithGoogleOption.Builder(webId).build()
                val credReq = GetCredentialRequest.Builder().addCredentialOption(opt).build()
                val mgr = CredentialManager.create(a)
                // This suspends while the system account picker is shown, and it needs the
                // Activity as its context.
                val res = mgr.getCredential(a, credReq)
                val cred = res.credential
                // Only a CustomCredential of the Google ID-token type is accepted. Any other type
                // is reported with its type name.
                if (cred is CustomCredential &&
                    cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    onToken(GoogleIdTokenCredential.createFrom(cred.data).idToken)
                } else onFail("naməlum cavab: " + cred.type)
            } catch (e: GetCredentialCancellationException) {
                // istifadəçi özü rədd etdi — bayraqlamağa dəyməz
            } catch (e: Exception) {
                // növü+mesajı onFail-ə ver
                onFail(e.javaClass.simpleName + ": " + (e.message ?: ""))
            }
        }
    }
}
