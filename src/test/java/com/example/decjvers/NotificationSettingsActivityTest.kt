/*
 * Tests the reminder screen: saved fields go to NotificationSettings preferences, the repeat
 * option decides which alarm AlarmManager gets, unticking the box cancels the alarm, and unsaved
 * input survives recreation. openReminderScreen and saveReminder are shared with
 * NotificationReceiverTest, and they always reach the screen from the main screen through
 * settings. Alarm times are checked against the real clock, so the assertions accept a window
 * rather than one exact instant.
 */
package com.example.decjvers

import android.app.AlarmManager
import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TimePicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** Opens the reminder screen the way the user does: main screen, settings, reminder button. */
fun openReminderScreen(): ActivityController<NotificationSettingsActivity> {
    // openSettings gives the intent the main screen started for a result. Starting it shows
    // settings, whose reminder button starts the reminder screen with a plain startActivity.
    val settings = start<SettingsActivity>(openSettings(startApp().get())).get()
    settings.findViewById<View>(R.id.openNotificationSettingsButton).performClick()
    return start(shadowOf(settings).nextStartedActivity)
}

/** Fills in the reminder screen and presses Save. */
fun saveReminder(screen: NotificationSettingsActivity, hour: Int, minute: Int, text: String, repeat: Int, day: Int, enabled: Boolean) {
    screen.findViewById<TimePicker>(R.id.timePicker).apply { this.hour = hour; this.minute = minute }
    screen.findViewById<EditText>(R.id.notificationText).setText(text)
    screen.findViewById<RadioGroup>(R.id.repeatOptions).check(repeat)
    screen.findViewById<Spinner>(R.id.dayOfWeekSpinner).setSelection(day)
    screen.findViewById<CheckBox>(R.id.enableNotification).isChecked = enabled
    // Nothing is stored or scheduled until Save is clicked. Each save leaves a single alarm,
    // replacing or cancelling the previous one, as the repeat test relies on.
    screen.findViewById<View>(R.id.saveButton).performClick()
}

@RunWith(RobolectricTestRunner::class)
class NotificationSettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * Fails unless exactly one alarm is scheduled.
     */
    private fun onlyAlarm(): ShadowAlarmManager.ScheduledAlarm = alarms.scheduledAlarms.single()

    /**
     * Hour and minute are read in the default time zone. The trigger may lie up to a minute in the
     * past and at most withinDays days ahead. For example, 23:59 daily saved at 10:00 fires about
     * 14 hours ahead, within 1 day.
     */
    private fun assertFiresNextAt(alarm: ShadowAlarmManager.ScheduledAlarm, hour: Int, minute: Int, withinDays: Int) {
        val fire = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }
        assertEquals(hour, fire.get(Calendar.HOUR_OF_DAY))
        assertEquals(minute, fire.get(Calendar.MINUTE))
        val ahead = alarm.triggerAtMs - System.currentTimeMillis()
        assertTrue(ahead > -60_000 && ahead <= withinDays * AlarmManager.INTERVAL_DAY)
    }

    @Test
    fun weeklyReminderIsSavedAndScheduledOnTheChosenDay() {
        // A day other than today, 0-based from Sunday as the spinner lists them.
        val day = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 2) % 7
        // The chosen position is always three days after today's, so the alarm cannot fall on
        // today.
        val screen = openReminderScreen().get()
        saveReminder(screen, 8, 30, "Tour invullen", R.id.repeatWeekly, day, true)

        val prefs = app.getSharedPreferences("NotificationSettings", Context.MODE_PRIVATE)
        assertEquals(8, prefs.getInt("hour", -1))
        assertEquals(30, prefs.getInt("minute", -1))
        assertEquals("Tour invullen", prefs.getString("text", null))
        assertEquals(R.id.repeatWeekly, prefs.getInt("repeatOptionId", -1))
        assertTrue(prefs.getBoolean("isEnabled", false))
        assertEquals(day, prefs.getInt("dayOfWeek", -1))
        val alarm = onlyAlarm()
        // A weekly reminder repeats every seven days.
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.interval)
        // Calendar.DAY_OF_WEEK counts from 1 for Sunday, so spinner position day maps to day + 1.
        // For example, on a Tuesday (3) day is 5, Friday, and the alarm must fall on DAY_OF_WEEK
        // 6.
        assertEquals(day + 1, Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }.get(Calendar.DAY_OF_WEEK))
        assertFiresNextAt(alarm, 8, 30, 7)
        assertEquals("Notificatie geactiveerd om 8:30 (wekelijks)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun repeatOptionChoosesTheAlarmAndDisablingCancelsIt() {
        val screen = openReminderScreen().get()
        // Empty text is accepted. A daily reminder gets an interval of one day.
        saveReminder(screen, 23, 59, "", R.id.repeatDaily, 0, true)
        assertEquals(AlarmManager.INTERVAL_DAY, onlyAlarm().interval)
        assertFiresNextAt(onlyAlarm(), 23, 59, 1)

        // A one-time reminder is an exact alarm allowed while idle, with interval 0. Its toast
        // prints the minute without padding, as 0:1.
        saveReminder(screen, 0, 1, "", R.id.repeatNone, 0, true)
        assertEquals(0L, onlyAlarm().interval)
        assertTrue(onlyAlarm().isAllowWhileIdle)
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, onlyAlarm().windowLengthMs)
        assertFiresNextAt(onlyAlarm(), 0, 1, 1)
        assertEquals("Notificatie geactiveerd om 0:1 (eenmalig)", ShadowToast.getTextOfLatestToast())

        // Saving with the box unticked cancels the alarm and leaves none scheduled.
        saveReminder(screen, 0, 1, "", R.id.repeatNone, 0, false)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals("Notificatie gedeactiveerd om 0:1 (eenmalig)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun screenLoadsDefaultsKeepsStateOverRecreationAndBackLeaves() {
        // With nothing saved, the screen shows defaults: hour 0, no repeat, disabled, and the last
        // of seven days, position 6.
        val controller = openReminderScreen()
        var screen = controller.get()
        assertEquals(0, screen.findViewById<TimePicker>(R.id.timePicker).hour)
        assertEquals(R.id.repeatNone, screen.findViewById<RadioGroup>(R.id.repeatOptions).checkedRadioButtonId)
        assertFalse(screen.findViewById<CheckBox>(R.id.enableNotification).isChecked)
        assertEquals(6, screen.findViewById<Spinner>(R.id.dayOfWeekSpinner).selectedItemPosition)
        assertEquals(7, screen.findViewById<Spinner>(R.id.dayOfWeekSpinner).count)

        screen.findViewById<TimePicker>(R.id.timePicker).hour = 17
        screen.findViewById<EditText>(R.id.notificationText).setText("Giro")
        screen.findViewById<RadioGroup>(R.id.repeatOptions).check(R.id.repeatDaily)
        screen.findViewById<CheckBox>(R.id.enableNotification).isChecked = true
        // Save is never clicked, so these values reach the new instance through recreation alone.
        screen = controller.recreate().get()
        assertEquals(17, screen.findViewById<TimePicker>(R.id.timePicker).hour)
        assertEquals("Giro", screen.findViewById<EditText>(R.id.notificationText).text.toString())
        assertEquals(R.id.repeatDaily, screen.findViewById<RadioGroup>(R.id.repeatOptions).checkedRadioButtonId)
        assertTrue(screen.findViewById<CheckBox>(R.id.enableNotification).isChecked)

        // Back finishes the screen without saving.
        screen.findViewById<View>(R.id.backButton).performClick()
        assertTrue(screen.isFinishing)
    }
}
