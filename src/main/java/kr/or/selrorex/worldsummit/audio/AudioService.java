/*
 * Plays one remote audio stream at a time inside a bound foreground service, and reports its state
 * to the app through broadcasts and to a notification with play/pause and close buttons. A client
 * binds, gets the instance from PlayLocalBinder and calls setPlay with a PlayVO. setLoadMedia then
 * prepares the URL asynchronously, and the prepared listener sets prepared and calls Play. Play
 * starts the player, posts the notification, requests audio focus, listens for call state and
 * starts a one-second tick that broadcasts AUDIO_HANDLER. Completion, focus loss, headset unplug,
 * ringing and the notification buttons all go through Play, Pause or setServiceStop, which share
 * the prepared, errorCheck, notiCheck and Phone_state flags.
 */
package kr.or.selrorex.worldsummit.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.IOException;

import kr.or.selrorex.worldsummit.R;
import kr.or.selrorex.worldsummit.activity.MainActivity;
import kr.or.selrorex.worldsummit.util.CommonUtil;
import kr.or.selrorex.worldsummit.vo.PlayVO;

/**
 * The service is itself the focus listener, so requestAudioFocus in Play and abandonAudioFocus in
 * onDestroy both pass this.
 */
public class AudioService extends Service implements AudioManager.OnAudioFocusChangeListener {

    private final String TAG = AudioService.class.getSimpleName();

    /**
     * Created once by setPlayerInit and reused for every track through reset; it is null only
     * after onDestroy.
     */
    public MediaPlayer mPlayer = null;
    private PlayVO mPlayVO;
    private int requestID;
    private long createTime; // the notification's when field
    /**
     * Becomes 1 after Play first posts the full notification. Later Play calls only swap the
     * button icon, and onConfigurationChanged rebuilds the notification only while this is 1.
     */
    private int notiCheck = 0; //통지바
    /**
     * Set to 1 by mOnError, which makes Play show a toast instead of starting. Only setPlay clears
     * it.
     */
    private int errorCheck = 0; //에러발생시..
    /**
     * 1 means a ringing call paused playback, so the IDLE state resumes it. While it is 1, Pause
     * keeps the call listener registered.
     */
    private int Phone_state = 0; //폰상태

    private boolean prepared = false; // 오디오 Prepared 유무
    /**
     * Callers set this before seekTo; onSeekComplete restarts the player and clears it.
     */
    public boolean wasPlaying = false; // 오디오 Playing 유무

    private TelephonyManager mTelMan; // 폰 상태 체크
    private RemoteViews mRemoteViews; // 오디오 노티 컨트롤러
    private NotificationManager mNM;  // 노티 매니져
    private Notification notification; // 노티 메시지

    private AudioManager mAudioManager;

    //Notification Id
    private int NOTIFICATION_open = 111222333;
    /**
     * Used only by onConfigurationChanged, below API N.
     */
    private int NOTIFICATION_close = 0;

    // 핸들러 Define
    public static final String AUDIO_HANDLER = "kr.or.selrorex.worldsummit.Audio.handler";
    public static final String AUDIO_PROGRESS_START = "kr.or.selrorex.worldsummit.Audio.progress_start";
    public static final String AUDIO_PROGRESS_STOP = "kr.or.selrorex.worldsummit.Audio.progress_stop";
    public static final String AUDIO_PAUSE = "kr.or.selrorex.worldsummit.Audio.pause";
    public static final String AUDIO_PLAY = "kr.or.selrorex.worldsummit.Audio.play";
    public static final String AUDIO_STOP = "kr.or.selrorex.worldsummit.Audio.stop";

    // 버튼 Define
    public static final String NOTI_PLAY = "kr.or.selrorex.worldsummit.Audio.noti_play";
    public static final String NOTI_CLOSE = "kr.or.selrorex.worldsummit.Audio.noti_close";

    // Bind 선언
    private final IBinder mBinder = new PlayLocalBinder();

