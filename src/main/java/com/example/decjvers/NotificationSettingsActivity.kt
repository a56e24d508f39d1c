/*
 * Lets the user edit a single reminder (time, text, repeat choice, enabled flag and weekday) and
 * stores it in the "NotificationSettings" preferences. It turns that reminder into an AlarmManager
 * alarm whose broadcast goes to NotificationReceiver. Saving writes preferences first and only
 * then schedules, so a scheduling failure can still correct the stored enabled flag.
 * NotificationReceiver reads and writes the same preferences file. Setting and cancelling use one
 * PendingIntent identity, so this code keeps at most one reminder alarm.
 */
package com.example.decjvers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TimePicker
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.Calendar

class NotificationSettingsActivity : AppCompatActivity() {

    private lateinit var timePicker: TimePicker
    private lateinit var notificationText: EditText
    private lateinit var repeatOptions: RadioGroup
    private lateinit var enableNotification: CheckBox
    private lateinit var saveButton: Button
    private lateinit var backButton: ImageButton // Back button for navigation
    private lateinit var dayOfWeekSpinner: Spinner // Spinner for day selection

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_settings)

        timePicker = findViewById(R.id.timePicker)
        notificationText = findViewById(R.id.notificationText)
        repeatOptions = findViewById(R.id.repeatOptions)
        enableNotification = findViewById(R.id.enableNotification)
        saveButton = findViewById(R.id.saveButton)
        backButton = findViewById(R.id.backButton) // Initialize backButton
        dayOfWeekSpinner = findViewById(R.id.dayOfWeekSpinner) // Initialize dayOfWeekSpinner

        // After recreation the widgets are filled from the Bundle written by onSaveInstanceState.
        // On a fresh start they are filled from preferences.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState)
        } else {
            loadNotificationSettings()
        }

        // This only changes the display. The hour property is 0–23 in both modes, the range
        // Calendar.HOUR_OF_DAY takes in scheduleNotification.
        timePicker.setIs24HourView(true)

        // Load saved settings
        loadNotificationSettings()

        // Set save button click listener
        saveButton.setOnClickListener {
            saveNotificationSettings()
        }

        // Set back button click listener
        backButton.setOnClickListener {
            finish() // Sluit de huidige activiteit af
        }
    }

    /**
     * A never-saved reminder loads as 00:00, empty text, one-time and disabled, with spinner
     * position 6, which under the Sunday-first order is Saturday.
     */
    private fun loadNotificationSettings() {
        val sharedPreferences = getSharedPreferences("NotificationSettings", Context.MODE_PRIVATE)
        val savedHour = sharedPreferences.getInt("hour", 0)
        val savedMinute = sharedPreferences.getInt("minute", 0)
        val savedText = sharedPreferences.getString("text", "") ?: ""
        val savedRepeatOptionId = sharedPreferences.getInt("repeatOptionId", R.id.repeatNone)
        val isEnabled = sharedPreferences.getBoolean("isEnabled", false)
        val savedDayOfWeek = sharedPreferences.getInt("dayOfWeek", 6)

        timePicker.hour = savedHour
        timePicker.minute = savedMinute
        notificationText.setText(savedText)
        // A stored -1, saved when no repeat button was checked, clears the group's selection.
        repeatOptions.check(savedRepeatOptionId)
        enableNotification.isChecked = isEnabled
        dayOfWeekSpinner.setSelection(savedDayOfWeek) // Set the saved day of the week
    }

    /**
     * All six values are written before scheduling. The preferences therefore hold the new choice
     * even when scheduling fails, and the failure branch overrides only isEnabled.
     */
    private fun saveNotificationSettings() {
        val sharedPreferences = getSharedPreferences("NotificationSettings", Context.MODE_PRIVATE)

        with(sharedPreferences.edit()) {
            try {
                val hour = timePicker.hour
                val minute = timePicker.minute
                val text = notificationText.text.toString().trim()
                val repeatOptionId = repeatOptions.checkedRadioButtonId
                val isEnabled = enableNotification.isChecked
                // The day saved is the spinner's selection (Sunday first), 0-based like
                // Calendar.DAY_OF_WEEK - 1: Wednesday (DAY_OF_WEEK 4) is stored as 3.
                val dayOfWeek = dayOfWeekSpinner.selectedItemPosition

                putInt("hour", hour)
                putInt("minute", minute)
                putString("text", text)
                putInt("repeatOptionId", repeatOptionId)
                putBoolean("isEnabled", isEnabled)
                putInt("dayOfWeek", dayOfWeek) // Save the day of the week
                apply()

                if (!scheduleNotification(hour, minute, text, dayOfWeek, repeatOptionId, isEnabled)) {
                    // No alarm is set: the reminder is stored as off, and scheduleNotification's
                    // error toast is the only message.
                    putBoolean("isEnabled", false)
                    apply()
                    return
                }

                // Any value other than daily or weekly, including no selection (-1), is reported
                // as one-time. This matches scheduleNotification, which gives such values interval
                // 0.
                val statusMessage = if (isEnabled) "geactiveerd" else "gedeactiveerd"
                val repeatMessage = when (repeatOptionId) {
                    R.id.repeatDaily -> "dagelijks"
                    R.id.repeatWeekly -> "wekelijks"
                    else -> "eenmalig"
                }

                Toast.makeText(
                    this@NotificationSettingsActivity,
                    "Notificatie $statusMessage om $hour:$minute ($repeatMessage)",
                    Toast.LENGTH_LONG
                ).show()

            } catch (e: Exception) {
                // scheduleNotification catches its own exceptions, so this covers failures while
                // reading the widgets, writing preferences or showing the success toast.
                Log.e("NotificationSettings", "Error saving notification settings", e)
                Toast.makeText(
                    this@NotificationSettingsActivity,
                    "Er is een fout opgetreden bij het opslaan",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * The receiver Intent and request code 0 are the same on every call, so scheduling again
     * replaces the previous alarm and cancel() finds it. FLAG_UPDATE_CURRENT swaps in the new text
     * extra. Returns false, after an error toast, when the alarm could not be set or cancelled.
     */
    fun scheduleNotification(hour: Int, minute: Int, text: String, dayOfWeek: Int, repeatOptionId: Int, isEnabled: Boolean): Boolean {
        try {
            Log.d("NotificationSettings", "Planning notification with hour: $hour, minute: $minute, text: $text, repeatOptionId: $repeatOptionId, isEnabled: $isEnabled")
            val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
            val intent = Intent(this, NotificationReceiver::class.java).apply {
                putExtra("text", text) // Pass the notification text to the receiver
            }
            val pendingIntent = PendingIntent.getBroadcast(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Disabling builds the same PendingIntent, so cancel removes the alarm set by an
            // earlier save.
            if (isEnabled) {
                // The calendar starts from now and only hour, minute and seconds are replaced, so
                // the date stays today unless it is moved below.
                val calendar: Calendar = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, hour)
                    set(Calendar.MINUTE, minute)
                    set(Calendar.SECOND, 0)

                    // Example: saved day 3 becomes DAY_OF_WEEK 4, Wednesday, within the Calendar's
                    // current week. If it is Thursday 10:00 and the time is 09:00, that Wednesday
                    // has passed, so one week is added.
                    if (repeatOptionId == R.id.repeatWeekly) {
                        set(Calendar.DAY_OF_WEEK, dayOfWeek + 1)
                        // Voeg een week toe als de tijd al is verstreken
                        if (before(Calendar.getInstance())) {
                            add(Calendar.WEEK_OF_YEAR, 1)
                        }
                    } else {
                        // Voor andere herhalingsopties, verhoog de dag als de tijd is verstreken
                        if (before(Calendar.getInstance())) {
                            // Example: at 09:00 a time of 08:00 moves to 08:00 tomorrow, while
                            // 10:00 stays today. One-time reminders take this branch too.
                            add(Calendar.DATE, 1)
                        }
                    }
                }
                Log.d("NotificationSettings", "Notification set for time: ${calendar.time}")

                // Weekly is 7 × 86,400,000 = 604,800,000 ms. A value of 0 marks a one-time
                // reminder and selects the exact branch below.
                val interval = when (repeatOptionId) {
                    R.id.repeatDaily -> AlarmManager.INTERVAL_DAY
                    R.id.repeatWeekly -> AlarmManager.INTERVAL_DAY * 7
                    else -> 0L // No repeat
                }

                if (interval > 0) {
                    Log.d("NotificationSettings", "Setting repeating alarm with interval: $interval")
                    // Since API 19 repeating alarms are inexact, so the system may shift each
                    // delivery to batch it with other alarms.
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, interval, pendingIntent)
                } else {
                    // Voor eenmalige notificatie een exact alarm plannen
                    Log.d("NotificationSettings", "Setting one-time alarm")
                    // This fires even in Doze. On Android 12+ exact alarms need the exact-alarm
                    // permission, and without it this call throws the SecurityException caught
                    // below.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
                }

                // Log planned notification details
                Log.d("NotificationSettings", "Hour: $hour, Minute: $minute, Text: $text, RepeatOptionId: $repeatOptionId, IsEnabled: $isEnabled")
                Log.d("NotificationReceiver", "Notification text: $text")
            } else {
                Log.d("NotificationSettings", "Canceling notification")
                alarmManager.cancel(pendingIntent)
            }
            // This is reached after either setting or cancelling. saveNotificationSettings treats
            // true as the stored enabled flag being correct.
            return true
        } catch (e: SecurityException) {
            Log.e("NotificationSettings", "SecurityException scheduling notification", e)
            Toast.makeText(
                this@NotificationSettingsActivity,
                "SecurityException: Er is een foutje opgetreden bij het plannen van de notificatie",
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: Exception) {
            Log.e("NotificationSettings", "Error scheduling notification", e)
            Toast.makeText(
                this@NotificationSettingsActivity,
                "Er is een fout opgetreden bij het plannen van de notificatie",
                Toast.LENGTH_SHORT
            ).show()
        }
        return false
    }

    /**
     * These values are read back by onRestoreInstanceState, both from the framework and from
     * onCreate's direct call.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("hour", timePicker.hour)
        outState.putInt("minute", timePicker.minute)
        outState.putString("notificationText", notificationText.text.toString())
        outState.putBoolean("isNotificationEnabled", enableNotification.isChecked)
        outState.putInt("repeatOptionId", repeatOptions.checkedRadioButtonId)
    }

    /**
     * This is called by the framework after onStart and also directly from onCreate. Missing keys
     * read as 0, null or false.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        timePicker.hour = savedInstanceState.getInt("hour")
        timePicker.minute = savedInstanceState.getInt("minute")
        notificationText.setText(savedInstanceState.getString("notificationText"))
        enableNotification.isChecked = savedInstanceState.getBoolean("isNotificationEnabled")
        repeatOptions.check(savedInstanceState.getInt("repeatOptionId"))
    }
}
