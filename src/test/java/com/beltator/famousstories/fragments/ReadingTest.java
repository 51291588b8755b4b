/*
 * Robolectric tests of the story front page and the reading screen, run against the activity that
 * AppTestBase starts. The helpers walk from the shelf to a stream, then to a story, then to Read,
 * so each test starts from a real navigation path rather than a fragment built by hand. Each test
 * then taps glyph buttons, page tabs and the option menu, or dispatches swipe events. It checks
 * both what is drawn and what is stored in the shared database: the last-read, bookmark and option
 * records. Tests that insert or change records do so before startOnShelf, so the app reads the
 * changed data when it starts.
 */
package com.beltator.famousstories.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.beltator.famousstories.AppTestBase;
import com.beltator.famousstories.R;
import com.beltator.famousstories.globals.Globals;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

public class ReadingTest extends AppTestBase {

    /**
     * Icon buttons draw a single font character as their text, so text() and shown() find them by
     * that one-character string.
     */
    static String glyph(char c) {
        return String.valueOf(c);
    }

    /**
     * The assert fails the test at the navigation step when Read does not open the reading screen,
     * rather than later as a null or a failed cast on the returned fragment.
     */
    FragmentDetails openStory(String stream, String title) {
        startOnShelf();
        open(stream);
        open(title);
        open("Read");
        assertEquals(FragmentDetails.NAME, top());
        return details();
    }

    /**
     * findFragmentByTag gives null while no reading screen is attached. Callers use it again after
     * navigating, because the instance found earlier may no longer be the one on screen.
     */
    FragmentDetails details() {
        return (FragmentDetails) activity.fragMgr.findFragmentByTag(FragmentDetails.NAME);
    }

    /**
     * The tests treat the first option record as the only one. Its title holds the day or night
     * mode, its content holds the font and its sub column holds the font size, as the asserts
     * below read them.
     */
    HashMap<String, String> option() {
        return records(Globals.DB_RECORD_TYPE_OPTION).get(0);
    }

    /**
     * Pages are stored 1-based as text. Tab "2" shows paginationContent index 1 and stores "2".
     */
    String lastReadPage() {
        return records(Globals.DB_RECORD_TYPE_LAST_READ).get(0).get(Globals.DB_COL_EXTRA_3);
    }

    /** Opens the reading screen's option menu and taps the option with this label. */
    void option(String label) {
        click(text(glyph(Globals.FONT_CHAR_RIGHT_MENU)));
        open(label);
    }

    /** Whether the option menu, opened and closed again, offers this label. */
    boolean offers(String label) {
        click(text(glyph(Globals.FONT_CHAR_RIGHT_MENU)));
        boolean shown = shown(label);
        // The second tap closes the menu again, so the next option() call opens it from a closed
        // state instead of toggling it shut.
        click(text(glyph(Globals.FONT_CHAR_RIGHT_MENU)));
        return shown;
    }

