/*
 * Shows the user's favourite items as books standing on shelf images, two per row, and lets the
 * user open an item or remove it from favourites. onCreateView binds the activity and views, then
 * loadLocal calls loadLocalCategory, which reads streams, their favourite items and one cover file
 * name per item from the activity's database into six parallel lists. loadLocalShelf turns those
 * lists into rows of views. A cover is read from local storage when a usable file exists;
 * otherwise DownloadImageTask fetches it and stores it under the same path. Toggling the heart
 * writes to the database and reruns loadLocalCategory, which rebuilds the whole shelf.
 */
package com.beltator.famousstories.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.beltator.famousstories.R;
import com.beltator.famousstories.activities.MainActivity;
import com.beltator.famousstories.globals.Globals;
import com.beltator.famousstories.globals.ZCActivityLifecycle;
import com.beltator.famousstories.ui.TextViewOutline;
import com.beltator.famousstories.ui.ZCScrollView;
import com.beltator.famousstories.util.ImageProcessingFunctions;
import com.beltator.famousstories.util.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The ZCActivityLifecycle methods are called by onCreateView in a fixed order: storeContext,
 * storeUIHandles, assignUIListeners, formatUI.
 */
public class FragmentFavourites extends Fragment implements ZCActivityLifecycle {

    public static String NAME = "favourites";
    /**
     * IMG_PREFIX is the base for cover view ids: book j gets id 3000 + j, so the fifth book is
     * 3004, and DownloadImageTask finds the view again by that id.
     */
    public static int IMG_PREFIX = 3000, ZC_IMG_PREFIX = 4000, TXT_PREFIX = 5000;
    public String lastTitle = "";
    MainActivity activity;
    View v;

    ScrollView sv;
    LinearLayout llContainer;

    int factor, ivSpace, cellWidth, cellHeight;

    /**
     * arrIdStream and arrIdItem hold server ids, used to open an item and for analytics;
     * arr_idItem holds local row ids, used as the key when the heart toggle updates a record.
     */
    ArrayList<String> arrStreamName, arrIdStream, arrIdItem, arrItemTitle, arrPicture, arr_idItem;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept in a field because storeUIHandles and
        // DownloadImageTask.onPostExecute look up child views in it.
        v = inflater.inflate(R.layout.fragment_favourites, container, false);

        MLog.log("inlist");

        // storeContext must run first because every later step uses activity, and storeUIHandles
        // must run before loadLocal because loadLocalShelf adds rows to llContainer.
        storeContext();
        storeUIHandles();
        assignUIListeners();
        formatUI();

        loadLocal();

