/*
 * Starts the app as the home screen would, through its manifest launch intent, optionally passing
 * a page address. It then prints which activity came up and what its WebView loaded.
 */
package kr.or.selrorex.worldsummit

import android.app.Activity
import android.webkit.WebView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: does the launcher's part on the Robolectric device and prints the page that the
 * launcher activity loaded. Run with `mvn -B test -Dtest=StartApp` (and `-Durl=<page>`).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the run if the manifest names no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Without -Durl no URL extra is set, and the activity loads its default page for the
        // device language.
        System.getProperty("url")?.let { intent.putExtra("URL", it) }

        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // Assumes the launched layout has main_webview; findViewById gives null otherwise, and
        // shadowOf then fails.
        val webView = activity.findViewById<WebView>(R.id.main_webview)
        println("Started " + activity.javaClass.name + "; its WebView loaded " + shadowOf(webView).lastLoadedUrl)
    }
}
