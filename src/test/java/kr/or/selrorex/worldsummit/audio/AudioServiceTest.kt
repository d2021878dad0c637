/*
 * Exercises audio playback end to end. The page's bridge calls start RestartService, which starts
 * AudioService; the activity binds to that service and relays its state back to the page as
 * javascript: URLs. setUp registers the stream with ShadowMediaPlayer, builds the one AudioService
 * and makes bindService return its binder, so bridge calls and the test act on the same player.
 * Main-looper time is advanced by hand, and that drives preparation, progress ticks and the end of
 * the track.
 */
package kr.or.selrorex.worldsummit.audio

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView

import java.time.Duration

import kr.or.selrorex.worldsummit.R
import kr.or.selrorex.worldsummit.activity.MainActivity
import kr.or.selrorex.worldsummit.util.CommonUtil

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/**
 * The page's audio calls through MainActivity's bridge, RestartService and AudioService.
 * Robolectric does the device's part: it knows the stream, and the test builds the service that
 * the app starts and hands its binder to bindService.
 */
@RunWith(RobolectricTestRunner::class)
class AudioServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val url = "https://stream.event-site.example/opening.mp3"
    private lateinit var service: AudioService
    private lateinit var activity: MainActivity
    private lateinit var bridge: MainActivity.WebInterface

    @Before
    fun setUp() {
        // MediaInfo(60000, 500) makes the stream last 60000 ms and take 500 ms of looper time to
        // prepare, which is why playTrack idles 500 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(60000, 500))
        service = Robolectric.buildService(AudioService::class.java).create().get()
        // Makes binding to AudioService hand the activity this very service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, AudioService::class.java), service.onBind(Intent()))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        bridge = shadowOf(webView()).getJavascriptInterface("SELROREXWorldSummit") as MainActivity.WebInterface
    }

    private fun webView() = activity.findViewById<WebView>(R.id.main_webview)

    /**
     * Returns the last javascript: call the activity made on the page.
     */
    private fun page() = shadowOf(webView()).lastLoadedUrl

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Leaves the track playing: the first idle delivers the start, and the 500 ms prepares the
     * stream.
     */
    private fun playTrack() {
        bridge.AudiosSetPlay("opening", "Opening", "Day 1", url, "audio")
        idle()
        idleFor(500)
    }

    private fun sendBroadcast(intent: Intent) {
        app.sendBroadcast(intent)
        idle()
    }

    @Test
    fun pagePlaysPausesResumesAndStopsATrack() {
        bridge.AudiosSetPlay("opening", "Opening", "Day 1", url, "audio")
        // The bridge starts RestartService, not AudioService itself.
        assertEquals(RestartService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        idle()
        // While the stream prepares, the page shows the paused state and the spinner is up.
        assertEquals("javascript:audioPauseClick()", page())
        assertEquals(View.VISIBLE, activity.progressBar!!.visibility)

        idleFor(500)
        // Once the stream is prepared, the page switches to playing and the spinner hides.
        assertEquals("javascript:audioPlayClick()", page())
        assertEquals(View.GONE, activity.progressBar!!.visibility)
        assertTrue(bridge.AudioIsPlay())
        // AudioGetInfo returns the current track as JSON holding the five values given to
        // AudiosSetPlay.
        val info = JSONObject(bridge.AudioGetInfo())
        assertEquals("opening", info.getString("playKey"))
        assertEquals("Opening", info.getString("playTitle"))
        assertEquals("Day 1", info.getString("playSubTitle"))
        assertEquals(url, info.getString("playURL"))
        assertEquals("audio", info.getString("playType"))

        // Playback runs in the foreground, with a custom notification view showing the title and
        // subtitle.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(R.layout.view_audio_noti, notification.contentView.layoutId)
        val shown = notification.contentView.apply(app, FrameLayout(app))
        assertEquals("Opening", shown.findViewById<TextView>(R.id.noti_audio_title).text.toString())
        assertEquals("Day 1", shown.findViewById<TextView>(R.id.noti_audio_subtitle).text.toString())

        idleFor(1000)
        // One second later a progress update arrives: position 1000 ms and duration 60000 ms pass
        // through getChangeTime as 00:01 and 01:00.
        assertEquals("javascript:audioSetting('00:01', '01:00')", page())

        bridge.AudioPause()
        idle()
        assertEquals("javascript:audioPauseClick()", page())
        assertFalse(bridge.AudioIsPlay())

        bridge.AudioPlay()
        idle()
        assertEquals("javascript:audioPlayClick()", page())
        assertTrue(bridge.AudioIsPlay())

        bridge.AudioStop()
        idle()
        assertEquals("javascript:audioStopClick()", page())
        // Stopping the track also stops the service.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(bridge.AudioIsPlay())
    }

    @Test
    fun notificationPlayButtonTogglesAndCloseButtonStops() {
        playTrack()
        // NOTI_PLAY toggles: the first broadcast pauses and the second resumes.
        sendBroadcast(Intent(AudioService.NOTI_PLAY))
        assertFalse(service.isPlaying)
        sendBroadcast(Intent(AudioService.NOTI_PLAY))
        assertTrue(service.isPlaying)

        // NOTI_CLOSE stops playback and the service, and tells the page.
        sendBroadcast(Intent(AudioService.NOTI_CLOSE))
        assertFalse(service.isPlaying)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals("javascript:audioStopClick()", page())
    }

    @Test
    fun headsetUnplugAndAudioFocusLossPause() {
        playTrack()
        // A headset plug broadcast with state 0, meaning unplugged, pauses playback and tells the
        // page.
        sendBroadcast(Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 0))
        assertFalse(service.isPlaying)
        assertEquals("javascript:audioPauseClick()", page())

        bridge.AudioPlay()
        val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Losing audio focus also pauses, after playback was resumed.
        shadowOf(audioManager).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertFalse(service.isPlaying)
    }

    @Test
    fun ringingCallPausesAndItsEndResumesButAUserPauseStays() {
        playTrack()
        val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        // A ringing call pauses; the return to idle resumes, because the pause came from the call.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "")
        assertFalse(service.isPlaying)
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        assertTrue(service.isPlaying)

        // After the user pauses, the end of a call doesn't resume playback.
        bridge.AudioPause()
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "")
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        assertFalse(service.isPlaying)
    }

    @Test
    fun streamErrorStopsAndNothingPlaysUntilANewTrack() {
        playTrack()
        // Counting broadcasts first lets the check below see only those sent after the error.
        val sent = shadowOf(app).broadcastIntents.size
        shadowOf(service.mPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        idle()
        // Handled, so the completion listener, which would pause a device's errored player and
        // crash, isn't called
        assertEquals(listOf(AudioService.AUDIO_PROGRESS_STOP, AudioService.AUDIO_STOP),
                shadowOf(app).broadcastIntents.drop(sent).map { it.action })
        // The user sees network_error, the service stops itself and the page gets the stop call.
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals("javascript:audioStopClick()", page())

        // After an error, Play without a new track does nothing.
        service.Play()
        assertFalse(service.isPlaying)

        // Setting the same track again prepares the stream anew, and it plays 500 ms later.
        service.setPlay(service.playVO)
        idleFor(500)
        assertTrue(service.isPlaying)
    }

    @Test
    fun endOfTrackPausesRewindsAndStops() {
        playTrack()
        // Advancing the full 60000 ms duration reaches the end of the track.
        idleFor(60000)
        assertFalse(service.isPlaying)
        // The position is rewound to 0, and the page is told to stop.
        assertEquals(0L, service.currentPosition)
        assertEquals("javascript:audioStopClick()", page())
    }

    @Test
    fun restartServiceStartsAudioServiceAndStopsItself() {
        // startCommand(0, 1) passes flags 0 and start id 1; RestartService starts AudioService and
        // stops itself at once.
        val restart = Robolectric.buildService(RestartService::class.java).create().startCommand(0, 1).get()
        assertEquals(AudioService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(shadowOf(restart).isStoppedBySelf)
    }

    @Test
    fun changeTimeIsMinutesAndSecondsOfTwoDigits() {
        assertEquals("00:00", CommonUtil.getChangeTime(0))
        assertEquals("01:05", CommonUtil.getChangeTime(65000))
        // 3661000 ms is 3661 s, that is 61 minutes and 1 second; minutes aren't carried into
        // hours.
        assertEquals("61:01", CommonUtil.getChangeTime(3661000))
    }
}
