/*
 * Checks DbConnection against the application's database. Creating the database loads content.json
 * exactly once, and a second connection adds no rows. Where maps match rows only when every given
 * column matches. Update and delete affect every matching row and return how many they changed.
 */
package com.beltator.famousstories.db;

import static org.junit.Assert.assertEquals;

import com.beltator.famousstories.globals.Globals;
import com.beltator.famousstories.globals.ZCApplication;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbConnectionTest {

    /**
     * Each Robolectric test gets a new application and so a new database. The row counts below
     * depend on that.
     */
    DbConnection db = ((ZCApplication) RuntimeEnvironment.getApplication()).conn;

    /**
     * Turns key, value arguments into a map. An odd count throws on the missing value.
     */
    static HashMap<String, String> map(String... pairs) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    @Test
    public void contentIsLoadedOnceWhenTheDatabaseIsCreated() throws Exception {
        // The number of entries in the shipped asset is the expected number of rows right after
        // creation.
        int shipped = new JSONArray(new String(Files.readAllBytes(Paths.get("src/main/assets/content.json")),
                StandardCharsets.UTF_8)).length();
        assertEquals(shipped, db.retrieveRecords(new HashMap<>()).size());

        // A second connection to the same database must find it already created and not load the
        // content again.
        DbConnection again = new DbConnection(RuntimeEnvironment.getApplication());
        again.open();
        assertEquals(shipped, again.retrieveRecords(new HashMap<>()).size());

        // In id order, the terms stream first
        List<String> names = new ArrayList<>();
        for (HashMap<String, String> stream : db.retrieveRecords(map(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM))) {
            names.add(stream.get(Globals.DB_COL_NAME));
        }
        assertEquals(List.of("Terms", "Fables", "Folk Tales", "Youtube Videos", "Wallpapers"), names);
    }

    @Test
    public void whereMapsMatchEveryColumnAndUpdatesAndDeletesTakeEveryMatch() {
        // Short aliases for the type column and the two extra columns used here as item and page.
        String type = Globals.DB_COL_TYPE, item = Globals.DB_COL_EXTRA_2, page = Globals.DB_COL_EXTRA_3;
        db.insertRecord(map(type, "bookmark", item, "a", page, "1"));
        db.insertRecord(map(type, "bookmark", item, "a", page, "2"));
        db.insertRecord(map(type, "bookmark", item, "b", page, "1"));
        // all counts the shipped rows plus the three bookmarks, so the delete check below can
        // subtract exactly two.
        int all = db.retrieveRecords(new HashMap<>()).size();

        assertEquals(2, db.retrieveRecords(map(type, "bookmark", item, "a")).size());
        assertEquals(1, db.retrieveRecords(map(type, "bookmark", item, "a", page, "2")).size());
        assertEquals(0, db.retrieveRecords(map(type, "option", item, "a")).size());
        // An unset column reads ""
        assertEquals("", db.retrieveRecords(map(item, "b")).get(0).get(Globals.DB_COL_TITLE));

        // Only the two rows with item "a" change, and the count returned is 2. Row "b" keeps page
        // "1", as the next checks confirm.
        assertEquals(2, db.updateRecord(map(page, "9"), map(item, "a")));
        assertEquals(2, db.retrieveRecords(map(item, "a", page, "9")).size());
        assertEquals("1", db.retrieveRecords(map(item, "b")).get(0).get(page));

        // Deleting by item alone removes both "a" rows whatever their page, which leaves all - 2
        // rows.
        assertEquals(2, db.deleteRecord(map(item, "a")));
        assertEquals(all - 2, db.retrieveRecords(new HashMap<>()).size());
        assertEquals(1, db.retrieveRecords(map(item, "b")).size());
    }
}
