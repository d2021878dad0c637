package kr.or.selrorex.worldsummit.activity

import android.content.Intent
import android.view.View
import android.webkit.WebView

import kr.or.selrorex.worldsummit.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The screen's rules (jobs 1 to 5): MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun start(intent: Intent = Intent()) =
            Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun webView(activity: MainActivity) = activity.findViewById<WebView>(R.id.main_webview)

    @Test
    @Config(qualifiers = "ko")
    fun startLoadsTheSiteInTheDeviceLanguageOrTheGivenUrl() {
        val controller = start()
        val shadow = shadowOf(webView(controller.get()))
        assertEquals("https://www.event-site.example/ko", shadow.lastLoadedUrl)

        controller.newIntent(Intent().putExtra("URL", "https://www.event-site.example/ko/news"))
        assertEquals("https://www.event-site.example/ko/news", shadow.lastLoadedUrl)

        val given = start(Intent().putExtra("URL", "https://www.event-site.example/en/program")).get()
        assertEquals("https://www.event-site.example/en/program", shadowOf(webView(given)).lastLoadedUrl)
    }

    @Test
    fun progressBarShowsWhileAPageLoads() {
        val activity = start().get()
        val view = webView(activity)
        val client = shadowOf(view).webViewClient
        assertEquals(View.GONE, activity.progressBar!!.visibility)

        client.onPageStarted(view, "https://www.event-site.example/en", null)
        assertEquals(View.VISIBLE, activity.progressBar!!.visibility)

        client.onPageFinished(view, "https://www.event-site.example/en")
        assertEquals(View.GONE, activity.progressBar!!.visibility)
    }

    @Test
    fun backGoesBackInTheHistoryElseCloses() {
        val activity = start().get()
        val shadow = shadowOf(webView(activity))

        shadow.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(activity.isFinishing)

        shadow.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
