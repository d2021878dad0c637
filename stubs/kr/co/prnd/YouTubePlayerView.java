/*
 * Stand-in for the YouTube player view library and the YouTube app behind it, which no package
 * registry serves. It shows nothing: it starts when the YouTube app (com.google.android.youtube)
 * is installed, else fails with SERVICE_MISSING, and its player reports loading, then start and
 * end of the video once play() is called.
 */
package kr.co.prnd;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    public interface OnInitializedListener {
        void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void play(String videoId, OnInitializedListener listener) {
        try {
            getContext().getPackageManager().getPackageInfo("com.google.android.youtube", 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING);
            return;
        }
        // Always reports wasRestored as false, since this stub keeps no player state to restore.
        listener.onInitializationSuccess(this, new Player(videoId), false);
    }

    private static class Player implements YouTubePlayer {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final String videoId;
        private PlayerStateChangeListener listener;

        Player(String videoId) {
            this.videoId = videoId;
        }

        @Override
        public void setPlayerStateChangeListener(final PlayerStateChangeListener listener) {
            this.listener = listener;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Loading and loaded fire as soon as a listener is set, with no load or cue
                    // call, which the real player needs first.
                    listener.onLoading();
                    listener.onLoaded(videoId);
                }
            });
        }

        @Override
        public void play() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onVideoStarted();
                        listener.onVideoEnded();
                    }
                }
            });
        }
    }
}