    @Override
    public void onCreate() {
        Log.i(TAG, "Service_onCreate");
        // The milliseconds clock cast to int; the value is only used as the PendingIntent request
        // code.
        requestID = (int) System.currentTimeMillis();
        createTime = System.currentTimeMillis();

        // 포그라운드 서비스로 시작
        startForeground();

        // 플레이어 세팅
        setPlayerInit();

        // 노티 리시버 등록
        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction(NOTI_PLAY);
        receiverFilter.addAction(NOTI_CLOSE);
        receiverFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering can deliver the current plug
        // state at once. mReceiver ignores it unless a prepared player is playing.
        registerReceiver(mReceiver, receiverFilter);

        // 전화 상태 확인용
        mTelMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // 오디오 매니져
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    /* Foreground 안드로이드 8 변경 사항 */
    private void startForeground(){
        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder;
        // Creating a channel whose id already exists does not add a second one, so this is
        // repeated on every build.
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.O) {
            final String id = "AudioService";
            NotificationChannel mChannel = new NotificationChannel(id, id,
                    NotificationManager.IMPORTANCE_LOW);
            mNM.createNotificationChannel(mChannel);
            builder = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId());
        }else{
            builder = new NotificationCompat.Builder(getApplicationContext());
        }
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setTicker(getString(R.string.app_name));
        builder.setWhen(System.currentTimeMillis());
        notification = builder.build();

        startForeground(NOTIFICATION_open, notification);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Service_onDestroy");

        notiCheck = 0;

        if(mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }

        // 버튼 리시버 해제
        unregisterReceiver(mReceiver);

        // Stops call callbacks and releases focus, so a destroyed service is not called back into
        // Play or Pause.
        mTelMan.listen(mCallListener, PhoneStateListener.LISTEN_NONE);
        mAudioManager.abandonAudioFocus(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "Service_onConfigurationChanged");

        // 노티가 떠 있으면 노티를 다시 만들어 포그라운드로 띄움
        if (notiCheck == 1) {
            if(getPrepared() && isPlaying()) {
                mProgressHandler.removeMessages(0);
            }
            // Detaches the current foreground notification before showNotification builds a new
            // one. On N and later, stopForeground(true) also removes it.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                startForeground(NOTIFICATION_close, notification);
            }else{
                stopForeground(true);
            }
            showNotification();
            startForeground(NOTIFICATION_open,notification);

            if(getPrepared() && isPlaying()) {
                mProgressHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 강제 종료되어도 서비스를 다시 생성하지 않는다.
        return Service.START_NOT_STICKY;
    }

    /* Service 바인딩 */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /* MediaPlayer 할당 */
    private void setPlayerInit(){
        // Only the first call allocates, so the listeners are attached once and setPlay reuses the
        // same player.
        if(mPlayer == null) {
            mPlayer = new MediaPlayer();
            mPlayer.setOnCompletionListener(mOnComplete);
            mPlayer.setOnSeekCompleteListener(mOnSeekComplete);
            mPlayer.setOnErrorListener(mOnError);
            mPlayer.setOnPreparedListener(mediaPrepared);
        }
    }

