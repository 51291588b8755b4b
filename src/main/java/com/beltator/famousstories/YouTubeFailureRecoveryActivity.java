/*
 * Gives YouTube player activities one failure path: the player library reports a failed start
 * through onInitializationFailure, which either opens the library's recovery dialog under
 * RECOVERY_DIALOG_REQUEST or shows a Toast. When that dialog's activity returns, onActivityResult
 * calls initialize again with the same developer key on the provider the subclass supplies, so the
 * new success or failure comes back to this same listener.
 */
package com.beltator.famousstories;

import android.content.Intent;
import android.widget.Toast;

import com.beltator.famousstories.globals.Globals;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

/**
 * Base activity for the YouTube player. A failure the user can mend (YouTube app missing or out
 * of date) shows the library's dialog, and its result starts the player again; any other failure
 * is told in a Toast.
 */
public abstract class YouTubeFailureRecoveryActivity extends YouTubeBaseActivity implements
        YouTubePlayer.OnInitializedListener {

    /**
     * Request code that ties the recovery dialog to its result in onActivityResult; results under
     * any other request code only reach the superclass.
     */
    public static final int RECOVERY_DIALOG_REQUEST = 1;

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
        } else {
            Toast.makeText(this, "The video player could not start (" + errorReason + ")", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from installing or updating the YouTube app: try the player again.
        if (requestCode == RECOVERY_DIALOG_REQUEST) {
            // The result code isn't checked, so a dismissed dialog also leads to another start,
            // which may fail again into onInitializationFailure.
            getYouTubePlayerProvider().initialize(Globals.YOUTUBE_DEVELOPER_KEY, this);
        }
    }

    /**
     * The provider whose player is started again after recovery.
     */
    protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();
}
