/*
 * Drives MainActivity through Robolectric and checks what a user would meet: startup styling, the
 * reminder notification channel and permission requests, the eleven bookmark buttons and their
 * pop-up menu, the WebView client's link and mail handling, back handling, the download listener
 * and the page kept over recreation. The top-level helpers here are shared with the settings and
 * reminder tests, so every test reaches its screen by the launcher intent and then by intents the
 * activities themselves start. bookmarkIds and urls are index-aligned, and index i also matches
 * the settings key button_i and the i-th settings checkbox.
 */
package com.example.decjvers

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.TextPaint
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.ListView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers.getField

/**
 * Button ids in the same order as urls, so a test can click bookmarkIds[i] and expect urls[i] with
 * one loop variable.
 */
val bookmarkIds = listOf(
    R.id.bookmark1, R.id.bookmark2, R.id.bookmark3, R.id.bookmark4, R.id.bookmark5, R.id.bookmark6,
    R.id.bookmark7, R.id.bookmark8, R.id.bookmark9, R.id.bookmark10, R.id.bookmark11
)

/**
 * Each relative path is prefixed with the site root. Index 0 is the page loaded at launch when no
 * bookmark is hidden.
 */
val urls = listOf("nw_app.asp", "lms/nw_app.asp", "eredivisiespel/nw_app.asp", "tourspel/nw_app.asp",
    "vueltaspel/nw_app.asp", "girospel/nw_app.asp", "ekwk/nw_app.asp", "oude_doos/nw_app.asp",
    "sitepaspoort.asp", "inlogscherm.asp", "uitloggen.asp").map { "https://www.poolgames.example/$it" }

/** Starts the app as Android does: the launcher intent that the manifest declares for this package. */
fun startApp(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    // The launcher intent resolves the MAIN/LAUNCHER activity declared in the manifest. The !!
    // fails the test at once if the package declares none.
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // start uses setup(), which takes the activity through create, start, resume and visible.
    // Layout and onCreate side effects are therefore done before the controller is returned.
    return start(launch)
}

/** Clicks the main screen's settings button and gives the intent it starts for a result. */
fun openSettings(main: MainActivity): Intent {
    main.findViewById<View>(R.id.openSettingsButton).performClick()
    // The oldest recorded startActivityForResult call is taken, so a click that starts nothing
    // makes this null and the test fails. The intent is kept so receiveResult can later answer the
    // same request.
    return shadowOf(main).nextStartedActivityForResult.intent
}

