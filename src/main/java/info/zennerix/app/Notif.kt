/*
 * Posts the app's notifications from push data. show gives a plain message whose tap opens
 * MainActivity on the data's "url". showCall gives the incoming-call notification: a full-screen
 * intent to IncomingCallActivity and two actions, Answer (MainActivity with answer_call) and
 * Decline (CallActionReceiver.DECLINE with the data's decline URL). cancelCall removes it and
 * closes the call screen.
 */
package info.zennerix.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicInteger

/** bildirişlər: adi push bildirişi və tam-ekran zəng bildirişi */
object Notif {
    private const val CH_MSG = "msg"
    private const val CH_CALL = "call"
    private const val CALL_ID = 1
    private const val FLAGS = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    /** each message its own notification, also when two arrive in the same millisecond */
    private val ids = AtomicInteger((System.currentTimeMillis() / 1000 % 1_000_000).toInt() + 2)

    private fun nm(c: Context, ch: String, name: String, importance: Int) =
        c.getSystemService(NotificationManager::class.java).apply {
            createNotificationChannel(NotificationChannel(ch, name, importance))
        }

    private fun builder(c: Context, ch: String, icon: Int, title: String?, text: String?) =
        NotificationCompat.Builder(c, ch)
            .setSmallIcon(icon)
            .setColor(ContextCompat.getColor(c, R.color.brand))
            .setContentTitle(title)
            .setContentText(text)

    fun show(c: Context, d: Map<String, String>) {
        val id = ids.incrementAndGet()
        nm(c, CH_MSG, "Bildirişlər", NotificationManager.IMPORTANCE_DEFAULT).notify(id,
            builder(c, CH_MSG, R.drawable.ic_stat_zennerix, d["title"], d["body"])
                .setStyle(NotificationCompat.BigTextStyle().bigText(d["body"]))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(c, id, openIntent(c, d), FLAGS))
                .build())
    }

    /** tətbiqi bildirişin "url"-i ilə aç */
    private fun openIntent(c: Context, d: Map<String, String>): Intent =
        Intent(c, MainActivity::class.java).putExtra("url", d["url"])
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    /** "Cavab ver": tətbiqi zəngin səhifəsində aç; MainActivity zəngi bağlayır */
    fun answerIntent(c: Context, d: Map<String, String>): Intent = openIntent(c, d).putExtra("answer_call", true)

    /** "Rədd et": CallActionReceiver bildirişi silir və decline URL-ni çağırır */
    fun declineIntent(c: Context, d: Map<String, String>): Intent =
        Intent(c, CallActionReceiver::class.java).setAction(CallActionReceiver.DECLINE)
            .putExtra("decline", d["decline"])

    fun showCall(c: Context, d: Map<String, String>) {
        val screen = Intent(c, IncomingCallActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
        d.forEach { (k, v) -> screen.putExtra(k, v) }
        val full = PendingIntent.getActivity(c, 1, screen, FLAGS)
        nm(c, CH_CALL, "Zənglər", NotificationManager.IMPORTANCE_HIGH).notify(CALL_ID,
            builder(c, CH_CALL, R.drawable.ic_stat_logo, d["name"], d["sub"])
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setContentIntent(full)
                .setFullScreenIntent(full, true)
                .addAction(R.drawable.ic_call, "Cavab ver",
                    PendingIntent.getActivity(c, 2, answerIntent(c, d), FLAGS))
                .addAction(R.drawable.ic_call_end, "Rədd et",
                    PendingIntent.getBroadcast(c, 3, declineIntent(c, d), FLAGS))
                .build())
    }

    fun cancelCall(c: Context) {
        c.getSystemService(NotificationManager::class.java).cancel(CALL_ID)
        IncomingCallActivity.close()
    }
}