    /**
     * Touch events run down, then move through the midpoint, then up, 20 ms apart at y 40. A
     * leftward drag such as 300 to 20 turns to the next page, and a rightward drag such as 20 to
     * 300 turns to the previous one. settle() lets the page change apply before the caller
     * asserts.
     */
    void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 40, 0));
        settle();
    }

    @Test
    public void frontPageShowsTheStoryAndMovesAlongAndAcrossStreams() {
        startOnShelf();
        open("Fables");
        open("The Lion and the Mouse");
        assertEquals(FragmentFrontPage.NAME, top());
        assertTrue(shown("THE LION AND THE MOUSE"));
        assertTrue(shown("A small friend repays a great kindness."));
        assertTrue(shown("Fables"));
        assertTrue(shown("Read"));
        assertTrue(shown("Watch The Lion and the Mouse"));
        FragmentFrontPage front = (FragmentFrontPage) activity.fragMgr.findFragmentByTag(FragmentFrontPage.NAME);
        // The page count on the front page must equal the size of that fragment's own pagination.
        assertTrue(shown(front.paginationContent.size() + " Pages"));
        // Opening a front page already writes a last-read record holding the server ids of the
        // stream (200) and the item (2003), before Read is tapped.
        HashMap<String, String> lastRead = records(Globals.DB_RECORD_TYPE_LAST_READ).get(0);
        assertEquals("200", lastRead.get(Globals.DB_COL_EXTRA_1));
        assertEquals("2003", lastRead.get(Globals.DB_COL_EXTRA_2));

        // Past the stream's last item comes the next stream's first, over that stream's list.
        click(text(glyph(Globals.FONT_CHAR_RIGHT_DOUBLE)));
        assertTrue(shown("STONE SOUP"));
        // After the crossing, the list under the front page belongs to stream 300, and the back
        // stack still holds three entries.
        assertEquals(3, activity.fragMgr.getBackStackEntryCount());
        assertEquals("300", ((FragmentList) activity.fragMgr.findFragmentByTag(FragmentList.NAME)).idStream);
        click(text(glyph(Globals.FONT_CHAR_RIGHT_DOUBLE)));
        assertTrue(shown("THE ELVES AND THE SHOEMAKER"));
        // The order runs Fables, then Folk Tales. From The Elves and the Shoemaker, two steps left
        // pass Stone Soup and return across the stream border to The Lion and the Mouse. Two more
        // steps reach The Tortoise and the Hare.
        click(text(glyph(Globals.FONT_CHAR_LEFT_DOUBLE)));
        click(text(glyph(Globals.FONT_CHAR_LEFT_DOUBLE)));
        assertTrue(shown("THE LION AND THE MOUSE"));
        click(text(glyph(Globals.FONT_CHAR_LEFT_DOUBLE)));
        click(text(glyph(Globals.FONT_CHAR_LEFT_DOUBLE)));
        assertTrue(shown("THE TORTOISE AND THE HARE"));
        // Nothing comes before the first story stream's first item.
        assertFalse(shown(glyph(Globals.FONT_CHAR_LEFT_DOUBLE)));
    }

    @Test
    public void frontPageHidesTheArrowsToAStreamWithoutStories() {
        // Folk Tales has no stories stored: nothing follows the last fable.
        HashMap<String, String> items = new HashMap<>();
        // The map acts as a match: every item record whose foreign key is the local _id of the
        // Folk Tales stream, looked up by its server id 300.
        items.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
        items.put(Globals.DB_COL_FOREIGN_KEY, records(Globals.DB_RECORD_TYPE_STREAM, Globals.DB_COL_SRV_ID, "300").get(0).get(Globals.DB_COL_ID));
        db().deleteRecord(items);
        startOnShelf();
        open("Fables");
        open("The Lion and the Mouse");
        assertTrue(shown("THE LION AND THE MOUSE"));
        assertTrue(shown(glyph(Globals.FONT_CHAR_LEFT_DOUBLE)));
        assertFalse(shown(glyph(Globals.FONT_CHAR_RIGHT_DOUBLE)));
        // Two backs return from the front page, through the list, to the shelf, so the next
        // startOnShelf builds fresh fragments.
        activity.onBackPressed();
        settle();
        activity.onBackPressed();
        settle();

        // The fables move to Folk Tales, and Fables is left without stories: nothing comes first.
        HashMap<String, String> moved = new HashMap<>();
        // The Folk Tales _id is copied into the new values before items is pointed at Fables
        // below.
        moved.put(Globals.DB_COL_FOREIGN_KEY, items.get(Globals.DB_COL_FOREIGN_KEY));
        items.put(Globals.DB_COL_FOREIGN_KEY, records(Globals.DB_RECORD_TYPE_STREAM, Globals.DB_COL_SRV_ID, "200").get(0).get(Globals.DB_COL_ID));
        // Values come first and the match second: items keyed to Fables are given the Folk Tales
        // key. Folk Tales then holds the stories, and Fables holds none.
        db().updateRecord(moved, items);
        startOnShelf();
        open("Folk Tales");
        open("The Tortoise and the Hare");
        assertTrue(shown("THE TORTOISE AND THE HARE"));
        // Fables now comes first but is empty, so the first story has no left arrow even though it
        // belongs to the second stream.
        assertFalse(shown(glyph(Globals.FONT_CHAR_LEFT_DOUBLE)));
        assertTrue(shown(glyph(Globals.FONT_CHAR_RIGHT_DOUBLE)));
    }

    @Test
    public void readingTurnsPagesByTabsAndArrowsAndKeepsTheLastPage() {
        FragmentDetails details = openStory("Fables", "The Tortoise and the Hare");
        int pages = details.paginationContent.size();
        // At least three pages are needed so that the arrow step from page 2 has a page 3 to
        // reach.
        assertTrue(pages >= 3);
        assertEquals(details.paginationContent.get(0), details.tvContent.getText().toString());

        // Each page change rewrites the stored page, in both directions.
        click(text("2"));
        assertEquals(details.paginationContent.get(1), details.tvContent.getText().toString());
        assertEquals("2", lastReadPage());
        click(text(glyph(Globals.FONT_CHAR_RIGHT)));
        assertEquals(details.paginationContent.get(2), details.tvContent.getText().toString());
        assertEquals("3", lastReadPage());
        click(text(glyph(Globals.FONT_CHAR_LEFT)));
        assertEquals(details.paginationContent.get(1), details.tvContent.getText().toString());
        assertEquals("2", lastReadPage());
    }

    @Test
    public void swipesTurnToTheNextAndPreviousPage() {
        FragmentDetails details = openStory("Folk Tales", "Stone Soup");
        swipe(details.tvContent, 300, 20);
        assertEquals(details.paginationContent.get(1), details.tvContent.getText().toString());
        swipe(details.tvContent, 20, 300);
        assertEquals(details.paginationContent.get(0), details.tvContent.getText().toString());
        // Nothing before the first page
        swipe(details.tvContent, 20, 300);
        assertEquals(details.paginationContent.get(0), details.tvContent.getText().toString());
    }

    @Test
    public void pagesBreakAtWhitespaceAndAgreeOnEveryScreen() {
        FragmentDetails details = openStory("Folk Tales", "The Three Wishes");
        // The stored content uses "<br />" for line breaks. After these become newlines, the
        // joined pages must equal it exactly, so pagination neither drops nor adds characters.
        String content = records(Globals.DB_RECORD_TYPE_ITEM, Globals.DB_COL_SRV_ID, "3003").get(0)
                .get(Globals.DB_COL_CONTENT).replace("<br />", "\n");
        assertEquals(content, String.join("", details.paginationContent));
        int pages = details.paginationContent.size();
        for (int i = 0; i < pages; i++) {
            String page = details.paginationContent.get(i);
            assertFalse(page.isEmpty());
            // Every page except the last is at least one block long and ends in whitespace, so
            // cuts fall just after whitespace, never inside a word. The last page may be shorter.
            if (i < pages - 1) {
                assertTrue(page.length() >= Globals.PAGINATION_BLOCK_SIZE);
                assertTrue(Character.isWhitespace(page.charAt(page.length() - 1)));
            }
        }
        // The number tabs, the front page and the list count the same pages.
        assertTrue(shown(String.valueOf(pages)));
        assertFalse(shown(String.valueOf(pages + 1)));
        activity.onBackPressed();
        settle();
        assertTrue(shown(pages + " Pages"));
        activity.onBackPressed();
        settle();
        // The list row, found as the title's grandparent, carries exactly one "N Pg." label with
        // the same count.
        assertTrue(texts((View) text("The Three Wishes").getParent().getParent(), pages + " Pg.").size() == 1);

        // A text of exactly one block is one page, and a text without whitespace is never cut.
        details.paginationContent.clear();
        // "word " is five characters long. With a block size of 1000, for instance, 200 repeats
        // make exactly 1000 characters, which stays a single page.
        details.paginate("word ".repeat(Globals.PAGINATION_BLOCK_SIZE / 5));
        assertEquals(1, details.paginationContent.size());
        details.paginationContent.clear();
        // Two blocks of characters with no whitespace have no place to cut, so they stay one page.
        details.paginate("x".repeat(Globals.PAGINATION_BLOCK_SIZE * 2));
        assertEquals(1, details.paginationContent.size());
    }

    @Test
    public void bookmarksAreAddedOpenedAndDeleted() {
        FragmentDetails details = openStory("Fables", "The Fox and the Grapes");
        // The first bookmark is set on page 1. The tab then moves to page 2, where the second
        // bookmark is set, and the toast is checked after that one.
        option("Add Bookmark");
        click(text("2"));
        option("Add Bookmark");
        assertEquals("Bookmark Added", ShadowToast.getTextOfLatestToast());
        // A bookmark stores the item's server id in EXTRA_2 and the 1-based page in EXTRA_3.
        assertEquals(1, records(Globals.DB_RECORD_TYPE_BOOKMARK, Globals.DB_COL_EXTRA_2, "2002", Globals.DB_COL_EXTRA_3, "2").size());
        // Once the current page is bookmarked, the menu offers Remove in place of Add.
        assertTrue(offers("Remove Bookmark"));

        // Back to the shelf, then the title bar's right menu
        for (int i = 0; i < 3; i++) {
            activity.onBackPressed();
            settle();
        }
        click(activity.tvRight);
        click(activity.llBookmarksOption);
        assertEquals(FragmentBookMarks.NAME, top());
        assertTrue(shown("Page : 1"));
        // Opening a bookmark resumes the reading screen at its page: "Page : 2" shows index 1.
        open("Page : 2");
        assertEquals(FragmentDetails.NAME, top());
        assertEquals(details().paginationContent.get(1), details().tvContent.getText().toString());

        // Removed in the reading screen, it leaves the Bookmarks screen on the way back.
        option("Remove Bookmark");
        activity.onBackPressed();
        settle();
        activity.onBackPressed();
        settle();
        assertEquals(FragmentBookMarks.NAME, top());
        assertEquals("Bookmarks", activity.tvTitle.getText().toString());
        assertFalse(shown("Page : 2"));
        // Deleting from the Bookmarks screen asks for confirmation first. Only the positive button
        // removes the record and the row.
        click(text(glyph(Globals.FONT_CHAR_DELETE)));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirm Delete", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, records(Globals.DB_RECORD_TYPE_BOOKMARK).size());
        assertFalse(shown("Page : 1"));
    }

    /**
     * Records are written straight to the database, ahead of startOnShelf: EXTRA_1 holds the
     * stream's server id, EXTRA_2 the item's and EXTRA_3 the 1-based page, as in the app's own
     * bookmark records.
     */
    static void bookmark(String stream, String item, String page) {
        HashMap<String, String> bookmark = new HashMap<>();
        bookmark.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_BOOKMARK);
        bookmark.put(Globals.DB_COL_EXTRA_1, stream);
        bookmark.put(Globals.DB_COL_EXTRA_2, item);
        bookmark.put(Globals.DB_COL_EXTRA_3, page);
        db().insertRecord(bookmark);
    }

    @Test
    public void bookmarksSkipAStoryNoLongerStoredAndCoversLandInTheirOwnBooks() throws Exception {
        // Item 2999 is not stored, so this bookmark must be left out of the screen.
        bookmark("200", "2999", "1");
        bookmark("200", "2001", "1");
        bookmark("300", "3001", "2");
        holdDownloads();
        startOnShelf();
        // Once held, downloads queue up: the shelf queues two, one for each book cover.
        assertEquals(2, held.size());
        click(activity.tvRight);
        click(activity.llBookmarksOption);
        assertTrue(shown("The Tortoise and the Hare"));
        assertTrue(shown("Stone Soup"));
        // The two listed bookmarks each add a cover download, making four. The bookmark for item
        // 2999 adds none.
        assertEquals(4, held.size());

        // Deleted while the covers download: the cover of the deleted book lands in no other.
        click(texts((View) text("The Tortoise and the Hare").getParent(), glyph(Globals.FONT_CHAR_DELETE)).get(0));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(shown("The Tortoise and the Hare"));
        // The delete redraws the list, which queues one more cover download.
        assertEquals(5, held.size());
        // After the redraw, Stone Soup's cover sits in slot IMG_PREFIX + 1.
        ImageView cover = ((View) text("Stone Soup").getParent()).findViewById(FragmentBookMarks.IMG_PREFIX + 1);
        // The four downloads queued before the delete must leave the cover empty. Only the
        // download queued by the redraw fills it.
        runHeld(4);
        assertNull(cover.getDrawable());
        runHeld(1);
        assertNotNull(cover.getDrawable());
    }

    @Test
    public void nightModeAndDayModeAreStoredAndRedrawn() {
        startOnShelf();
        open("Fables");
        FragmentList list = (FragmentList) activity.fragMgr.findFragmentByTag(FragmentList.NAME);
        // The mode can also be switched from a stream list, not only from the reading screen.
        option("Night Mode");
        // The mode is kept in the option record's title column. The list redraws at once with a
        // black background and white titles.
        assertEquals(Globals.OPT_LIGHT, option().get(Globals.DB_COL_TITLE));
        assertEquals(Color.BLACK, ((ColorDrawable) list.rlParent.getBackground()).getColor());
        assertEquals(Color.WHITE, text("The Fox and the Grapes").getCurrentTextColor());

        // The reading screen follows the stored option, and switches it back.
        open("The Fox and the Grapes");
        open("Read");
        // A reading screen opened afterwards takes its colours from the stored option.
        assertEquals(Color.BLACK, ((ColorDrawable) details().rlParent.getBackground()).getColor());
        option("Day Mode");
        assertEquals(Globals.OPT_DARK, option().get(Globals.DB_COL_TITLE));
        assertEquals(Color.WHITE, ((ColorDrawable) details().rlParent.getBackground()).getColor());
        assertTrue(offers("Night Mode"));
    }

    @Test
    public void fontAndFontSizeAreChosenStoredAndShown() {
        openStory("Fables", "The Tortoise and the Hare");
        // The menu label shows the current font in parentheses, Cairo before any choice.
        option("Font\n(Cairo)");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.font_3)).setChecked(true);
        dialog.findViewById(R.id.but_submit).performClick();
        settle();
        assertEquals("2", option().get(Globals.DB_COL_CONTENT));
        assertTrue(offers("Font\n(Neuton)"));

        // Back keeps the stored font.
        option("Font\n(Neuton)");
        // The dialog reopens with the stored font already checked.
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) dialog.findViewById(R.id.font_3)).isChecked());
        ((RadioButton) dialog.findViewById(R.id.font_7)).setChecked(true);
        // Back closes the dialog without storing the font_7 choice.
        dialog.findViewById(R.id.but_back).performClick();
        settle();
        assertEquals("2", option().get(Globals.DB_COL_CONTENT));

        // A new size keeps the chosen font.
        Typeface neuton = details().tvContent.getTypeface();
        float small = details().tvContent.getTextSize();
        option("Font Size\n(small)");
        dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.font_size_3)).setChecked(true);
        // Submitting with font_size_3 checked stores "2" in the sub column, and the label changes
        // from small to large.
        dialog.findViewById(R.id.but_submit).performClick();
        settle();
        assertEquals("2", option().get(Globals.DB_COL_SUB));
        assertTrue(offers("Font Size\n(large)"));
        assertSame(neuton, details().tvContent.getTypeface());
        // The two sizes must differ by more than 0.01.
        assertNotEquals(small, details().tvContent.getTextSize(), 0.01f);
    }
}
