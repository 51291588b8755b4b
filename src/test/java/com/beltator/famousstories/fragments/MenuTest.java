/*
 * Drives the menu, search, options, back and ad paths of MainActivity through real taps. Most
 * tests start on the shelf and reach a screen from tvRight or tvMenu. They then check the top back
 * stack entry, the title bar and what is shown. Worker threads such as the index loader and the
 * search query are checked with waitFor and join. Retries and ad reloads are made to happen by
 * advancing the main looper clock.
 */
package com.beltator.famousstories.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.beltator.famousstories.AppTestBase;
import com.beltator.famousstories.activities.LaunchActivity;
import com.beltator.famousstories.globals.Globals;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;

public class MenuTest extends AppTestBase {

    /**
     * Opens search from the tvRight menu, types the text and taps the search button. The search
     * bar must be visible before the text is typed.
     */
    void search(String text) {
        click(activity.tvRight);
        click(activity.llSearchOption);
        assertEquals(View.VISIBLE, activity.llSearch.getVisibility());
        activity.editSearch.setText(text);
        click(activity.butSearch);
    }

    @Test
    public void tableOfContentsFoldsAndOpensStreamsAndItems() throws Exception {
        startOnShelf();
        click(activity.tvRight);
        click(activity.llIndexOption);
        assertEquals(FragmentIndex.NAME, top());
        // The index is read on a worker thread, so the test waits for its rows.
        waitFor("the index", () -> shown("The Fox and the Grapes"));
        assertEquals("Table of Contents", activity.tvTitle.getText().toString());
        // The Terms and Youtube Videos streams are not listed in the Table of Contents.
        assertFalse(shown("Terms"));
        assertFalse(shown("Youtube Videos"));

        // The first arrow folds the first stream, Fables.
        click(texts(activity.flMain, String.valueOf(Globals.FONT_CHAR_UP)).get(0));
        // Folding hides the stream's items, and the arrow changes to FONT_CHAR_DOWN.
        assertFalse(shown("The Fox and the Grapes"));
        assertTrue(shown(String.valueOf(Globals.FONT_CHAR_DOWN)));
        click(text(String.valueOf(Globals.FONT_CHAR_DOWN)));
        assertTrue(shown("The Fox and the Grapes"));

        // A stream name opens its list, and an item name opens its front page.
        click(text("Folk Tales"));
        assertEquals(FragmentList.NAME, top());
        assertEquals("Folk Tales", activity.tvTitle.getText().toString());
        activity.onBackPressed();
        settle();
        click(text("The Fox and the Grapes"));
        assertEquals(FragmentFrontPage.NAME, top());
        assertTrue(shown("THE FOX AND THE GRAPES"));
    }

    @Test
    public void leavingTheTableOfContentsBeforeItIsReadEndsItsLoading() throws Exception {
        startOnShelf();
        FragmentIndex index;
        // The index's worker waits for the database while the screen is left.
        synchronized (db()) {
            click(activity.tvRight);
            click(activity.llIndexOption);
            index = (FragmentIndex) activity.fragMgr.findFragmentByTag(FragmentIndex.NAME);
            activity.onBackPressed();
            settle();
        }
        // After the lock is released the worker finishes. settle then runs whatever it posted to
        // the main thread.
        index.thLoad.join();
        settle();
        assertEquals(FragmentCategories.NAME, top());
        // The shelf is back on top, and the worker's end still hides the loading overlay.
        assertEquals(View.GONE, activity.rlLoading.getVisibility());
    }

    FragmentSearched searched() {
        return (FragmentSearched) activity.fragMgr.findFragmentByTag(FragmentSearched.NAME);
    }

    void back() {
        activity.onBackPressed();
        settle();
    }

    @Test
    public void searchEndsLoadingOnAFailureAndAsksAgainOnlyWhileShown() throws Exception {
        startOnShelf();
        String project = Globals.PID;
        // An unknown project id makes the search fail. finally restores it because Globals is
        // static and shared with later tests.
        Globals.PID = "unknown";
        try {
            search("PEBBLE");
            // The failed search must still hide the loading overlay.
            waitFor("the end of loading", () -> activity.rlLoading.getVisibility() == View.GONE);
        } finally {
            Globals.PID = project;
        }
        back();

        // With the server away, the search is asked again after a while, and then answered.
        int away;
        // The socket is closed right after its port is read, so the app's calls to that port fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            away = socket.getLocalPort();
        }
        useServer(away);
        search("PEBBLE");
        FragmentSearched shown = searched();
        // Waits for the failed query's thread to end before the server is brought back.
        waitFor("the failed question", () -> !shown.thQuery.isAlive());
        useServer(port);
        // Advancing the looper clock by CONN_TIMEOUT runs the retry scheduled after the failure,
        // now against the real server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LaunchActivity.CONN_TIMEOUT));
        waitFor("the results", () -> shown("Stone Soup"));
        back();

