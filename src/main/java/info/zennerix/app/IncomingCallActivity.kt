/*
 * The incoming-call screen, opened by the call notification's full-screen intent with the push
 * data as extras. It shows over the lock screen (manifest) with the caller's name, initials and
 * subtitle; its buttons send the same intents as the notification's Answer and Decline actions.
 */
package info.zennerix.app

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.lang.ref.WeakReference

/** gələn zəng ekranı */
class IncomingCallActivity : AppCompatActivity() {

    companion object {
        /** ekrandakı zəngin id-si; ekran bağlıdırsa null */
        var activeId: String? = null
        private var shown: WeakReference<IncomingCallActivity>? = null

        fun close() { shown?.get()?.finish() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call)
        val x = intent.extras
        val d = x?.keySet()?.associateWith { x.getString(it).orEmpty() } ?: emptyMap()
        activeId = d["id"].orEmpty()
        shown = WeakReference(this)

        val name = d["name"].orEmpty()
        findViewById<TextView>(R.id.callName).text = name
        findViewById<TextView>(R.id.callSub).text = d["sub"].orEmpty()
        // "Aysel Məmmədova" → "AM"
        findViewById<TextView>(R.id.callInitials).text =
            name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
        findViewById<TextView>(R.id.btnAnswer).setOnClickListener { startActivity(Notif.answerIntent(this, d)) }
        findViewById<TextView>(R.id.btnDecline).setOnClickListener { sendBroadcast(Notif.declineIntent(this, d)) }
    }

    override fun onDestroy() {
        if (shown?.get() === this) { activeId = null; shown = null }
        super.onDestroy()
    }
}
