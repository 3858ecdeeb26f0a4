/*
 * Stand-in for the Google sign-in service: a Robolectric shadow of the framework's
 * CredentialManager, whose getCredential never answers under Robolectric. It answers a
 * Sign in with Google request with a Google ID-token credential for the request's client-id and
 * the test account, or, as set in `mode`, with a cancel or a failure. Registered in
 * src/test/resources/robolectric.properties.
 */
package stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.util.Base64
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialManager::class, minSdk = 34)
class SignInStub {
    enum class Mode { SIGN_IN, CANCEL, FAIL }

    companion object {
        @JvmStatic var mode = Mode.SIGN_IN
        private const val account = "test.user@example.com"

        /** an unsigned JWT-shaped token: the client-id as audience, the account as subject */
        private fun idToken(clientId: String): String {
            fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            val claims = JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId)
                .put("sub", account).put("email", account).put("iat", System.currentTimeMillis() / 1000)
            return b64("{\"alg\":\"none\"}") + "." + b64(claims.toString()) + "."
        }
    }

    @Implementation
    protected fun getCredential(
        c: Context, req: GetCredentialRequest, cancel: CancellationSignal?, ex: Executor,
        cb: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val opt = req.credentialOptions.firstOrNull {
            it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        }
        ex.execute {
            when {
                mode == Mode.CANCEL -> cb.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "cancelled"))
                mode == Mode.FAIL || opt == null ->
                    cb.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no Google account"))
                else -> {
                    val clientId = GetSignInWithGoogleOption.createFrom(opt.credentialRetrievalData).serverClientId
                    val cred = GoogleIdTokenCredential.Builder().setId(account).setIdToken(idToken(clientId)).build()
                    cb.onResult(GetCredentialResponse(Credential(cred.type, cred.data)))
                }
            }
        }
    }
}
