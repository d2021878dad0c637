/*
 * Checks how the bridge's MediaSetPlay picks a player screen by video type, and what those screens
 * do once started. Each mediaSetPlay call builds a new MainActivity and fetches the object the
 * page sees as SELROREXWorldSummit from the WebView. It then returns the intent that was started,
 * or null if none was.
 */
package kr.or.selrorex.worldsummit.activity

import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.WebView

import kr.or.selrorex.worldsummit.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** MediaSetPlay from the page opens the YouTube or the Vimeo player. */
@RunWith(RobolectricTestRunner::class)
class VideoTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun mediaSetPlay(type: String, id: String) = Robolectric.buildActivity(MainActivity::class.java).setup().get().let {
        val bridge = shadowOf(it.findViewById<WebView>(R.id.main_webview)).getJavascriptInterface("SELROREXWorldSummit")
        (bridge as MainActivity.WebInterface).MediaSetPlay(type, id)
        shadowOf(it).nextStartedActivity
    }

    @Test
    fun youtubeVideoPlaysAndItsEndClosesTheScreen() {
        // Registers the YouTube app's package so that YoutubeActivity plays instead of failing as
        // in the next test.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.youtube" })
        val intent = mediaSetPlay("youtube", "dQw4w9WgXcQ")
        assertEquals(YoutubeActivity::class.java.name, intent.component!!.className)
        assertEquals("dQw4w9WgXcQ", intent.getStringExtra("id"))

        val activity = Robolectric.buildActivity(YoutubeActivity::class.java, intent).setup().get()
        // After idling, the screen is finishing and no toast has been shown.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun youtubeWithoutTheYoutubeAppShowsVideoErrorAndCloses() {
        // No YouTube package is installed here, so YoutubeActivity shows video_error and finishes
        // at once.
        val intent = mediaSetPlay("YouTube", "dQw4w9WgXcQ")
        val activity = Robolectric.buildActivity(YoutubeActivity::class.java, intent).setup().get()
        assertEquals(app.getString(R.string.video_error), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun vimeoVideoLoadsItsPlayerPageAndOtherTypesOpenNothing() {
        val intent = mediaSetPlay("vimeo", "76979871")
        assertEquals(VideoActivity::class.java.name, intent.component!!.className)

        // The intent carrying id 76979871 is replayed into VideoActivity, which appends the id to
        // the player address.
        val activity = Robolectric.buildActivity(VideoActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.video_webview)
        assertEquals("https://player.vimeo.com/video/76979871", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)

        // An unknown type starts no activity, so nextStartedActivity is null.
        assertNull(mediaSetPlay("dailymotion", "x8abc"))
    }
}
