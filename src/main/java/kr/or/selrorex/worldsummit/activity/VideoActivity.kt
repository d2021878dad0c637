/*
 * Lays out the screen through setContent, so a hidden spinner is added too. It then loads the
 * player page for the given id in video_webview with JavaScript on; VideoTest expects id 76979871
 * to end up as the last path segment of the loaded address.
 */
package kr.or.selrorex.worldsummit.activity

import android.os.Bundle
import android.webkit.WebView

import kr.or.selrorex.worldsummit.R

/**
 * Plays the Vimeo video whose id arrives in the "id" intent extra in the Vimeo player page.
 */
class VideoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(R.layout.activity_video)

        val id = intent.getStringExtra("id")

        val webView = findViewById<WebView>(R.id.video_webview)
        webView.settings.javaScriptEnabled = true
        webView.loadUrl("https://player.vimeo.com/video/$id")
    }
}
