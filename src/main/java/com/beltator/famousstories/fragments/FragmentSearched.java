/*
 * Searches stories on a server and shows each hit as a book standing on a shelf. onCreateView
 * prepares the screen and, for a non-empty searchString, prepareQuery starts a thread running
 * run(). run() posts the query and hands the reply text to queryHandler, whose handleMessage
 * parses the JSON and rebuilds llContainer on the handler's thread. For each hit it looks up the
 * locally stored stream, item and first picture to set the cover and the like glyph. A cover comes
 * from a cached file or is fetched by DownloadImageTask, which finds its ImageView by an id built
 * from IV_ID_PREFIX and then writes the file. Tapping a book opens FragmentFrontPage, and tapping
 * the glyph toggles the like flag in the local database.
 */
package com.beltator.famousstories.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.beltator.famousstories.R;
import com.beltator.famousstories.activities.LaunchActivity;
import com.beltator.famousstories.activities.MainActivity;
import com.beltator.famousstories.globals.Globals;
import com.beltator.famousstories.globals.ZCActivityLifecycle;
import com.beltator.famousstories.globals.ZCRunnable;
import com.beltator.famousstories.ui.TextViewOutline;
import com.beltator.famousstories.util.ImageProcessingFunctions;
import com.beltator.famousstories.util.MLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ZCActivityLifecycle, whose hooks onCreateView calls in a fixed order, and ZCRunnable,
 * so the fragment itself is the Runnable that each query thread executes.
 */
public class FragmentSearched extends Fragment implements ZCActivityLifecycle, ZCRunnable {

