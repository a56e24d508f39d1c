/*
 * Receives the alarm broadcast that NotificationSettingsActivity schedules and posts a reminder
 * showing the intent's "text" extra. It then turns the reminder off in the shared
 * "NotificationSettings" preferences when the stored repeat choice is one-time. The channel is
 * created first because the notification names the same channel ID. Errors are logged and not
 * rethrown.
 */
package com.example.decjvers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder

class NotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null && intent != null) {
            try {
                val notificationText = intent.getStringExtra("text") ?: "Herinnering"

                // This runs on every broadcast. Re-creating an existing channel with the same
                // values leaves it unchanged, so no first-run check is needed.
                createNotificationChannel(context)
                createNotification(context, notificationText)

                // Als het een eenmalige notificatie is, schakel de notificatie uit
                val sharedPreferences = context.getSharedPreferences("NotificationSettings", Context.MODE_PRIVATE)
                val repeatOptionId = sharedPreferences.getInt("repeatOptionId", -1)
                // The settings screen stores -1 when no repeat button is checked, so only an
                // explicit one-time choice clears isEnabled. The settings screen shows the
                // checkbox unchecked on its next load.
                if (repeatOptionId == R.id.repeatNone) {
                    with(sharedPreferences.edit()) {
                        putBoolean("isEnabled", false)
                        apply()
                    }
                }

            } catch (e: Exception) {
                Log.e("NotificationReceiver", "Error receiving notification", e)
            }
        }
    }

    private fun createNotificationChannel(context: Context) {
        // Channels exist only from Android 8.0 (API 26). On older versions the builder's
        // setPriority sets the importance instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "YOUR_CHANNEL_ID"
            val channelName = "Notificatie Kanaal"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(channelId, channelName, importance).apply {
                description = "Kanaal voor notificaties"
            }
            val notificationManager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun createNotification(context: Context, text: String) {
        try {
            val resultIntent = Intent(context, NotificationSettingsActivity::class.java)
            val stackBuilder = TaskStackBuilder.create(context)
            stackBuilder.addNextIntentWithParentStack(resultIntent)
            // The parent stack puts any parent declared for the settings screen beneath it when
            // the notification is tapped.
            val resultPendingIntent: PendingIntent? = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val builder = NotificationCompat.Builder(context, "YOUR_CHANNEL_ID")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Herinnering:") // Always use this title
                .setContentText(text) // Set the notification body text dynamically
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true)

            with(NotificationManagerCompat.from(context)) {
                // The fixed ID 1 makes each new reminder replace one still on screen instead of
                // stacking.
                notify(1, builder.build()) // Notification ID 1
            }
        } catch (e: Exception) {
            Log.e("NotificationReceiver", "Error creating notification", e)
        }
    }
}
