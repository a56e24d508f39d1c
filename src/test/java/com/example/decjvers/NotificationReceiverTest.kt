/*
 * Checks what happens when a saved reminder alarm fires. The reminder is saved through the real
 * screens, the one scheduled alarm's PendingIntent is sent, and the main looper is idled so the
 * receiver runs. The tests check the notification posted under id 1 and its content intent back to
 * the reminder screen. They also check that a one-time reminder turns off the enabled flag in
 * NotificationSettings preferences, while a repeating one leaves it on.
 */
package com.example.decjvers

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.CheckBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val prefs = app.getSharedPreferences("NotificationSettings", Context.MODE_PRIVATE)

    private fun fireSavedAlarm() {
        // single() fails unless exactly one alarm is scheduled. The broadcast that sending its
        // operation delivers runs only when the looper is idled.
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single().operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun oneTimeReminderPostsNotificationAndSwitchesItselfOff() {
        saveReminder(openReminderScreen().get(), 9, 0, "Eredivisie invullen", R.id.repeatNone, 6, true)
        fireSavedAlarm()

        val notification = notifications.getNotification(1)
        assertEquals("YOUR_CHANNEL_ID", notification.channelId)
        assertEquals("Herinnering:", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Eredivisie invullen", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        // The last saved intent is the one the content PendingIntent wraps. Starting it must open
        // the reminder screen with its checkbox off, matching isEnabled, which is now false.
        val opens = shadowOf(notification.contentIntent).savedIntents.last()
        assertEquals(NotificationSettingsActivity::class.java.name, opens.component!!.className)
        assertFalse(prefs.getBoolean("isEnabled", true))
        assertFalse(start<NotificationSettingsActivity>(opens).get().findViewById<CheckBox>(R.id.enableNotification).isChecked)
    }

    @Test
    fun repeatingReminderStaysOnAndBroadcastWithoutTextSaysHerinnering() {
        saveReminder(openReminderScreen().get(), 9, 0, "Tour", R.id.repeatDaily, 6, true)
        fireSavedAlarm()
        assertEquals("Tour", notifications.getNotification(1).extras.getString(Notification.EXTRA_TEXT))
        assertTrue(prefs.getBoolean("isEnabled", false))

        // A broadcast with no extras must still post under id 1, replacing the earlier
        // notification so only one exists, with the default text Herinnering.
        app.sendBroadcast(Intent(app, NotificationReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, notifications.size())
        assertEquals("Herinnering", notifications.getNotification(1).extras.getString(Notification.EXTRA_TEXT))
    }
}
