/*
 * Checks the bookmark settings screen opened from the main screen. Its eleven checkboxes follow
 * the bookmark button order and start ticked. Save stores the choice in user_settings, finishes
 * and returns RESULT_OK, while Back finishes with RESULT_CANCELED and writes nothing. Delivering
 * the result to the main screen must hide the unticked bookmarks.
 */
package com.example.decjvers

import android.app.Activity
import android.content.Context
import android.view.View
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
class SettingsActivityTest {
    private val checkboxIds = listOf(
        R.id.checkbox1, R.id.checkbox2, R.id.checkbox3, R.id.checkbox4, R.id.checkbox5, R.id.checkbox6,
        R.id.checkbox7, R.id.checkbox8, R.id.checkbox9, R.id.checkbox10, R.id.checkbox11
    )

    /**
     * Gives the indices of unticked boxes, so an empty list means every bookmark is shown.
     */
    private fun unticked(settings: Activity) = checkboxIds.indices.filter { !settings.findViewById<CheckBox>(checkboxIds[it]).isChecked }

    @Test
    fun savedChoiceHidesUntickedBookmarksOnMainScreen() {
        val main = startApp().get()
        val request = openSettings(main)
        val settings = start<SettingsActivity>(request).get()
        assertEquals(emptyList<Int>(), unticked(settings))

        settings.findViewById<CheckBox>(R.id.checkbox2).isChecked = false
        settings.findViewById<CheckBox>(R.id.checkbox11).isChecked = false
        settings.findViewById<View>(R.id.saveButton).performClick()
        assertTrue(settings.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)

        // The result is not passed back on its own here. receiveResult answers the original
        // request on the main screen. checkbox2 and checkbox11 are indices 1 and 10, which must be
        // hidden and must stay unticked when settings is opened again.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null)
        assertEquals(listOf(1, 10), bookmarkIds.indices.filter { main.findViewById<View>(bookmarkIds[it]).visibility == View.GONE })
        assertEquals(listOf(1, 10), unticked(start<SettingsActivity>(request).get()))
    }

    @Test
    fun backButtonLeavesWithoutSaving() {
        val settings = start<SettingsActivity>(openSettings(startApp().get())).get()
        settings.findViewById<CheckBox>(R.id.checkbox1).isChecked = false
        settings.findViewById<View>(R.id.backButton).performClick()

        assertTrue(settings.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).resultCode)
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("user_settings", Context.MODE_PRIVATE)
        // No button_0 key means nothing was written at all, not even for the untouched boxes.
        assertFalse(prefs.contains("button_0"))
    }
}
