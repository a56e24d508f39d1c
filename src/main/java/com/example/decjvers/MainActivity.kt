/*
 * Hosts a website inside a single WebView and gives it app controls: eleven bookmark buttons, a
 * popup menu and a settings screen that hides buttons through the "user_settings" preferences. The
 * buttons, the menu items, the URL list and the preference keys button_0 to button_10 are all
 * matched by position, so index i means the same page everywhere. onCreate configures the WebView,
 * wires the controls, applies the saved visibility and opens the first visible bookmark.
 * CustomWebViewClient keeps navigation inside the WebView and hands mailto links to an email app.
 * Downloads go to DownloadManager, and the current URL and scroll position survive recreation
 * through the instance state bundle.
 */
package com.example.decjvers

import android.Manifest
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.SpannableString
import android.view.MenuItem
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast
import android.app.Activity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity() {

    /**
     * The button that currently carries the bold, underlined style, so underlineButtonText can
     * reset it before styling another one; null until the first underline.
     */
    private var lastClickedButton: Button? = null
    private lateinit var webView: WebView // WebView instance
    /**
     * Assigned in onCreate before the second settings click listener can use it; a click before
     * that assignment would find it uninitialized.
     */
    private lateinit var settingsActivityLauncher: ActivityResultLauncher<Intent>

    /**
     * Registered as a property initializer, so registration happens during construction, before
     * the activity starts; it is used only for the notification permission request on API 33 and
     * above.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        // The result is not used
    }

    companion object {
        /**
         * Checked in onActivityResult; the storage permission request also uses 1, but that answer
         * arrives in onRequestPermissionsResult, a separate callback.
         */
        const val SETTINGS_REQUEST_CODE = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Runs on every onCreate; creating a channel whose id already exists updates it rather
        // than adding a second one.
        createNotificationChannel()

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        webView = findViewById(R.id.webview)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        webView.settings.loadsImagesAutomatically = true
        // Compatibility mode lets an HTTPS page load some HTTP subresources instead of blocking
        // all of them.
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        // With a plain WebChromeClient no new window is created; the script injected in
        // onPageFinished turns most new-window links into same-window navigation instead.
        webView.settings.setSupportMultipleWindows(true)
        webView.webChromeClient = WebChromeClient()

        // Only on a fresh start; later loadUrl calls in this method replace this navigation, and
        // on recreation onRestoreInstanceState runs after onCreate and loads the saved URL last.
        if (savedInstanceState == null) {
            webView.loadUrl("https://www.poolgames.example/nw_app.asp")
        }

        // Initialize WebView settings
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false

        // Enable viewport and scale
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true

        // Color the action bar
        supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.colorAndroidBalk)))

        // The order must match urls below and updateBookmarkButtonsVisibility, because position i
        // links a button to its URL and to the preference key button_i.
        val buttons = listOf(
            findViewById<Button>(R.id.bookmark1),
            findViewById<Button>(R.id.bookmark2),
            findViewById<Button>(R.id.bookmark3),
            findViewById<Button>(R.id.bookmark4),
            findViewById<Button>(R.id.bookmark5),
            findViewById<Button>(R.id.bookmark6),
            findViewById<Button>(R.id.bookmark7),
            findViewById<Button>(R.id.bookmark8),
            findViewById<Button>(R.id.bookmark9),
            findViewById<Button>(R.id.bookmark10),
            findViewById<Button>(R.id.bookmark11)
        )

        // Eleven entries, one per button; showPopupMenu keeps its own copy, which must stay in the
        // same order.
        val urls = listOf(
            "https://www.poolgames.example/nw_app.asp",
            "https://www.poolgames.example/lms/nw_app.asp",
            "https://www.poolgames.example/eredivisiespel/nw_app.asp",
            "https://www.poolgames.example/tourspel/nw_app.asp",
            "https://www.poolgames.example/vueltaspel/nw_app.asp",
            "https://www.poolgames.example/girospel/nw_app.asp",
            "https://www.poolgames.example/ekwk/nw_app.asp",
            "https://www.poolgames.example/oude_doos/nw_app.asp",
            "https://www.poolgames.example/sitepaspoort.asp",
            "https://www.poolgames.example/inlogscherm.asp",
            "https://www.poolgames.example/uitloggen.asp"
        )

        // zip pairs by position and stops at the shorter list, so an extra button or URL would be
        // silently left unwired.
        buttons.zip(urls).forEach { (button, url) ->
            button.setOnClickListener {
                webView.loadUrl(url)
                underlineButtonText(button)
            }
        }


        val openSettingsButton: ImageButton = findViewById(R.id.openSettingsButton)
        openSettingsButton.setOnClickListener {
            // Start SettingsActivity when button is clicked
            val intent = Intent(this, SettingsActivity::class.java)
            startActivity(intent)
        }
        // Visibility must be applied before choosing the default button, or a hidden button could
        // be picked.
        applyUserSettings(buttons)

        var defaultButton: Button? = null

        // Check if there's any visible button
        for (button in buttons) {
            // The first visible button in list order wins; for example with button_0 false and
            // button_1 true, bookmark2 and the lms URL become the default.
            if (button.visibility == View.VISIBLE) {
                defaultButton = button
                break
            }
        }

        // If a default button is found, underline its text
        if (defaultButton != null) {
            underlineButtonText(defaultButton)

            // Load the URL associated with the default button
            val defaultUrl = urls[buttons.indexOf(defaultButton)]
            webView.loadUrl(defaultUrl)
        }

        // Set up a DownloadListener
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            val request = DownloadManager.Request(Uri.parse(url))
            request.addRequestHeader("User-Agent", userAgent)
            // guessFileName is called twice with the same arguments, so the notification title and
            // the saved file name match.
            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType))
            request.setDescription("Downloaden van bestand...")
            request.setMimeType(mimeType)
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(url, contentDisposition, mimeType)
            )
            // The system notification shows progress and stays after the download completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // Before Android 10 the public Downloads folder needs the storage permission, and
            // enqueue throws without it.
            try {
                // The download id that enqueue returns is discarded, so completion is not tracked
                // here.
                dm.enqueue(request)
            } catch (e: SecurityException) {
                Toast.makeText(this, "Opslag permissie geweigerd", Toast.LENGTH_LONG).show()
                return@setDownloadListener
            }

            Toast.makeText(this, "Download gestart...", Toast.LENGTH_LONG).show()
        }

        // Request WRITE_EXTERNAL_STORAGE permission if needed
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        }

        // An inner class, so it can call startActivity and show toasts with this activity as
        // context.
        webView.webViewClient = CustomWebViewClient()
        // This load is issued after CustomWebViewClient is set, so links followed from this page
        // go through its overrides. It is the selected bookmark's page, or the start page when
        // every bookmark is hidden.
        webView.loadUrl(defaultButton?.let { urls[buttons.indexOf(it)] } ?: "https://www.poolgames.example/nw_app.asp")

        // Reads the same preferences as applyUserSettings, so here it gives the same result; it
        // matters again after settings change.
        updateBookmarkButtonsVisibility()
        // Register the launcher
        settingsActivityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Update UI based on changes made in SettingsActivity
                updateBookmarkButtonsVisibility()
            }
        }

        // Setting a listener again replaces the earlier one. Clicks therefore go through
        // settingsActivityLauncher, which refreshes button visibility on RESULT_OK.
        openSettingsButton.setOnClickListener {
            // Start SettingsActivity when button is clicked
            val intent = Intent(this, SettingsActivity::class.java)
            // Visibility is refreshed only when SettingsActivity finishes with RESULT_OK; any
            // other result leaves the buttons unchanged.
            settingsActivityLauncher.launch(intent)
        }


        val bookmarkButton = findViewById<ImageButton>(R.id.bookmarkButton)
        bookmarkButton.setOnClickListener {
            // The popup loads pages but does not move the underline, so the highlighted button can
            // differ from the page shown.
            showPopupMenu(it)
        }
    }

    /**
     * Only request code 1 (storage) is handled; the notification request answers through
     * requestPermissionLauncher instead.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {


        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1) {
            // An empty grantResults, as when the request is cancelled, is treated as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                Toast.makeText(this, "Opslag permissie verleend", Toast.LENGTH_SHORT).show()
            } else {
                // Permission denied
                Toast.makeText(this, "Opslag permissie geweigerd", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; earlier versions need no setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.channel_name)
            val descriptionText = getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("reminder_channel", name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Menu items are matched to URLs by position, so the menu must not hold more than eleven
     * items, or urls[i] throws.
     */
    private fun showPopupMenu(view: View) {
        val popupMenu = PopupMenu(this, view)
        popupMenu.menuInflater.inflate(R.menu.bookmark_menu, popupMenu.menu)

        // Set onClick listeners for each menu item
        val urls = listOf(
            "https://www.poolgames.example/nw_app.asp",
            "https://www.poolgames.example/lms/nw_app.asp",
            "https://www.poolgames.example/eredivisiespel/nw_app.asp",
            "https://www.poolgames.example/tourspel/nw_app.asp",
            "https://www.poolgames.example/vueltaspel/nw_app.asp",
            "https://www.poolgames.example/girospel/nw_app.asp",
            "https://www.poolgames.example/ekwk/nw_app.asp",
            "https://www.poolgames.example/oude_doos/nw_app.asp",
            "https://www.poolgames.example/sitepaspoort.asp",
            "https://www.poolgames.example/inlogscherm.asp",
            "https://www.poolgames.example/uitloggen.asp"
        )

        // Each listener captures its own url value, so item i always loads urls[i].
        for (i in 0 until popupMenu.menu.size()) {
            val menuItem: MenuItem = popupMenu.menu.getItem(i)
            val url = urls[i] // Get the URL corresponding to the menu item
            menuItem.setOnMenuItemClickListener {
                // Load the URL directly
                webView.loadUrl(url)
                true
            }
        }
        popupMenu.show()
    }

    /**
     * Attaches openBookmark, which also shows a toast, to a button; the buttons in onCreate use
     * their own listeners instead.
     */
    private fun setupBookmarkButton(buttonId: Int, url: String) {
        val button = findViewById<Button>(buttonId)
        button.setOnClickListener {
            openBookmark(url)
        }
    }

    private fun openBookmark(url: String) {
        // Load the URL in WebView
        webView.loadUrl(url)

        // Show a toast
        Toast.makeText(this, "Loading $url", Toast.LENGTH_SHORT).show()
    }

    /**
     * Looks the buttons up again by id, so it works from callbacks that lack onCreate's list; a
     * missing key means visible.
     */
    private fun updateBookmarkButtonsVisibility() {
        val sharedPreferences = getSharedPreferences("user_settings", Context.MODE_PRIVATE)
        val buttons = listOf(
            findViewById<Button>(R.id.bookmark1),
            findViewById<Button>(R.id.bookmark2),
            findViewById<Button>(R.id.bookmark3),
            findViewById<Button>(R.id.bookmark4),
            findViewById<Button>(R.id.bookmark5),
            findViewById<Button>(R.id.bookmark6),
            findViewById<Button>(R.id.bookmark7),
            findViewById<Button>(R.id.bookmark8),
            findViewById<Button>(R.id.bookmark9),
            findViewById<Button>(R.id.bookmark10),
            findViewById<Button>(R.id.bookmark11)
        )

        buttons.forEachIndexed { index, button ->
            val isVisible = sharedPreferences.getBoolean("button_$index", true)
            // GONE also removes the button's space from the layout, so the remaining buttons close
            // up.
            button.visibility = if (isVisible) View.VISIBLE else View.GONE
        }
    }

    /**
     * Clicking the same button twice resets it and then styles it again, so it stays highlighted.
     */
    private fun underlineButtonText(button: Button) {
        lastClickedButton?.let {
            it.typeface = Typeface.DEFAULT
            // Setting the plain String drops the previous span, leaving only unstyled text.
            it.text = it.text.toString()
        }
        val spannableString = SpannableString(button.text.toString())
        // The span covers the whole label, from 0 to its length; flags 0 use the default span
        // behaviour.
        spannableString.setSpan(
            ColoredUnderlineSpan(resources.getColor(R.color.underlineColor)),
            0,
            spannableString.length,
            0
        )
        button.text = spannableString
        button.typeface = Typeface.DEFAULT_BOLD
        lastClickedButton = button
    }

    private inner class CustomWebViewClient : WebViewClient() {
        /**
         * Returning true stops the WebView's own handling; mailto links go to an email app, and
         * every other URL is loaded here with loadUrl.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            if (url.startsWith("mailto:")) {
                handleMailTo(url)
                return true
            }
            // Load other URLs in this WebView
            view.loadUrl(url)
            return true
        }

        private fun handleMailTo(url: String) {
            // ACTION_SENDTO with a mailto URI opens only apps that handle that scheme; without
            // one, startActivity throws and the toast appears instead.
            val emailIntent = Intent(Intent.ACTION_SENDTO)
            emailIntent.data = Uri.parse(url)
            try {
                startActivity(emailIntent)
            } catch (e: Exception) {
                Toast.makeText(
                    this@MainActivity,
                    "Geen e-mailapp geïnstalleerd",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        /**
         * Runs after each load, including the loads the script itself triggers. Handlers attach
         * only to elements present at that moment, so links added later keep their default
         * behaviour. For top.frames, onclick="top.frames['main'].location.href='b.asp';" leads to
         * b.asp.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // After every page load, this script keeps links in the same WebView. Anchors with
            // target _blank, _top or top, and div onclick handlers that call window.open or set
            // top.frames, get a handler that navigates the current window instead; other div
            // handlers stay. For example, onclick="window.open('a.asp', 'spel')" leads to a.asp.
            view?.loadUrl("javascript:(function() { " +
                    "var anchors = document.getElementsByTagName('a');" +
                    " for (var i = 0; i < anchors.length; i++) { " +
                    "  var target = anchors[i].getAttribute('target');" +
                    "   if (target === '_blank' || target === '_top' || target === 'top') { " +
                    "    anchors[i].onclick = function(e) { " +
                    "      e.preventDefault(); " +
                    "      var url = this.href; " +
                    "      window.location.href = url; " +
                    "    }; " +
                    "  } " +
                    "} " +
                    "var divs = document.getElementsByTagName('div'); " +
                    "for (var i = 0; i < divs.length; i++) { " +
                    "  if (/window\\.open|top\\.frames/.test(divs[i].getAttribute('onclick'))) { " +
                    "    divs[i].onclick = function(e) { " +
                    "      e.preventDefault(); " +
                    "      var onclickValue = this.getAttribute('onclick'); " +
                    "      if (onclickValue.includes('window.open')) { " +
                    "        var url = onclickValue.match(/window.open\\(['\"]([^'\"]+)['\"]/)[1]; " +
                    "        window.location.href = url; " +
                    "      } else if (onclickValue.includes('top.frames')) { " +
                    "        var url = onclickValue.match(/location.href=['\"]([^'\"]+)['\"];/)[1]; " +
                    "        window.location.href = url; " +
                    "      } " +
                    "    }; " +
                    "  } " +
                    "} " +
                    "})()")
        }

        /**
         * This int-code overload is overridden with an empty body, so a failed load brings no
         * toast or retry here.
         */
        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            // Errors are ignored
        }
    }

    /**
     * Goes back through the WebView history first; only when there is none does the default
     * handling close the activity.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Uses onCreate's list instead of new lookups, but reads the same keys with the same default
     * of visible as updateBookmarkButtonsVisibility.
     */
    private fun applyUserSettings(buttons: List<Button>) {
        val sharedPreferences = getSharedPreferences("user_settings", Context.MODE_PRIVATE)

        // Apply settings for each button
        buttons.forEachIndexed { index, button ->
            // Load visibility setting and update button visibility
            val isVisible = sharedPreferences.getBoolean("button_$index", true)
            button.visibility = if (isVisible) View.VISIBLE else View.GONE
        }
    }

    /**
     * Unlike the launcher callback, this refreshes visibility for any result code once the request
     * code matches.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SETTINGS_REQUEST_CODE) {
            updateBookmarkButtonsVisibility()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // webView.url can be null before anything loads; onRestoreInstanceState then skips the
        // reload.
        outState.putString("webViewUrl", webView.url)
        outState.putInt("scrollX", webView.scrollX)
        outState.putInt("scrollY", webView.scrollY)
    }

    /**
     * Runs after onCreate, so this load replaces the bookmark page that onCreate opened.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        val url = savedInstanceState.getString("webViewUrl")
        if (url != null) {
            webView.loadUrl(url)
        }
        // Missing keys fall back to 0, the top left of the page.
        val scrollX = savedInstanceState.getInt("scrollX", 0)
        val scrollY = savedInstanceState.getInt("scrollY", 0)
        // Posted so the scroll runs after work already queued on the view; it applies to whatever
        // content is laid out by then.
        webView.post {
            webView.scrollTo(scrollX, scrollY)
        }
    }
}
