/*
 * Feeds FCM messages straight into PushService. It checks the notifications posted to the shadow
 * NotificationManager, the call screen built from the call notification's full-screen intent, and
 * the ack and decline requests that reach the site stub. call() builds the data of a call push:
 * the id sets the chat, ack and decline URLs, and ts defaults to now in Unix seconds.
 */
package info.zennerix.app

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.SiteStub

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Host.providers runs first, so the service is created against freshly reset Firebase, startup
     * and WorkManager singletons.
     */
    private val service = Host.providers().let { Robolectric.buildService(PushService::class.java).create().get() }
    private val notes = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun push(vararg d: Pair<String, String>) = service.onMessageReceived(RemoteMessage.Builder("app@fcm").setData(mapOf(*d)).build())

    private fun call(id: String, ts: Long = System.currentTimeMillis() / 1000) = push("type" to "call", "id" to id,
        "ts" to ts.toString(), "name" to "Aysel Məmmədova", "sub" to "Səsli zəng", "url" to "https://zennerix.info/?p=chat&c=$id",
        "ack" to "https://site.example/?p=api&do=call_ack&id=$id", "decline" to "https://site.example/?p=api&do=call_decline&id=$id")

    /**
     * Null when there is no call notification, and also when there is more than one.
     */
    private fun callNote() = notes.allNotifications.singleOrNull { it.category == Notification.CATEGORY_CALL }

    /** the call screen, as the call notification's full-screen intent opens it */
    private fun callScreen() = Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(callNote()!!.fullScreenIntent).savedIntent).setup()

    @Test fun newTokenIsStoredAndAppKeyCleared() {
        Prefs.setAppKey(app, "old")
        // A new token is stored, and the app key is expected to become empty.
        service.onNewToken("tok2")
        assertEquals("tok2", Prefs.token(app))
        assertEquals("", Prefs.appKey(app))
    }

    @Test fun messagesShowNotificationsThatOpenTheirPage() {
        push("type" to "notif", "title" to "Salam", "body" to "Yeni mesaj", "url" to "https://zennerix.info/m/1")
        val n = notes.allNotifications.single()
        assertEquals("Salam", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Yeni mesaj", n.extras.getString(Notification.EXTRA_TEXT))
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("https://zennerix.info/m/1", tap.getStringExtra("url"))

        // A notification-type message that carries only a body is expected to be posted with
        // "ZenneRix" as its title.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("gcm.n.e", "1"); putString("gcm.n.body", "Yalnız bildiriş") }))
        val plain = notes.allNotifications.single { it.extras.getString(Notification.EXTRA_TEXT) == "Yalnız bildiriş" }
        assertEquals("ZenneRix", plain.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun callShowsFullScreenNotificationAcksAndDeclines() {
        SiteStub.start()
        call("c1")
        val n = callNote()!!
        val screen = shadowOf(n.fullScreenIntent).savedIntent
        assertEquals(IncomingCallActivity::class.java.name, screen.component!!.className)
        assertEquals("Aysel Məmmədova", screen.getStringExtra("name"))
        assertEquals(listOf("Cavab ver", "Rədd et"), n.actions.map { it.title.toString() })
        val answer = shadowOf(n.actions[0].actionIntent).savedIntent
        assertEquals(MainActivity::class.java.name, answer.component!!.className)
        assertTrue(answer.getBooleanExtra("answer_call", false))
        assertEquals("https://zennerix.info/?p=chat&c=c1", answer.getStringExtra("url"))
        // The ack is sent off the main thread, so waitFor polls SiteStub.hits until its URL
        // appears.
        Host.waitFor("ack") { "https://site.example/?p=api&do=call_ack&id=c1" in SiteStub.hits }

        // Firing the decline action runs the receiver, which is expected to request the decline
        // URL and remove the call notification.
        n.actions[1].actionIntent.send()
        Host.waitFor("decline") { "https://site.example/?p=api&do=call_decline&id=c1" in SiteStub.hits }
        assertNull(callNote())
    }

    @Test fun staleOrShownCallsPostNothingAndCallEndClears() {
        // A ts 121 seconds in the past counts as stale and posts nothing, while a ts of now does
        // not.
        call("old", System.currentTimeMillis() / 1000 - 121)
        assertNull(callNote())

        call("c2")
        val screen = callScreen().get()
        assertEquals("Aysel Məmmədova", screen.findViewById<TextView>(R.id.callName).text)
        assertEquals("AM", screen.findViewById<TextView>(R.id.callInitials).text)
        assertEquals("Səsli zəng", screen.findViewById<TextView>(R.id.callSub).text)
        // call_end for the shown id cancels the notification and finishes the open call screen.
        push("type" to "call_end", "id" to "c2")
        assertNull(callNote())
        assertTrue(screen.isFinishing)

        // While the screen for c3 is open, a repeated push for c3 posts nothing, even after all
        // notifications were cleared. Destroying the screen clears its id.
        call("c3")
        val again = callScreen()
        app.getSystemService(NotificationManager::class.java).cancelAll()
        call("c3")
        assertNull(callNote())
        again.destroy()
    }

    @Test fun answerOnTheCallScreenOpensTheAppAndClearsTheCall() {
        call("c4")
        val screen = callScreen().get()
        // Answer starts MainActivity with answer_call. Launching MainActivity with that intent
        // loads the call's URL, removes the notification and finishes the screen.
        screen.findViewById<TextView>(R.id.btnAnswer).performClick()
        val open = shadowOf(screen).nextStartedActivity
        assertTrue(open.getBooleanExtra("answer_call", false))
        val main = Host.start(open).get()
        assertEquals("https://zennerix.info/?p=chat&c=c4", shadowOf(Host.web(main)).lastLoadedUrl)
        assertNull(callNote())
        assertTrue(screen.isFinishing)
    }
}