        // Once its screen is left, it is not asked again.
        useServer(away);
        search("PEBBLE");
        FragmentSearched left = searched();
        // This second attempt also fails, and its thread object is kept for comparison below.
        waitFor("the failed question", () -> !left.thQuery.isAlive());
        Thread asked = left.thQuery;
        back();
        // The clock passes the retry delay after the screen was left, and the real sleep gives a
        // new thread time to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LaunchActivity.CONN_TIMEOUT));
        Thread.sleep(200);
        // The same dead thread object shows that no new query started once the screen was closed.
        assertSame(asked, left.thQuery);
        assertFalse(asked.isAlive());
    }

    @Test
    public void aFoundStoryThatIsNotStoredIsNotTakenAsLiked() throws Exception {
        HashMap<String, String> item = new HashMap<>();
        item.put(Globals.DB_COL_SRV_ID, "3001");
        // Removes the local record of the item the search finds, so the result exists only on the
        // server.
        db().deleteRecord(item);
        startOnShelf();
        search("PEBBLE");
        waitFor("the results", () -> shown("Stone Soup"));
        click(text(String.valueOf(Globals.FONT_CHAR_LIKE)));
        // Tapping the heart of a result without a local record shows no toast, and the heart stays
        // unliked.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(shown(String.valueOf(Globals.FONT_CHAR_LIKED)));
    }

    @Test
    public void searchShowsFoundStoriesOrNoItemsAndNeedsThreeCharacters() throws Exception {
        startOnShelf();
        // " ab " has four characters but only two besides spaces, so the length rule counts
        // without the spaces.
        search(" ab ");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("3 or more characters are required!", shadowOf(alert).getMessage().toString());
        // The warning keeps the shelf on top, and no results screen is opened.
        assertEquals(FragmentCategories.NAME, top());
        alert.dismiss();

        search("PEBBLE");
        assertEquals(FragmentSearched.NAME, top());
        waitFor("the results", () -> shown("Stone Soup"));
        // Exactly one heart means the search found exactly one story.
        assertEquals(1, texts(activity.fragMgr.findFragmentByTag(FragmentSearched.NAME).getView(), String.valueOf(Globals.FONT_CHAR_LIKE)).size());
        View found = activity.fragMgr.findFragmentByTag(FragmentSearched.NAME).getView();
        assertTrue(texts(found, null).stream().anyMatch(tv -> tv.getText().toString().contains("smooth grey pebble")));
        // The cover is the first picture of the found item's stream.
        ImageView cover = found.findViewById(4000);
        // The cover must show and also be saved under that file name in storage.
        waitFor("the stream's cover", () -> cover.getDrawable() != null && storage("folk_tales.png").exists());

        open("Stone Soup");
        assertEquals(FragmentFrontPage.NAME, top());
        activity.onBackPressed();
        settle();
        // Two back presses leave the front page and then the results, which returns to the shelf.
        activity.onBackPressed();
        settle();

        search("xylophone");
        // A word with no match shows the empty message instead of rows.
        waitFor("no results", () -> shown("No Items Found"));
    }

    @Test
    public void optionsShareTheAppShowTheTermsAndTheVersion() {
        startOnShelf();
        click(activity.tvMenu);
        assertEquals(FragmentMenu.NAME, top());
        assertEquals("Options", activity.tvTitle.getText().toString());
        assertTrue(shown("Version 1.0"));

        open("Share This App");
        // Sharing starts a chooser that wraps the send intent as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(Globals.MARKET_URL_PREFIX_2 + "com.beltator.famousstories"));
        // Sharing also logs a "share" event to analytics.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("share ")));

        open("Terms of Use");
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Terms of Use", shadowOf(terms).getTitle().toString());
        assertTrue(shadowOf(terms).getMessage().toString().startsWith("Stories is a free reading app."));
        // The terms text holds at least one paragraph break.
        assertTrue(shadowOf(terms).getMessage().toString().contains("\n\n"));
    }

    @Test
    public void backClosesTheTopScreenAndOnTheShelfAsksToExit() {
        startOnShelf();
        click(activity.tvMenu);
        // Back from Options pops it and restores the shelf title.
        activity.onBackPressed();
        settle();
        assertEquals(FragmentCategories.NAME, top());
        assertEquals("Stories", activity.tvTitle.getText().toString());

        // On the shelf, back asks for confirmation and does not finish at once.
        activity.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirm Exit", shadowOf(exit).getTitle().toString());
        // The negative button keeps the app running. The positive one below finishes the activity.
        click(exit.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
    }

    /** One back press from the Options screen: one event of the shared interstitial counter. */
    void event(boolean adSpent) {
        click(activity.tvMenu);
        // Showing the ad first spends it, so the back press below finds no loaded ad.
        if (adSpent) activity.mInterstitialAd.show();
        activity.onBackPressed();
    }

    int requests() {
        // Counts log lines under tag "mego" with this message, one per interstitial load.
        return (int) ShadowLog.getLogsForTag("mego").stream().filter(l -> l.msg.equals("Requesting new Interstitial")).count();
    }

    @Test
    public void everyFifthEventShowsALoadedInterstitial() {
        startOnShelf();
        assertTrue(activity.mInterstitialAd.isLoaded());

        // The first event preloads when no ad is loaded.
        int before = requests();
        // The back press counts as the first event and raises the counter from 0 to 1.
        event(true);
        assertEquals(1, Globals.INTERSTITIAL_CLICKS);
        // One request as the spent ad closed, one for the event
        assertEquals(before + 2, requests());
        settle();

        // Events two to four only count up. The ad spent in event one has loaded again by event
        // four.
        for (int i = 2; i <= 4; i++) {
            event(false);
            settle();
        }
        assertEquals(4, Globals.INTERSTITIAL_CLICKS);
        assertTrue(activity.mInterstitialAd.isLoaded());
        // The fifth shows the loaded ad (which is then spent) and starts again.
        event(false);
        // The fifth event shows the ad, which is now not loaded, and the counter goes back to 0.
        assertFalse(activity.mInterstitialAd.isLoaded());
        assertEquals(0, Globals.INTERSTITIAL_CLICKS);
        settle();

        // Without a loaded ad the count stays, and a load is asked for.
        Globals.INTERSTITIAL_CLICKS = 4;
        before = requests();
        // With the ad spent, the fifth event cannot show one, so the counter goes on to 5.
        event(true);
        assertEquals(5, Globals.INTERSTITIAL_CLICKS);
        assertEquals(before + 2, requests());
        settle();
        event(false);
        // After settle an ad is loaded again, so the next event shows it and resets the counter.
        assertEquals(0, Globals.INTERSTITIAL_CLICKS);
    }

    @Test
    public void bannerAndTitleBarResizeTheContent() {
        startOnShelf();
        // Converts the bar height from dp to pixels, the unit of the layout heights below.
        int bar = activity.dpToPixels(Globals.BAR_HEIGHT);
        activity.hideAd();
        assertEquals(View.GONE, activity.banner.getVisibility());
        // Without the banner, the content takes the screen minus one bar. With a 50 px bar on an
        // 800 px screen that is 750.
        assertEquals(Globals.SCREEN_HEIGHT - bar, activity.flMain.getLayoutParams().height);
        // The bottom tabs sit on the screen's bottom edge, or on the banner when it shows.
        settle();
        assertEquals(((View) activity.llBotTabs.getParent()).getHeight(), activity.llBotTabs.getBottom());
        activity.showAd();
        assertEquals(View.VISIBLE, activity.banner.getVisibility());
        // With the banner shown, a second bar height goes to it. With the same numbers that is
        // 700.
        assertEquals(Globals.SCREEN_HEIGHT - 2 * bar, activity.flMain.getLayoutParams().height);
        settle();
        // With the banner shown, the tabs end where the banner starts.
        assertEquals(activity.banner.getTop(), activity.llBotTabs.getBottom());

        open("Fables");
        open("The Fox and the Grapes");
        // The front page hides the title bar, and going back shows it again.
        assertEquals(View.GONE, activity.llTitleBar.getVisibility());
        activity.onBackPressed();
        settle();
        assertEquals(View.VISIBLE, activity.llTitleBar.getVisibility());
        // Once the title bar shows again, the content is pushed down by exactly the action bar
        // height.
        assertEquals(activity.actionBarHeight(), ((android.widget.RelativeLayout.LayoutParams) activity.flMain.getLayoutParams()).topMargin);
    }
}
