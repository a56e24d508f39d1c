package com.example.decjvers

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.Spanned
import android.text.TextPaint
import android.view.View
import android.webkit.WebView
import android.widget.Button
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers.getField

val bookmarkIds = listOf(
    R.id.bookmark1, R.id.bookmark2, R.id.bookmark3, R.id.bookmark4, R.id.bookmark5, R.id.bookmark6,
    R.id.bookmark7, R.id.bookmark8, R.id.bookmark9, R.id.bookmark10, R.id.bookmark11
)

val urls = listOf("nw_app.asp", "lms/nw_app.asp", "eredivisiespel/nw_app.asp", "tourspel/nw_app.asp",
    "vueltaspel/nw_app.asp", "girospel/nw_app.asp", "ekwk/nw_app.asp", "oude_doos/nw_app.asp",
    "sitepaspoort.asp", "inlogscherm.asp", "uitloggen.asp").map { "https://www.poolgames.example/$it" }

/** Starts the app as Android does: the launcher intent that the manifest declares for this package. */
fun startApp(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return start(launch)
}

/** Starts the activity that an intent names, as the system would for a startActivity call. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> start(intent: Intent): ActivityController<T> =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun bookmarks(activity: Activity) = bookmarkIds.map { activity.findViewById<Button>(it) }

    private fun isSelected(button: Button): Boolean {
        val text = button.text as? Spanned ?: return false
        val spans = text.getSpans(0, text.length, ColoredUnderlineSpan::class.java)
        val paint = TextPaint()
        spans.forEach { it.updateDrawState(paint) }
        return button.typeface == Typeface.DEFAULT_BOLD && spans.size == 1 &&
            paint.isUnderlineText && paint.color == app.getColor(R.color.underlineColor)
    }

    @Test
    fun startOpensMainScreenAndLoadsStartPage() {
        val activity = startApp().get()

        val actionBar = activity.findViewById<View>(androidx.appcompat.R.id.action_bar_container)
        assertEquals(app.getColor(R.color.colorAndroidBalk), getField<ColorDrawable>(actionBar, "mBackground").color)
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("reminder_channel")
        assertEquals(app.getString(R.string.channel_name), channel.name)
        assertEquals(app.getString(R.string.channel_description), channel.description)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        val buttons = bookmarks(activity)
        assertTrue(buttons.all { it.visibility == View.VISIBLE })
        assertTrue(isSelected(buttons[0]))
        assertEquals(urls[0], shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun notificationPermissionIsAskedOnlyWhileNotGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val asked = startApp().get()
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(asked).lastRequestedPermission.requestedPermissions)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertNull(shadowOf(startApp().get()).lastRequestedPermission)
    }

    @Test
    fun bookmarksHiddenInSettingsAreGoneAndFirstVisibleIsSelected() {
        app.getSharedPreferences("user_settings", Context.MODE_PRIVATE).edit()
            .putBoolean("button_0", false).putBoolean("button_4", false).commit()
        val buttons = bookmarks(startApp().get())

        assertEquals(listOf(0, 4), buttons.indices.filter { buttons[it].visibility == View.GONE })
        assertEquals(listOf(1), buttons.indices.filter { isSelected(buttons[it]) })
    }
}
