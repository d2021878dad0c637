/*
 * Hosts the event web site in a WebView and bridges its script to native audio playback,
 * text-to-speech, video screens, sharing and outside links. Page script calls WebInterface
 * methods, exposed under JAVAINTERFACE, which start and bind AudioService, drive the TextToSpeech
 * engine or launch other activities. Native state goes back to the page by loading javascript:
 * URLs such as audioSetting and audioPlayClick. AudioService broadcasts reach mReceiver, which
 * turns them into those page calls, but only while the pause flag is false. WebViewClientClass
 * keeps same-host navigation in the view and sends other links to the system, and
 * WebChromeClientClass shows page video full screen in landscape.
 */
package kr.or.selrorex.worldsummit.activity

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.HttpAuthHandler
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_main.*

import kr.or.selrorex.worldsummit.R
import kr.or.selrorex.worldsummit.audio.AudioService
import kr.or.selrorex.worldsummit.audio.RestartService
import kr.or.selrorex.worldsummit.util.CommonUtil
import kr.or.selrorex.worldsummit.vo.PlayVO

class MainActivity : BaseActivity() {

    val TAG = MainActivity::class.java.simpleName
    /**
     * Page script reaches every WebInterface method through a global object of this name, so
     * renaming it breaks all bridge calls in the page.
     */
    val JAVAINTERFACE = "SELROREXWorldSummit"
    /**
     * onCreate appends the CommonUtil.getLang value to this for the start page, and
     * shouldOverrideUrlLoading compares each link's host with this host to decide what stays in
     * the WebView.
     */
    val SITE_URL = "https://www.event-site.example/"
    /**
     * True from onPause until onResume, and also set by an AUDIO_STOP broadcast; while true,
     * mReceiver drops every audio broadcast, and AudiosSetPlay clears it again when it starts the
     * service.
     */
    private var pause = false

    // AudioService
    private var mPlayVO: PlayVO? = null
    /**
     * Set only in onServiceConnected and cleared on AUDIO_STOP; bridge calls check it for null, so
     * commands sent before binding finishes are dropped, except AudiosSetPlay, which starts and
     * binds the service.
     */
    protected var mService: AudioService? = null
    /**
     * Guards bindservice and unbindService so the activity binds at most once and never unbinds a
     * connection it does not hold.
     */
    private var mBound = false

    // TextToSpeech
    private var prepared = false
    /**
     * Created once in setPlayerInit and shut down and nulled in onDestroy; null makes every speak
     * call a no-op.
     */
    private var textToSpeech: TextToSpeech? = null

    /**
     * Used to take audio focus before speaking and give it back when an utterance ends or the
     * activity is destroyed, so audioFocusChangeListener hears when another app takes focus.
     */
    private var mAudioManager: AudioManager? = null
    /**
     * Only used to turn call-state listening on while speech runs and off afterwards.
     */
    private var mTelMan: TelephonyManager? = null

    // region Override :
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(R.layout.activity_main)

        // JavaScript must be on for both the bridge and the javascript: URLs this class loads;
        // pinch zoom is allowed while the on-screen zoom buttons stay hidden.
        val webSettings = main_webview.settings
        webSettings.javaScriptEnabled = true
        webSettings.useWideViewPort = true
        webSettings.builtInZoomControls = true
        webSettings.setSupportZoom(true)
        webSettings.displayZoomControls = false

        main_webview.webViewClient = WebViewClientClass()
        main_webview.webChromeClient = WebChromeClientClass()
        // The bridge is registered before the first loadUrl so the page's scripts can see it from
        // the start.
        main_webview.addJavascriptInterface(WebInterface(), JAVAINTERFACE)
        main_webview.settings.cacheMode = WebSettings.LOAD_DEFAULT

        // A launching intent may name the page in its URL extra; when that is missing or empty,
        // the start page is SITE_URL followed by the CommonUtil.getLang value.
        var url = intent.getStringExtra("URL")

        if (TextUtils.isEmpty(url))
            url = SITE_URL + CommonUtil.getLang(mCtx)

