package info.zennerix.app

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class PushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        Prefs.setToken(this, token)
        // An empty app key stops StepWorker from sending until registration sets a new key.
        Prefs.setAppKey(this, "") // token dəyişdi → qeydiyyatı təkrarla
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        var d = msg.data
        // data boşdursa → Notification payload-dan qur
        if (d.isEmpty()) {
            val n = msg.notification ?: return
            // A notification-only message is mapped to the "notif" type, with "ZenneRix" as the
            // default title.
            d = mapOf("type" to "notif", "title" to (n.title ?: "ZenneRix"), "body" to (n.body ?: ""))
        }
        when (d["type"]) {
            "call" -> {
                // keçmiş zəng bildirişi göstərilməsin (ts 120 saniyədən köhnədirsə keç)
                val ts = d["ts"]?.toLongOrNull() ?: 0L
                // ts is in seconds. A missing or unparsable ts becomes 0 and skips the 120-second
                // staleness check.
                if (ts > 0 && System.currentTimeMillis() / 1000 - ts > 120) return
                // A missing id is compared as an empty string.
                if (IncomingCallActivity.activeId == (d["id"] ?: "")) return // artıq açıqdır
                Notif.showCall(this, d)
                // FCM gəlib çatdı → serverə təsdiq
                d["ack"]?.let { ack -> thread {
                    try { (URL(ack).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 6000; readTimeout = 6000; try { inputStream.close() } finally { disconnect() } } } catch (_: Exception) {}
                } }
            }
            "call_end" -> Notif.cancelCall(this)
            else -> Notif.show(this, d)
        }
    }
}
