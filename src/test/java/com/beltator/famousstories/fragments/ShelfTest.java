/*
 * Robolectric tests of app start and the shelf of story books, run against the activity and the
 * local server from AppTestBase. They cover several cases: the table of contents that covers the
 * shelf on the first start only, and rebuilding the back stack to resume the last story at its
 * stored page. They also cover the list of other apps that served project data yields for today's
 * date, and cover pictures that are downloaded, saved to storage, read back when the server is
 * away and downloaded again when the saved file is broken. Records and files are prepared before
 * startOnShelf, and waitFor polls for work that completes asynchronously.
 */
package com.beltator.famousstories.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltator.famousstories.AppTestBase;
import com.beltator.famousstories.globals.Globals;
import com.beltator.famousstories.ui.TextViewOutline;
import com.beltator.famousstories.util.ZonConApp;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class ShelfTest extends AppTestBase {

    View shelf() {
        return activity.fragMgr.findFragmentByTag(FragmentCategories.NAME).getView();
    }

    /**
     * The shelf's book titles are drawn with TextViewOutline, so other text views on the shelf,
     * such as labels, are skipped.
     */
    List<String> books() {
        List<String> titles = new ArrayList<>();
        for (TextView tv : texts(shelf(), null)) {
            if (tv instanceof TextViewOutline) titles.add(tv.getText().toString());
        }
        return titles;
    }

    @Test
    public void startShowsShelfAndTabsWithTheIndexOverItOnFirstRun() {
        start();
        // One book per story stream; the terms stream is left off, Youtube and Wallpapers are tabs.
        assertEquals(List.of("Fables", "Folk Tales"), books());
        // getLocationOnScreen fills x into index 0 and y into index 1.
        int[] fables = new int[2], folkTales = new int[2];
        shelf().findViewById(FragmentCategories.IMG_PREFIX + 1).getLocationOnScreen(fables);
        shelf().findViewById(FragmentCategories.IMG_PREFIX + 2).getLocationOnScreen(folkTales);
        assertTrue("the first stream's book lies left", fables[0] < folkTales[0]);
        // On the first start, the table of contents opens over the shelf. Back then reveals the
        // shelf with its title and bottom tabs.
        assertEquals(FragmentIndex.NAME, top());
        assertEquals("Table of Contents", activity.tvTitle.getText().toString());

        activity.onBackPressed();
        settle();
        assertEquals(FragmentCategories.NAME, top());
        assertEquals("Stories", activity.tvTitle.getText().toString());
        assertEquals(View.VISIBLE, activity.llBotTabs.getVisibility());
        assertEquals("Youtube Videos", activity.tvBotLeft.getText().toString());
        assertEquals("Wallpapers", activity.tvBotRight.getText().toString());

        // The index opens on the first start only.
        start();
        assertEquals(FragmentCategories.NAME, top());
    }

    @Test
    public void startResumesTheLastStoryAtItsPage() {
        // The test writes a last-read record for stream 300, item 3002, page "2" before start.
        HashMap<String, String> lastRead = new HashMap<>();
        lastRead.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_LAST_READ);
        lastRead.put(Globals.DB_COL_EXTRA_1, "300");
        lastRead.put(Globals.DB_COL_EXTRA_2, "3002");
        lastRead.put(Globals.DB_COL_EXTRA_3, "2");
        db().insertRecord(lastRead);
        startOnShelf();

        // Resuming rebuilds the path as if it had been walked: the list at entry 1 and the front
        // page at entry 2. The reading screen opens on index 1 because page "2" is 1-based.
        assertEquals(4, activity.fragMgr.getBackStackEntryCount());
        assertEquals(FragmentList.NAME, activity.fragMgr.getBackStackEntryAt(1).getName());
        assertEquals(FragmentFrontPage.NAME, activity.fragMgr.getBackStackEntryAt(2).getName());
        FragmentDetails details = (FragmentDetails) activity.fragMgr.findFragmentByTag(FragmentDetails.NAME);
        assertEquals("THE ELVES AND THE SHOEMAKER", text("THE ELVES AND THE SHOEMAKER").getText().toString());
        assertEquals(details.paginationContent.get(1), details.tvContent.getText().toString());

        // A stored page past the end, as after the story became shorter, still opens the story.
        int pages = details.paginationContent.size();
        HashMap<String, String> page = new HashMap<>();
        page.put(Globals.DB_COL_EXTRA_3, String.valueOf(pages + 1));
        // Without EXTRA_3, the match still finds the record whatever page it holds, so the page
        // can be overwritten.
        lastRead.remove(Globals.DB_COL_EXTRA_3);
        db().updateRecord(page, lastRead);
        startOnShelf();
        FragmentDetails resumed = (FragmentDetails) activity.fragMgr.findFragmentByTag(FragmentDetails.NAME);
        // One step left from where the story reopens must show the last page, at index pages - 1.
        click(text(String.valueOf(Globals.FONT_CHAR_LEFT)));
        assertEquals(resumed.paginationContent.get(pages - 1), resumed.tvContent.getText().toString());
    }

    @Test
    public void otherAppsAreListedByTheirDateRangesButNeverThisApp() throws Exception {
        // Date ranges are written as dd/MM-dd/MM. For example, on 15 March, day is "15/03" and
        // outside is "01/03-14/03", which ends yesterday. twoMonths is "15/03-01/04". first =
        // min(max(2, 1), 10) = 2, so threeMonths is "01/02-31/04". yearEnd is "01/12-31/03", which
        // runs across the new year.
        Calendar today = Calendar.getInstance();
        int d = today.get(Calendar.DAY_OF_MONTH), m = today.get(Calendar.MONTH) + 1;
        String day = String.format("%02d/%02d", d, m);
        // On the 1st there is no yesterday in this month, so the range moves to the 2nd and 3rd,
        // which lie after today.
        String outside = d > 1 ? String.format("01/%02d-%02d/%02d", m, d - 1, m) : String.format("02/%02d-03/%02d", m, m);
        // In December, m + 1 would be 13, so the range runs from 1 November up to today instead.
        String twoMonths = m < 12 ? String.format("%s-01/%02d", day, m + 1) : String.format("01/11-%s", day);
        // Clamping first to between 1 and 10 keeps first + 2 at 12 or below while the range still
        // covers m: in January it is 1 to 3, in December 10 to 12.
        int first = Math.min(Math.max(m - 1, 1), 10);
        String threeMonths = String.format("01/%02d-31/%02d", first, first + 2);
        // From July on, the range starts in this month and ends on 28 January. Before July it
        // starts on 1 December and ends in this month. Either way it wraps across the new year and
        // contains today.
        String yearEnd = m >= 7 ? String.format("01/%02d-28/01", m) : String.format("01/12-31/%02d", m);
        File projects = File.createTempFile("projects", ".json");
        // The projects data holds one stream of apps with server id 9 and one other stream. Every
        // app except the last is keyed to the first stream, whose _id is 1. The last app is
        // re-keyed to stream 17 and loses the trailing comma, so it closes the array.
        Files.writeString(projects.toPath(), "[{\"_id\":\"1\",\"type\":\"stream\",\"srv_id\":\"9\",\"name\":\"Beltator Apps\"},"
                + app(2, "Inside", day + "-" + day, "inside", "riddles")
                + app(5, "Outside", outside, "outside", "poems")
                + app(8, "Two months", twoMonths, "two", "songs")
                + app(11, "Uneven", day + "-" + day + ";" + day + "-" + day, "one", "games")
                + app(21, "Three months", threeMonths, "three", "tales")
                + app(24, "Year end", yearEnd, "winter", "carols")
                + app(14, "This app", day + "-" + day, "self", "famousstories")
                + "{\"_id\":\"17\",\"type\":\"stream\",\"srv_id\":\"10\",\"name\":\"Others\"},"
                + app(18, "Not listed", "", "", "other").replaceAll(",$", "").replace("\"foreign_key\": \"1\"", "\"foreign_key\": \"17\"") + "]");
        useServer(startServer("--projects", projects.getPath()));

        startOnShelf();
        // The list of apps fills asynchronously after start, so the test polls until all 14
        // entries are there.
        waitFor("the other apps", () -> activity.zcList.size() >= 14);
        settle();

        HashMap<String, Integer> count = new HashMap<>();
        HashMap<String, String> extra2 = new HashMap<>();
        // Each app is counted by name, and the last extra2 seen for it is kept.
        for (ZonConApp app : activity.zcList) {
            count.merge(app.name, 1, Integer::sum);
            extra2.put(app.name, app.extra2);
        }
        // Apps whose range contains today appear three times and carry their extra_2. Outside, and
        // Uneven with its two ranges, appear once with a null extra2. The app whose package is
        // famousstories, and the app in the other stream, are never listed.
        assertEquals(Integer.valueOf(3), count.get("Inside"));
        assertEquals("inside", extra2.get("Inside"));
        assertEquals(Integer.valueOf(1), count.get("Outside"));
        assertNull(extra2.get("Outside"));
        assertEquals(Integer.valueOf(3), count.get("Two months"));
        assertEquals(Integer.valueOf(3), count.get("Three months"));
        assertEquals("three", extra2.get("Three months"));
        assertEquals(Integer.valueOf(3), count.get("Year end"));
        assertEquals("winter", extra2.get("Year end"));
        assertEquals(Integer.valueOf(1), count.get("Uneven"));
        assertNull(extra2.get("Uneven"));
        assertFalse(count.containsKey("This app"));
        assertFalse(count.containsKey("Not listed"));
        assertEquals(14, activity.zcList.size());
    }

    /**
     * Each app becomes three records, each followed by a comma: the item at id, its picture at id
     * + 1 and its url at id + 2, the last two keyed to the item. Callers space the ids by three so
     * no records clash. The picture name and url carry pkg.
     */
    static String app(int id, String title, String extra1, String extra2, String pkg) {
        return String.format("{\"_id\": \"%d\", \"type\": \"item\", \"srv_id\": \"%d\", \"foreign_key\": \"1\", \"title\": \"%s\", "
                + "\"extra_1\": \"%s\", \"extra_2\": \"%s\"},"
                + "{\"_id\": \"%d\", \"type\": \"picture\", \"foreign_key\": \"%d\", \"path_proc\": \"app_%s.png\"},"
                + "{\"_id\": \"%d\", \"type\": \"url\", \"foreign_key\": \"%d\", \"url\": \"https://apps.example/com.beltator.%s\"},",
                id, id, title, extra1, extra2, id + 1, id, pkg, id + 2, id, pkg);
    }

    @Test
    public void coversAreDownloadedSavedAndReadBackAndBrokenFilesReplaced() throws Exception {
        startOnShelf();
        ImageView fables = shelf().findViewById(FragmentCategories.IMG_PREFIX + 1);
        // A cover counts as saved only once the stored file is longer than 10 bytes, and as shown
        // only once the ImageView has a drawable.
        waitFor("the downloaded cover", () -> fables.getDrawable() != null && storage("fables.png").length() > 10);
        waitFor("the second cover", () -> storage("folk_tales.png").length() > 10);

        // A file of 10 bytes or less is broken; with the server away, a saved cover is read back.
        try (FileOutputStream out = new FileOutputStream(storage("folk_tales.png"))) {
            out.write("tiny".getBytes());
        }
        int away;
        // Port 0 asks the OS for a free port. The socket closes at once, so nothing listens there
        // and the server counts as away.
        try (ServerSocket socket = new ServerSocket(0)) {
            away = socket.getLocalPort();
        }
        useServer(away);
        startOnShelf();
        // With the server away, the Fables cover is read back from its saved file. The broken Folk
        // Tales file is deleted, and its slot stays empty.
        assertTrue(((ImageView) shelf().findViewById(FragmentCategories.IMG_PREFIX + 1)).getDrawable() != null);
        assertFalse(storage("folk_tales.png").exists());
        assertNull(((ImageView) shelf().findViewById(FragmentCategories.IMG_PREFIX + 2)).getDrawable());

        // Once the real server is back, the next start downloads the deleted cover again.
        useServer(port);
        startOnShelf();
        ImageView folk = shelf().findViewById(FragmentCategories.IMG_PREFIX + 2);
        waitFor("the replaced cover", () -> folk.getDrawable() != null && storage("folk_tales.png").length() > 10);
    }
}
