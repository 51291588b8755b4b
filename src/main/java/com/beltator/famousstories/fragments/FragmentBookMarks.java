/*
 * Shows the user's bookmarks as a bookshelf of book cells, two to a shelf row, built from records
 * read through activity.dbC. onCreateView caches the host activity and the view handles, then
 * loadLocal resets the click guard and rebuilds the shelf with loadBlock. For each bookmark,
 * loadBlock looks up its stream, its item and a cover picture, then takes the cover from a cached
 * file under Globals.STORAGE_PATH or starts a DownloadImageTask. That task finds the cell again by
 * view ID and tag, shows the cover and writes it to the cache. Tapping a book stacks a
 * FragmentFrontPage and a FragmentDetails guarded by activity.zc.IS_CLICKED, and the delete mark
 * removes the bookmark after confirmation and rebuilds the list.
 */
package com.beltator.famousstories.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.beltator.famousstories.R;
import com.beltator.famousstories.activities.MainActivity;
import com.beltator.famousstories.globals.Globals;
import com.beltator.famousstories.globals.ZCActivityLifecycle;
import com.beltator.famousstories.ui.TextViewOutline;
import com.beltator.famousstories.util.ImageProcessingFunctions;
import com.beltator.famousstories.util.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The ZCActivityLifecycle hooks are not left to the framework: onCreateView calls them itself, in
 * order, before loading the list.
 */
public class FragmentBookMarks extends Fragment implements ZCActivityLifecycle {

    public static String NAME = "bookmarks";

    /**
     * Base for the runtime IDs of the cover ImageViews: the cell for bookmark index j gets
     * IMG_PREFIX + j, so bookmark 5 gets ID 3005.
     */
    public static int IMG_PREFIX = 3000;
    public static int ZC_IMG_PREFIX = 4000;


    /**
     * Root of the inflated layout, kept so DownloadImageTask.onPostExecute can look up a cover
     * ImageView by ID after its download ends.
     */
    View v;
    /**
     * Set in storeContext and used throughout for the database, the loading handler, fonts,
     * navigation and dp conversion, so it must be set before loadLocal runs.
     */
    MainActivity activity;
    LinearLayout llContainer, llTextContainer;
    ScrollView sv;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        v = inflater.inflate(R.layout.fragment_book_marks, container, false);
        MLog.log("inlist");
        // The order matters: loadLocal uses activity (set by storeContext) and llContainer (set by
        // storeUIHandles), so either running after it would throw a NullPointerException.
        storeContext();
        storeUIHandles();
        assignUIListeners();
        formatUI();
        loadLocal();

