/*
 * Handles broadcasts from the call notification's buttons. Only DECLINE is acted on: it removes
 * the call notification and then fires the decline URL carried in the intent extra. The request is
 * sent from a background thread, and its result is never used.
 */
package info.zennerix.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.concurrent.thread

/** zəng bildirişi düymələri: "Rədd et" — bildirişi sil və decline URL-ni çağır */
class CallActionReceiver : BroadcastReceiver() {

    companion object {
        const val ANSWER = "info.zennerix.app.ANSWER"
        const val DECLINE = "info.zennerix.app.DECLINE"

        /** https URL-ni fon ipində GET ilə çağır; cavab oxunmur, xəta susdurulur */
        fun hit(url: String) {
            // A missing extra arrives here as "" and, like any non-https URL, is ignored.
            if (!url.startsWith("https://")) return
            thread {
                try {
                    (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
                        // Reading responseCode is what actually sends the request. Each of connect
                        // and read may take up to 6 seconds.
                        connectTimeout = 6000
                        readTimeout = 6000
                    }.run { responseCode; disconnect() }
                } catch (e: Exception) {}
            }
        }
    }

    override fun onReceive(c: Context, i: Intent) {
        when (i.action) {
            DECLINE -> {
                Notif.cancelCall(c)
                hit(i.getStringExtra("decline") ?: "")
            }
        }
    }
}
