/*
 * Gives every app test the same setup and helpers. Before each test it starts the Python content
 * server once, points the app's URLs at it and zeroes the interstitial counter. It then builds
 * MainActivity under Robolectric and drives it: it runs the main looper, finds shown text views,
 * taps them and reads the fragment back stack. Tests that call holdDownloads capture AsyncTasks in
 * held and run them later, one at a time, so they can check the order of results.
 */
package com.beltator.famousstories;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltator.famousstories.activities.MainActivity;
import com.beltator.famousstories.db.DbConnection;
import com.beltator.famousstories.globals.Globals;
import com.beltator.famousstories.globals.ZCApplication;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts the app as the manifest does (ZCApplication, then MainActivity) under Robolectric, against
 * the content server stand-in of stubs/, and reads what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBackPressActivity.class)
public abstract class AppTestBase {

    /**
     * Zero until pointAtServer first starts the server. Later tests in the same class space see a
     * nonzero port and reuse that server.
     */
    protected static int port;

    /**
     * Set only by start(). Helpers that read the screen assume start or startOnShelf ran first.
     */
    protected MainActivity activity;

    /** Starts stubs/content_server/server.py on a free port, with extra arguments; stopped at exit. */
    public static synchronized int startServer(String... extra) throws Exception {
        // Port 0 lets the script pick a free port, and the caller's extra arguments are appended
        // after it.
        List<String> command = new ArrayList<>(List.of("python3", "stubs/content_server/server.py", "--port", "0"));
        command.addAll(List.of(extra));
        // Stderr is discarded, so the script never blocks on a full pipe that nobody reads.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // The server process is only killed when the JVM exits, so one server can serve every test
        // in the run.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Blocks until the server writes its first line to stdout. If the stream closes first,
        // line is null and the next step throws.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        // Takes the text after the last space as the port: a first line ending in " 45123" yields
        // 45123.
        return Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
    }

    /** Points the app's three server addresses at the server on this port. */
    public static void useServer(int port) {
        Globals.API_STREAMS_SEARCH = "http://localhost:" + port + "/api/streams/search";
        Globals.API_NEW_STREAMS = "http://localhost:" + port + "/api/streams/new";
        Globals.UPLOADS = "http://localhost:" + port + "/uploads";
    }

    @Before
    public void pointAtServer() throws Exception {
        if (port == 0) {
            port = startServer();
        }
        useServer(port);
        // The interstitial counter is a static field, so without this reset it would carry over
        // between tests that count exact events.
        Globals.INTERSTITIAL_CLICKS = 0;
    }

    protected MainActivity start() {
        // setup() takes the activity through create, start, resume and visible. settle then lets
        // its background loads post their results.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Starts the app as a user who has seen the first-run Table of Contents. */
    protected MainActivity startOnShelf() {
        HashMap<String, String> indexFirst = new HashMap<>();
        // With this record present, the app treats the Table of Contents as already seen and opens
        // on the shelf.
        indexFirst.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_INDEX_FIRST);
        db().insertRecord(indexFirst);
        return start();
    }

    protected static DbConnection db() {
        return ((ZCApplication) RuntimeEnvironment.getApplication()).conn;
    }

    /** The records of this type whose other columns match the key, value pairs given. */
    protected static ArrayList<HashMap<String, String>> records(String type, String... pairs) {
        HashMap<String, String> where = new HashMap<>();
        where.put(Globals.DB_COL_TYPE, type);
        // Pairs are read as key, value. An odd count throws when pairs[i + 1] runs past the end. A
        // pair keyed by the type column replaces the type argument.
        for (int i = 0; i < pairs.length; i += 2) where.put(pairs[i], pairs[i + 1]);
        return db().retrieveRecords(where);
    }

    /** Runs the main thread's queue, and its clock, while worker threads and AsyncTasks post to it. */
    protected void settle() {
        // Eight rounds give about 160 ms of looper clock and 160 ms of real time. The real sleeps
        // let worker threads finish and post before the next idle runs their callbacks.
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Gives up after 200 rounds, that is about 4 s of looper clock and 5 s of real sleep. The
        // condition is checked right after each idle.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) return;
            Thread.sleep(25);
        }
        fail("timed out waiting for " + what);
    }

    protected void click(View view) {
        // performClick returns false when the view has no click listener, so a tap on a dead view
        // fails the test here.
        assertTrue("clickable " + view, view.performClick());
        settle();
    }

    /** Every shown TextView under root whose text is text. */
    protected static List<TextView> texts(View root, String text) {
        List<TextView> found = new ArrayList<>();
        collect(root, text, found);
        return found;
    }

    static void collect(View view, String text, List<TextView> found) {
        // A view that is INVISIBLE or GONE hides its whole subtree. The visibility of ancestors
        // above root is not checked.
        if (view.getVisibility() != View.VISIBLE) return;
        // A null text matches every TextView, and that includes subclasses such as buttons and
        // edit fields.
        if (view instanceof TextView && (text == null || text.equals(((TextView) view).getText().toString()))) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    protected TextView text(String text) {
        List<TextView> found = texts(activity.getWindow().getDecorView(), text);
        assertTrue("shown: " + text, found.size() > 0);
        // The walk is depth-first with children in order, so the last match is the latest in
        // drawing order. For example, a screen added over the shelf wins over the shelf's copy of
        // the same title.
        return found.get(found.size() - 1);
    }

    protected boolean shown(String text) {
        return texts(activity.getWindow().getDecorView(), text).size() > 0;
    }

    protected String top() {
        // Reads the name of the last back stack entry, so it assumes at least one entry exists.
        return activity.fragMgr.getBackStackEntryAt(activity.fragMgr.getBackStackEntryCount() - 1).getName();
    }

    /** Taps the book, row or option that holds this text. */
    protected void open(String text) {
        // Walks up from the text to the nearest ancestor with a click listener, because rows and
        // books take the tap on their container.
        View view = text(text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        click(view);
    }

    /** The picture downloads (AsyncTasks) started since holdDownloads, not yet run. */
    protected final List<Runnable> held = new ArrayList<>();

    protected void holdDownloads() {
        // From here on, AsyncTasks go into held instead of running. The test decides when and in
        // what order they run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
    }

    /** Runs the first count held downloads, each on its own thread, then shows their results. */
    protected void runHeld(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            // remove(0) runs downloads in the order they were started. Asking for more than held
            // contains throws.
            Thread thread = new Thread(held.remove(0));
            thread.start();
            // join makes the downloads run one after another. The final settle then delivers their
            // results posted to the main thread.
            thread.join();
        }
        settle();
    }

    protected File storage(String name) {
        // The name is appended to STORAGE_PATH as is, with no separator added.
        return new File(Globals.STORAGE_PATH + name);
    }
}
