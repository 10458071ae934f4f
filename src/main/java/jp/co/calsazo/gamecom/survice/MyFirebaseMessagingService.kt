/*
 * Handles Firebase Cloud Messaging callbacks. A new registration token is stored through
 * AccountUtil and is forwarded to the server with ComApiManager only when a user token is already
 * saved. Each incoming message becomes a high-priority notification. Tapping it opens
 * WebViewBaseActivity with a "postId" extra taken from the message's "url" data. On Android O and
 * later, the notification channel is created on first use, before the notification is posted.
 */
package jp.co.calsazo.gamecom.survice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import jp.co.calsazo.gamecom.R
import jp.co.calsazo.gamecom.api.ComApiManager
import jp.co.calsazo.gamecom.model.parameter.ApiParamUserToken
import jp.co.calsazo.gamecom.utils.AccountUtil
import jp.co.calsazo.gamecom.webview.WebViewBaseActivity

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * FCM calls this with a refreshed token; it is saved locally first, so it stays available
     * later even when it is not sent here.
     */
    override fun onNewToken(token: String) {
        Log.d("Refreshed token", "Refreshed token: $token")
        AccountUtil.saveFCMToken(applicationContext, token)

        // SEND TO Server
        val userToken = AccountUtil.getUserToken(applicationContext)
        // UserTokenを持っている場合のみ送信
        if(userToken!!.isNotEmpty()) {
            // getUserToken yields "" when nothing was saved, so no request is made until a user
            // token exists; the success and error handlers are empty, so the outcome of the
            // request is not acted on.
            ComApiManager.requestUserPush(applicationContext, ApiParamUserToken(token), successHendler = {
            }, errorHandler = {
            })
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        sendNotification(remoteMessage)
    }

    private fun sendNotification(remoteMessage:RemoteMessage) {
        val intent = Intent(this, WebViewBaseActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // Everything after the first "PID=" up to any second one becomes the post id; for example
        // "a/b?PID=42" splits into ["a/b?", "42"], giving "42".
        val urlParts = remoteMessage.data["url"]!!.split("PID=")
        intent.putExtra("postId", urlParts[1])

        // addNextIntentWithParentStack places the activity's declared parent chain beneath it, and
        // request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent whose extras each new
        // message overwrites.
        val stackBuilder: TaskStackBuilder = TaskStackBuilder.create(this)
        stackBuilder.addNextIntentWithParentStack(intent)
        val pendingIntent: PendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)

        val channelId: String = getString(R.string.default_notification_channel_id)
        val channelName: String = getString(R.string.default_notification_channel_name)
        // title and body are null when the message carries only a data payload, and then the
        // expanded style shows no text.
        val bigTextStyle =
            NotificationCompat.BigTextStyle()
                .setBigContentTitle(remoteMessage.notification?.title)
                .bigText(remoteMessage.notification?.body)
        val notificationBuilder: NotificationCompat.Builder =
            NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setColor(getColor(R.color.colorPrimary))
                .setStyle(bigTextStyle)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)

        val notificationManager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only when no channel with this id exists yet; on versions
            // before O the builder's channel id is not used.
            if (notificationManager.getNotificationChannel(getString(R.string.default_notification_channel_id)) == null) {
                val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
                channel.description = getString(R.string.notification_discription)
                channel.setShowBadge(true)
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                notificationManager.createNotificationChannel(channel)
            }
        }
        // The fixed id 0 makes each new notification replace the one currently shown.
        notificationManager.notify(0, notificationBuilder.build())
    }
}
