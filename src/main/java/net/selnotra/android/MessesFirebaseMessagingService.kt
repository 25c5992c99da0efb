/*
 * Handles Firebase Cloud Messaging callbacks: it stores each new token locally and registers it
 * with the server on a background thread. Each incoming message becomes a high-importance
 * notification that reopens MainActivity, carrying the push's action and chat id as extras.
 */
package net.selnotra.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MessesFirebaseMessagingService : FirebaseMessagingService() {
  override fun onNewToken(token: String) {
    // The token is saved before the network call, so the local copy is kept even when registration
    // fails.
    getSharedPreferences("messes.native.push", MODE_PRIVATE).edit().putString("fcm_token", token).apply()
    Thread {
      // runCatching discards any failure, so nothing retries a failed registration here.
      runCatching {
        ApiClient(this).request(
          "/push/native",
          "POST",
          mapOf("token" to token, "platform" to "android", "environment" to "production", "tokenType" to "alert"),
          EmptyEnvelope::class.java,
        )
      }
    }.start()
  }

  override fun onMessageReceived(message: RemoteMessage) {
    val data = message.data
    val chatId = data["chatId"]
    val intent = Intent(this, MainActivity::class.java).apply {
      // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity is reused instead of stacking a
      // new one.
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      putExtra("push_action", data["action"])
      putExtra("push_chat_id", chatId)
    }
    val pending = PendingIntent.getActivity(
      this,
      (chatId ?: data["action"] ?: "messes").hashCode(),
      intent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val manager = getSystemService(NotificationManager::class.java)
    val channel = "messes_messages"
    manager.createNotificationChannel(
      NotificationChannel(channel, "Сообщения chat.example", NotificationManager.IMPORTANCE_HIGH)
    )
    // A repeated tag or chatId reuses the id and replaces the earlier notification; with neither,
    // the current millis give a new id each time.
    val notificationId = (data["tag"] ?: chatId ?: System.currentTimeMillis().toString()).hashCode()
    manager.notify(
      notificationId,
      NotificationCompat.Builder(this, channel)
        .setSmallIcon(R.drawable.messes_app_icon)
        .setContentTitle(message.notification?.title ?: data["title"] ?: "chat.example")
        .setContentText(message.notification?.body ?: data["body"] ?: "Новое сообщение")
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setContentIntent(pending)
        .build(),
    )
  }
}