/** Starts the activity that an intent names, as the system would for a startActivity call. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> start(intent: Intent): ActivityController<T> =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // Robolectric gives each test a fresh application, so preferences and granted permissions set
    // in one test are not seen by the next.
    private val app = RuntimeEnvironment.getApplication()

    // Looks up the buttons in bookmarkIds order, so list positions match urls positions.
    private fun bookmarks(activity: Activity) = bookmarkIds.map { activity.findViewById<Button>(it) }

    // A button is selected only if all of these hold: it uses the bold default typeface, its text
    // is a Spanned with exactly one ColoredUnderlineSpan, and that span turns underline on in the
    // underlineColor resource. Plain, non-Spanned text returns false at once.
    private fun isSelected(button: Button): Boolean {
        val text = button.text as? Spanned ?: return false
        val spans = text.getSpans(0, text.length, ColoredUnderlineSpan::class.java)
        val paint = TextPaint()
        // updateDrawState writes each span's styling into the fresh paint, so the underline flag
        // and colour can be read back without drawing.
        spans.forEach { it.updateDrawState(paint) }
        return button.typeface == Typeface.DEFAULT_BOLD && spans.size == 1 &&
            paint.isUnderlineText && paint.color == app.getColor(R.color.underlineColor)
    }

    @Test
    fun startOpensMainScreenAndLoadsStartPage() {
        val activity = startApp().get()

        val actionBar = activity.findViewById<View>(androidx.appcompat.R.id.action_bar_container)
        // The container's background colour is read by reflection from its mBackground field and
        // compared with the colorAndroidBalk resource.
        assertEquals(app.getColor(R.color.colorAndroidBalk), getField<ColorDrawable>(actionBar, "mBackground").color)
        // Startup must create reminder_channel, and its name and description must come from string
        // resources.
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("reminder_channel")
        assertEquals(app.getString(R.string.channel_name), channel.name)
        assertEquals(app.getString(R.string.channel_description), channel.description)
        // Only the latest request is kept. On a fresh start nothing is granted, so that request is
        // for storage with code 1, the code that storagePermissionAnswerIsToasted answers.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        val buttons = bookmarks(activity)
        assertTrue(buttons.all { it.visibility == View.VISIBLE })
        // With nothing hidden, button 0 is selected and its page is loaded.
        assertTrue(isSelected(buttons[0]))
        assertEquals(urls[0], shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun notificationPermissionIsAskedOnlyWhileNotGranted() {
        // Once storage is granted, the last request made at startup is for POST_NOTIFICATIONS.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val asked = startApp().get()
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(asked).lastRequestedPermission.requestedPermissions)

        // Once both permissions are granted, a new start requests nothing, so the recorded request
        // is null.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertNull(shadowOf(startApp().get()).lastRequestedPermission)
    }

    @Test
    fun bookmarksHiddenInSettingsAreGoneAndFirstVisibleIsSelectedAndLoaded() {
        // The settings store visibility as button_<index>. False for 0 and 4 must hide those two
        // buttons, and commit writes before the activity starts and reads them.
        app.getSharedPreferences("user_settings", Context.MODE_PRIVATE).edit()
            .putBoolean("button_0", false).putBoolean("button_4", false).commit()
        val activity = startApp().get()
        val buttons = bookmarks(activity)

        assertEquals(listOf(0, 4), buttons.indices.filter { buttons[it].visibility == View.GONE })
        // Button 0 is gone, so the first visible button, index 1, gets the selection and its page
        // is loaded.
        assertEquals(listOf(1), buttons.indices.filter { isSelected(buttons[it]) })
        assertEquals(urls[1], shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun bookmarkBarLoadsEachUrlAndMovesTheSelection() {
        val activity = startApp().get()
        val webView = activity.findViewById<WebView>(R.id.webview)
        val buttons = bookmarks(activity)
        // Clicks go from the last button to the first, so the final click lands on button 0.
        // Afterwards every other button must be back to plain styling.
        for (i in buttons.indices.reversed()) {
            buttons[i].performClick()
            assertEquals(urls[i], shadowOf(webView).lastLoadedUrl)
            assertEquals(listOf(i), buttons.indices.filter { isSelected(buttons[it]) })
        }
        assertTrue(buttons.drop(1).all { it.typeface == Typeface.DEFAULT && it.text !is Spanned })
    }

    @Test
    fun bookmarkMenuListsElevenItemsAndLoadsTheChosenUrl() {
        val activity = startApp().get()
        val webView = activity.findViewById<WebView>(R.id.webview)
        for (i in urls.indices.reversed()) {
            activity.findViewById<View>(R.id.bookmarkButton).performClick()
            // Idling the main looper lets the pop-up show before its window is searched.
            shadowOf(Looper.getMainLooper()).idle()
            // The menu sits in its own window, not in the activity's view tree. The shadow window
            // manager lists every view added to it, and the first one holding a ListView is used;
            // firstNotNullOf throws if none holds one.
            val list = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views
                .firstNotNullOf { (it as? ViewGroup)?.let(::findListView) }
            assertEquals(11, list.adapter.count)
            assertEquals(app.getString(R.string.linktext_1), list.adapter.getItem(0).toString())
            // The item click passes a null view. The menu is reopened on each pass, so every
            // position is chosen from a fresh pop-up.
            list.performItemClick(null, i, list.adapter.getItemId(i))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(urls[i], shadowOf(webView).lastLoadedUrl)
        }
    }

    // Depth-first search: returns the group itself if it is a ListView, otherwise the first match
    // among nested groups, or null.
    private fun findListView(group: ViewGroup): ListView? = group as? ListView
        ?: (0 until group.childCount).firstNotNullOfOrNull { (group.getChildAt(it) as? ViewGroup)?.let(::findListView) }

    // Minimal main-frame GET request with a user gesture; only the URL differs between calls.
    private fun linkRequest(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun webViewClientKeepsLinksInAppAndSendsMailtoToAMailApp() {
        val activity = startApp().get()
        val webView = activity.findViewById<WebView>(R.id.webview)
        val client = shadowOf(webView).webViewClient
        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // resolves the intent, which reaches the app's no-mail-app path. Clearing removes anything
        // started during startup.
        shadowOf(app).checkActivities(true)
        shadowOf(activity).clearNextStartedActivities()

        // True means the client handled the link itself, and an https link is loaded in the same
        // WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, linkRequest("https://www.poolgames.example/a.asp")))
        assertEquals("https://www.poolgames.example/a.asp", shadowOf(webView).lastLoadedUrl)

        // No activity handles mailto yet, so a toast is shown and no activity is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, linkRequest("mailto:info@poolgames.example")))
        assertEquals("Geen e-mailapp geïnstalleerd", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        val mailApp = ComponentName("org.example.mail", "org.example.mail.Compose")
        shadowOf(app.packageManager).addActivityIfNotPresent(mailApp)
        // A SENDTO filter with the mailto scheme makes the intent resolvable. The same link then
        // starts ACTION_SENDTO with the mailto URI, and the WebView keeps its page.
        shadowOf(app.packageManager).addIntentFilterForActivity(mailApp,
            IntentFilter(Intent.ACTION_SENDTO).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto") })
        assertTrue(client.shouldOverrideUrlLoading(webView, linkRequest("mailto:info@poolgames.example")))
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:info@poolgames.example", mail.dataString)
        assertEquals("https://www.poolgames.example/a.asp", shadowOf(webView).lastLoadedUrl)

        // After a page finishes, the client loads a javascript: URL into the WebView.
        client.onPageFinished(webView, "https://www.poolgames.example/a.asp")
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("javascript:"))
    }

    // Sends a whole key press, down then up, as the hardware key delivers it.
    private fun pressBack(activity: Activity) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun backGoesBackInWebViewHistoryThenLeaves() {
        val activity = startApp().get()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webview))
        // Two history entries allow one step back. The first press calls goBack and keeps the
        // activity open. The second press adds no goBack call and finishes the activity.
        webView.pushEntryToHistory(urls[0])
        webView.pushEntryToHistory(urls[1])

        pressBack(activity)
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)

        pressBack(activity)
        assertEquals(1, webView.goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun downloadListenerEnqueuesRequestIntoDownloads() {
        val activity = startApp().get()
        val url = "https://www.poolgames.example/files/uitslag.pdf"
        // The listener the activity installed is called directly, as the WebView would for a
        // download. The content disposition is null, and the expected title matches the last path
        // segment of the URL.
        shadowOf(activity.findViewById<WebView>(R.id.webview)).downloadListener
            .onDownloadStart(url, "agent", null, "application/pdf", 100)

        // The shadow records enqueued requests. Exactly one must be queued, saved under a Download
        // directory, with a notification that stays after completion.
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(url, request.uri.toString())
        assertEquals("uitslag.pdf", request.title)
        assertTrue(request.destination.path!!.endsWith("/Download/uitslag.pdf"))
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
        assertEquals("Download gestart...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun storagePermissionAnswerIsToasted() {
        val activity = startApp().get()
        val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Request code 1 is the one startup used. A granted answer and a denied answer each show
        // their own toast.
        activity.onRequestPermissionsResult(1, storage, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("Opslag permissie verleend", ShadowToast.getTextOfLatestToast())
        activity.onRequestPermissionsResult(1, storage, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Opslag permissie geweigerd", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun recreatedActivityReloadsSavedPageAndScroll() {
        val controller = startApp()
        // bookmark4 is index 3, so urls[3] is loaded. The scroll to 250 is state that recreation
        // must carry over.
        controller.get().findViewById<Button>(R.id.bookmark4).performClick()
        controller.get().findViewById<WebView>(R.id.webview).scrollTo(0, 250)

        // recreate destroys the activity and rebuilds it from its saved instance state. Idling the
        // looper runs any restore work posted to the main looper before the URL and scroll are
        // read.
        val webView = controller.recreate().get().findViewById<WebView>(R.id.webview)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(urls[3], shadowOf(webView).lastLoadedUrl)
        assertEquals(250, webView.scrollY)
    }
}
