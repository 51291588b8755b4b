/*
 * Checks the story list, hearts and Favourites screens by tapping through the running app. Each
 * test reads the shipped database through records and liked, and reads analytics events from the
 * log. It then checks what the list fragment shows and which screen sits on top. The last test
 * holds the cover downloads to check which book each finished cover lands in.
 */
package com.beltator.famousstories.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beltator.famousstories.AppTestBase;
import com.beltator.famousstories.globals.Globals;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

public class ListTest extends AppTestBase {

    /**
     * An item counts as liked when its second extra column holds "_" and as not liked when it
     * holds "", as the heart tests show. Only the first record with this server id is read.
     */
    String liked(String srvId) {
        return records(Globals.DB_RECORD_TYPE_ITEM, Globals.DB_COL_SRV_ID, srvId).get(0).get(Globals.DB_COL_EXTRA_2);
    }

    boolean logged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // Requiring a space after the name keeps one event from matching another that only
            // starts with the same name.
            if (item.msg.startsWith(event + " ")) return true;
        }
        return false;
    }

    @Test
    public void bookOpensTheStreamListWithPagesAndHearts() {
        startOnShelf();
        open("Fables");
        assertEquals(FragmentList.NAME, top());
        assertEquals("Fables", activity.tvTitle.getText().toString());
        assertTrue(shown("CONTENTS"));
        FragmentList list = (FragmentList) activity.fragMgr.findFragmentByTag(FragmentList.NAME);
        for (String title : new String[] {"The Tortoise and the Hare", "The Fox and the Grapes", "The Lion and the Mouse"}) {
            // Each row: title, page count, heart
            View row = (View) text(title).getParent().getParent();
            // Each row shows exactly three texts, in the order title, page count and heart.
            assertEquals(3, texts(row, null).size());
            // The page count reads like "12 Pg.": digits, a space and "Pg.".
            assertTrue(texts(row, null).get(1).getText().toString().matches("\\d+ Pg\\."));
            assertEquals(String.valueOf(Globals.FONT_CHAR_LIKE), texts(row, null).get(2).getText().toString());
        }
        // START here equals the number of rows shown so far: 3 for the three Fables. The long
        // stream test below reaches 16.
        assertEquals(3, list.START);
        // After the last row, before the spacer: the end picture
        ViewGroup end = (ViewGroup) list.llContainer.getChildAt(list.llContainer.getChildCount() - 2);
        assertTrue(end.getChildAt(0) instanceof ImageView);
    }

    @Test
    public void aLongStreamShowsFifteenRowsAndTheRestWithTheEndPictureAtTheBottom() throws Exception {
        HashMap<String, String> stream = new HashMap<>();
        stream.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);
        stream.put(Globals.DB_COL_SRV_ID, "700");
        stream.put(Globals.DB_COL_NAME, "Long Stream");
        // insertRecord returns the new row id, and the items link to it through the foreign key
        // column.
        String id = String.valueOf(db().insertRecord(stream));
        for (int i = 1; i <= 16; i++) {
            HashMap<String, String> item = new HashMap<>();
            item.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
            // Server ids run "701" to "7016", so they stay apart from the shipped items.
            item.put(Globals.DB_COL_SRV_ID, "70" + i);
            item.put(Globals.DB_COL_FOREIGN_KEY, id);
            item.put(Globals.DB_COL_TITLE, "Entry " + i);
            item.put(Globals.DB_COL_CONTENT, "A short text.");
            db().insertRecord(item);
        }
        // The stream is inserted before start, so the shelf shows it as a book.
        startOnShelf();
        open("Long Stream");
        // The first page shows 15 rows, so entry 16 waits until the list is scrolled.
        assertTrue(shown("Entry 15"));
        assertFalse(shown("Entry 16"));

        FragmentList list = (FragmentList) activity.fragMgr.findFragmentByTag(FragmentList.NAME);
        // Scrolling to the full container height reaches the bottom, which loads the next rows on
        // a worker. That is why the check below waits for them.
        list.sv.scrollTo(0, list.llContainer.getHeight());
        waitFor("the last row", () -> shown("Entry 16"));
        assertEquals(16, list.START);
        ViewGroup end = (ViewGroup) list.llContainer.getChildAt(list.llContainer.getChildCount() - 2);
        assertTrue(end.getChildAt(0) instanceof ImageView);
    }

    @Test
    public void heartMarksAndUnmarksAFavourite() {
        startOnShelf();
        open("Fables");
        // The third text in the row is the heart, so it is taken from the row view.
        View heart = texts((View) text("The Fox and the Grapes").getParent().getParent(), null).get(2);

        click(heart);
        // The tap writes "_" to the item's record, shows a toast and logs the wish-list analytics
        // event.
        assertEquals("_", liked("2002"));
        assertEquals("Added to Favourites", ShadowToast.getTextOfLatestToast());
        assertTrue(logged(com.google.firebase.analytics.FirebaseAnalytics.Event.ADD_TO_WISHLIST));
        // The heart glyph changes in place from FONT_CHAR_LIKE to FONT_CHAR_LIKED.
        assertEquals(String.valueOf(Globals.FONT_CHAR_LIKED), ((android.widget.TextView) heart).getText().toString());

        // A second tap clears the column back to "" and shows the removal toast.
        click(heart);
        assertEquals("", liked("2002"));
        assertEquals("Removed from Favourites", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favouritesScreenShowsLikedItemsAsBooks() {
        startOnShelf();
        open("Folk Tales");
        // Likes Stone Soup from its stream, then goes back to the shelf.
        click(texts((View) text("Stone Soup").getParent().getParent(), null).get(2));
        activity.onBackPressed();
        settle();

        // tvRight opens the menu whose options include Favourites.
        click(activity.tvRight);
        click(activity.llFavouritesOption);
        assertEquals(FragmentFavourites.NAME, top());
        assertEquals("Favourites", activity.tvTitle.getText().toString());
        assertTrue(shown("Stone Soup"));
        // The Three Wishes belongs to Folk Tales but was not liked, so it is not listed.
        assertFalse(shown("The Three Wishes"));

        open("Stone Soup");
        assertEquals(FragmentFrontPage.NAME, top());
        // The front page shows the title in capitals.
        assertTrue(shown("STONE SOUP"));

        // Back on the shelf of favourites, the heart takes the item off it.
        activity.onBackPressed();
        settle();
        // On the favourites shelf the only FONT_CHAR_LIKED glyph is Stone Soup's, so text() finds
        // that heart.
        click(text(String.valueOf(Globals.FONT_CHAR_LIKED)));
        assertEquals("", liked("3001"));
        assertFalse(shown("Stone Soup"));
    }

    @Test
    public void favouriteCoversLandInTheirOwnBooksAndAShelfWithoutStreamsEndsLoading() throws Exception {
        // The where map names no type, so every record with these server ids is marked liked.
        for (String item : new String[] {"2002", "3001"}) {
            HashMap<String, String> like = new HashMap<>();
            like.put(Globals.DB_COL_EXTRA_2, "_");
            HashMap<String, String> where = new HashMap<>();
            where.put(Globals.DB_COL_SRV_ID, item);
            db().updateRecord(like, where);
        }
        // Held before start, so the shelf's own cover downloads are captured as well.
        holdDownloads();
        startOnShelf();
        assertEquals(2, held.size());
        click(activity.tvRight);
        click(activity.llFavouritesOption);
        // Opening Favourites queues two more downloads on top of the shelf's two.
        assertEquals(4, held.size());

        // Taken off while the covers download: its cover lands in no other book.
        click(texts((View) text("The Fox and the Grapes").getParent(), String.valueOf(Globals.FONT_CHAR_LIKED)).get(0));
        assertFalse(shown("The Fox and the Grapes"));
        // Removing a favourite queues one more download, the fifth.
        assertEquals(5, held.size());
        // Inside each favourite book, IMG_PREFIX is the id of its cover image.
        ImageView cover = ((View) text("Stone Soup").getParent()).findViewById(FragmentFavourites.IMG_PREFIX);
        runHeld(4);
        // The four earlier downloads ran, and none of them set the cover that still shows.
        assertNull(cover.getDrawable());
        runHeld(1);
        // Only the fifth, queued after the removal, fills the Stone Soup cover.
        assertNotNull(cover.getDrawable());

        activity.onBackPressed();
        settle();
        HashMap<String, String> streams = new HashMap<>();
        streams.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);
        // Deletes every stream record, so Favourites opens with no streams to read.
        db().deleteRecord(streams);
        click(activity.tvRight);
        click(activity.llFavouritesOption);
        assertEquals(FragmentFavourites.NAME, top());
        // Even with nothing to list, the loading overlay must end up hidden.
        assertEquals(View.GONE, activity.rlLoading.getVisibility());
    }
}
