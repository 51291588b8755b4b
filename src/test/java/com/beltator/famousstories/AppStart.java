/*
 * Starts the app without the first-run record that startOnShelf inserts. It then prints the title
 * bar, the back stack entry names from the bottom up, the titles on the shelf and the two bottom
 * tab labels.
 */
package com.beltator.famousstories;

import android.widget.TextView;

import com.beltator.famousstories.fragments.FragmentCategories;
import com.beltator.famousstories.ui.TextViewOutline;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command, not part of the test run: starts the app as the manifest does, with
 * the content server stand-in, and prints what the first screen shows.
 */
public class AppStart extends AppTestBase {

    @Test
    public void printFirstScreen() {
        start();
        List<String> screens = new ArrayList<>(), books = new ArrayList<>();
        for (int i = 0; i < activity.fragMgr.getBackStackEntryCount(); i++) {
            screens.add(activity.fragMgr.getBackStackEntryAt(i).getName());
        }
        // Only TextViewOutline views under the categories fragment count as book titles. A null
        // text makes texts return every shown TextView, so the filter here picks out the books.
        for (TextView tv : texts(activity.fragMgr.findFragmentByTag(FragmentCategories.NAME).getView(), null)) {
            if (tv instanceof TextViewOutline) books.add(tv.getText().toString());
        }
        System.out.println("Title bar: " + activity.tvTitle.getText());
        System.out.println("Screens:   " + String.join(" > ", screens));
        System.out.println("Shelf:     " + String.join(" | ", books));
        System.out.println("Tabs:      " + activity.tvBotLeft.getText() + " | " + activity.tvBotRight.getText());
    }
}