    /**
     * Tag for locating this fragment in a fragment manager.
     */
    public static String NAME = "searched";
    /**
     * Base for the runtime ids of cover ImageViews: each laid-out item gets IV_ID_PREFIX plus a
     * running count, so the third item shown gets 4002, and DownloadImageTask looks the view up
     * again by that id.
     */
    static int IV_ID_PREFIX = 4000;
    /**
     * Must be set before onCreateView runs, because its length is read there and it is put into
     * the query and the heading.
     */
    public String searchString;
    MainActivity activity;
    View v;
    LinearLayout llContainer;
    /**
     * Set in storeContext from the screen width divided by factor; with a 1080 px screen and
     * factor 6 each is 180 px minus the margin converted to pixels.
     */
    int cellWidth, cellHeight;
    /**
     * ivSpace is set back to 2 before each use, so its earlier value never carries into the size
     * of a cover.
     */
    int ivSpace, factor;
    Thread thQuery;
    Boolean RUN_FLAG = false;
    /**
     * Task tag written before the ';' in the query thread's name; run() compares the part before
     * the ';' with it to decide whether to search.
     */
    String TH_SEARCHED = "search";
    /**
     * Built when the fragment object is built, so it runs on that thread's Looper; run() sends it
     * the reply text, and retryQuery uses it for delayed re-posts.
     */
    Handler queryHandler = new Handler() {

        // Turns the reply into views. A reply whose result is not "success" only ends loading, and
        // the IllegalStateException catch drops the whole update if getResources is called while
        // the fragment is not attached to an activity.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                int gridItemWidth, gridItemHeight, imgPadding, cnt;

                // Sizes come from the screen width alone: with 1080 px an item is 360 wide and 540
                // tall, padding is 45, and each row is 540 * 3 / 2 = 810 tall.
                gridItemWidth = Globals.SCREEN_WIDTH / 3;
                gridItemHeight = Globals.SCREEN_WIDTH / 2;
                imgPadding = gridItemWidth / 8;


                //Set Heading Title View
                TextView tvHead = new TextView(activity.context);
                LinearLayout.LayoutParams lParamsTvHead = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvHead.setLayoutParams(lParamsTvHead);
                tvHead.setPadding(0, Globals.SPACING / 2, 0, Globals.SPACING / 2);
                tvHead.setGravity(Gravity.CENTER);
                // The heading shows searchString as typed, newlines included, even though the
                // query sent replaces them with spaces.
                tvHead.setText("Search Results - '" + searchString + "'");
                tvHead.setTextColor(getResources().getColor(R.color.tv_text_color));
                tvHead.setTextSize(Globals.TEXT_SIZE_TITLE);
                tvHead.setTypeface(activity.tfText);


                // cnt counts every item laid out across all streams, so view ids stay unique
                // within one reply; foundFlag becomes 1 once any item is shown.
                cnt = 0;
                int foundFlag = 0;
                String response = (String) msg.obj;
                try {
                    // The reply must be an object with "result" and "value". "value" is read as
                    // text and parsed again as an array whose elements each hold a "productstream"
                    // object and a "productitems" array. A missing key throws JSONException, which
                    // ends loading without a retry.
                    JSONObject jsonObj = new JSONObject(response);
                    String result = jsonObj.getString("result");
                    // Any result other than "success" ends the loading and returns before
                    // removeAllViews, so whatever the container already shows stays in place.
                    if (!result.equals("success")) {
                        activity.handlerLoading.sendEmptyMessage(0);
                        return;
                    }
                    String value = jsonObj.getString("value");
                    MLog.log("Value = " + value);
                    JSONArray jsonArr = new JSONArray(value);
                    // Clearing happens only after the reply parsed as a success, so a failed reply
                    // leaves the earlier results on screen.
                    llContainer.removeAllViews();
                    llContainer.addView(tvHead);
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject jsonObj1 = jsonArr.getJSONObject(i);
                        JSONObject jsonObjStream = jsonObj1.getJSONObject("productstream");
                        // Streams whose name contains "youtube" or "wallpaper" in any letter case
                        // are skipped whole, and their items do not advance cnt.
                        if (jsonObjStream.getString("name").toLowerCase().contains("youtube")) {
                            continue;
                        }
                        if (jsonObjStream.getString("name").toLowerCase().contains("wallpaper")) {
                            continue;
                        }
                        JSONArray jsonArrItems = jsonObj1.getJSONArray("productitems");
                        for (int j = 0; j < jsonArrItems.length(); j++) {
                            int imgPrefix = IV_ID_PREFIX + cnt;
                            cnt++;
                            // Stream fields are read again for every item; each item needs idItem,
                            // title and foundString, or the whole update stops at the JSON catch.
                            String idStream = jsonObjStream.getString("idProductstreamContainer");
                            String streamName = jsonObjStream.getString("name");
                            JSONObject jsonObjItem = jsonArrItems.getJSONObject(j);
                            String idItem = jsonObjItem.getString("idItem");
                            String title = jsonObjItem.getString("title");
                            // Only the exact "<br />" tag becomes a line break; any other markup
                            // in foundString is shown as text.
                            String content = jsonObjItem.getString("foundString").replace("<br />", "\n");
                            String picture = "";
                            String dbIdStream, extraValue, idItemTemp;
                            dbIdStream = extraValue = idItemTemp = "";


                            ArrayList<HashMap<String, String>> recordStream;
                            HashMap<String, String> mapContent;
                            // Finds the locally stored stream by its server id. Its local row id
                            // then serves as the foreign key for the item and picture lookups
                            // below.
                            mapContent = new HashMap<>();
                            mapContent.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);
                            mapContent.put(Globals.DB_COL_SRV_ID, idStream);
                            recordStream = null;
                            // Each lookup runs only while dbC exists and is open; otherwise the
                            // record stays null and dbIdStream, extraValue and idItemTemp keep
                            // their empty defaults.
                            if (activity.dbC != null && activity.dbC.isOpen()) {
                                activity.dbC.isAvailable();
                                recordStream = activity.dbC.retrieveRecords(mapContent);
                            }
                            if (recordStream != null && recordStream.size() > 0) {
                                HashMap<String, String> record = recordStream.get(0);
                                dbIdStream = record.get(Globals.DB_COL_ID);

                                ArrayList<HashMap<String, String>> recordItem;
                                HashMap<String, String> mapContentItems;
                                mapContentItems = new HashMap<>();
                                mapContentItems.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
                                mapContentItems.put(Globals.DB_COL_SRV_ID, idItem);
                                // The item is matched by type, server id and owning stream
                                // together, so an item with the same server id under another
                                // stream does not match.
                                mapContentItems.put(Globals.DB_COL_FOREIGN_KEY, dbIdStream);
                                recordItem = null;
                                if (activity.dbC != null && activity.dbC.isOpen()) {
                                    activity.dbC.isAvailable();
                                    recordItem = activity.dbC.retrieveRecords(mapContentItems);
                                }
                                if (recordItem != null && recordItem.size() > 0) {
                                    HashMap<String, String> recordItemNew = recordItem.get(0);
                                    // extraValue carries the like marker read further down, and
                                    // idItemTemp is the local row id the like toggle updates; both
                                    // stay empty when the item is not stored.
                                    extraValue = recordItemNew.get(Globals.DB_COL_EXTRA_2);
                                    idItemTemp = recordItemNew.get(Globals.DB_COL_ID);
                                }
                            }

                            // Picture of the first stored item of the stream is used as cover
                            ArrayList<HashMap<String, String>> recordsItemsFirst;
                            // Matches items by owning stream only, with no server id, so every hit
                            // from one stream gets the same cover; if no stream was found,
                            // dbIdStream is still empty when it is passed here.
                            HashMap<String, String> mapContentItemsFirst = new HashMap<>();
                            mapContentItemsFirst.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
                            mapContentItemsFirst.put(Globals.DB_COL_FOREIGN_KEY, dbIdStream);
                            recordsItemsFirst = null;
                            if (activity.dbC != null && activity.dbC.isOpen()) {
                                activity.dbC.isAvailable();
                                recordsItemsFirst = activity.dbC.retrieveRecords(mapContentItemsFirst);
                            }

                            // Two steps yield the picture: the first stored item row gives its
                            // local id, and that id's first picture row gives DB_COL_PATH_PROC, a
                            // file name used later under STORAGE_PATH and UPLOADS.
                            if (recordsItemsFirst != null && recordsItemsFirst.size() > 0) {
                                HashMap<String, String> recordItem = recordsItemsFirst.get(0);
                                String idFirstItem = recordItem.get(Globals.DB_COL_ID);
                                ArrayList<HashMap<String, String>> recordsPictures;
                                HashMap<String, String> mapContentPictures = new HashMap<>();
                                mapContentPictures.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_PICTURE);
                                mapContentPictures.put(Globals.DB_COL_FOREIGN_KEY, idFirstItem);
                                recordsPictures = null;
                                if (activity.dbC != null && activity.dbC.isOpen()) {
                                    activity.dbC.isAvailable();
                                    recordsPictures = activity.dbC.retrieveRecords(mapContentPictures);
                                }
                                if (recordsPictures != null && recordsPictures.size() > 0) {
                                    HashMap<String, String> record = recordsPictures.get(0);
                                    picture = record.get(Globals.DB_COL_PATH_PROC);
                                }


                            }


                            MLog.log("Title = " + title);
                            MLog.log("Foundstring = " + content);
                            // Set for every item of a kept stream, even one with no picture or no
                            // local record, so the "No Items Found" notice is suppressed.
                            foundFlag = 1;

                            ivSpace = 2;


                            MLog.log("Title = " + title);


                            // Each hit gets its own full-width row: a shelf strip along the
                            // bottom, a book cell on the left and the found text to its right.
                            RelativeLayout rlRow = new RelativeLayout(activity.context);
                            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, gridItemHeight * 3 / 2);
                            rlRow.setLayoutParams(lParams);
                            llContainer.addView(rlRow);

