/*
 * Drives MainActivity under Robolectric and checks its WebView wiring: the page chosen from the
 * locale or the URL extra, the spinner during loads, back navigation, link routing, the network
 * notice, page dialogs and full-screen video. Each test starts its own activity through start().
 * It reaches the WebViewClient and WebChromeClient through the WebView's shadow and calls their
 * callbacks directly, as the WebView would. Dialog button clicks are handled through the main
 * looper, so tests idle it before checking results.
 */
package kr.or.selrorex.worldsummit.activity

import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import kr.or.selrorex.worldsummit.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** The screen's rules: MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Uses an empty Intent by default, so there is no URL extra; setup runs create, start and
     * resume and makes the window visible.
     */
    private fun start(intent: Intent = Intent()) =
            Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun webView(activity: MainActivity) = activity.findViewById<WebView>(R.id.main_webview)

    @Test
    @Config(qualifiers = "ko")
    fun startLoadsTheSiteInTheDeviceLanguageOrTheGivenUrl() {
        // Under the ko qualifier the default page is the site's ko path.
        val controller = start()
        val shadow = shadowOf(webView(controller.get()))
        assertEquals("https://www.event-site.example/ko", shadow.lastLoadedUrl)

        // newIntent reaches the running activity, which loads the new URL in the same WebView
        // rather than starting over.
        controller.newIntent(Intent().putExtra("URL", "https://www.event-site.example/ko/news"))
        assertEquals("https://www.event-site.example/ko/news", shadow.lastLoadedUrl)

        // A fresh start with a URL extra loads that page even though its path names a language
        // other than the device's.
        val given = start(Intent().putExtra("URL", "https://www.event-site.example/en/program")).get()
        assertEquals("https://www.event-site.example/en/program", shadowOf(webView(given)).lastLoadedUrl)
    }

    @Test
    fun progressBarShowsWhileAPageLoads() {
        val activity = start().get()
        val view = webView(activity)
        val client = shadowOf(view).webViewClient
        // Hidden right after setup, because setContent adds the spinner as GONE.
        assertEquals(View.GONE, activity.progressBar!!.visibility)

        // Page start shows the spinner and page finish hides it again.
        client.onPageStarted(view, "https://www.event-site.example/en", null)
        assertEquals(View.VISIBLE, activity.progressBar!!.visibility)

        client.onPageFinished(view, "https://www.event-site.example/en")
        assertEquals(View.GONE, activity.progressBar!!.visibility)
    }

    @Test
    fun backGoesBackInTheHistoryElseCloses() {
        val activity = start().get()
        val shadow = shadowOf(webView(activity))

        // With history, back calls goBack exactly once and keeps the activity open.
        shadow.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(activity.isFinishing)

        // Without history, back finishes the activity.
        shadow.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linksOpenTheStoreTheInstalledAppOrLoadInTheWebView() {
        val activity = start().get()
        val view = webView(activity)
        val client = shadowOf(view).webViewClient
        val app = shadowOf(activity.application)

        // A market: link is handled (true is returned) and handed to the system as ACTION_VIEW
        // with the same data.
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=com.example.scanner"))
        val market = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, market.action)
        assertEquals("market://details?id=com.example.scanner", market.dataString)

        // An intent: link whose package isn't installed falls back to the store page for the
        // package named in its package= field.
        val link = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"
        assertTrue(client.shouldOverrideUrlLoading(view, link))
        assertEquals("market://details?id=com.example.scanner", app.nextStartedActivity.dataString)

        // Installing the package with a launcher activity makes the same link start the parsed
        // intent instead.
        val packageManager = shadowOf(activity.packageManager)
        packageManager.installPackage(PackageInfo().apply { packageName = "com.example.scanner" })
        val launcher = ComponentName("com.example.scanner", "com.example.scanner.Main")
        packageManager.addActivityIfNotPresent(launcher)
        packageManager.addIntentFilterForActivity(launcher, android.content.IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })
        assertTrue(client.shouldOverrideUrlLoading(view, link))
        val launched = app.nextStartedActivity
        assertEquals("com.example.scanner", launched.`package`)
        assertEquals("zxing://scan/", launched.dataString)
        // No component is set, so the system resolves the target activity within that package.
        assertNull(launched.component)

        // Links on the event site stay in the WebView: they load there, are reported as handled
        // and start nothing.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://www.event-site.example/en/news"))
        assertEquals("https://www.event-site.example/en/news", shadowOf(view).lastLoadedUrl)
        assertNull(app.nextStartedActivity)

        // Another site opens in the browser, away from the page's bridge
        assertTrue(client.shouldOverrideUrlLoading(view, "https://www.other.example/page"))
        assertEquals("https://www.other.example/page", app.nextStartedActivity.dataString)
        // The WebView still shows the last same-site page.
        assertEquals("https://www.event-site.example/en/news", shadowOf(view).lastLoadedUrl)
    }

    @Test
    fun hostLookupErrorShowsTheNoticeAndOkCloses() {
        val activity = start().get()
        val view = webView(activity)
        // A host lookup failure, such as when the device is offline, raises the notice.
        shadowOf(view).webViewClient.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "https://www.event-site.example/en")

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.COMMON_NOTI), shadowOf(dialog).title)
        assertEquals(activity.getString(R.string.network_error), shadowOf(dialog).message)
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // AlertDialog button clicks post their handling to the main looper, so the looper is idled
        // before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageAlertAndConfirmShowAsDialogs() {
        val activity = start().get()
        val view = webView(activity)
        val chrome = shadowOf(view).webChromeClient
        val confirmed = ArrayList<Boolean>()
        // Each JsResult records the result its receiver gets, so the list shows which dialogs were
        // confirmed.
        val alertResult = JsResult { confirmed.add(it.result) }

        assertTrue(chrome.onJsAlert(view, "https://www.event-site.example/en", "Saved", alertResult))
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.COMMON_NOTI), shadowOf(alert).title)
        assertEquals("Saved", shadowOf(alert).message)
        assertFalse(shadowOf(alert).isCancelable)
        // The alert offers only OK; its negative button exists but is GONE.
        assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // OK confirmed the alert with true.
        assertEquals(listOf(true), confirmed)

        val confirmResult = JsResult { confirmed.add(it.result) }
        assertTrue(chrome.onJsConfirm(view, "https://www.event-site.example/en", "Leave?", confirmResult))
        val confirm: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.COMMON_CANCEL), confirm.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Cancel cancels the page's confirm; the list still holds only the alert's true.
        assertTrue(shadowOf(confirmResult).wasCancelled())
        assertEquals(listOf(true), confirmed)
    }

    @Test
    fun pageVideoShowsFullScreenInLandscapeAndReturnsToPortrait() {
        val activity = start().get()
        val chrome = shadowOf(webView(activity)).webChromeClient
        val video = View(activity)
        var hidden = false

        // Showing the custom view attaches it to the window, turns the screen to landscape and
        // sets the full-screen flag.
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        assertTrue(video.isAttachedToWindow)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)

        // Hiding detaches the view, calls the page's callback and returns to portrait without full
        // screen; it goes to portrait whatever the orientation was before.
        chrome.onHideCustomView()
        assertFalse(video.isAttachedToWindow)
        assertTrue(hidden)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
}
