/*
 * Starts AudioService from a short foreground window. Each start command first enters the
 * foreground with a bare notification, then starts AudioService, then removes that notification
 * and stops itself.
 */
package kr.or.selrorex.worldsummit.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import kr.or.selrorex.worldsummit.R;

public class RestartService extends Service {

    private NotificationManager mNM;
    /**
     * Matches AudioService's foreground id and channel name.
     */
    private int NOTIFICATION_open = 111222333; // 임의의 의미없는 값
    private Notification notification;

    /**
     * The foreground notification is posted before startService and removed only after it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // Notification을 startForegroup 타야 함
        startForeground();

        // AudioService를 다시 실행
        startService(new Intent(this, AudioService.class));

        // 제거
        stopForeground(true);
        stopSelf();
        return Service.START_NOT_STICKY;
    }

    private void startForeground(){
        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder;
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
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is used only through start
        // commands.
        return null;
    }
}