        main_webview.loadUrl(url)

        // TTS
        setPlayerInit()
        // onDestroy unregisters mReceiver unconditionally, so this registration must happen on
        // every creation.
        setAudioReceiver()
    }


    /**
     * Reuses this activity for a new launch: the new intent's URL extra is loaded as is, with no
     * fallback to the start page, and the receiver is registered again.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val url = intent.getStringExtra("URL")
        main_webview.loadUrl(url)

        // TTS
        setAudioReceiver()
    }

    /**
     * Rebinds only when AudioService is already running, as when the activity comes back while
     * audio kept playing; a service that is not running is started and bound later by
     * AudiosSetPlay.
     */
    override fun onStart() {
        super.onStart()

        // Bind to LocalService
        val running = CommonUtil.isServiceRunning(this, AudioService::class.java.name)
        if (running && !mBound) {
            bindservice()
        }
    }

    override fun onResume() {
        super.onResume()
        pause = false
    }

    override fun onPause() {
        super.onPause()
        pause = true
    }

    /**
     * Back walks the WebView history first and leaves the activity only when there is no earlier
     * page.
     */
    override fun onBackPressed() {
        if (main_webview.canGoBack()) {
            main_webview.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Releases what setup acquired: the broadcast receiver, the TTS engine, audio focus, the
     * call-state listener and the service binding.
     */
    override fun onDestroy() {
        super.onDestroy()

        unregisterReceiver(mReceiver)

        // TTS
        if (textToSpeech != null) {
            // stop ends any current utterance before shutdown frees the engine; nulling the field
            // turns later bridge TTS calls into no-ops.
            textToSpeech!!.stop()
            textToSpeech!!.shutdown()
            textToSpeech = null
        }
        mAudioManager?.abandonAudioFocus(audioFocusChangeListener)

        if (mTelMan != null)
            // LISTEN_NONE removes mCallListener so no call-state callbacks arrive after
            // destruction.
            mTelMan!!.listen(mCallListener, PhoneStateListener.LISTEN_NONE)

        val running = CommonUtil.isServiceRunning(this, AudioService::class.java.name)


        // Unbinds only when bound, so a connection already released by AUDIO_STOP is not released
        // twice.
        if (running && mBound) {
            unbindService(mConnection)
            mBound = false
        }
    }
    // endregion

    // region AudioService :
    protected fun startAudioService() {
        // Does nothing when AudioService already runs, so repeated AudiosSetPlay calls start
        // nothing twice. On Android O and later RestartService is started with
        // startForegroundService; earlier versions start AudioService with startService. Either
        // way binding happens separately in bindservice.
        if (!CommonUtil.isServiceRunning(this, AudioService::class.java.name)) {
            Log.i(TAG, "startPlayService")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val intent = Intent(mCtx, RestartService::class.java)
                intent.`package` = packageName
                startForegroundService(intent)

            } else {
                val intent = Intent(mCtx, AudioService::class.java)
                intent.`package` = packageName
                startService(intent)
            }
        }
    }

    /**
     * Covers the six actions mReceiver handles; any other action AudioService sends never reaches
     * this activity.
     */
    private fun setAudioReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(AudioService.AUDIO_PLAY)
        intentFilter.addAction(AudioService.AUDIO_HANDLER)
        intentFilter.addAction(AudioService.AUDIO_PAUSE)
        intentFilter.addAction(AudioService.AUDIO_STOP)
        intentFilter.addAction(AudioService.AUDIO_PROGRESS_START)
        intentFilter.addAction(AudioService.AUDIO_PROGRESS_STOP)
        registerReceiver(mReceiver, intentFilter)
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed; the binder arrives later in
     * mConnection.onServiceConnected, not when this returns.
     */
    protected fun bindservice() {
        val intent = Intent(this, AudioService::class.java)
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Receives the binder, keeps the service reference and brings the page into line with the
     * service's current state right after binding.
     */
    protected var mConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast holds only because AudioService returns a PlayLocalBinder from its binding.
            val binder = service as AudioService.PlayLocalBinder
            mService = binder.service
            mBound = true

            // A prepared service gets the page synced to its position, duration and play or pause
            // state; otherwise the page is shown paused and the pending mPlayVO, if any, is handed
            // to the service.
            if (mService!!.prepared) {
                setAudioSetting()

                if (mService!!.isPlaying) {
                    setAudioPlay()

                } else {
                    setAudioPause()
                }

            } else {
                setAudioPause()

                play()
            }
        }

        // Called when the service's connection is lost unexpectedly; only mBound is cleared, while
        // mService keeps its reference.
        override fun onServiceDisconnected(arg0: ComponentName) {
            mBound = false
        }
    }

    /**
     * Does nothing when the page has not chosen a track yet; expects mService to be set, as it is
     * when called from onServiceConnected.
     */
    protected fun play() {
        if (mPlayVO != null) {
            mService!!.setPlay(mPlayVO)
        }
    }

    /**
     * Closes the progress bar that AUDIO_PROGRESS_START opened, then switches the page's control
     * to playing.
     */
    private fun setAudioPlay() {
        Log.i(TAG, "Main : setAudioPlay()")
        closeProgressbar()
        main_webview.loadUrl("javascript:audioPlayClick()")
    }

    private fun setAudioPause() {
        Log.i(TAG, "Main : setAudioPause()")
        main_webview.loadUrl("javascript:audioPauseClick()")
    }

    private fun setAudioStop() {
        Log.i(TAG, "Main : setAudioStop()")
        main_webview.loadUrl("javascript:audioStopClick()")
    }

    /**
     * Turns AudioService broadcasts into page calls; every broadcast is ignored while pause is
     * true.
     */
    protected var mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            if (!pause) {

                // AUDIO_PLAY refreshes position and duration when bound, then marks the page as
                // playing.
                if (intent.action == AudioService.AUDIO_PLAY) {

                    if (mService != null) {
                        setAudioSetting()
                    }
                    setAudioPlay()

                } else if (intent.action == AudioService.AUDIO_HANDLER) {

                    // AUDIO_HANDLER only refreshes the position and duration shown by the page.
                    if (mService != null) {
                        setAudioSetting()
                    }

                } else if (intent.action == AudioService.AUDIO_PAUSE) {

                    setAudioPause()

                } else if (intent.action == AudioService.AUDIO_STOP) {

                    // After a stop the page is reset, pause is set so later broadcasts are dropped
                    // until onResume, and the binding is released; with mService null, the next
                    // AudiosSetPlay starts and binds the service again.
                    setAudioStop()
                    pause = true

                    // Unbind from the service
                    if (mBound) {
                        unbindService(mConnection)
                        mBound = false
                    }
                    mService = null

                } else if (intent.action == AudioService.AUDIO_PROGRESS_START) {
                    openProgressbar()

                } else if (intent.action == AudioService.AUDIO_PROGRESS_STOP) {
                    closeProgressbar()
                }
            }
        }
    }
    // endregion

    // region Activity :
    fun stopAudioService() {
        // Only broadcasts NOTI_CLOSE limited to this package; nothing is unbound or cleared here,
        // that happens when AUDIO_STOP arrives.
        val intent = Intent()
        intent.`package` = packageName
        intent.action = AudioService.NOTI_CLOSE
        sendBroadcast(intent)
    }

    fun goYoutube(youtubeID: String) {
        // The video id goes to YoutubeActivity under the extra key "id"; goVideo uses the same key
        // for VideoActivity.
        val youtubeActivity = Intent(mCtx, YoutubeActivity::class.java)
        youtubeActivity.putExtra("id", youtubeID)
        startActivity(youtubeActivity)
    }

    fun goVideo(id: String) {
        val videoActivity = Intent(mCtx, VideoActivity::class.java)
        videoActivity.putExtra("id", id)
        startActivity(videoActivity)
    }

    inner class WebInterface {

        @JavascriptInterface
        fun AudiosSetPlay(key: String, title: String, subTitle: String, audioUrl: String, type: String) {
            Log.i(TAG, "WebInterface : $JAVAINTERFACE.AudiosSetPlay()")

            // The request is stored first so that, when the service is not bound yet,
            // onServiceConnected can pass it on through play(); when bound it goes to the service
            // at once.
            mPlayVO = PlayVO()
            mPlayVO!!.playKey = key
            mPlayVO!!.playTitle = title
            mPlayVO!!.playSubTitle = subTitle
            mPlayVO!!.playURL = audioUrl
            mPlayVO!!.playType = type

            if (mService != null) {
                mService!!.setPlay(mPlayVO)

            } else {
                // pause is cleared so the first broadcasts from the new service are not dropped
                // even if onResume has not run since an AUDIO_STOP.
                startAudioService()
                pause = false

                if (!mBound)
                    bindservice()
            }
        }

        @JavascriptInterface
        fun AudioPlay() {
            Log.i(TAG, "WebInterface : $JAVAINTERFACE.AudioPlay()")
            if (mService != null) {

                // Play, Pause and AudioIsPlay act only when bound; unbound, they do nothing or
                // report false.
                mService!!.Play()
            }
        }

        @JavascriptInterface
        fun AudioPause() {
            Log.i(TAG, "WebInterface : $JAVAINTERFACE.AudioPause()")
            if (mService != null) {
                mService!!.Pause()
            }
        }

        @JavascriptInterface
        fun AudioStop() {
            Log.i(TAG, "WebInterface : $JAVAINTERFACE.AudioStop()")
            // Goes through the NOTI_CLOSE broadcast rather than the bound reference, so it also
            // reaches a service this activity has not bound.
            stopAudioService()
        }

        @JavascriptInterface
        fun AudioIsPlay(): Boolean {
            Log.i(TAG, "WebInterface : $JAVAINTERFACE.AudioIsPlay()")
            return if (mService != null) {
                mService!!.isPlaying
            } else false

        }

        @JavascriptInterface
        fun AudioGetInfo(): String {
            Log.i(TAG, "WebInterface : $JAVAINTERFACE.AudioGetInfo()")
            return if (mService != null) {
                // The current track as JSON, or an empty string when unbound, which the page must
                // read as no track.
                gson.toJson(mService!!.getPlayVO())
            } else ""

        }

        @JavascriptInterface
        fun MediaSetPlay(type: String, id: String) {
            Log.i(TAG, "WebInterface : $JAVAINTERFACE.MediaSetPlay() type=$type, id=$id")
            // Matching ignores case, so "YouTube" opens YoutubeActivity, "Vimeo" opens
            // VideoActivity, and any other type does nothing.
            if (type.toLowerCase() == "youtube")
                goYoutube(id)
            else if (type.toLowerCase() == "vimeo")
                goVideo(id)
        }

        @JavascriptInterface
        fun ShareLink(title: String, subtitle: String, url: String) {
            Log.i(TAG, "WebInterface : $JAVAINTERFACE.ShareLink()")

            // Plain-text share sheet: subtitle becomes the subject, url the body and title the
            // chooser heading.
            val intent = Intent()

            intent.action = Intent.ACTION_SEND
            intent.type = "text/plain"

            intent.putExtra(Intent.EXTRA_SUBJECT, subtitle)
            intent.putExtra(Intent.EXTRA_TEXT, url)
            startActivity(Intent.createChooser(intent, title))
        }

        @JavascriptInterface
        fun TTSRead(message: String) {
            Log.i(TAG, "WebInterface : $JAVAINTERFACE.TTSRead()")

            // Audio focus is taken on the music stream before speaking, so
            // audioFocusChangeListener can stop speech when another app takes it; onDone gives it
            // back.
            mAudioManager?.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)

            // API 21 added the speak overload with a Bundle and an utterance id string; earlier
            // versions need the deprecated HashMap form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ttsPlay(message)
            } else {
                ttsPlayBeforeLollipop(message)
            }
        }

        @JavascriptInterface
        fun TTSStop() {
            Log.i(TAG, "WebInterface : $JAVAINTERFACE.TTSStop()")
            // Stopping is skipped until the engine is ready, since stop on an engine that is still
            // starting has nothing to end.
            if (textToSpeech != null && prepared) {
                textToSpeech!!.stop()
            }
        }

        @JavascriptInterface
        fun TTSIsPlay(): Boolean {
            Log.i(TAG, "WebInterface : $JAVAINTERFACE.TTSIsPlay()")
            if (textToSpeech != null && prepared) {
                return textToSpeech!!.isSpeaking
            }
            return false
        }

        @JavascriptInterface
        fun TTSSpeechRate(speed: String) {
            Log.i(TAG, "WebInterface : $JAVAINTERFACE.TTSSpeechRate()")

            if (textToSpeech != null && prepared) {
                // The rate multiplies normal speed, so "1.5" speaks one and a half times as fast
                // and "1" restores the default.
                textToSpeech!!.setSpeechRate(speed.toFloat())
            }
        }

        @JavascriptInterface
        fun openBrowser(value: String) {
            Log.i(TAG, "WebInterface : $JAVAINTERFACE.openBrowser()")
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(value))
            startActivity(intent)
        }

        @JavascriptInterface
        fun AppVersion(): String {
            Log.i(TAG, "WebInterface : $JAVAINTERFACE.AppVersion()")
            // Reads versionName of this app's own package from the package manager.
            return packageManager.getPackageInfo(packageName, 0).versionName
        }
    }
    // endregion

    // region WebViewClient :
    private inner class WebViewClientClass : WebViewClient() {

        /**
         * Every page load opens the progress bar here and onPageFinished closes it.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            openProgressbar()
        }

        override fun onLoadResource(view: WebView?, url: String?) {
            super.onLoadResource(view, url)
        }

        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            Log.i("WebView", "History: $url")
            super.doUpdateVisitedHistory(view, url, isReload)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            closeProgressbar()
        }

        override fun onFormResubmission(view: WebView?, dontResend: Message?, resend: Message?) {
            super.onFormResubmission(view, dontResend, resend)
        }

        /**
         * Only a host-lookup failure gets handling: a dialog that cannot be cancelled, whose OK
         * ends the activity; every other code is only logged.
         */
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            Log.e(TAG, "# Token : $errorCode")

            if (errorCode == WebViewClient.ERROR_AUTHENTICATION) {          // 서버에서 사용자 인증 실패
            } else if (errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION) {   // 프록시에서 인증 실패
            } else if (errorCode == WebViewClient.ERROR_CONNECT) {          // 서버로 연결 실패
            } else if (errorCode == WebViewClient.ERROR_IO) {               // 서버에서 읽거나 서버로 쓰기 실패
            } else if (errorCode == WebViewClient.ERROR_TIMEOUT) {          // 연결 시간 초과
            } else if (errorCode == WebViewClient.ERROR_REDIRECT_LOOP) {    // 너무 많은 리디렉션
            } else if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {  // 지원되지 않는 URI 체계
            } else if (errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) {  // SSL 핸드 셰이크 수행 실패
            } else if (errorCode == WebViewClient.ERROR_BAD_URL) {          // 잘못된 URL
            } else if (errorCode == WebViewClient.ERROR_FILE) {             // 일반 파일 오류
            } else if (errorCode == WebViewClient.ERROR_FILE_NOT_FOUND) {   // 파일을 찾을 수 없음
            } else if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {      // 서버 또는 프록시 호스트 이름 조회 실패
                // Showing a dialog for an activity that is already finishing would fail, so the
                // check skips it.
                if (!isFinishing) {
                    AlertDialog.Builder(mCtx)
                            .setTitle(getString(R.string.COMMON_NOTI))
                            .setMessage(getString(R.string.network_error))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.COMMON_OK), DialogInterface.OnClickListener { di, _ ->
                                di.dismiss()
                                finish()
                            })
                            .create().show()
                }
            } else if (errorCode == WebViewClient.ERROR_TOO_MANY_REQUESTS) {   // WebView에 의해 열린 페이지에서 너무 많은 요청
            } else if (errorCode == WebViewClient.ERROR_UNKNOWN) {          // 일반 오류
            } else if (errorCode == WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME) { // 페이지에서 지원되지 않는 인증 체계를 요청
            }
        }

        override fun onReceivedHttpAuthRequest(view: WebView?, handler: HttpAuthHandler?, host: String?, realm: String?) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm)
        }

        override fun onScaleChanged(view: WebView?, oldScale: Float, newScale: Float) {
            super.onScaleChanged(view, oldScale, newScale)
        }

        override fun onTooManyRedirects(view: WebView?, cancelMsg: Message?, continueMsg: Message?) {
            super.onTooManyRedirects(view, cancelMsg, continueMsg)
        }

        override fun onUnhandledKeyEvent(view: WebView?, event: KeyEvent?) {
            super.onUnhandledKeyEvent(view, event)
        }

        override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent?): Boolean {
            return super.shouldOverrideKeyEvent(view, event)
        }

        /**
         * Every navigation is consumed here, returning true. market links and links to other hosts
         * go to the system, intent: URIs are parsed and launched, and same-host links are loaded
         * into this view. A tel: link has no host, so it also goes to the system.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {

            val uri = Uri.parse(url)
            // market: links and pages of other sites open outside the app, away from the page's bridge
            if (uri.scheme == "market" || (uri.scheme != "intent" && uri.host != Uri.parse(SITE_URL).host)) {

                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = uri
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // A link no app can open is only logged; returning true still stops the
                    // WebView from trying it.
                    e.printStackTrace()
                }
                return true

            } else if (uri.scheme == "intent") {
                try {
                    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    // Web pages must not target specific components directly
                    intent.component = null
                    intent.selector = null
                    if (!TextUtils.isEmpty(intent.`package`)) {
                        if (packageManager.getLaunchIntentForPackage(intent.`package`!!) != null) {
                            startActivity(intent)

                        } else {
                            val i = Intent(Intent.ACTION_VIEW)
                            i.data = Uri.parse("market://details?id=" + intent.`package`)
                            startActivity(i)
                        }
                    }
                    return true

                } catch (e: Exception) {
                    e.printStackTrace()
                    return true
                }
            }
            // Same-host pages load through loadUrl so navigation stays in the view that holds the
            // bridge.
            view?.loadUrl(url)
            return true
        }
    }
    // endregion

    // region WebChromeClient
    private inner class WebChromeClientClass : WebChromeClient() {

        /**
         * Non-null while page video is shown full screen; it makes a second show request fail at
         * once and a hide with nothing shown a no-op.
         */
        var mCustomView: View? = null
        var mFullscreenContainer: FrameLayout? = null
        /**
         * Kept so onHideCustomView can tell the WebView the full-screen view is gone.
         */
        var mCustomViewCallback: WebChromeClient.CustomViewCallback? = null

        /**
         * Match-parent params used both for the video inside its holder and for the holder on the
         * decor view.
         */
        var COVER_SCREEN_PARAMS = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        /**
         * The page's alert becomes the app dialog; returning true means the result is handled
         * here, and the button confirms it so the waiting page script continues.
         */
        override fun onJsAlert(view: WebView?, url: String?, message: String, result: JsResult): Boolean {
            setDialog(
                    title = getString(R.string.COMMON_NOTI),
                    textStr = message,
                    listener = DialogInterface.OnClickListener { dialog, which -> result.confirm() })
            return true
        }

        /**
         * Positive button confirms and negative cancels, so the page's confirm() gets true or
         * false.
         */
        override fun onJsConfirm(view: WebView?, url: String?, message: String, result: JsResult): Boolean {
            setDialog(
                    title = getString(R.string.COMMON_NOTI),
                    textStr = message,
                    listener = DialogInterface.OnClickListener { dialog, which -> result.confirm() },
                    negativeListener = DialogInterface.OnClickListener { dialog, which -> result.cancel() })
            return true
        }

        /**
         * Wraps the video in a FullscreenHolder laid over the decor view, sets the full-screen
         * flag and forces landscape; a request while one is already showing is refused through its
         * callback.
         */
        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
            if (mCustomView != null) {
                callback?.onCustomViewHidden()
                return
            }

            val decor: FrameLayout = window.decorView as FrameLayout
            this.mFullscreenContainer = FullscreenHolder(mCtx)
            this.mFullscreenContainer!!.addView(view, COVER_SCREEN_PARAMS)
            decor.addView(mFullscreenContainer, COVER_SCREEN_PARAMS)

            this.mCustomView = view
            setFullscreen(true) // Full-screen video at beginning

            this.mCustomViewCallback = callback
            this@MainActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            super.onShowCustomView(view, callback)
        }

        /**
         * This orientation variant ignores the orientation and calls the base two-argument
         * version, not the override above, so it builds no holder.
         */
        override fun onShowCustomView(view: View?, requestedOrientation: Int, callback: CustomViewCallback?) {
            super.onShowCustomView(view, callback)
        }

        /**
         * Undoes onShowCustomView in reverse and then forces portrait, not the orientation the
         * activity had before.
         */
        override fun onHideCustomView() {
            if (mCustomView == null) {
                return
            }

            setFullscreen(false)
            val decor = window.decorView as FrameLayout
            decor.removeView(mFullscreenContainer)
            this.mFullscreenContainer = null
            this.mCustomView = null
            this.mCustomViewCallback?.onCustomViewHidden()
            this@MainActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        /**
         * Adds FLAG_FULLSCREEN to the window attributes, or clears it and resets the video view's
         * system UI flags; writing the attributes back is what applies the change.
         */
        fun setFullscreen(enabled: Boolean) {
            val winm = this@MainActivity.getWindow()
            val winParams = winm.attributes
            val bits = WindowManager.LayoutParams.FLAG_FULLSCREEN
            if (enabled) {
                winParams.flags = winParams.flags or bits
            } else {
                winm.clearFlags(bits)
                mCustomView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }

            winm.attributes = winParams
        }
    }
    // endregion

    private fun ttsPlay(message: String?) {
        // Every utterance gets the activity's hashCode as its id, so all ids are the same;
        // QUEUE_FLUSH drops whatever was speaking or queued.
        val utteranceId = hashCode().toString()
        if (textToSpeech != null) {
            textToSpeech!!.speak(message, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
        }
    }

    private fun ttsPlayBeforeLollipop(message: String?) {
        // The utterance-id parameter lets the engine report progress to mUtteranceProgressListener
        // on older versions, so onDone can release focus there too.
        val textToSpeechEngineParams = HashMap<String, String>()
        textToSpeechEngineParams[TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID] = "MessageId"

        if (textToSpeech != null) {
            @Suppress("DEPRECATION")
            textToSpeech!!.speak(message, TextToSpeech.QUEUE_FLUSH, textToSpeechEngineParams)
        }
    }

    /**
     * Black backing for full-screen video; onTouchEvent returns true so touches that reach the
     * holder are consumed instead of passing to the WebView beneath it.
     */
    class FullscreenHolder(context: Context) : FrameLayout(context) {
        init {
            setBackgroundColor(ContextCompat.getColor(context, android.R.color.black))
        }

        override fun onTouchEvent(evt: MotionEvent?): Boolean {
            return true
        }
    }

    private fun setPlayerInit() {
        // TTS 연동
        if (textToSpeech == null) {
            // Engine setup finishes later in initListener, so prepared stays false until SUCCESS
            // arrives.
            textToSpeech = TextToSpeech(this, initListener)
            prepared = false
        }

        // 전화 상태 Listener
        mTelMan = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // Audio 재생 중 TTS 일수 있어 TextToSpeech 호출시 포커스를 잃어 TextToSpeech 멈출수 있어 관리
        mAudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /**
     * Position and max time go to the page as quoted strings, e.g. position 30 and max 180 give
     * javascript:audioSetting('30', '180'); mService must be non-null, which the callers check.
     */
    private fun setAudioSetting() {
        main_webview.loadUrl("javascript:audioSetting('" + mService!!.getPlayPositionTime() + "', '" + mService!!.getPlayMaxTime() + "')")
    }

    // region TextToSpeech OnInitListener
    internal var initListener: TextToSpeech.OnInitListener = TextToSpeech.OnInitListener { status ->
        if (status == TextToSpeech.SUCCESS) {
            Log.i(TAG, "TextToSpeech : SUCCESS")
            // The progress listener is attached only after success, so a failed engine never
            // reports utterance events.
            prepared = true

            if (textToSpeech != null) {
                textToSpeech!!.setOnUtteranceProgressListener(mUtteranceProgressListener)
            }
        } else {
            Log.i(TAG, "TextToSpeech : Fail")
        }
    }
    // endregion

    // region UtteranceProgressListener
    internal var mUtteranceProgressListener: UtteranceProgressListener = object : UtteranceProgressListener() {
        // Call-state listening starts only while speech runs, so a ringing phone can stop it
        // through mCallListener.
        override fun onStart(utteranceId: String) {
            Log.i(TAG, "UtteranceProgressListener : onStart $utteranceId")

            // TextToSpeech 재생 중 인커밍콜 수신시 콜대기 처리하기 위한
            if (mTelMan != null)
                mTelMan!!.listen(mCallListener, PhoneStateListener.LISTEN_CALL_STATE)
        }

        // Focus is given back first. The call listener stays on while Phone_state is 1, so the
        // coming idle state can reset it, and the page's stop call runs on the UI thread because
        // this callback comes on another thread.
        override fun onDone(utteranceId: String) {
            Log.i(TAG, "UtteranceProgressListener : onDone $utteranceId")
            mAudioManager?.abandonAudioFocus(audioFocusChangeListener)

            if (Phone_state == 0) {
                if (mTelMan != null)
                    mTelMan!!.listen(mCallListener, PhoneStateListener.LISTEN_NONE)
            }

            runOnUiThread { main_webview.loadUrl("javascript:ttsStopClick()") }
        }

        override fun onError(utteranceId: String) {
            Log.i(TAG, "UtteranceProgressListener : onError $utteranceId")
        }
    }
    // endregion

    // region PhoneStateListener
    var Phone_state = 0
    /**
     * Phone_state is 1 from a ring that cut off speech until the line is idle again; onDone
     * removes this listener only when it is 0.
     */
    internal var mCallListener: PhoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String) {
            when (state) {
                TelephonyManager.CALL_STATE_IDLE -> {    // 통화 종료 또는 통화가 없는 대기 상태
                    println("CALL_STATE_IDLE")
                    if (prepared) {
                        if (Phone_state == 1) {
                            Phone_state = 0
                        }
                    }
                }
                // A ring during speech records Phone_state 1 and stops the engine; a ring while
                // silent changes nothing.
                TelephonyManager.CALL_STATE_RINGING    // 전화 수신 발생 (전화벨이 울리는 상태)
                -> {
                    println("CALL_STATE_RINGING")
                    if (prepared) {
                        if (textToSpeech!!.isSpeaking) {
                            Phone_state = 1
                            textToSpeech?.stop()
                        }
                    }
                    println("CALL_STATE_OFFHOOK")
                }
                TelephonyManager.CALL_STATE_OFFHOOK     // 전화 수신에 응답함, 전화 송신 발생,  전화 회의를 추가함으로 두번째 상태
                -> {
                    println("CALL_STATE_OFFHOOK")
                }
            }
        }
    }
    // endregion

    // region OnAudioFocusChangeListener :
    internal var audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            // Both transient and permanent focus loss stop speech; regaining focus resumes
            // nothing, and the page must start reading again.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                if (prepared) {
                    if (textToSpeech != null) {
                        textToSpeech!!.stop()
                    }
                }
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                if (prepared) {
                    if (textToSpeech != null) {
                        textToSpeech!!.stop()
                    }
                }
            }
        }
    }
    // endregion
}
