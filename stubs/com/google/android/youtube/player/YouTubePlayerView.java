/*
 * Stand-in for the YouTube Android Player API's YouTubePlayerView: a black area that a layout
 * holds. initialize hands the listener a player on the main thread's next turn. The player plays
 * nothing: it keeps the video id, logs it under the tag YouTubePlayer and reports the video
 * loaded and started to its state listener, or an error for an empty id.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Any Context is accepted here; the library's view throws unless its Activity extends
     * YouTubeBaseActivity.
     */
    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerView.this, new Player(), false);
            }
        });
    }

    class Player implements YouTubePlayer {
        String videoId;
        boolean playing;
        OnFullscreenListener fullscreenListener;
        PlayerStateChangeListener stateListener;

        @Override
        public void loadVideo(final String id) {
            videoId = id;
            Log.i("YouTubePlayer", "loadVideo " + id);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (stateListener == null) return;
                    stateListener.onLoading();
                    if (id == null || id.length() == 0) {
                        stateListener.onError(ErrorReason.NOT_PLAYABLE);
                        return;
                    }
                    playing = true;
                    stateListener.onLoaded(id);
                    stateListener.onVideoStarted();
                }
            });
        }

        @Override
        public void pause() {
            playing = false;
        }

        @Override
        public boolean isPlaying() {
            return playing;
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            if (fullscreenListener != null) fullscreenListener.onFullscreen(fullscreen);
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            fullscreenListener = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }
    }
}
