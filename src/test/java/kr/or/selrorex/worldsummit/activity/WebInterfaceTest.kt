/*
 * Calls the page's bridge methods on MainActivity directly and checks their effects. These cover
 * text-to-speech control and the stop callback to the page, speech stopping for phone calls and
 * audio focus loss, sharing, opening the browser and the app version. Before each test a fresh
 * activity is built, its TextToSpeech is reported ready and the phone shadow's caller number is
 * set.
 */
package kr.or.selrorex.worldsummit.activity

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.telephony.TelephonyManager
import android.webkit.WebView

import kr.or.selrorex.worldsummit.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

/** The page's bridge: the calls a page makes on SELROREXWorldSummit. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebInterfaceTest.SpeakingTextToSpeech::class])
class WebInterfaceTest {

    /** The device's speech engine: it speaks the last text given until it is stopped. */
    @Implements(TextToSpeech::class)
    class SpeakingTextToSpeech : ShadowTextToSpeech() {
        /**
         * Reports speaking from the shadow's own state, so TTSIsPlay reads true after a speak and
         * false after stop.
         */
        @Implementation
        protected fun isSpeaking() = lastSpokenText != null && !isStopped
    }

    private lateinit var activity: MainActivity
    private lateinit var bridge: MainActivity.WebInterface
    private lateinit var tts: TextToSpeech

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        bridge = shadowOf(webView()).getJavascriptInterface("SELROREXWorldSummit") as MainActivity.WebInterface
        // The TextToSpeech built during setup is the last instance created.
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Runs the init listener with SUCCESS, as an engine that is ready would.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        // A device gives an app without the call log permission "" as the caller's number.
        ReflectionHelpers.setField(telephony(), "incomingPhoneNumber", "")
    }

    private fun webView() = activity.findViewById<WebView>(R.id.main_webview)

    private fun telephony() = shadowOf(activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)

    @Test
    fun ttsSpeaksTellsSetsTheRateStopsAndTellsThePageWhenDone() {
        bridge.TTSRead("Welcome to the summit")
        assertEquals("Welcome to the summit", shadowOf(tts).lastSpokenText)
        assertTrue(bridge.TTSIsPlay())

        bridge.TTSSpeechRate("1.5")
        // The string "1.5" reaches setSpeechRate, which stores it as 1.5 × 100 = 150 under rate.
        assertEquals(150, ReflectionHelpers.getField<Bundle>(tts, "mParams").getInt("rate"))

        bridge.TTSStop()
        assertTrue(shadowOf(tts).isStopped)
        assertFalse(bridge.TTSIsPlay())

        // The page is told through a javascript: URL loaded from a main-looper task, so the looper
        // is idled before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("javascript:ttsStopClick()", shadowOf(webView()).lastLoadedUrl)
    }

    @Test
    fun ringingCallOrAudioFocusLossStopsSpeech() {
        bridge.TTSRead("Session one")
        shadowOf(Looper.getMainLooper()).runOneTask()
        // A ringing call stops speech.
        telephony().setCallState(TelephonyManager.CALL_STATE_RINGING, "")
        assertTrue(shadowOf(tts).isStopped)

        bridge.TTSRead("Session two")
        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The activity asked for audio focus when speaking; losing that focus stops speech as
        // well.
        shadowOf(audioManager).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertTrue(shadowOf(tts).isStopped)
    }

    @Test
    fun shareLinkOpensTheChooser() {
        bridge.ShareLink("Summit", "Day 1 keynote", "https://www.event-site.example/en/keynote")
        // ShareLink starts a chooser titled with its first argument, wrapping an ACTION_SEND text
        // intent that carries the subject and the link.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Summit", chooser.getStringExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("Day 1 keynote", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("https://www.event-site.example/en/keynote", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun openBrowserViewsTheLinkAndAppVersionIsTheManifests() {
        bridge.openBrowser("https://www.event-site.example/en/map")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://www.event-site.example/en/map", view.dataString)

        // AppVersion returns the version name the test expects from the manifest.
        assertEquals("1.0.0", bridge.AppVersion())
    }
}