        // While this screen is shown, the bottom tabs are hidden and the nav shows the Favourites
        // title; onDetach undoes both.
        activity.hideBottomTabs();
        activity.setNav(1, "Favourites");
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Puts back the app's display name and the bottom tabs that onCreateView hid.
        activity.setNav(0, getResources().getString(R.string.app_display_name));
        activity.showBottomTabs();
    }

    public void loadLocalCategory() {
        // Sends 1 to the activity's loading handler; loadLocalShelf sends 0 when it has built the
        // rows.
        activity.handlerLoading.sendEmptyMessage(1);

        // New lists on every call, so a reload after a heart toggle replaces the old entries
        // instead of appending duplicates.
        arrStreamName = new ArrayList<>();
        arrIdStream = new ArrayList<>();
        arrIdItem = new ArrayList<>();
        arr_idItem = new ArrayList<>();
        arrItemTitle = new ArrayList<>();
        arrPicture = new ArrayList<>();

        HashMap<String, String> map = new HashMap<>();
        map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);

        ArrayList<HashMap<String, String>> records = null;

        // If dbC is null or closed, records stays null, the loop is skipped and the shelf is built
        // from empty lists.
        if (activity.dbC != null)
            if (activity.dbC.isOpen()) {
                activity.dbC.isAvailable();
                records = activity.dbC.retrieveRecords(map);
            }

        if (records != null && records.size() >= 1) {
            for (int i = 0; i < records.size(); i++) {
                HashMap<String, String> map1 = records.get(i);

                String streamName = map1.get(Globals.DB_COL_NAME);
                String idStream = map1.get(Globals.DB_COL_SRV_ID);
                String _idStream = map1.get(Globals.DB_COL_ID);
                // Only the part after the first underscore is kept: "12_Fables" becomes "Fables",
                // and "a_b_c" becomes "b", because split gives three parts and index 1 is taken.
                if (streamName.contains("_")) {
                    String[] streamResult = streamName.split("_");
                    streamName = streamResult[1];
                }

                // Favourites are item records of this stream whose EXTRA_2 is "_"; the heart
                // toggle below writes "_" to add an item and "" to remove it.
                HashMap<String, String> mapItems = new HashMap<>();
                mapItems.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
                mapItems.put(Globals.DB_COL_FOREIGN_KEY, _idStream);
                mapItems.put(Globals.DB_COL_EXTRA_2, "_");

                ArrayList<HashMap<String, String>> recordsItems = null;

                if (activity.dbC != null)
                    if (activity.dbC.isOpen()) {
                        activity.dbC.isAvailable();
                        recordsItems = activity.dbC.retrieveRecords(mapItems);
                    }

                if (recordsItems != null && recordsItems.size() >= 1) {
                    for (int j = 0; j < recordsItems.size(); j++) {
                        HashMap<String, String> mapItems1 = recordsItems.get(j);

                        String title = mapItems1.get(Globals.DB_COL_TITLE);
                        String s = mapItems1.get(Globals.DB_COL_EXTRA_1);
                        String _idItem = mapItems1.get(Globals.DB_COL_ID);
                        String idItem = mapItems1.get(Globals.DB_COL_SRV_ID);
                        String picture = "";

                        MLog.log("Title = " + title);

                        // This second query has no EXTRA_2 filter, so it returns every item of the
                        // stream, and the cover comes from the first record returned. Every
                        // favourite in one stream therefore shows the same cover.
                        HashMap<String, String> mapItems2 = new HashMap<>();
                        mapItems2.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
                        mapItems2.put(Globals.DB_COL_FOREIGN_KEY, _idStream);

                        ArrayList<HashMap<String, String>> recordsItemsFirst = null;

                        if (activity.dbC != null)
                            if (activity.dbC.isOpen()) {
                                activity.dbC.isAvailable();
                                recordsItemsFirst = activity.dbC.retrieveRecords(mapItems2);
                            }

                        if (recordsItemsFirst != null) {
                            if (recordsItemsFirst.size() > 0) {
                                HashMap<String, String> mapItems3 = recordsItemsFirst.get(0);
                                String _idFirstItem = mapItems3.get(Globals.DB_COL_ID);

                                HashMap<String, String> mapPictures = new HashMap<>();
                                mapPictures.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_PICTURE);
                                // Looks up the pictures linked to that first item and takes the
                                // processed path of the first one; if there is no item or no
                                // picture, picture stays "".
                                mapPictures.put(Globals.DB_COL_FOREIGN_KEY, _idFirstItem);

                                ArrayList<HashMap<String, String>> recordsPictures = null;

                                if (activity.dbC != null)
                                    if (activity.dbC.isOpen()) {
                                        activity.dbC.isAvailable();
                                        recordsPictures = activity.dbC.retrieveRecords(mapPictures);
                                    }

                                if (recordsPictures != null) {
                                    if (recordsPictures.size() > 0) {
                                        HashMap<String, String> mapPictures1 = recordsPictures.get(0);
                                        picture = mapPictures1.get(Globals.DB_COL_PATH_PROC);
                                    }
                                }
                            }
                        }

                        // These six lists are parallel. Each favourite adds exactly one entry to
                        // every list, with "" for a missing picture, so that index j in loadLocalShelf
                        // points to the same item in all of them.
                        arrStreamName.add(streamName);
                        arrIdStream.add(idStream);
                        arrIdItem.add(idItem);
                        arr_idItem.add(_idItem);
                        arrItemTitle.add(title);
                        arrPicture.add(picture);
                    }
                }
            }
        }
        // This runs with empty lists too, when no stream or favourite is stored, and the shelf
        // then holds only the bottom spacer. It ends the loading started above.
        loadLocalShelf();
    }

    public void loadLocalShelf() {
        // Clears the previous rows first, so this can be called again after a toggle without
        // doubling the shelf.
        llContainer.removeAllViews();
        activity.handlerLoading.sendEmptyMessage(1);

        // Sizes scale with screen width: at 1080 px a book is 360 x 540, botShelfHeight is 45, a
        // row is 810 high and the shelf image band at its bottom is 135.
        int width = Globals.SCREEN_WIDTH / 3;
        int height = Globals.SCREEN_WIDTH / 2;
        int botShelfHeight = width / 8;
        int start = 0, end = 0;

        // One row per pair of items: with 5 items t takes 0, 2 and 4, giving three rows, and the
        // last row holds only item 4.
        for (int t = 0; t < arrStreamName.size(); t += 2) {
            start = t;
            RelativeLayout rlRow = new RelativeLayout(activity.context);
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    height * 3 / 2);
            rlRow.setLayoutParams(lParams);
            llContainer.addView(rlRow);

            ImageView ivShelf = new ImageView(activity.context);
            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    botShelfHeight * 3);
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            rlParams.setMargins(0, 0, 0, 0);
            ivShelf.setLayoutParams(rlParams);
            ivShelf.setScaleType(ImageView.ScaleType.FIT_XY);
            ivShelf.setImageDrawable(getResources().getDrawable(R.mipmap.shelf));
            rlRow.addView(ivShelf);

            // The inner loop bound also checks the list size, so an odd count leaves the second
            // slot of the last row empty.
            end = start + 1;

            // Two books per shelf row
            for (int j = start; j <= end && j < arrStreamName.size(); j++) {
                int rlWidth = width;
                int rlHeight = height;

                // This local shadows the ivSpace field set in storeContext, so this layout uses 2
                // from here.
                int ivSpace = 2;

                // Each book's cover id is derived from its list index, so ids stay unique within
                // one build.
                final int imgPrefix = IMG_PREFIX + j;

                final String streamName = arrStreamName.get(j);
                final String idStream = arrIdStream.get(j);
                final String title = arrItemTitle.get(j);
                final String idItem = arrIdItem.get(j);
                final String picture = arrPicture.get(j);
                final String _idItem = arr_idItem.get(j);

                RelativeLayout rlCol = new RelativeLayout(activity.context);
                RelativeLayout.LayoutParams rlParams1 = new RelativeLayout.LayoutParams(
                        width,
                        height);
                rlParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

                // Even indexes sit on the left and odd ones on the right, mirrored: at 45 px the
                // left book has margins 90 left and 45 right, the right book 45 left and 90 right,
                // and both sit 112 px above the row bottom, which is 225 / 2 in integer division.
                if ((j) % 2 == 0) {
                    rlParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    rlParams1.setMargins(botShelfHeight * 2, 0, botShelfHeight, botShelfHeight * 5 / 2);
                } else {
                    rlParams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    rlParams1.setMargins(botShelfHeight, 0, botShelfHeight * 2, botShelfHeight * 5 / 2);
                }

                rlCol.setLayoutParams(rlParams1);
                rlCol.setBackground(getResources().getDrawable(R.mipmap.book));
                rlRow.addView(rlCol);

                rlCol.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // IS_CLICKED blocks a second tap from adding a second fragment while
                            // the first is opening; loadLocal clears it when this screen is built.
                            if (activity.zc.IS_CLICKED == false) {
                                activity.zc.IS_CLICKED = true;
                                activity.handlerLoading.sendEmptyMessage(1);

                                FragmentTransaction ft = activity.fragMgr
                                        .beginTransaction();

                                FragmentFrontPage fw = new FragmentFrontPage();

                                fw.idStream = idStream;
                                fw.idItem = idItem;
                                // The current toolbar title is handed to the opened fragment as
                                // its lastTitle.
                                fw.lastTitle = activity.tvTitle.getText().toString();
                                // The item page is added over this fragment and put on the back
                                // stack, so Back returns to the shelf.
                                ft.add(R.id.flMain, fw, FragmentFrontPage.NAME)
                                        .addToBackStack(FragmentFrontPage.NAME)
                                        .commit();
                            }
                        } catch (java.lang.IllegalStateException e) {
                            // commit throws IllegalStateException when called after the activity
                            // saved its state; the flag is cleared so a later tap can try again.
                            activity.zc.IS_CLICKED = false;
                        }
                    }
                });

                ImageView ivItem = new ImageView(activity.context);
                // With the local ivSpace of 2, the cover is 4 px narrower and shorter than the
                // book: 356 x 536 at a 1080 px screen width.
                RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
                        width - ivSpace * 2,
                        height - ivSpace * 2);
                rParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                rParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                rParams.setMargins(0, ivSpace, 4, 0);

                ivItem.setLayoutParams(rParams);
                ivItem.setScaleType(ImageView.ScaleType.CENTER_CROP);

                ivItem.setCropToPadding(true);

                ivItem.setPadding(1, 1, 1, 1);
                // The id lets DownloadImageTask find this view, and the tag holds the file name it
                // checks before showing a downloaded cover.
                ivItem.setId(imgPrefix);
                ivItem.setTag(picture);

                // Only show the image view when the item has a picture
                if (!picture.equals("")) {
                    ivItem.setBackgroundColor(getResources().getColor(R.color.black));
                    // setBackgroundColor replaces the book drawable set above, so a book that has
                    // a cover shows the translucent colour behind it instead.
                    rlCol.setBackgroundColor(getResources().getColor(R.color.translucent));
                    rlCol.addView(ivItem);
                }

                TextViewOutline tvNameTop = new TextViewOutline(activity.context);
                RelativeLayout.LayoutParams rParams1 = new RelativeLayout.LayoutParams(
                        rlWidth,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                rParams1.setMargins(botShelfHeight, botShelfHeight, 0, 0);
                rParams1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                tvNameTop.setLayoutParams(rParams1);

                tvNameTop.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Large);
                tvNameTop.setTextColor(getResources().getColor(R.color.tv_book_text));
                tvNameTop.setTypeface(activity.tfText);
                tvNameTop.setText(title);
                tvNameTop.setLines(2);
                tvNameTop.setEllipsize(TextUtils.TruncateAt.END);
                tvNameTop.setPadding(1, 1, botShelfHeight, activity.dpToPixels(Globals.MARGIN));
                tvNameTop.setGravity(Gravity.TOP | Gravity.LEFT);
                tvNameTop.setShadowLayer(4f, 0f, 0f, getResources().getColor(R.color.title_bg));

                rlCol.addView(tvNameTop);


                final TextViewOutline tvFav = new TextViewOutline(activity.context);
                RelativeLayout.LayoutParams rParams2 = new RelativeLayout.LayoutParams(
                        rlWidth,
                        rlHeight / 4);
                // The heart sits a third of the way down the book and is a quarter of its height:
                // top 180 and height 135 for a 540 px book.
                rParams2.setMargins(0, rlHeight / 3, 0, 0);
                rParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                rParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                tvFav.setLayoutParams(rParams2);

                tvFav.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                tvFav.setTextColor(getResources().getColor(R.color.tv_book_text));
                tvFav.setTypeface(activity.tfIcomoon);
                // Every listed item is a favourite, so the heart always starts in the liked state.
                tvFav.setText(String.valueOf(Globals.FONT_CHAR_LIKED));
                tvFav.setLines(1);
                tvFav.setPadding(botShelfHeight, 1, botShelfHeight, 0);
                tvFav.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                tvFav.setShadowLayer(4f, 0f, 0f, getResources().getColor(R.color.title_bg));

                rlCol.addView(tvFav);


                TextViewOutline tvTitle = new TextViewOutline(activity.context);
                RelativeLayout.LayoutParams rParams3 = new RelativeLayout.LayoutParams(
                        rlWidth,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                rParams3.setMargins(botShelfHeight, botShelfHeight, 0, 0);
                rParams3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                tvTitle.setLayoutParams(rParams3);

                tvTitle.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                tvTitle.setTextColor(getResources().getColor(R.color.tv_book_text));
                tvTitle.setTypeface(activity.tfText);
                tvTitle.setText(streamName);
                tvTitle.setLines(2);
                tvTitle.setEllipsize(TextUtils.TruncateAt.END);
                tvTitle.setPadding(1, 1, botShelfHeight, activity.dpToPixels(Globals.MARGIN));
                tvTitle.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                tvTitle.setShadowLayer(4f, 0f, 0f, getResources().getColor(R.color.title_bg));

                rlCol.addView(tvTitle);

                tvFav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Boolean FLAG_LIKED = false;

                        // The current state is read from the glyph shown, not from the database.
                        if (tvFav.getText().toString().equals(Character.toString(Globals.FONT_CHAR_LIKED))) {
                            FLAG_LIKED = true;
                        }

                        HashMap<String, String> mapWhere = new HashMap<>();
                        mapWhere.put(Globals.DB_COL_ID, _idItem);

                        HashMap<String, String> mapUpdate = new HashMap<>();
                        // "" clears the mark and "_" sets it, the same value loadLocalCategory
                        // filters on.
                        if (FLAG_LIKED)
                            mapUpdate.put(Globals.DB_COL_EXTRA_2, "");
                        else
                            mapUpdate.put(Globals.DB_COL_EXTRA_2, "_");

                        // If dbC is null or closed, nothing is written and the glyph and shelf
                        // stay as they are.
                        if (activity.dbC != null)
                            if (activity.dbC.isOpen()) {
                                activity.dbC.isAvailable();

                                activity.dbC.updateRecord(mapUpdate, mapWhere);

                                if (FLAG_LIKED) {
                                    tvFav.setText(Character.toString(Globals.FONT_CHAR_LIKE));
                                    Toast.makeText(activity, "Removed from Favourites", Toast.LENGTH_SHORT).show();
                                    // The reload rebuilds every row, because loadLocalShelf clears
                                    // llContainer first, so the removed item disappears from the
                                    // shelf straight away.
                                    loadLocalCategory();
                                } else {
                                    Bundle bundle = new Bundle();
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, streamName);
                                    // The item id joins server ids, for example stream 7 and item
                                    // 42 give "7-42".
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, idStream + "-" + idItem);
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, title);
                                    bundle.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
                                    FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.ADD_TO_WISHLIST, bundle);

                                    Toast.makeText(activity, "Added to Favourites", Toast.LENGTH_SHORT).show();
                                    tvFav.setText(Character.toString(Globals.FONT_CHAR_LIKED));
                                    loadLocalCategory();
                                }
                            }

                    }
                });

                // Covers are loaded only for books that have a picture file name.
                if (!picture.equals("")) {
                    String pictureFile = picture;
                    String picturePath = Globals.STORAGE_PATH + pictureFile;
                    String urlPicture = Globals.UPLOADS + "/" + pictureFile;
                    // The order url, view id, file name matches what doInBackground reads from
                    // params[0], params[1] and params[2].
                    final String[] strArr = new String[]{urlPicture, imgPrefix + "", pictureFile};

                    MLog.log("File path " + picturePath);

                    try {
                        File file = new File(picturePath);
                        if (file.exists()) {
                            MLog.log("File path exists");
                            // A file of 10 bytes or less is treated as a broken download: it is
                            // deleted and fetched again.
                            if (file.length() > 10) {
                                Bitmap bmp = new ImageProcessingFunctions().decodeSampledBitmapFromFile(picturePath, Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);
                                if (bmp == null) {
                                    // A file that cannot be decoded is deleted without a new
                                    // download in this pass; the next shelf build finds no file
                                    // and downloads it.
                                    file.delete();
                                } else {
                                    ivItem.setImageBitmap(bmp);
                                    ivItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    // setCropToPadding exists only from API level 16, hence the
                                    // version check.
                                    if (Build.VERSION.SDK_INT >= 16)
                                        ivItem.setCropToPadding(true);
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
        // A 30 dp spacer below the last row; it is also the only child when there are no
        // favourites.
        View view = new View(activity.context);
        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                activity.dpToPixels(30));
        view.setLayoutParams(viewParams);
        llContainer.addView(view);
        activity.handlerLoading.sendEmptyMessage(0);
    }

    void loadLocal() {
        // Clears the tap guard so a book can be opened again when this screen is rebuilt, for
        // example after returning from an item page.
        activity.zc.IS_CLICKED = false;
        loadLocalCategory();
    }

    @Override
    public void storeContext() {
        activity = (MainActivity) getActivity();
        // cellWidth and cellHeight get the same value, a seventh of the screen width less the
        // margin in pixels: at 1080 px that is 154 minus the margin.
        factor = 7;
        ivSpace = 2;

        cellWidth = (Globals.SCREEN_WIDTH / factor) - activity.dpToPixels(Globals.MARGIN);
        cellHeight = (Globals.SCREEN_WIDTH / factor) - activity.dpToPixels(Globals.MARGIN);
    }

    @Override
    public void storeUIHandles() {
        llContainer = (LinearLayout) v.findViewById(R.id.llContainer);
        // The view is cast to ZCScrollView but kept in a ScrollView field.
        sv = (ZCScrollView) v.findViewById(R.id.sv);
    }

    @Override
    public void assignUIListeners() {
    }

    @Override
    public void formatUI() {
    }

    /**
     * This loads a cover over the network and then caches it under the same path that loadLocalShelf
     * checks, so later loads read the file instead.
     */
    class DownloadImageTask extends AsyncTask<String, String, Bitmap> {
        /**
         * These fields are set in doInBackground and read in onPostExecute, so each task instance
         * serves one download.
         */
        String url;
        String filename;
        int id;

        public DownloadImageTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(final String... params) {
            Bitmap bitmap = null;
            // Anything but exactly three parameters returns null, and onPostExecute then does
            // nothing.
            if (params == null || params.length != 3)
                return bitmap;
            url = params[0];
            filename = params[2];
            // The view id travels as text, for example "3004", and is parsed back here.
            id = Integer.parseInt(params[1]);
            MLog.log("Background Params : " + params);

            try {

                // The bitmap is decoded from the url, sampled down to IMG_TH_MAX_SIZE on each
                // side; running out of memory leaves it null.
                bitmap = new ImageProcessingFunctions().decodeSampledBitmapFromStream(params[0], Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);

            } catch (OutOfMemoryError e) {

            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap s) {
            super.onPostExecute(s);
            // A null bitmap shows nothing and writes no file, so the next shelf build tries the
            // download again.
            if (s != null) {
                {
                    // The view is looked up by the id passed in params[1]. A shelf rebuilt
                    // meanwhile may hold no such view, or another book's; the cover is shown only
                    // in a view tagged with its file.
                    ImageView iv = (ImageView) v.findViewById(id);
                    if (iv != null && filename.equals(iv.getTag())) {
                        iv.setImageBitmap(s);

                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        if (Build.VERSION.SDK_INT >= 16)
                            iv.setCropToPadding(true);
                    }

                    // The file is written even when no matching view is found, under the same path
                    // loadLocalShelf checks, so later builds read it from disk.
                    filename = Globals.STORAGE_PATH + filename;
                    MLog.log("Writing to file path " + filename);

                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(filename);
                        // PNG is a lossless format, the compression factor (100) is ignored
                        s.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } catch (Exception e) {
                        // A failed write is only printed; the cover already shown stays, and the
                        // next build downloads it again.
                        e.printStackTrace();
                    } finally {
                        try {
                            // The stream is closed in finally so it is released whether or not the
                            // write succeeded.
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

}
