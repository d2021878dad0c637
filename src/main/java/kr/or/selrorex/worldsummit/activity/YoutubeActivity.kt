/*
 * Shows a YouTube player for one video and closes itself when playback ends or fails. onCreate
 * reads the video id from the launching intent and passes it to the player view, with this
 * activity as the initialization listener. On success, a state listener starts playback as soon as
 * loading begins. Any initialization or playback failure shows a toast before finish().
 */
package kr.or.selrorex.worldsummit.activity

import android.os.Bundle
import android.util.Log

import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer

import kr.co.prnd.YouTubePlayerView
import kr.or.selrorex.worldsummit.R
import kr.or.selrorex.worldsummit.util.toast.ToastUtil

class YoutubeActivity : BaseActivity(), YouTubePlayerView.OnInitializedListener {
    private val TAG =  YoutubeActivity::class.java.simpleName

    private var id: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(R.layout.activity_youtube)

        id = intent.getStringExtra("id")

        val youTubeView = findViewById<YouTubePlayerView>(R.id.youtube_view)

        // The launching intent must carry a string extra named "id"; if it is absent, the !!
        // throws a NullPointerException before the player is started.
        youTubeView.play(id!!, this)
    }

    override fun onInitializationFailure(provider: YouTubePlayer.Provider, result: YouTubeInitializationResult) {
        ToastUtil.setToast(mCtx, getString(R.string.video_error))
        finish()
    }

    override fun onInitializationSuccess(provider: YouTubePlayer.Provider, player: YouTubePlayer, wasRestored: Boolean) {

            // The listener is attached on every successful initialization, including a restored
            // one, because wasRestored is not consulted.
            player.setPlayerStateChangeListener(object : YouTubePlayer.PlayerStateChangeListener {
                override fun onLoading() {
                    Log.d(TAG, "onLoading")
                    // Calling play() from onLoading starts the video without the user having to
                    // tap.
                    player.play()
                }

                override fun onLoaded(videoId: String) {
                    Log.d(TAG, "onLoaded " + videoId)
                }

                override fun onAdStarted() {
                    Log.d(TAG, "onAdStarted")
                }

                override fun onVideoStarted() {
                    Log.d(TAG, "onVideoStarted")
                }

                override fun onVideoEnded() {
                    Log.d(TAG, "onVideoEnded")
                    finish()
                }

                override fun onError(errorReason: YouTubePlayer.ErrorReason) {
                    Log.d(TAG, "onError " + errorReason)
                    ToastUtil.setToast(mCtx, getString(R.string.video_error))
                    finish()
                }
            })
    }


}
