/*
 * Checks MyFirebaseMessagingService. A new FCM token is saved before and after registration. Once
 * the user has registered through the splash, the token is also sent with PUT /v1/user/push under
 * the user's Bearer token. Two incoming messages leave one notification channel and one
 * notification, and tapping it opens WebViewBaseActivity at the post named by the last message's
 * url.
 */
package jp.co.calsazo.gamecom

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import jp.co.calsazo.gamecom.survice.MyFirebaseMessagingService
import jp.co.calsazo.gamecom.utils.AccountUtil
import jp.co.calsazo.gamecom.webview.WebViewBaseActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Robolectric builds and creates the service directly, so its callbacks can be called as
     * Firebase would call them.
     */
    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    @Test
    fun newTokenIsSavedAndSentOnlyWhenTheUserIsRegistered() {
        Exchanges().use { http ->
            service.onNewToken("fcm-unregistered")
            // Before registration the token is only stored, and the wait below expects exactly the
            // two exchanges of registration and the splash.
            assertEquals("fcm-unregistered", AccountUtil.getFCMToken(app))
            val token = registerThroughSplash()
            waitUntil { http.lines.size == 2 } // registration, then the splash sends the stored token
            http.clear()
            service.onNewToken("fcm-registered")
            assertEquals("fcm-registered", AccountUtil.getFCMToken(app))
            // One exchange is expected: the push sent for the new token.
            waitUntil { http.lines.size == 1 }
            assertEquals("PUT /v1/user/push 200", http.lines[0])
            assertEquals("Bearer $token", http.authorizations.last())
            // The form body carries the new token and is_on=1.
            assertEquals("token=fcm-registered&is_on=1", http.bodies.last())
        }
    }

    @Test
    fun messageBecomesANotificationThatOpensThePost() {
        // gcm.n.e set to 1 makes RemoteMessage carry a notification, whose title and body come
        // from gcm.n.title and gcm.n.body, and the url holds the post id as PID.
        fun message(title: String, postId: String) = RemoteMessage.Builder("to")
            .addData("url", "https://www.app-site.example/post?PID=$postId")
            .addData("gcm.n.e", "1").addData("gcm.n.title", title).addData("gcm.n.body", "Body of $title")
            .build()
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        service.onMessageReceived(message("First post", "41"))
        service.onMessageReceived(message("Second post", "42"))

        // single() fails unless the service made exactly one channel for both messages.
        val channel = manager.notificationChannels.single()
        assertEquals(app.getString(R.string.default_notification_channel_id), channel.id)
        assertEquals(app.getString(R.string.default_notification_channel_name), channel.name)
        assertEquals(app.getString(R.string.notification_discription), channel.description)
        // Two messages leave one notification, so the second replaced the first under the same id
        // and tag.
        assertEquals(1, manager.allNotifications.size)
        val notification = manager.getNotification(0)
        assertEquals(channel.id, notification.channelId)
        // The title and body are read from the big-text extras.
        assertEquals("Second post", notification.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString())
        assertEquals("Body of Second post", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        assertEquals(R.drawable.ic_stat_name, notification.smallIcon.resId)
        assertEquals(app.getColor(R.color.colorPrimary), notification.color)
        // The last intent saved in the PendingIntent is the one a tap would start.
        val open = shadowOf(notification.contentIntent).savedIntents.last()
        assertEquals(WebViewBaseActivity::class.java.name, open.component!!.className)
        // 42 is the PID in the second message's url.
        assertEquals("42", open.getStringExtra("postId"))
    }
}