    /* 재생 */
    public void Play() {
        if (errorCheck == 0 ) {
            // start needs a prepared player. The callers either come from onPrepared or check
            // prepared first (NOTI_PLAY, call IDLE).
            mPlayer.start();
            // First play: showNotification builds the whole notification, startForeground attaches
            // it and notify shows it. notiCheck then prevents rebuilding it on later plays.
            if (notiCheck == 0) {
                showNotification();
                startForeground(NOTIFICATION_open, notification);
                mNM.notify(NOTIFICATION_open, notification);
                notiCheck = 1;
            } else {
                // Later plays reuse the cached RemoteViews and only switch the button to the pause
                // icon.
                RemoteViews rv = getRemoteViews();
                rv.setImageViewResource(R.id.noti_audio_play_bt, R.drawable.audio_pause);
                notification.contentView = rv;
                mNM.notify(NOTIFICATION_open, notification);
            }
            sendBroadcast(new Intent(AUDIO_PLAY));
            mTelMan.listen(mCallListener, PhoneStateListener.LISTEN_CALL_STATE);
            // With AUDIOFOCUS_GAIN, a loss reported to onAudioFocusChange pauses playback.
            mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN );

            // The first AUDIO_HANDLER arrives one second after start. handleMessage then keeps the
            // chain going until removeMessages(0).
            mProgressHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            setToast(R.string.network_error);
        }
    }

    /* 일시 정지 */
    public void Pause () {
        mPlayer.pause();
        RemoteViews rv = getRemoteViews();
        // Shows the play icon so the notification button reads as resume.
        rv.setImageViewResource(R.id.noti_audio_play_bt, R.drawable.audio_playbt);
        notification.contentView = rv;
        mNM.notify(NOTIFICATION_open, notification);
        sendBroadcast(new Intent(AUDIO_PAUSE));
        // When RINGING caused this pause, Phone_state is already 1, so the listener stays
        // registered to catch IDLE and resume.
        if (Phone_state == 0) {
            mTelMan.listen(mCallListener, PhoneStateListener.LISTEN_NONE);
        }
        mProgressHandler.removeMessages(0);
    }

    /* 파리미터 변경 */
    public void setPlay (PlayVO vo){
        // Cleared so a new track can play after an earlier stream error.
        errorCheck = 0;
        mPlayVO = vo;
        // Pausing first updates the notification icon and broadcasts AUDIO_PAUSE for the outgoing
        // track.
        if(prepared) {
            Pause();
        }
        // Starts the UI loading state. onPrepared or mOnError ends it with AUDIO_PROGRESS_STOP.
        sendBroadcast(new Intent(AUDIO_PROGRESS_START));
        mProgressHandler.removeMessages(0);
        setPlayerInit();
        setLoadMedia();
    }

    /**
     *  오디오 데이터 조회 부분
     */

    public boolean getPrepared() {
        return prepared;
    }
    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }
    public long getCurrentPosition(){
        return mPlayer.getCurrentPosition();
    }
    public long getDuration(){
        return mPlayer.getDuration();
    }
    public String getTitle() {
        // mPlayVO stays null until the first setPlay, so getTitle, getSubTitle and getRemoteViews
        // must come after it.
        return mPlayVO.getPlayTitle();
    }
    public String getSubTitle() {
        return mPlayVO.getPlaySubTitle();
    }
    public PlayVO getPlayVO(){
        return mPlayVO;
    }

    /**
     * Converts the millisecond duration with CommonUtil.getChangeTime. It returns an empty string
     * once onDestroy has released the player.
     */
    public String getPlayMaxTime(){
        if(mPlayer != null) {
            return CommonUtil.getChangeTime(getDuration());
        }else{
            return "";
        }
    }

    public String getPlayPositionTime(){
        if(mPlayer != null) {
            return CommonUtil.getChangeTime(getCurrentPosition());
        }else{
            return "";
        }
    }

    /**
     * Position in milliseconds. To keep playing after the seek, set wasPlaying first so
     * onSeekComplete calls start.
     */
    public void seekTo(int n) {
        mPlayer.seekTo(n);
    }

    /**
     *  미디어 메소드 부분
     */
    private void setLoadMedia() {
        Log.d(TAG, "LoadMedia");
        // Cleared before reset so getPrepared reports false during the asynchronous prepare. If
        // any setup call throws, it stays false and the error is handled as a stream error on the
        // main thread, since setPlay may run on the page bridge's thread.
        prepared = false;

        try {
            mPlayer.reset();
            mPlayer.setAudioStreamType (AudioManager.STREAM_MUSIC);
            mPlayer.setDataSource(mPlayVO.getPlayURL());
            mPlayer.prepareAsync();
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
            mProgressHandler.post(() -> mOnError.onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        } catch (IllegalStateException e2) {
            e2.printStackTrace();
            mProgressHandler.post(() -> mOnError.onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        } catch (IOException e3) {
            e3.printStackTrace();
            mProgressHandler.post(() -> mOnError.onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        }
    }


    // OnPrepared 상태
    private MediaPlayer.OnPreparedListener mediaPrepared = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Ends the loading state begun in setPlay. prepared is set before Play so the
            // NOTI_PLAY and IDLE checks pass, and every prepared track starts automatically.
            Intent intent = new Intent(AUDIO_PROGRESS_STOP);
            sendBroadcast(intent);
            prepared = true;
            Play();
        }
    };

    // Play 가 완료되면 호출 되는 Listener
    private MediaPlayer.OnCompletionListener mOnComplete = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Pause switches the icon and broadcasts AUDIO_PAUSE, and seekTo(0) rewinds so the
            // next NOTI_PLAY starts from the beginning. Unlike an error, completion keeps the
            // service running.
            Pause();
            mPlayer.seekTo(0);
            mProgressHandler.removeMessages(0);
            Intent intent = new Intent(AUDIO_STOP);
            sendBroadcast(intent);
        }
    };

    // Seek 이 끝났을 때 재생 중이었으면 다시 재생
    private MediaPlayer.OnSeekCompleteListener mOnSeekComplete = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (wasPlaying) {
                mPlayer.start();
                wasPlaying = false;
            }
        }
    };

    /*
        mOnError
        - Media Streaming 에러 시 Toast 를 띄우고 서비스를 종료함.
     */
    private MediaPlayer.OnErrorListener mOnError = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.d(TAG, "onPlayerError");
            // Setting errorCheck makes later Play calls show this toast instead, until setPlay
            // clears it.
            setToast(R.string.network_error);
            errorCheck = 1;
            prepared = false;
            if(getPrepared()) {
                mPlayer.pause();
            }
            mProgressHandler.removeMessages(0);
            sendBroadcast(new Intent(AUDIO_PROGRESS_STOP));
            // Broadcasts AUDIO_STOP and stops the service, whose onDestroy releases the player.
            setServiceStop();
            // Handled here: returning false would make MediaPlayer call the completion listener,
            // which pauses and seeks the errored player.
            return true;
        }
    };

    /*
       핸들러
    */
    Handler mProgressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Reschedules before broadcasting, so one message becomes a repeating one-second tick.
            // Every stop path removes what 0, the only message used.
            mProgressHandler.sendEmptyMessageDelayed(0, 1000);
            Intent intent = new Intent(AUDIO_HANDLER);
            sendBroadcast(intent);
        }
    };


    /* 오디오 Notification */
    private void showNotification() {
        // Builds the full notification but does not post it; Play and onConfigurationChanged then
        // pass it to startForeground and notify.
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String id = "AudioService";
            NotificationChannel mChannel = new NotificationChannel(id, id, NotificationManager.IMPORTANCE_LOW);
            mNM.createNotificationChannel(mChannel);
            builder = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId());
        } else {
            builder = new NotificationCompat.Builder(getApplicationContext());
        }

        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setTicker(getString(R.string.app_name));
        // Uses createTime, so the shown time stays fixed across rebuilds.
        builder.setWhen(createTime);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the body opens MainActivity. The activity and broadcast PendingIntents share
        // requestID but differ in type and action, so they stay separate.
        PendingIntent intent = PendingIntent.getActivity(this, requestID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(intent);

        notification = builder.build();
        
        RemoteViews rv = getRemoteViews();
        rv.setImageViewResource(R.id.noti_audio_play_bt, R.drawable.audio_pause);
        notification.contentView = rv;

    }

    /**
     * Notification 의 키데이터를 연결하여 return 한다.
     */
    private RemoteViews getRemoteViews(){
        // The layout is inflated once per service. Click intents and the titles are re-applied on
        // every call, so the text follows the current PlayVO.
        if(mRemoteViews == null) {
            mRemoteViews = new RemoteViews(getPackageName(), R.layout.view_audio_noti);
        }
        Intent playIntent = new Intent(NOTI_PLAY);
        PendingIntent playPendingIntent = PendingIntent.getBroadcast(this, requestID, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent closeIntent = new Intent(NOTI_CLOSE);
        PendingIntent closePendingIntent = PendingIntent.getBroadcast(this, requestID, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mRemoteViews.setOnClickPendingIntent(R.id.noti_audio_play_bt, playPendingIntent);
        mRemoteViews.setOnClickPendingIntent(R.id.noti_audio_close_bt, closePendingIntent);
        mRemoteViews.setTextViewText(R.id.noti_audio_title, getTitle());
        mRemoteViews.setTextViewText(R.id.noti_audio_subtitle, getSubTitle());
        return mRemoteViews;
    }


    /* 다른 어플에서 소리 요청 */
    public void onAudioFocusChange(int focusChange) {
        // Only permanent and transient losses pause. A regained focus does not resume, and a duck
        // request is ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN :
                break;
            case AudioManager.AUDIOFOCUS_LOSS :
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT :
                if(getPrepared()) {
                    Pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK :
                break;
        }
    }

    /**
     * 리시버
     *   -HeadSet 상태
     *   -버튼 클릭
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Toggles playback. While a track is still loading, prepared is false and a tap does
            // nothing.
            if (intent.getAction().equals(NOTI_PLAY)){
                if(isPlaying()) {
                    Pause();
                }else{
                    if(prepared) {
                        Play();
                    }
                }
            }

            // Close pauses, then stops the whole service.
            if (intent.getAction().equals(NOTI_CLOSE)){
                Pause();
                setServiceStop();
            }

            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)
                    && intent.hasExtra("state")){

                // A state of 0 means unplugged, which pauses only a prepared, playing player.
                // Plugging back in never resumes.
                if (intent.getIntExtra("state", 0) == 0){
                    // 이어폰 해제 상태
                    if(!getPrepared()) {
                        return;
                    }
                    if(!isPlaying()){
                        return;
                    }
                    Pause();

                }else{
                    // 이어폰 끼워진 상태
                }

            }
        }
    };

    // 전화 상태를 받기 위해서 구현함.
    PhoneStateListener mCallListener = new PhoneStateListener() {
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE :
                    System.out.println("CALL_STATE_IDLE");
                    // Resumes only after a ring-time pause. Example: playing, then RINGING sets
                    // Phone_state to 1 and pauses, OFFHOOK only logs, and IDLE resets it to 0 and
                    // calls Play. If nothing was playing at the ring, Phone_state stays 0 and IDLE
                    // returns here.
                    if(!getPrepared()) {
                        return;
                    }
                    if (Phone_state != 1) {
                        return;
                    }
                    // 전화가 끝났을경우 재생상태 였을 경우에만 다시 플레이...
                    Phone_state = 0;
                    Play();
                    break;
                case TelephonyManager.CALL_STATE_RINGING : //현재 응답벨이 울리는 상태
                    System.out.println("CALL_STATE_RINGING");
                    // Falls through into OFFHOOK, which only logs.
                    if(getPrepared() && isPlaying()) {
                        Phone_state = 1;
                        Pause();
                    }
                    // OFFHOOK 로 이어서 진행
                case TelephonyManager.CALL_STATE_OFFHOOK : //전화를 걸거나 수신해서 통화가 이루어지는 상태
                    System.out.println("CALL_STATE_OFFHOOK");
                    break;
            }
        }

    };


    /* 멀티미디어 서비스 종료 */
    private void setServiceStop(){
        sendBroadcast(new Intent(AudioService.AUDIO_STOP));
        stopSelf();
        // Cleared so a leftover NOTI_PLAY or IDLE cannot call Play on the stopping service.
        prepared = false;
    }

    /* Serice Binder Class */
    public class PlayLocalBinder extends Binder {
        /**
         * Returns the running instance itself, so bound clients call its public methods directly.
         */
        public AudioService getService() {
            return AudioService.this;
        }
    }


    /**
     * Toast 표시
     * @param iResId
     */
    public void setToast(int iResId) {
        // Uses the service as context, so the toast shows without any activity in front.
        Toast.makeText(this, iResId, Toast.LENGTH_SHORT).show();
    }

    public void setToast(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    public void setToastLong(int iResId) {
        Toast.makeText(this, iResId, Toast.LENGTH_SHORT).show();
    }

    public void setToastLong(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }
}