                            ImageView ivShelf = new ImageView(activity.context);
                            // With padding 45 the shelf strip is 135 px tall, pinned to the bottom
                            // of the 810 px row.
                            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, imgPadding * 3);
                            rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                            rlParams.setMargins(0, 0, 0, 0);
                            ivShelf.setLayoutParams(rlParams);
                            ivShelf.setScaleType(ImageView.ScaleType.FIT_XY);
                            ivShelf.setImageDrawable(getResources().getDrawable(R.mipmap.shelf));
                            rlRow.addView(ivShelf);

                            RelativeLayout rlCol = new RelativeLayout(activity.context);
                            RelativeLayout.LayoutParams rlParams1 = new RelativeLayout.LayoutParams(gridItemWidth, gridItemHeight);
                            rlParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                            rlParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                            // Margins with padding 45: left 90, right 45, bottom 45 * 5 / 2 = 112
                            // in integer math, so the 360 by 540 book stands on the shelf.
                            rlParams1.setMargins(imgPadding * 2, 0, imgPadding, imgPadding * 5 / 2);
                            rlCol.setLayoutParams(rlParams1);
                            rlCol.setBackground(getResources().getDrawable(R.mipmap.book));
                            rlRow.addView(rlCol);


                            TextViewOutline tvFoundString = new TextViewOutline(activity.context);
                            // Width 360 * 4 / 3 = 480; the bottom margin 112 + 270 = 382 lifts the
                            // text to the book's upper half, and four lines with an ellipsis cap
                            // its height.
                            RelativeLayout.LayoutParams rlParams2 = new RelativeLayout.LayoutParams((gridItemWidth * 4 / 3), RelativeLayout.LayoutParams.WRAP_CONTENT);
                            rlParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                            rlParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                            rlParams2.setMargins(imgPadding, 0, imgPadding * 2, imgPadding * 5 / 2 + gridItemHeight / 2);
                            tvFoundString.setLayoutParams(rlParams2);
                            tvFoundString.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                            tvFoundString.setText(content);
                            tvFoundString.setTypeface(activity.tfText);
                            tvFoundString.setLines(4);
                            tvFoundString.setEllipsize(TextUtils.TruncateAt.END);
                            tvFoundString.setTextColor(getResources().getColor(R.color.tv_book_text));
                            tvFoundString.setShadowLayer(4, 0, 0, getResources().getColor(R.color.title_bg));
                            tvFoundString.setPadding(2, 0, 0, 0);
                            rlRow.addView(tvFoundString);


                            // Copied into finals so each listener keeps the ids of its own loop
                            // iteration.
                            final String finalIdStream = idStream;
                            final String finalIdItem = idItem;


                            rlCol.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    try {
                                        // IS_CLICKED on the activity's shared object stops a
                                        // second tap from adding another page while one is
                                        // opening; this listener clears it only when the
                                        // transaction throws IllegalStateException.
                                        if (!activity.zc.IS_CLICKED) {
                                            activity.zc.IS_CLICKED = true;
                                            activity.handlerLoading.sendEmptyMessage(1);
                                            FragmentTransaction fragmentTransaction = activity.fragMgr.beginTransaction();
                                            // The new page gets the server ids of the stream and
                                            // item and the current title text, and is added over
                                            // flMain with a back-stack entry, so Back returns to
                                            // these results.
                                            FragmentFrontPage fragment = new FragmentFrontPage();
                                            fragment.idStream = finalIdStream;
                                            fragment.idItem = finalIdItem;
                                            fragment.lastTitle = activity.tvTitle.getText().toString();
                                            fragmentTransaction.add(R.id.flMain, fragment, FragmentFrontPage.NAME).addToBackStack(FragmentFrontPage.NAME).commit();
                                        }
                                    } catch (IllegalStateException ex) {
                                        activity.zc.IS_CLICKED = false;
                                    }
                                }
                            });

                            ivSpace = 2;
                            ImageView ivItem = new ImageView(activity.context);
                            // The cover is inset by ivSpace on each side: 360 - 4 = 356 wide and
                            // 540 - 4 = 536 tall.
                            RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(gridItemWidth - (ivSpace * 2), gridItemHeight - (ivSpace * 2));
                            rParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                            rParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                            rParams.setMargins(0, ivSpace, ivSpace * 2, 0);
                            ivItem.setLayoutParams(rParams);
                            ivItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            ivItem.setCropToPadding(true);
                            ivItem.setPadding(1, 1, 1, 1);
                            // Gives the cover its unique id so a later DownloadImageTask can find
                            // it through v.findViewById.
                            ivItem.setId(imgPrefix);
                            // A cover view is added only when a picture name was found; without
                            // one the cell keeps the book drawable, and with one that drawable is
                            // replaced by a translucent colour behind the image.
                            if (!picture.equals("")) {
                                ivItem.setBackgroundColor(getResources().getColor(R.color.black));
                                rlCol.setBackgroundColor(getResources().getColor(R.color.translucent));
                                rlCol.addView(ivItem);
                            }


                            TextViewOutline tvNameTop = new TextViewOutline(activity.context);
                            RelativeLayout.LayoutParams rParams1 = new RelativeLayout.LayoutParams(gridItemWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            rParams1.setMargins(imgPadding, imgPadding, 0, 0);
                            rParams1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                            tvNameTop.setLayoutParams(rParams1);
                            tvNameTop.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Large);
                            tvNameTop.setTextColor(getResources().getColor(R.color.tv_book_text));
                            tvNameTop.setTypeface(activity.tfText);
                            tvNameTop.setText(title);
                            tvNameTop.setLines(2);
                            tvNameTop.setEllipsize(TextUtils.TruncateAt.END);
                            tvNameTop.setPadding(1, 1, imgPadding, activity.dpToPixels(Globals.MARGIN));
                            tvNameTop.setGravity(Gravity.TOP | Gravity.LEFT);
                            tvNameTop.setShadowLayer(4, 0, 0, getResources().getColor(R.color.title_bg));
                            rlCol.addView(tvNameTop);


                            // Final so the click listener can read and change it; the glyph it
                            // shows, drawn in the icon font, is the like state that the listener
                            // reads back.
                            final TextViewOutline tvFav = new TextViewOutline(activity.context);
                            RelativeLayout.LayoutParams rParams2 = new RelativeLayout.LayoutParams(gridItemWidth, gridItemHeight / 4);
                            rParams2.setMargins(0, gridItemHeight / 3, 0, 0);
                            rParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                            rParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                            tvFav.setLayoutParams(rParams2);
                            tvFav.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                            tvFav.setTextColor(getResources().getColor(R.color.tv_book_text));
                            tvFav.setTypeface(activity.tfIcomoon);
                            // An item counts as liked when its stored extra value contains "_"
                            // anywhere; an unstored item has an empty value and shows the
                            // not-liked glyph.
                            if (extraValue.contains("_")) {
                                //Means Liked
                                tvFav.setText(String.valueOf(Globals.FONT_CHAR_LIKED));
                            } else {
                                //Means Not Liked
                                tvFav.setText(String.valueOf(Globals.FONT_CHAR_LIKE));
                            }
                            tvFav.setLines(1);
                            tvFav.setPadding(imgPadding, 1, imgPadding, activity.dpToPixels(Globals.MARGIN));
                            tvFav.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                            tvFav.setShadowLayer(4, 0, 0, getResources().getColor(R.color.title_bg));
                            rlCol.addView(tvFav);


                            TextViewOutline tvTitle = new TextViewOutline(activity.context);
                            RelativeLayout.LayoutParams rParams3 = new RelativeLayout.LayoutParams(gridItemWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            rParams3.setMargins(imgPadding, imgPadding, 0, 0);
                            rParams3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                            tvTitle.setLayoutParams(rParams3);
                            tvTitle.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                            tvTitle.setTextColor(getResources().getColor(R.color.tv_book_text));
                            tvTitle.setTypeface(activity.tfText);
                            tvTitle.setText(streamName);
                            tvTitle.setLines(2);
                            tvTitle.setEllipsize(TextUtils.TruncateAt.END);
                            tvTitle.setPadding(1, 1, imgPadding, activity.dpToPixels(Globals.MARGIN));
                            tvTitle.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                            tvTitle.setShadowLayer(4, 0, 0, getResources().getColor(R.color.title_bg));
                            rlCol.addView(tvTitle);



                            final String finalIdItem1 = idItem;
                            final String finalIdStream1 = idStream;
                            final String finalDbIdItem = idItemTemp;
                            // Flips the like state using the glyph shown, not the database: liked
                            // writes "" to DB_COL_EXTRA_2, otherwise "_", on the row whose local
                            // id is finalDbIdItem.
                            tvFav.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Boolean FLAG_LIKED = false;
                                    if (tvFav.getText().toString().equals(Character.toString(Globals.FONT_CHAR_LIKED))) {
                                        FLAG_LIKED = true;
                                    }

                                    HashMap<String, String> mapWhere = new HashMap<>();
                                    mapWhere.put(Globals.DB_COL_ID, finalDbIdItem);

                                    HashMap<String, String> mapUpdate = new HashMap<>();
                                    if (FLAG_LIKED) {
                                        mapUpdate.put(Globals.DB_COL_EXTRA_2, "");
                                    } else {
                                        mapUpdate.put(Globals.DB_COL_EXTRA_2, "_");
                                    }

                                    //Update Like Column, of an item stored here only
                                    if (activity.dbC != null && activity.dbC.isOpen() && !finalDbIdItem.equals("")) {
                                        activity.dbC.isAvailable();
                                        activity.dbC.updateRecord(mapUpdate, mapWhere);
                                        if (FLAG_LIKED) {
                                            tvFav.setText(Character.toString(Globals.FONT_CHAR_LIKE));
                                            Toast.makeText(activity, "Removed from Favourites", Toast.LENGTH_SHORT).show();
                                        } else {

                                            //Analytics
                                            Bundle bundle = new Bundle();
                                            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, streamName);
                                            // Item id joins server ids as stream-item, so stream
                                            // 12 and item 345 give "12-345"; only adding a like is
                                            // logged.
                                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, finalIdStream1 + "-" + finalIdItem1);
                                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, title);
                                            bundle.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
                                            FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.ADD_TO_WISHLIST, bundle);

                                            Toast.makeText(activity, "Added to Favourites", Toast.LENGTH_SHORT).show();
                                            tvFav.setText(Character.toString(Globals.FONT_CHAR_LIKED));
                                        }
                                    }
                                }
                            });


                            // Loads a cover from its cached file or downloads it. strArr holds the
                            // URL, the view id as text and the file name, the order
                            // DownloadImageTask.doInBackground reads them.
                            if (!picture.equals("")) {

                                String pictureFile = picture;
                                String picturePath = Globals.STORAGE_PATH + pictureFile;
                                String urlPicture = Globals.UPLOADS + "/" + pictureFile;
                                String[] strArr = new String[]{urlPicture, imgPrefix + "", pictureFile};


                                MLog.log("File path " + picturePath);
                                try {
                                    File file = new File(picturePath);
                                    if (file.exists()) {
                                        MLog.log("File path exists");
                                        // A file of 10 bytes or less is deleted and fetched again.
                                        // A larger file that fails to decode is only deleted, so
                                        // the next search finds no file and downloads it.
                                        if (file.length() > 10) {
                                            Bitmap bmp = new ImageProcessingFunctions().decodeSampledBitmapFromFile(picturePath, Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);
                                            if(bmp == null){
                                                file.delete();
                                            }
                                            else{
                                                ivItem.setImageBitmap(bmp);
                                                ivItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                if (Build.VERSION.SDK_INT >= 16) {
                                                    ivItem.setCropToPadding(true);
                                                }
                                            }
                                        } else {
                                            file.delete();
                                            DownloadImageTask task = new DownloadImageTask();
                                            task.execute(strArr);
                                        }
                                    } else {
                                        DownloadImageTask task = new DownloadImageTask();
                                        task.execute(strArr);
                                    }
                                } catch (OutOfMemoryError ex) {

                                }
                            }
                        }
                    }
                    // A spacer closes the list, then the loading state ends whether or not any
                    // item was shown.
                    View emptyDiv = new View(activity.context);
                    LinearLayout.LayoutParams lLayoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Globals.SPACING / 2);
                    emptyDiv.setLayoutParams(lLayoutParams1);
                    llContainer.addView(emptyDiv);
                    activity.handlerLoading.sendEmptyMessage(0);
                    // No shown items, whether the array was empty or every stream was skipped,
                    // leaves the heading with a "No Items Found" line under it.
                    if (foundFlag == 0) {
                        activity.handlerLoading.sendEmptyMessage(0);
                        TextView tvTitle = new TextView(activity.context);
                        LinearLayout.LayoutParams lParamsTvTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        tvTitle.setLayoutParams(lParamsTvTitle);
                        tvTitle.setPadding(Globals.SPACING, Globals.SPACING, Globals.SPACING, Globals.SPACING);
                        tvTitle.setGravity(Gravity.LEFT);
                        tvTitle.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                        tvTitle.setTypeface(activity.tfText);
                        tvTitle.setText("No Items Found");
                        tvTitle.setTextColor(getResources().getColor(R.color.tv_text_color));
                        llContainer.addView(tvTitle);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    activity.handlerLoading.sendEmptyMessage(0);
                }
            } catch (IllegalStateException ex) {

            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The hooks run in a required order: storeContext sets activity, which later steps and the
        // handler use, and storeUIHandles needs v inflated first.
        v = inflater.inflate(R.layout.fragment_searched, container,
                false);

        storeContext();
        storeUIHandles();
        assignUIListeners();
        formatUI();
        activity.hideBottomTabs();
        // Starts the loading state, which handleMessage ends once a reply arrives; an empty
        // searchString starts no query.
        activity.handlerLoading.sendEmptyMessage(1);
        MLog.log("Search String : " + searchString);
        if (searchString.length() > 0) {
            prepareQuery();
        }
        return v;
    }

    @Override
    public void assignUIListeners() {


    }

    @Override
    public void storeUIHandles() {

        llContainer = (LinearLayout) v.findViewById(R.id.llContainer);
    }

    @Override
    public void storeContext() {

        // The hosting activity must be a MainActivity, or this cast throws.
        activity = (MainActivity) getActivity();
        factor = 6;
        ivSpace = 2;
        // Width and height are equal: with a 1080 px screen, 1080 / 6 = 180 minus the margin in
        // pixels.
        cellWidth = Globals.SCREEN_WIDTH / factor - activity.dpToPixels(Globals.MARGIN);
        cellHeight = Globals.SCREEN_WIDTH / factor - activity.dpToPixels(Globals.MARGIN);
    }

    @Override
    public void formatUI() {
    }

    void prepareQuery() {
        // Builds a one-element JSON array; JSONObject.quote escapes the text and adds its quotes,
        // after newlines become spaces, so "a\nb" is sent as "a b".
        String query = "[{\"idProject\": \"" + Globals.PID + "\", \"searchString\": " + JSONObject.quote(searchString.replace("\n", " ")) + "}]";
        MLog.log("Search Query : " + query);
        thQuery = new Thread(this);
        // The query travels to run() inside the thread name, as "search;" followed by the JSON.
        thQuery.setName(TH_SEARCHED + ";" + query);
        thQuery.start();
    }

    /**
     * Asks again after CONN_TIMEOUT, through the UI thread, while this screen is still shown.
     */
    void retryQuery() {
        // Runs on queryHandler's Looper after CONN_TIMEOUT ms; isAdded stops the chain once the
        // fragment leaves, and while it stays added each failed attempt schedules another, with no
        // limit set here.
        queryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    prepareQuery();
                }
            }
        }, LaunchActivity.CONN_TIMEOUT);
    }

    @Override
    public void onDetach() {
        // Restores the navigation title to the app name and shows the bottom tabs that
        // onCreateView hid.
        activity.setNav(0, getResources().getString(R.string.app_display_name));
        activity.showBottomTabs();
        super.onDetach();
    }

    @Override
    public void run() {
        // Gives this worker thread a Looper; this can happen only once per thread, which holds
        // because each query starts a new Thread.
        Looper.prepare();

        Thread t = Thread.currentThread();
        String tName = t.getName();
        // Thread name carries "<task>;<query>"; the query itself may contain ';'
        String[] strArr = tName.split(";", 2);
        MLog.log("Running Search Thread : " + strArr.toString());
        // Only the search task is handled; a name with another tag does nothing.
        if (strArr[0].equals(TH_SEARCHED)) {
            String query = strArr[1];

            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = LaunchActivity.CONN_TIMEOUT*2;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = LaunchActivity.SOCK_TIMEOUT*2;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpPost httppost = new HttpPost(Globals.API_STREAMS_SEARCH);

            String jsonStr = query;

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            // The query is sent as one form field, "params", URL-encoded as UTF-8 in the POST
            // body.
            nameValuePairs.add(new BasicNameValuePair("params", jsonStr));
            MLog.log("SEARCH URL=" + Globals.API_STREAMS_SEARCH);
            MLog.log("SEARCH API=" + jsonStr);
            String responseString = null;
            try {
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = httpclient.execute(httppost);

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);

                out.close();
                // The bytes become text in the platform's default charset.
                responseString = out.toString();


                MLog.log(responseString);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // On any of these failures responseString stays null, so no message reaches the
                // handler and only the delayed retry follows.
                retryQuery();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                retryQuery();
            } catch (IOException e) {
                e.printStackTrace();
                retryQuery();
            }
            // A received body goes to the handler even when it holds an error, which handleMessage
            // then sorts out by its result field; the what value is not checked there.
            if (responseString != null) {
                Message msg = new Message();
                msg.obj = responseString;
                msg.what = 1;
                queryHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public void setRunFlag(Boolean value) {
        RUN_FLAG = value;
    }

    /**
     * Fetches one cover off the UI thread, shows it, then caches it so the next search reads the
     * file instead. Fields keep the view id and file name for onPostExecute.
     */
    class DownloadImageTask extends AsyncTask<String, String, Bitmap> {

        String url, filename;
        int id;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            // Any other parameter count returns null, and onPostExecute then does nothing.
            if (params != null && params.length == 3) {
                url = params[0];
                filename = params[2];
                // The id string was made from an int in handleMessage, so it parses back to the
                // same view id.
                id = Integer.parseInt(params[1]);
                MLog.log("Background Params : " + params);
                try {
                    bitmap = new ImageProcessingFunctions().decodeSampledBitmapFromStream(params[0], Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);
                } catch (OutOfMemoryError ex) {

                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            if (result != null) {
                // Looks the cover up in this fragment's root view by the id given at layout time.
                ImageView iv = (ImageView) v.findViewById(id);
                iv.setImageBitmap(result);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (Build.VERSION.SDK_INT >= 16) {
                    iv.setCropToPadding(true);
                }

                //Write File
                filename = Globals.STORAGE_PATH + filename;

                MLog.log("Writing to file path " + filename);

                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(filename);
                    // Saved as PNG, whose quality argument has no effect since PNG is lossless;
                    // write errors are only printed, so the image stays on screen and the next
                    // search downloads it again.
                    result.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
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
