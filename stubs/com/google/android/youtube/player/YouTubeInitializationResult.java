/*
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult: why a player could
 * not start. A user-recoverable reason offers a dialog that sends the user to install or update the
 * YouTube app and reports back through onActivityResult with the given request code.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Only four reasons exist here; the library's enum has more, such as SUCCESS and SERVICE_DISABLED.
 */
public enum YouTubeInitializationResult {
    SERVICE_MISSING,
    SERVICE_VERSION_UPDATE_REQUIRED,
    NETWORK_ERROR,
    DEVELOPER_KEY_INVALID;

    public boolean isUserRecoverableError() {
        return this == SERVICE_MISSING || this == SERVICE_VERSION_UPDATE_REQUIRED;
    }

    public Dialog getErrorDialog(final Activity activity, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("YouTube");
        builder.setMessage(this == SERVICE_MISSING ? "Install the YouTube app to play this video."
                : "Update the YouTube app to play this video.");
        builder.setPositiveButton(this == SERVICE_MISSING ? "Install" : "Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.google.android.youtube")), requestCode);
            }
        });
        return builder.create();
    }
}
