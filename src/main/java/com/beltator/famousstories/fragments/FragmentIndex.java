/*
 * Builds a table of contents of streams and their items from the activity's database, then opens a
 * stream list or an item's front page when the user taps an entry. onCreateView runs a fixed
 * sequence that ends in loadLocal. loadLocal makes sure a first-index marker record exists, reads
 * the light option and starts a background thread that runs run(). run() fills indexData with one
 * record per shown stream, each holding its items, and then messages handlerDisplay.
 * handlerDisplay rebuilds the rows on the handler's thread and wires up the collapse toggles and
 * taps. indexData and light are shared between the two threads, and the handler reads them only
 * after run() has sent its message.
 */
package com.beltator.famousstories.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beltator.famousstories.R;
import com.beltator.famousstories.activities.MainActivity;
import com.beltator.famousstories.globals.Globals;
import com.beltator.famousstories.globals.ZCActivityLifecycle;
import com.beltator.famousstories.globals.ZCRunnable;
import com.beltator.famousstories.util.MLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The fragment is also the Runnable for its own load thread, and run() tells the work apart by the
 * current thread's name.
 */
public class FragmentIndex extends Fragment implements ZCActivityLifecycle,
        ZCRunnable {
    View v;
    MainActivity activity;

    LinearLayout llContainer;
    LinearLayout llTextContainer;

    ScrollView sv;
    int cellWidth, cellHeight, factor, ivSpace;
    public int RECORD_SIZE;
    public static String NAME = "index";

    /**
     * Written by the load thread and read by handlerDisplay; each entry is a stream whose subItems
     * hold that stream's items in database order.
     */
    ArrayList<IndexRecord> indexData;

    public static int IMG_PREFIX = 3000;
    public static int ZC_IMG_PREFIX = 4000;
    Boolean RUN_FLAG = false;

    public int START = 0;
    public int BLOCK_SIZE = 15;
    /**
     * True when the first option record's title equals OPT_LIGHT; it selects a black background
     * with white text, and otherwise white with black.
     */
    public Boolean light = false;
    public String idStream;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // storeContext must come before the other steps, because it sets activity and a fresh
        // indexData that loadLocal and the load thread use, and storeUIHandles needs v to be
        // inflated first.
        v = inflater.inflate(R.layout.fragment_index, container, false);
        MLog.log("inindex");
        storeContext();
        storeUIHandles();
        assignUIListeners();
        formatUI();
        loadLocal();
        // onDetach undoes this by showing the tabs again and resetting the title to the app name
        // at nav level 0.
        activity.hideBottomTabs();
        activity.setNav(1, "Table of Contents");
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity.setNav(0, getResources().getString(R.string.app_display_name));
        activity.showBottomTabs();
    }

    Thread thLoad;
    String thNameLoad = "loadThread";

    void loadLocal() {

        activity.zc.IS_CLICKED = false;

        // Sends 1 to the activity's loading handler; the matching 0 comes at the end of
        // handlerDisplay, whether or not any rows were built.
        activity.handlerLoading.sendEmptyMessage(1);

        // Looks for a record of the index-first type, and if the lookup gives null or an empty
        // list, inserts one carrying only that type, so the marker exists after the first visit.
        HashMap<String, String> map = new HashMap<>();
        map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_INDEX_FIRST);
        ArrayList<HashMap<String, String>> records = null;
        // Each database call is guarded by a non-null, open check; with no open database nothing
        // is read or written and records stays null.
        if ((activity.dbC != null) && activity.dbC.isOpen()) {
            activity.dbC.isAvailable();
            records = activity.dbC.retrieveRecords(map);
        }
        if (records == null) {
            if ((activity.dbC != null) && activity.dbC.isOpen()) {
                activity.dbC.isAvailable();
                activity.dbC.insertRecord(map);
            }
        } else {
            if (records.size() == 0) {
                if ((activity.dbC != null) && activity.dbC.isOpen()) {
                    activity.dbC.isAvailable();
                    activity.dbC.insertRecord(map);
                }
            }
        }

        // Only the first option record's title is checked, and if there are no option records,
        // light keeps its current value (false on a fresh fragment).
        HashMap<String, String> map1 = new HashMap<>();
        map1.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_OPTION);
        ArrayList<HashMap<String, String>> recordsOptions = null;
        if ((activity.dbC != null) && activity.dbC.isOpen()) {
            activity.dbC.isAvailable();
            recordsOptions = activity.dbC.retrieveRecords(map1);
        }
        if ((recordsOptions != null) && (recordsOptions.size() > 0)) {
            map = recordsOptions.get(0);
            MLog.log("Options Title : " + map.get(Globals.DB_COL_TITLE));
            if (map.get(Globals.DB_COL_TITLE).equals(Globals.OPT_LIGHT)) {
                light = true;
            } else
                light = false;
        }

        // The name set here is what run() compares against; the thread is started only after light
        // is settled, so the handler sees the final value.
        thLoad = new Thread(FragmentIndex.this);
        thLoad.setName(thNameLoad);
        thLoad.start();

    }

    /**
     * Created without an explicit Looper, so messages are handled on the looper of the thread that
     * constructs the fragment; the load thread posts here to get back to that thread for view
     * work.
     */
    Handler handlerDisplay = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // With no index data, or once the screen is left, the existing views are left in place,
            // but the loading indicator is still dismissed at the end.
            if (indexData.size() > 0 && isAdded()) {
                // Clears earlier rows so that a repeated message does not duplicate the list.
                llContainer.removeAllViews();

                if (light) {
                    llContainer.setBackgroundColor(getResources().getColor(R.color.black));
                } else
                    llContainer.setBackgroundColor(getResources().getColor(R.color.white));

                // Header row with the fixed caption, padded by MARGIN converted to pixels on every
                // side.
                LinearLayout llRowTop = new LinearLayout(activity.context);
                LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llRowTop.setLayoutParams(lParams);
                llRowTop.setOrientation(LinearLayout.VERTICAL);
                llRowTop.setPadding(activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN));
                llContainer.addView(llRowTop);

                TextView tvTop = new TextView(activity.context);
                LinearLayout.LayoutParams lParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvTop.setLayoutParams(lParams1);
                tvTop.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Large);
                if (light)
                    tvTop.setTextColor(getResources().getColor(R.color.white));
                else
                    tvTop.setTextColor(getResources().getColor(R.color.black));
                tvTop.setTypeface(activity.tfText);
                tvTop.setText("Content in this App:");
                tvTop.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                llRowTop.addView(tvTop);

                // Each stream adds two children to llContainer: a horizontal title row and, below
                // it, a vertical container for its items.
                for (int i = 0; i < indexData.size(); i++) {
                    final IndexRecord tempStream = indexData.get(i);
                    MLog.log("Stream Index : " + i + " Stream Title : " + tempStream.title);

                    LinearLayout llStreamTitle = new LinearLayout(activity.context);
                    LinearLayout.LayoutParams lParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    llStreamTitle.setLayoutParams(lParams2);
                    llStreamTitle.setOrientation(LinearLayout.HORIZONTAL);
                    llStreamTitle.setPadding(activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN));
                    llContainer.addView(llStreamTitle);

                    final TextView tvStreamArrow = new TextView(activity.context);
                    // The arrow and the title share the row by weight, 1 to 8, so with zero base
                    // widths the arrow gets 1/9 of the row and the title 8/9.
                    LinearLayout.LayoutParams lParams3 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lParams3.weight = 1;
                    tvStreamArrow.setLayoutParams(lParams3);
                    tvStreamArrow.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                    tvStreamArrow.setTypeface(activity.tfIcomoon);
                    if (light)
                        tvStreamArrow.setTextColor(getResources().getColor(R.color.white));
                    else
                        tvStreamArrow.setTextColor(getResources().getColor(R.color.black));
                    // Item containers start visible, so every arrow starts as the up glyph.
                    tvStreamArrow.setText(String.valueOf(Globals.FONT_CHAR_UP));
                    tvStreamArrow.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    llStreamTitle.addView(tvStreamArrow);

                    TextView tvStreamTitle = new TextView(activity.context);
                    LinearLayout.LayoutParams lParams4 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lParams4.weight = 8;
                    tvStreamTitle.setLayoutParams(lParams4);
                    tvStreamTitle.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                    if (light)
                        tvStreamTitle.setTextColor(getResources().getColor(R.color.white));
                    else
                        tvStreamTitle.setTextColor(getResources().getColor(R.color.black));
                    tvStreamTitle.setTypeface(activity.tfText);
                    tvStreamTitle.setText(tempStream.title);
                    tvStreamTitle.setTypeface(tvStreamTitle.getTypeface(), Typeface.BOLD);
                    llStreamTitle.addView(tvStreamTitle);

                    final LinearLayout llStreamContainer = new LinearLayout(activity.context);
                    LinearLayout.LayoutParams lParams5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    llStreamContainer.setLayoutParams(lParams5);
                    llStreamContainer.setOrientation(LinearLayout.VERTICAL);
                    // Item rows are indented by twice the margin on the left, with no top or right
                    // padding.
                    llStreamContainer.setPadding(activity.dpToPixels(Globals.MARGIN) * 2, 0, 0, activity.dpToPixels(Globals.MARGIN));
                    llContainer.addView(llStreamContainer);

                    // Tapping the arrow toggles only this stream's item container between VISIBLE
                    // and GONE and flips the glyph to match; the final variables let the listener
                    // reach these views.
                    tvStreamArrow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (llStreamContainer.getVisibility() == View.GONE) {
                                llStreamContainer.setVisibility(View.VISIBLE);
                                tvStreamArrow.setText(String.valueOf(Globals.FONT_CHAR_UP));
                            } else {
                                llStreamContainer.setVisibility(View.GONE);
                                tvStreamArrow.setText(String.valueOf(Globals.FONT_CHAR_DOWN));
                            }
                        }
                    });

                    // Tapping the stream title opens FragmentList for this stream's server id and
                    // passes the current title text as lastTitle.
                    tvStreamTitle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            FragmentTransaction fragmentTransaction = activity.fragMgr.beginTransaction();
                            FragmentList fragment = new FragmentList();
                            fragment.idStream = tempStream.idStream;
                            fragment.lastTitle = activity.tvTitle.getText().toString();
                            // add, not replace, keeps this fragment under the new one, and the
                            // back-stack entry lets Back pop the list and return to the index.
                            fragmentTransaction.add(R.id.flMain, fragment, FragmentList.NAME).addToBackStack(FragmentList.NAME).commit();
                        }
                    });

                    // A stream with an empty subItems list still gets its title row and an empty
                    // container.
                    for (int j = 0; j < tempStream.subItems.size(); j++) {

                        final IndexRecord tempItem = tempStream.subItems.get(j);
                        MLog.log("Item Index : " + j + " Item Title : " + tempItem.title);

                        LinearLayout llItemTitle = new LinearLayout(activity.context);
                        LinearLayout.LayoutParams lParams6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        llItemTitle.setLayoutParams(lParams6);
                        llItemTitle.setOrientation(LinearLayout.HORIZONTAL);
                        llItemTitle.setPadding(activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN));
                        llStreamContainer.addView(llItemTitle);

                        TextView tvItemArrow = new TextView(activity.context);
                        LinearLayout.LayoutParams lParams7 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lParams7.weight = 1;
                        tvItemArrow.setLayoutParams(lParams7);
                        tvItemArrow.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                        if (light)
                            tvItemArrow.setTextColor(getResources().getColor(R.color.white));
                        else
                            tvItemArrow.setTextColor(getResources().getColor(R.color.black));
                        tvItemArrow.setText("\u2022");
                        tvItemArrow.setGravity(Gravity.CENTER);
                        llItemTitle.addView(tvItemArrow);

                        TextView tvItemTitle = new TextView(activity.context);
                        LinearLayout.LayoutParams lParams8 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lParams8.weight = 8;
                        tvItemTitle.setLayoutParams(lParams8);
                        tvItemTitle.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Small);
                        if (light)
                            tvItemTitle.setTextColor(getResources().getColor(R.color.white));
                        else
                            tvItemTitle.setTextColor(getResources().getColor(R.color.black));
                        tvItemTitle.setTypeface(activity.tfText);
                        tvItemTitle.setText(tempItem.title);
                        llItemTitle.addView(tvItemTitle);

                        // Tapping an item opens FragmentFrontPage with both the parent stream's
                        // server id and the item's own server id, stacked the same way as the
                        // stream list.
                        tvItemTitle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                FragmentTransaction fragmentTransaction = activity.fragMgr.beginTransaction();
                                FragmentFrontPage fragment = new FragmentFrontPage();
                                fragment.idStream = tempStream.idStream;
                                fragment.idItem = tempItem.idItem;
                                fragment.lastTitle = activity.tvTitle.getText().toString();
                                fragmentTransaction.add(R.id.flMain, fragment, FragmentFrontPage.NAME).addToBackStack(FragmentFrontPage.NAME).commit();
                            }
                        });
                    }
                }
            }

            // Outside the if, so the loading indicator is dismissed even when no rows were built.
            activity.handlerLoading.sendEmptyMessage(0);
        }
    };

    @Override
    public void storeContext() {
        // The host must be MainActivity, or this cast throws ClassCastException.
        activity = (MainActivity) getActivity();

        factor = 7;
        ivSpace = 2;
        // Integer arithmetic: on a 1080 px wide screen, 1080 / 7 = 154, minus MARGIN in pixels;
        // the height uses the same formula, so cells are square.
        cellWidth = (Globals.SCREEN_WIDTH / factor) - (activity.dpToPixels(Globals.MARGIN));
        cellHeight = (Globals.SCREEN_WIDTH / factor) - (activity.dpToPixels(Globals.MARGIN));
        // A fresh list on each view creation, so a recreated view starts with an empty index and
        // no leftover entries.
        indexData = new ArrayList<>();
    }

    @Override
    public void storeUIHandles() {
        llContainer = (LinearLayout) v.findViewById(R.id.llContainer);
        llTextContainer = (LinearLayout) v.findViewById(R.id.llTextContainer);
        sv = (ScrollView) v.findViewById(R.id.sv);
    }

    @Override
    public void assignUIListeners() {

    }

    @Override
    public void formatUI() {

    }

    @Override
    public void run() {

        // Gives the worker thread its own Looper; Looper.prepare throws if a thread calls it
        // twice, which does not happen because each load creates a new thread.
        Looper.prepare();

        Thread t = Thread.currentThread();
        String tName = t.getName();

        // Work is done only on the thread named thNameLoad; on any other thread, run() returns
        // after preparing the looper.
        if (tName.equals(thNameLoad)) {

            HashMap<String, String> map = new HashMap<>();
            map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);
            ArrayList<HashMap<String, String>> recordStreams = null;
            if ((activity.dbC != null) && activity.dbC.isOpen()) {
                activity.dbC.isAvailable();
                recordStreams = activity.dbC.retrieveRecords(map);
            }
            // The first NUM_INIT_STREAMS stream records are skipped and never appear in the index.
            // Without a database nothing is read, and an empty index is handed over.
            for (int i = Globals.NUM_INIT_STREAMS; recordStreams != null && i < recordStreams.size(); i++) {
                HashMap<String, String> map1 = recordStreams.get(i);
                // Drops streams whose name contains "youtube" or "wallpaper" in any letter case,
                // so "My YouTube Picks" is left out.
                if (!map1.get(Globals.DB_COL_NAME).toLowerCase().contains("youtube") && !map1.get(Globals.DB_COL_NAME).toLowerCase().contains("wallpaper")) {
                    IndexRecord tempIndexStream = new IndexRecord();
                    tempIndexStream.type = Globals.DB_RECORD_TYPE_STREAM;

                    tempIndexStream.title = map1.get(Globals.DB_COL_NAME);
                    tempIndexStream.idStream = map1.get(Globals.DB_COL_SRV_ID);
                    tempIndexStream.idItem = "";

                    // Items are matched to their stream through the foreign key, which holds the
                    // stream's local id (DB_COL_ID), while the records keep the server ids used
                    // for navigation.
                    HashMap<String, String> mapItems = new HashMap<>();
                    mapItems.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
                    mapItems.put(Globals.DB_COL_FOREIGN_KEY, map1.get(Globals.DB_COL_ID));
                    ArrayList<HashMap<String, String>> recordsItems = null;
                    if ((activity.dbC != null) && activity.dbC.isOpen()) {
                        activity.dbC.isAvailable();
                        recordsItems = activity.dbC.retrieveRecords(mapItems);
                    }

                    ArrayList<IndexRecord> tempItemsList = new ArrayList<>();

                    for (int j = 0; recordsItems != null && j < recordsItems.size(); j++) {
                        HashMap<String, String> mapItems1 = recordsItems.get(j);

                        IndexRecord tempIndexItem = new IndexRecord();
                        tempIndexItem.type = Globals.DB_RECORD_TYPE_ITEM;
                        tempIndexItem.title = mapItems1.get(Globals.DB_COL_TITLE);
                        // Each item also carries its parent stream's server id, so the item tap
                        // can pass both ids.
                        tempIndexItem.idStream = map1.get(Globals.DB_COL_SRV_ID);
                        tempIndexItem.idItem = mapItems1.get(Globals.DB_COL_SRV_ID);

                        tempItemsList.add(tempIndexItem);
                    }

                    tempIndexStream.subItems = tempItemsList;

                    // Added on the worker thread; the handler only iterates the list after the
                    // message below has been sent.
                    indexData.add(tempIndexStream);
                }
            }

            MLog.log("Updated Index Record : " + indexData.size());

            // Hands control back to handlerDisplay's thread, where the views are built.
            handlerDisplay.sendEmptyMessage(0);
        }
    }

    @Override
    public void setRunFlag(Boolean value) {
        // Stores the flag required by ZCRunnable; the load in run() does not check it.
        RUN_FLAG = value;
    }

}