        // Hidden here and shown again in onDetach, so the tabs are missing only while this list is
        // attached.
        activity.hideBottomTabs();

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Undoes the setNav(1, "Bookmarks") made in loadLocal, putting the navigation back to
        // level 0 with the app's display name.
        activity.setNav(0, getResources().getString(R.string.app_display_name));
        activity.showBottomTabs();
    }

    @Override
    public void storeContext() {
        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        activity = (MainActivity) getActivity();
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


    void loadLocal() {
        // Clears the double-tap guard set by a book's click listener, so books can be opened again
        // after the list is rebuilt, for example after a delete.
        activity.zc.IS_CLICKED = false;

        activity.setNav(1, "Bookmarks");
        // Clearing first is what keeps a rebuild after a delete from appending a second copy of
        // every row.
        llContainer.removeAllViews();

        loadBlock(0);
    }

    /**
     * Appends shelf rows for bookmarks from index begin onward. When begin is not 0, the last
     * child is removed first; loadBlock always ends the list with its 30dp spacer, so that spacer
     * is what goes and new rows follow the old ones directly.
     */
    public void loadBlock(int begin) {
        int i, j;

        if (begin != 0) {
            View view = llContainer.getChildAt(llContainer.getChildCount() - 1);
            if (view != null) {
                llContainer.removeView(view);
            }
        }

        // Message 1 is sent before the database work, and every path out of this method, including
        // the early returns, sends message 0.
        activity.handlerLoading.sendEmptyMessage(1);

        //Get list of bookmarks
        HashMap<String, String> mapBook = new HashMap<>();
        // Used as a filter: retrieveRecords returns the records whose type column is the bookmark
        // type.
        mapBook.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_BOOKMARK);
        ArrayList<HashMap<String, String>> recordsBookmarks = null;
        if (activity.dbC != null) {
            if (activity.dbC.isOpen()) {
                activity.dbC.isAvailable();
                recordsBookmarks = activity.dbC.retrieveRecords(mapBook);
            }
        }
        // A missing or closed database leaves recordsBookmarks null, so the container stays empty.
        if (recordsBookmarks == null) {
            activity.handlerLoading.sendEmptyMessage(0);
            return;
        }
        // With no bookmarks nothing is added, not even the bottom spacer.
        if (recordsBookmarks.size() < 1) {
            activity.handlerLoading.sendEmptyMessage(0);
        }
        else {
            //Top line, not added to the container
            View viewStart = new View(activity.context);
            final LinearLayout.LayoutParams viewStartParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
            viewStart.setBackgroundColor(getResources().getColor(R.color.tv_text_color));
            viewStart.setLayoutParams(viewStartParams);

            // Every size derives from the screen width. With SCREEN_WIDTH 1080, cellWidth is 360,
            // cellHeight 540 and cellMargin 45, giving rows 810 high and a shelf strip 135 high.
            final int cellWidth = Globals.SCREEN_WIDTH /3;
            final int cellHeight = Globals.SCREEN_WIDTH /2;
            final int cellMargin = cellWidth/8;
            //Two books per shelf row
            for (i=begin;i<recordsBookmarks.size();i+=2) {
                //Create a new row
                RelativeLayout rlRow = new RelativeLayout(activity.context);
                LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cellHeight*3/2);
                rlRow.setLayoutParams(lParams);
                llContainer.addView(rlRow);

                ImageView ivShelf = new ImageView(activity.context);
                // FILL_PARENT here is only a width. In addRule calls it is the value -1, the same
                // as RelativeLayout.TRUE, so it just switches the rule on, as in every addRule
                // call below.
                RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, cellMargin*3);
                rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.LayoutParams.FILL_PARENT);
                rlParams.setMargins(0, 0, 0, 0);
                ivShelf.setLayoutParams(rlParams);

                ivShelf.setScaleType(ScaleType.FIT_XY);
                ivShelf.setImageDrawable(getResources().getDrawable(R.mipmap.shelf));
                rlRow.addView(ivShelf);

                // The bound on size stops the second slot of the last row when the count is odd.
                for (j=i;j<=(i+1) && j<recordsBookmarks.size();j++) {
                    HashMap<String, String> bookmarkRecord = recordsBookmarks.get(j);
                    // A bookmark stores the stream's server ID, the item's server ID and the page
                    // number as strings in the three extra columns.
                    final String idStream = bookmarkRecord.get(Globals.DB_COL_EXTRA_1);
                    final String idItem = bookmarkRecord.get(Globals.DB_COL_EXTRA_2);
                    final String pageCount = bookmarkRecord.get(Globals.DB_COL_EXTRA_3);

                    //Retrieve stream data for the stream card view
                    HashMap<String, String> map = new HashMap<>();
                    // The stream is matched by its server ID. If it or the item is missing, the
                    // shelf row already added remains, and the cell's slot, fixed by j, stays
                    // empty.
                    map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);
                    map.put(Globals.DB_COL_SRV_ID, idStream);
                    ArrayList<HashMap<String, String>> records = null;
                    if (activity.dbC != null) {
                        if (activity.dbC.isOpen()) {
                            activity.dbC.isAvailable();
                            records = activity.dbC.retrieveRecords(map);
                        }
                    }
                    if (records == null) {
                        activity.handlerLoading.sendEmptyMessage(0);
                        // A bookmark whose stream or item record is missing is skipped, and the
                        // later bookmarks are still shown.
                        continue;
                    }
                    if (records.size() < 1) {
                        activity.handlerLoading.sendEmptyMessage(0);
                        continue;
                    }

                    //Retrieve From Database
                    HashMap<String, String> map1 = records.get(0);
                    final String streamName = map1.get(Globals.DB_COL_NAME);
                    // The stream's local ID, not its server ID, is the foreign key that item
                    // records point to.
                    final String _idStream = map1.get(Globals.DB_COL_ID);

                    //Retrieve items
                    HashMap<String, String> mapItems = new HashMap<String, String>();
                    mapItems.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
                    mapItems.put(Globals.DB_COL_FOREIGN_KEY, _idStream);
                    // Narrows the item lookup to the bookmarked item within this stream.
                    mapItems.put(Globals.DB_COL_SRV_ID, idItem);
                    ArrayList<HashMap<String, String>> recordsItems = null;
                    if (activity.dbC != null) {
                        if (activity.dbC.isOpen()) {
                            activity.dbC.isAvailable();
                            recordsItems = activity.dbC.retrieveRecords(mapItems);
                        }
                    }
                    if (recordsItems == null) {
                        activity.handlerLoading.sendEmptyMessage(0);
                        continue;
                    }
                    if (recordsItems.size() < 1) {
                        activity.handlerLoading.sendEmptyMessage(0);
                        continue;
                    }

                    int factor = 5;
                    final int ivWidth = (Globals.SCREEN_WIDTH/factor)-(activity.dpToPixels(Globals.MARGIN));
                    // This ID, with the picture's file name as the ImageView's tag, links the cell
                    // to its DownloadImageTask, which looks the ImageView up by this ID once the
                    // download finishes. It must stay unique among the views under v.
                    int imgPrefix = IMG_PREFIX + j;
                    //Retrieve From Database
                    HashMap<String, String> firstItemRecord = recordsItems.get(0);
                    String title = firstItemRecord.get(Globals.DB_COL_TITLE);
                    final String idVideo = firstItemRecord.get(Globals.DB_COL_EXTRA_1);
                    // An empty picture means no cover: the cover ImageView is never added and no
                    // download starts.
                    String picture = "";

                    MLog.log("Title = " + title);

                    //Retrieve the first picture of the stream's first item
                    HashMap<String, String> mapItems2 = new HashMap<String, String>();
                    mapItems2.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
                    mapItems2.put(Globals.DB_COL_FOREIGN_KEY, _idStream);
                    // The bookmarked item's title and video ID were already read, so the variable
                    // is reused. The new query has no server ID filter and returns every item of
                    // the stream, of which the first is taken.
                    recordsItems = null;
                    if (activity.dbC != null) {
                        if (activity.dbC.isOpen()) {
                            activity.dbC.isAvailable();
                            recordsItems = activity.dbC.retrieveRecords(mapItems2);
                        }
                    }
                    if (recordsItems != null) {
                        if (recordsItems.size() > 0) {
                        HashMap<String, String> mapItems3 = recordsItems.get(0);
                        String _idFirstItem = mapItems3.get(Globals.DB_COL_ID);

                        HashMap<String, String> mapPictures = new HashMap<String, String>();
                        mapPictures.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_PICTURE);
                        mapPictures.put(Globals.DB_COL_FOREIGN_KEY, _idFirstItem);
                        ArrayList<HashMap<String, String>> recordsPictures = null;
                        if (activity.dbC != null) {
                            if (activity.dbC.isOpen()) {
                                activity.dbC.isAvailable();
                                recordsPictures = activity.dbC.retrieveRecords(mapPictures);
                            }
                        }
                            if (recordsPictures != null) {
                                if (recordsPictures.size() > 0) {
                                    HashMap<String, String> mapPictures1 = recordsPictures.get(0);
                                    // This value is used below both as the cache file name under
                                    // STORAGE_PATH and as the path under Globals.UPLOADS.
                                    picture = mapPictures1.get(Globals.DB_COL_PATH_PROC);
                                }
                            }
                        }
                    }

                    LinearLayout.LayoutParams lParams1;
                    if (idVideo.length()>0) {
                        lParams1 = new LinearLayout.LayoutParams(Globals.SCREEN_WIDTH/factor, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lParams1.weight = 1f;
                    }
                    else {
                        lParams1 = new LinearLayout.LayoutParams(activity.dpToPixels(Globals.SPACING), activity.dpToPixels(Globals.SPACING) + ivWidth);
                        lParams1.weight = 1f;
                    }

                    RelativeLayout rlCol = new RelativeLayout(activity.context);
                    RelativeLayout.LayoutParams rlParams1 = new RelativeLayout.LayoutParams(cellWidth, cellHeight);
                    rlParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.LayoutParams.FILL_PARENT);
                    // Slot parity picks the side: even j sits on the left with margins 2m left and
                    // m right, odd j is mirrored. With m = 45, the bottom margin is 45*5/2 = 112
                    // in integer math, which sets the book just above the row's bottom edge,
                    // within the 135-high shelf strip.
                    if (j % 2 == 0) {
                        rlParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.LayoutParams.FILL_PARENT);
                        rlParams1.setMargins(cellMargin*2, 0, cellMargin, (cellMargin*5/2));
                    }
                    else {
                        rlParams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.LayoutParams.FILL_PARENT);
                        rlParams1.setMargins(cellMargin, 0, cellMargin*2, (cellMargin*5/2));
                    }
                    rlCol.setLayoutParams(rlParams1);
                    // The book drawable shows only for cells without a cover, because a cover
                    // replaces it with the translucent colour below.
                    rlCol.setBackground(getResources().getDrawable(R.mipmap.book));
                    rlRow.addView(rlCol);
                    // IS_CLICKED stops a second tap from stacking more fragments. It stays true
                    // after a successful open and is cleared only by loadLocal or by the catch
                    // below.
                    rlCol.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                            if (!activity.zc.IS_CLICKED) {
                                activity.zc.IS_CLICKED = true;
                                activity.handlerLoading.sendEmptyMessage(1);
                                // The two adds run as separate transactions, each with its own
                                // back stack entry, so FragmentDetails sits over FragmentFrontPage
                                // and one back press reveals the front page.
                                FragmentTransaction fragmentTransaction = activity.fragMgr.beginTransaction();
                                FragmentFrontPage fragment = new FragmentFrontPage();
                                fragment.idStream = idStream;
                                fragment.idItem = idItem;
                                // Passes the current navigation title, which loadLocal set to
                                // "Bookmarks".
                                fragment.lastTitle = activity.tvTitle.getText().toString();
                                fragmentTransaction.add(R.id.flMain, fragment, FragmentFrontPage.NAME)
                                        .addToBackStack(FragmentFrontPage.NAME).commit();

                                fragmentTransaction = activity.fragMgr.beginTransaction();
                                FragmentDetails fragmentDetails = new FragmentDetails();
                                fragmentDetails.idStream = idStream;
                                fragmentDetails.idItem = idItem;
                                // pageCount must hold a decimal integer here, because the catch
                                // below handles only IllegalStateException.
                                fragmentDetails.paginateCount = Integer.parseInt(pageCount);
                                fragmentTransaction.add(R.id.flMain, fragmentDetails, FragmentDetails.NAME)
                                        .addToBackStack(FragmentDetails.NAME).commit();
                            }
                            } catch (IllegalStateException e) {
                                activity.zc.IS_CLICKED = false;
                            }
                        }
                    });

                    // Pixel inset: the cover is 4 px narrower and shorter than the cell, so 356 by
                    // 536 when the cell is 360 by 540.
                    final int ivSpace = 2;

                    final ImageView ivItem = new ImageView(activity.context);
                    RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(cellWidth-(2*ivSpace), cellHeight-(2*ivSpace));
                    rParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.LayoutParams.FILL_PARENT);
                    rParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.LayoutParams.FILL_PARENT);
                    rParams.setMargins(0, ivSpace, ivSpace*2, 0);
                    ivItem.setLayoutParams(rParams);
                    ivItem.setScaleType(ScaleType.CENTER_CROP);
                    ivItem.setCropToPadding(true);
                    ivItem.setPadding(1, 1, 1, 1);
                    // The ID and the tag together let a finished download find this view and check
                    // that it still shows the same picture.
                    ivItem.setId(imgPrefix);
                    ivItem.setTag(picture);

                    // The cover ImageView joins the cell only when there is a picture, and then
                    // the cell background turns translucent with the ImageView's black behind the
                    // cover.
                    if (!picture.equals("")) {
                        ivItem.setBackgroundColor(getResources().getColor(R.color.black));
                        rlCol.setBackgroundColor(getResources().getColor(R.color.translucent));
                        rlCol.addView(ivItem);


                    }
                    // Shows the bookmarked item's title at the top of the book, held to two lines
                    // and cut with an ellipsis.
                    TextViewOutline tvNameTop = new TextViewOutline(activity.context);
                    RelativeLayout.LayoutParams rParams1 = new RelativeLayout.LayoutParams(cellWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    rParams1.setMargins(cellMargin, cellMargin, 0, 0);
                    rParams1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.LayoutParams.FILL_PARENT);
                    tvNameTop.setLayoutParams(rParams1);
                    tvNameTop.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Large);
                    tvNameTop.setTextColor(getResources().getColor(R.color.tv_book_text));
                    tvNameTop.setTypeface(activity.tfText);
                    tvNameTop.setText(title);
                    tvNameTop.setLines(2);
                    tvNameTop.setEllipsize(TextUtils.TruncateAt.END);
                    tvNameTop.setPadding(1, 1, cellMargin, activity.dpToPixels(Globals.MARGIN));
                    tvNameTop.setGravity(Gravity.TOP | Gravity.LEFT);
                    tvNameTop.setShadowLayer(4.0f, 0.0f, 0.0f, getResources().getColor(R.color.title_bg));
                    rlCol.addView(tvNameTop);

                    // The bookmark mark is a glyph from the icon typeface, drawn at 70% of the
                    // Large text size, with its top margin of -5 px lifting it past the cell's top
                    // edge.
                    TextViewOutline tvBookMark = new TextViewOutline(activity.context);
                    RelativeLayout.LayoutParams rParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    rParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.LayoutParams.FILL_PARENT);
                    rParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.LayoutParams.FILL_PARENT);
                    rParams2.setMargins(activity.dpToPixels(Globals.MARGIN) / 4, -5, 0, 0);
                    tvBookMark.setLayoutParams(rParams2);

                    tvBookMark.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Large);
                    tvBookMark.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvBookMark.getTextSize() * 0.7f);
                    tvBookMark.setTypeface(activity.tfIcomoon);
                    tvBookMark.setText(String.valueOf(Globals.FONT_CHAR_BOOKMARKTOP));
                    tvBookMark.setTextColor(getResources().getColor(R.color.red));
                    tvBookMark.setShadowLayer(2, 1, 1,getResources().getColor(R.color.translucent));
                    rlCol.addView(tvBookMark);

                    // The delete glyph and the page label below it share the same top offset of
                    // cellHeight/3, so they sit on one line, delete on the right third and the
                    // page label on the left two-thirds.
                    TextViewOutline tvDeleteTop = new TextViewOutline(activity.context);
                    RelativeLayout.LayoutParams rParams3 = new RelativeLayout.LayoutParams(cellWidth/3, cellHeight/4);
                    rParams3.setMargins(0, cellHeight/3, 0, 0);
                    rParams3.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.LayoutParams.FILL_PARENT);
                    rParams3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.LayoutParams.FILL_PARENT);
                    tvDeleteTop.setLayoutParams(rParams3);
                    tvDeleteTop.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                    tvDeleteTop.setTextColor(getResources().getColor(R.color.tv_book_text));
                    tvDeleteTop.setTypeface(activity.tfIcomoon);
                    tvDeleteTop.setText(String.valueOf(Globals.FONT_CHAR_DELETE));
                    tvDeleteTop.setLines(1);
                    tvDeleteTop.setPadding(1, 1, cellMargin, activity.dpToPixels(Globals.MARGIN));
                    tvDeleteTop.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                    tvDeleteTop.setShadowLayer(4.0f, 0.0f, 0.0f, getResources().getColor(R.color.title_bg));
                    rlCol.addView(tvDeleteTop);

                    TextViewOutline tvPages = new TextViewOutline(activity.context);
                    RelativeLayout.LayoutParams rParams4 = new RelativeLayout.LayoutParams((cellWidth * 2) / 3, cellHeight/4);
                    rParams4.setMargins(cellMargin, cellHeight/3, 0, 0);
                    rParams4.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.LayoutParams.FILL_PARENT);
                    rParams4.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.LayoutParams.FILL_PARENT);
                    tvPages.setLayoutParams(rParams4);
                    tvPages.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                    tvPages.setTextColor(getResources().getColor(R.color.tv_book_text));
                    tvPages.setTypeface(activity.tfText);
                    tvPages.setText("Page : " + pageCount);
                    tvPages.setLines(1);
                    tvPages.setEllipsize(TextUtils.TruncateAt.END);
                    tvPages.setPadding(1, 1, cellMargin, activity.dpToPixels(Globals.MARGIN));
                    tvPages.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                    tvPages.setShadowLayer(4.0f, 0.0f, 0.0f, getResources().getColor(R.color.title_bg));
                    rlCol.addView(tvPages);

                    // Shows the stream name along the bottom of the book, under the cover.
                    TextViewOutline tvTitle = new TextViewOutline(activity.context);
                    RelativeLayout.LayoutParams rParams5 = new RelativeLayout.LayoutParams(cellWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    rParams5.setMargins(cellMargin, cellMargin, 0, 0);
                    rParams5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.LayoutParams.FILL_PARENT);
                    tvTitle.setLayoutParams(rParams5);
                    tvTitle.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                    tvTitle.setTextColor(getResources().getColor(R.color.tv_book_text));
                    tvTitle.setTypeface(activity.tfText);
                    tvTitle.setText(streamName);
                    tvTitle.setLines(2);
                    tvTitle.setEllipsize(TextUtils.TruncateAt.END);
                    tvTitle.setPadding(1, 1, cellMargin, activity.dpToPixels(Globals.MARGIN));
                    tvTitle.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                    tvTitle.setShadowLayer(4.0f, 0.0f, 0.0f, getResources().getColor(R.color.title_bg));
                    rlCol.addView(tvTitle);

                    tvDeleteTop.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity.context);
                            builder.setTitle("Confirm Delete");
                            builder.setMessage("Are you sure?");
                            builder.setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // The delete filter matches type, stream, item and
                                            // page count, so it targets only the bookmark at this
                                            // exact page.
                                            HashMap<String, String> mapDelete = new HashMap<String, String>();
                                            mapDelete.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_BOOKMARK);
                                            mapDelete.put(Globals.DB_COL_EXTRA_1, idStream);
                                            mapDelete.put(Globals.DB_COL_EXTRA_2, idItem);
                                            mapDelete.put(Globals.DB_COL_EXTRA_3, pageCount);
                                            if (activity.dbC != null) {
                                                if (activity.dbC.isOpen()) {
                                                    activity.dbC.isAvailable();
                                                    activity.dbC.deleteRecord(mapDelete);
                                                }
                                            }
                                            // The whole list is rebuilt even when the database was
                                            // not open and nothing was deleted.
                                            loadLocal();
                                        }
                                    }
                            );
                            builder.setNegativeButton("No",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    }
                            );
                            builder.create().show();
                        }
                    });


                    if (!picture.equals("")) {
                        //Check if image exists
                        String pictureFile = picture;
                        String picturePath = Globals.STORAGE_PATH + pictureFile;
                        String urlPicture = Globals.UPLOADS + "/" + pictureFile;
                        // The order url, ID, file name is the order
                        // DownloadImageTask.doInBackground reads from params[0], params[1] and
                        // params[2].
                        String[] strArr = {urlPicture, imgPrefix + "", pictureFile};
                        MLog.log("File path " + picturePath);
                        try {
                            File file = new File(picturePath);
                            if (file.exists()) {
                                MLog.log("File path exists");
                                // Files of 10 bytes or less count as incomplete. They are deleted
                                // and the picture is downloaded again.
                                if (file.length() > 10) {
                                    //Load this image
                                    ImageProcessingFunctions ipf = new ImageProcessingFunctions();
                                    Bitmap bmp = ipf.decodeSampledBitmapFromFile(picturePath, Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);
                                    //A null bitmap means the cached file is corrupt: delete it and download it again
                                    if (bmp == null) {
                                        file.delete();
                                        new DownloadImageTask().execute(strArr);
                                    } else {
                                        ivItem.setImageBitmap(bmp);
                                        ivItem.setScaleType(ScaleType.CENTER_CROP);
                                        // setCropToPadding exists only from API level 16, hence
                                        // the version check.
                                        if (Build.VERSION.SDK_INT >= 16) {
                                            ivItem.setCropToPadding(true);
                                        }
                                    }
                                } else {
                                    file.delete();
                                    new DownloadImageTask().execute(strArr);
                                }
                            } else {
                                new DownloadImageTask().execute(strArr);
                            }
                        } catch (OutOfMemoryError e) {

                        }
                    }
                }
            }
            // Bottom spacer, 30dp high. It is the last child that loadBlock removes when called
            // with a non-zero begin.
            View view = new View(activity.context);
            LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dpToPixels(30));
            view.setLayoutParams(viewParams);
            llContainer.addView(view);

            activity.handlerLoading.sendEmptyMessage(0);
        }
    }


    /**
     * An inner, non-static class, so onPostExecute can reach the fragment's root view v. It
     * expects exactly three string parameters: the URL, the ImageView ID and the file name.
     */
    class DownloadImageTask extends AsyncTask<String, String, Bitmap> {

        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs on the main thread
         * after the background work finishes.
         */
        String url, filename;
        int id;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            if (params != null) {
                // Any other parameter count skips the download, and the null result makes
                // onPostExecute do nothing.
                if (params.length == 3) {
                    url = params[0];
                    filename = params[2];
                    // params[1] is the cell's imgPrefix written as a string, so it parses back to
                    // the view ID, for example "3005" to 3005.
                    id = Integer.parseInt(params[1]);
                    MLog.log("Background Params : " + params);
                    try {
                        ImageProcessingFunctions ipf = new ImageProcessingFunctions();
                        // The URL string itself is handed to the stream decoder, with
                        // IMG_TH_MAX_SIZE as both size arguments.
                        bitmap = ipf.decodeSampledBitmapFromStream(params[0], Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);
                    } catch (OutOfMemoryError e) {

                    }
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A failed download caches nothing. The picture is fetched again the next time the
            // list is built.
            if (bitmap != null) {
                // The ID comes from params[1], the imgPrefix of the cell that started this
                // download. A list rebuilt meanwhile may hold no such cell, or another book there;
                // the cover is shown only in a cell tagged with its file.
                ImageView iv = (ImageView) v.findViewById(id);

                // The tag check rejects a view that now holds a different book's cover, as can
                // happen when a rebuilt list reuses the same ID.
                if (iv != null && filename.equals(iv.getTag())) {
                    iv.setImageBitmap(bitmap);
                    iv.setScaleType(ScaleType.CENTER_CROP);
                    if (Build.VERSION.SDK_INT >= 16) {
                        iv.setCropToPadding(true);
                    }
                }

                // Turns the bare file name into the cache path that loadBlock checks.
                // onPostExecute runs once per task, so the field is not prefixed twice.
                filename = Globals.STORAGE_PATH + filename;
                MLog.log("Writing to file path " + filename);

                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(filename);
                    // The bitmap is always written as PNG, whatever the file name's extension, and
                    // Bitmap.compress ignores the quality value of 100 for PNG.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closing runs in finally so the stream is released whether or not compress
                    // succeeded.
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
