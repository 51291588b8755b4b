/*
 * Robolectric tests of video and wallpaper screens reached from the shelf's bottom tabs and from a
 * story's front page. The YouTube tab lists videos that open the player fragment. The test records
 * which video loaded by reading the "YouTubePlayer" log tag. The tests also cover leaving
 * fullscreen on back, recovery after the player fails to start, and the wallpaper gallery, whose
 * pictures download into storage before they are drawn.
 */
package com.beltator.famousstories.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.beltator.famousstories.AppTestBase;
import com.beltator.famousstories.YouTubeFailureRecoveryActivity;
import com.beltator.famousstories.globals.Globals;
import com.google.android.youtube.player.YouTubeInitializationResult;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class VideoTest extends AppTestBase {

    /**
     * A video counts as played once a "loadVideo <id>" message has been logged under the
     * YouTubePlayer tag. Logs are kept across the test unless cleared.
     */
    boolean played(String videoId) {
        return ShadowLog.getLogsForTag("YouTubePlayer").stream().anyMatch(l -> l.msg.equals("loadVideo " + videoId));
    }

    @Test
    public void youtubeTabListsVideosThatPlayInThePlayer() {
        startOnShelf();
        click(activity.tvBotLeft);
        assertEquals(FragmentList.NAME, top());
        assertEquals("Youtube Videos", activity.tvTitle.getText().toString());
        open("Stone Soup, told aloud");
        assertEquals(FragmentPlayer.NAME, top());
        // activity.idVideo holds the id of the video that was opened, which the tests compare with
        // the id loaded.
        assertEquals("StoneSoup01", activity.idVideo);
        assertTrue(played("StoneSoup01"));
        assertEquals("Stone Soup, told aloud", activity.tvTitle.getText().toString());
        // The loading overlay goes once the video has loaded.
        assertEquals(View.GONE, activity.rlLoading.getVisibility());
        // After one video has been opened, the counter reads 1.
        assertEquals(1, Globals.INTERSTITIAL_CLICKS);

        activity.onBackPressed();
        settle();
        assertEquals(FragmentList.NAME, top());
        assertEquals("Youtube Videos", activity.tvTitle.getText().toString());
        // The list takes taps again.
        open("The Tortoise and the Hare, told aloud");
        assertEquals("TortoiseHr1", activity.idVideo);
    }

    @Test
    public void videoButtonPlaysTheStorysUrlAndBackLeavesFullscreen() {
        startOnShelf();
        open("Fables");
        open("The Lion and the Mouse");
        open("Watch The Lion and the Mouse");
        assertEquals(FragmentPlayer.NAME, top());
        assertEquals("LionMouse01", activity.idVideo);
        assertTrue(played("LionMouse01"));
        // The title bar shows while the player is on screen, and hides again once back reaches the
        // front page.
        assertEquals(View.VISIBLE, activity.llTitleBar.getVisibility());

        // Going fullscreen sets activity.fullScreen while the video keeps playing.
        activity.yPlayer.setFullscreen(true);
        assertTrue(activity.fullScreen);
        assertTrue(activity.yPlayer.isPlaying());
        // The first back only leaves fullscreen and stops playback, and the player stays on top.
        // The second back leaves the player.
        activity.onBackPressed();
        settle();
        assertFalse(activity.fullScreen);
        assertFalse(activity.yPlayer.isPlaying());
        assertEquals(FragmentPlayer.NAME, top());

        activity.onBackPressed();
        settle();
        assertEquals(FragmentFrontPage.NAME, top());
        assertEquals(View.GONE, activity.llTitleBar.getVisibility());
    }

    @Test
    public void failedPlayerStartIsToldOrRecovered() {
        startOnShelf();
        click(activity.tvBotLeft);
        open("Stone Soup, told aloud");
        YouTubeFailureRecoveryActivity player = activity;

        // The player argument is null here, since it is not used on this path. NETWORK_ERROR is
        // reported in a toast that contains the enum name.
        player.onInitializationFailure(null, YouTubeInitializationResult.NETWORK_ERROR);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("NETWORK_ERROR"));

        // A reason the user can mend offers a dialog; its result starts the player again.
        player.onInitializationFailure(null, YouTubeInitializationResult.SERVICE_MISSING);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertNotNull(install);
        // Logs are cleared so that played() sees only the reload that the result triggers.
        ShadowLog.clear();
        shadowOf(activity).receiveResult(install, Activity.RESULT_OK, null);
        settle();
        assertTrue(played("StoneSoup01"));
    }

    @Test
    public void wallpapersTabShowsEveryPictureOfTheStream() throws Exception {
        startOnShelf();
        click(activity.tvBotRight);
        assertEquals(FragmentGallery.NAME, top());
        assertEquals("Wallpapers", activity.tvTitle.getText().toString());
        assertEquals(View.GONE, activity.llBotTabs.getVisibility());
        View gallery = activity.fragMgr.findFragmentByTag(FragmentGallery.NAME).getView();
        // The three wallpapers are written to storage asynchronously, and the test waits until all
        // of them exist.
        waitFor("the wallpapers", () -> storage("wallpaper_sea.png").exists() && storage("wallpaper_forest.png").exists()
                && storage("wallpaper_desert.png").exists());
        settle();
        for (int i = 0; i < 3; i++) {
            ImageView picture = gallery.findViewById(FragmentGallery.IMG_PREFIX + i);
            // The served picture, 90 wide, in place of the placeholder
            assertEquals(90, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        }
        // The stream has exactly three pictures, so no fourth slot exists.
        assertEquals(null, gallery.findViewById(FragmentGallery.IMG_PREFIX + 3));

        // Back from the gallery returns to the shelf, and the bottom tabs show again.
        activity.onBackPressed();
        settle();
        assertEquals("Stories", activity.tvTitle.getText().toString());
        assertEquals(View.VISIBLE, activity.llBotTabs.getVisibility());
    }
}
