/*
 * Builds the bookshelf home screen of story collections from records in the activity's local
 * database, with two book tiles per shelf row, and sets up bottom tabs for streams whose names
 * mark them as video or wallpaper collections. onCreateView runs setup in a fixed order: it
 * captures the hosting MainActivity, finds the container, fills the shelves, may push an index
 * screen, starts a background thread, and reopens the last-read story by stacking list, front page
 * and details fragments. Covers come from files under Globals.STORAGE_PATH, or else from
 * DownloadImageTask, which fetches them off the main thread and then saves them to that path for
 * later loads. The background thread posts a request to a streams API and appends the returned app
 * entries, repeated by a date-based weight, to the activity's zcList.
 */
package com.beltator.famousstories.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.beltator.famousstories.R;
import com.beltator.famousstories.activities.LaunchActivity;
import com.beltator.famousstories.activities.MainActivity;
import com.beltator.famousstories.globals.Globals;
import com.beltator.famousstories.globals.ZCActivityLifecycle;
import com.beltator.famousstories.globals.ZCRunnable;
import com.beltator.famousstories.ui.TextViewOutline;
import com.beltator.famousstories.util.ImageProcessingFunctions;
import com.beltator.famousstories.util.MLog;
import com.beltator.famousstories.util.ZonConApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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
 * Overrides the project's setup hooks and run(); onCreateView passes the fragment itself to a
 * Thread, so run() executes on a worker thread while everything else runs on the main thread.
 */
public class FragmentCategories extends Fragment implements ZCActivityLifecycle,ZCRunnable{
    public static String   NAME 	    = "categories";

    /**
     * Hosting activity, cast from getActivity() in storeContext; every database, fragment manager
     * and bottom tab access goes through it, so it must be set before loadLocal or any transaction
     * runs.
     */
    MainActivity       activity;
    /**
     * Root view inflated in onCreateView; DownloadImageTask finds cover ImageViews inside it by id
     * after a download finishes.
     */
    View               v;
    /**
     * Vertical container that receives one RelativeLayout row per shelf.
     */
    LinearLayout       llContainer;
    /**
     * Worker created with this fragment as its Runnable and named TH_NAME_THREAD_MAIN, the name
     * run() checks before doing any network work.
     */
    Thread             thMain;
    Boolean            RUN_FLAG   	    = false;

    /**
     * Base for the view ids given to cover ImageViews: the cover for record index j gets
     * IMG_PREFIX + j, so j = 5 gives 3005, and covers in one load get distinct ids.
     */
    public static int   IMG_PREFIX	     = 3000;
    /**
     * Server ids of the streams that loadLocal finds for the left and right bottom tabs; the tab
     * listeners read these fields when tapped, not when registered.
     */
    String idStreamYoutube;
    String idStreamWallpaper;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        v =  inflater.inflate(R.layout.fragment_categories, container, false);
        MLog.log("incategories");

        // Order matters: storeContext sets activity and storeUIHandles sets llContainer, and
        // loadLocal and every step after it dereference both.
        storeContext();
        storeUIHandles();
        assignUIListeners();
        formatUI();
        loadLocal();

        // launch the index screen
        if(Globals.SHOW_INDEX) {
            // The index screen is pushed when arr_items stays null, as it does when dbC is null or
            // closed, or when the database holds no INDEX_FIRST record; an existing record
            // suppresses it.
            HashMap<String, String> hmParams = new HashMap<String, String>();
            hmParams.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_INDEX_FIRST);
            ArrayList<HashMap<String, String>> arr_items = null;
            if(activity.dbC != null && activity.dbC.isOpen()){
                activity.dbC.isAvailable();
                arr_items = activity.dbC.retrieveRecords(hmParams);
            }
            if(arr_items != null){
                if(arr_items.size() <= 0){
                    FragmentTransaction ft = activity.fragMgr.beginTransaction();
                    FragmentIndex frag = new FragmentIndex();
                    ft.add(R.id.flMain, frag, FragmentIndex.NAME).addToBackStack(FragmentIndex.NAME).commit();
                }
            }
            else{
                FragmentTransaction ft = activity.fragMgr.beginTransaction();
                FragmentIndex frag = new FragmentIndex();
                ft.add(R.id.flMain, frag, FragmentIndex.NAME).addToBackStack(FragmentIndex.NAME).commit();
            }
        }

        // Started after the shelves are built, so drawing does not wait on the network; run() only
        // appends to activity.zcList and does not touch these views.
        thMain = new Thread(this);
        thMain.setName(Globals.TH_NAME_THREAD_MAIN);
        thMain.start();

        // Reopens the last-read story: a LAST_READ record keeps the stream id in EXTRA_1 and the
        // item id in EXTRA_2.
        HashMap<String, String> hmParams = new HashMap<String, String>();
        hmParams.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_LAST_READ);
        ArrayList<HashMap<String,String>> arr_items = null;

        if(activity.dbC != null && activity.dbC.isOpen()) {
            activity.dbC.isAvailable();
            arr_items = activity.dbC.retrieveRecords(hmParams);
        }

        // Only the first matching record is used when several exist.
        if(arr_items != null && arr_items.size() > 0){
            HashMap<String,String> map = arr_items.get(0);
            MLog.log("Last Read Record loadCatagories :" + map.toString());
            String idStream = map.get(Globals.DB_COL_EXTRA_1);
            String idItem   = map.get(Globals.DB_COL_EXTRA_2);
            // The three transactions are committed in this order so the back stack unwinds to
            // details, then front page, then list, and finally the shelves. An
            // IllegalStateException from any commit is caught and ends the restore, and fragments
            // already committed stay in place.
            try {
                //Read list
                {
                    FragmentTransaction ft = activity.fragMgr.beginTransaction();
                    FragmentList frag = new FragmentList();
                    frag.idStream = idStream;
                    ft.add(R.id.flMain, frag, FragmentList.NAME)
                            .addToBackStack(FragmentList.NAME)
                            .commit();
                }
                //Read frontpage
                {
                    FragmentTransaction ft = activity.fragMgr.beginTransaction();
                    FragmentFrontPage frag = new FragmentFrontPage();
                    frag.idStream = idStream;
                    frag.idItem = idItem;
                    ft.add(R.id.flMain, frag, FragmentFrontPage.NAME)
                            .addToBackStack(FragmentFrontPage.NAME)
                            .commit();
                }
                //Read
                {
                    FragmentTransaction ft = activity.fragMgr.beginTransaction();
                    FragmentDetails frag = new FragmentDetails();
                    frag.idStream = idStream;
                    frag.idItem = idItem;
                    ft.add(R.id.flMain, frag, FragmentDetails.NAME)
                            .addToBackStack(FragmentDetails.NAME)
                            .commit();
                }
            }
            catch (IllegalStateException e){

            }

        }

        return v;
    }
    /**
     * Fills llContainer with shelf rows built from STREAM records. Nothing is drawn unless there
     * are at least NUM_INIT_STREAMS records, and the first NUM_INIT_STREAMS of them never get a
     * book. Each remaining stream becomes a book tile, or sets up a bottom tab instead if its name
     * contains "youtube" or "wallpaper" in any letter case.
     */
    void loadLocal() {
        activity.setNav(0,getResources().getString(R.string.app_display_name));
        //get records from local db
        HashMap<String,String> hmParams = new HashMap<String,String>();
        hmParams.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);
        ArrayList<HashMap<String,String>>arrRecords = null;
        if(activity.dbC != null && activity.dbC.isOpen()) {
            activity.dbC.isAvailable();
            arrRecords = activity.dbC.retrieveRecords(hmParams);
        }

        if(arrRecords != null && arrRecords.size() >= Globals.NUM_INIT_STREAMS) {
            File dir = new File(Globals.STORAGE_PATH);
            MLog.log("Globals Storage Path : " + Globals.STORAGE_PATH);
            MLog.log("Globals Storage Path Exists : " + dir.exists());
            // Steps two records at a time, one shelf row per step. With five records past the
            // start, rows hold records i and i+1, then i+2 and i+3, then i+4 alone, because the
            // inner loop also stops at arrRecords.size().
            for (int i = Globals.NUM_INIT_STREAMS; i < arrRecords.size(); i += 2)
            {
            	{
                    /* Each shelf will have two columns */
                    int width = Globals.SCREEN_WIDTH/3;
                    // Sizes scale with screen width: at 1080 pixels a book is 360 by 540, margin
                    // is 45, the row is 810 tall and the shelf strip along the row's bottom is 135
                    // tall.
                    int height = Globals.SCREEN_WIDTH/2;
                    int margin = width/8;
                    /* Row with shelf and columns */
                    RelativeLayout rlRow = new RelativeLayout(activity.context);
                    // LinearLayout params, because the row's parent is llContainer.
                    LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height*3/2);
                    rlRow.setLayoutParams(lParams);
                    llContainer.addView(rlRow);


                    /* Add the shelf */
                    {
                        ImageView ivShelf = new ImageView(activity.context);
                        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, margin*3);
                        rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.LayoutParams.MATCH_PARENT);
                        rlParams.setMargins(0, 0, 0, 0);
                        ivShelf.setLayoutParams(rlParams);
                        // FIT_XY stretches the shelf bitmap to the full row width whatever its
                        // aspect ratio.
                        ivShelf.setScaleType(ImageView.ScaleType.FIT_XY);
                        ivShelf.setImageDrawable(getResources().getDrawable(R.mipmap.shelf));
                        rlRow.addView(ivShelf);
                    }
            		/* Adding the two columns for each shelf */
                    for(int j = i; j <= (i+1) && j < arrRecords.size(); j++){
            			/* Column */
                        HashMap<String,String> mapStream = arrRecords.get(j);
                        String name = mapStream.get(Globals.DB_COL_NAME);
                        String id = mapStream.get(Globals.DB_COL_SRV_ID);
                        // A name containing both words takes the youtube branch below, because
                        // this test fails and the youtube test comes before the wallpaper test.
                        if(!name.toLowerCase().contains("wallpaper") && !name.toLowerCase().contains("youtube")) {
                            {
                                // The first ITEM record whose foreign key is this stream's local
                                // DB_COL_ID supplies the cover. A stream with no items gets no
                                // tile, so its column in the row stays empty.
                                String _id = mapStream.get(Globals.DB_COL_ID);
                                MLog.log("Name = " + name + "," + Globals.SCREEN_WIDTH + "," + i);
                                HashMap<String, String> mapParams = new HashMap<String, String>();
                                mapParams.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
                                mapParams.put(Globals.DB_COL_FOREIGN_KEY, _id);
                                String idItem = "";
                                String _idItem = "";
                                String ZC = "";
                                ArrayList<HashMap<String, String>> arrItems = null;
                                if (activity.dbC != null && activity.dbC.isOpen()) {
                                    activity.dbC.isAvailable();
                                    arrItems = activity.dbC.retrieveRecords(mapParams);
                                }
                                if (arrItems != null && arrItems.size() != 0) {
                                    {
                                        HashMap<String, String> mapItem = arrItems.get(0);
                                        idItem = mapItem.get(Globals.DB_COL_SRV_ID);
                                        _idItem = mapItem.get(Globals.DB_COL_ID);
                                        ZC = mapItem.get(Globals.DB_COL_EXTRA_1);
                                    }
                                    // pic stays empty when the item has no PICTURE record. An
                                    // empty pic means no cover image view, no download, and a
                                    // title placed at the top of the book.
                                    String pic = "";
                                    HashMap<String, String> mapParamsPic = new HashMap<String, String>();
                                    mapParamsPic.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_PICTURE);
                                    mapParamsPic.put(Globals.DB_COL_FOREIGN_KEY, _idItem);
                                    ArrayList<HashMap<String, String>> arrPic = null;
                                    if (activity.dbC != null && activity.dbC.isOpen()) {
                                        activity.dbC.isAvailable();
                                        arrPic = activity.dbC.retrieveRecords(mapParamsPic);
                                    }
                                    if (arrPic != null && arrPic.size() > 0) {
                                        HashMap<String, String> mapPic = arrPic.get(0);
                                        pic = mapPic.get(Globals.DB_COL_PATH_PROC);
                                    }

                                    /* Add the book column */
                                    RelativeLayout rlCol = new RelativeLayout(activity.context);
                                    RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(width, height);
                                    /* Add different margins for left and right columns */
                                    if ((j - i) % 2 == 0) {
                                        rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                        rlParams.setMargins(margin * 2, 0, margin, margin * 5 / 2);
                                    } else {
                                        rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                        rlParams.setMargins(margin, 0, margin * 2, margin * 5 / 2);
                                    }
                                    rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.LayoutParams.MATCH_PARENT);
                                    rlCol.setLayoutParams(rlParams);
                                    rlCol.setBackground(getResources().getDrawable(R.mipmap.book));
                                    // The listener captures this column's server id. IS_CLICKED is
                                    // set before the transaction, so while it stays true, taps on
                                    // any book push nothing. It is cleared here only when the
                                    // commit throws IllegalStateException, which lets a later tap
                                    // retry.
                                    rlCol.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                if (!activity.zc.IS_CLICKED) {
                                                    activity.zc.IS_CLICKED = true;
                                                    FragmentTransaction ft = activity.fragMgr.beginTransaction();
                                                    FragmentList frag = new FragmentList();
                                                    frag.idStream = id;
                                                    ft.add(R.id.flMain, frag, FragmentList.NAME)
                                                            .addToBackStack(FragmentList.NAME)
                                                            .commit();
                                                }
                                            } catch (IllegalStateException e) {
                                                activity.zc.IS_CLICKED = false;
                                            }
                                        }
                                    });

                                    rlRow.addView(rlCol);

            						/* Add the item specific image */
                                    int idImg = IMG_PREFIX + j;
                                    ImageView ivItem = new ImageView(activity.context);
                                    {

                                        int extra = 2;
                                        // The image is 4 pixels smaller than the book in each
                                        // dimension and sits 2 pixels below its top. The 1-pixel
                                        // padding over a black background frames it, because
                                        // cropToPadding clips the bitmap inside the padding.
                                        RelativeLayout.LayoutParams rlParams2 = new RelativeLayout.LayoutParams(width - 4, height - 4);
                                        rlParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.LayoutParams.MATCH_PARENT);
                                        rlParams2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.LayoutParams.MATCH_PARENT);
                                        rlParams2.setMargins(0, extra, 4, 0); // l, t, r, b
                                        ivItem.setLayoutParams(rlParams2);
                                        ivItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        ivItem.setCropToPadding(true);
                                        ivItem.setPadding(1, 1, 1, 1);
                                        ivItem.setId(idImg);
                                        // Only books with a picture get the image view. Their book
                                        // drawable is replaced by a translucent color so the cover
                                        // shows instead.
                                        if (!pic.equals("")) {
                                            ivItem.setBackgroundColor(getResources().getColor(R.color.black));
                                            rlCol.setBackgroundColor(getResources().getColor(R.color.translucent));
                                            rlCol.addView(ivItem);
                                        }
                                    }

						            /* Add Text Title Apt place */
                                    int LOW_MARGIN = height / 4;
                                    {

                                        TextViewOutline tv = new TextViewOutline(activity.context);
                                        // The title takes two thirds of the book height and ends
                                        // in an ellipsis after three lines. With a cover it is
                                        // pinned to the bottom, over the lower part of the image;
                                        // without one it starts at the top of the plain book
                                        // drawable.
                                        RelativeLayout.LayoutParams rlParams1 = new RelativeLayout.LayoutParams(width, height * 2 / 3);
                                        rlParams1.setMargins(margin, margin, 0, 0);
                                        if (!pic.equals("")) {
                                            rlParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.LayoutParams.MATCH_PARENT);
                                        } else
                                            rlParams1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.LayoutParams.MATCH_PARENT);
                                        tv.setLayoutParams(rlParams1);
                                        tv.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Large);
                                        tv.setTextColor(getResources().getColor(R.color.tv_book_text));
                                        tv.setTypeface(activity.tfText);
                                        tv.setText(name);
                                        tv.setLines(3);
                                        tv.setEllipsize(TextUtils.TruncateAt.END);
                                        tv.setPadding(1, 1, margin, activity.dpToPixels(Globals.MARGIN));
                                        if (!pic.equals("")) {
                                            tv.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                                        } else
                                            tv.setGravity(Gravity.TOP | Gravity.LEFT);
                                        // A 4-pixel shadow radius with no offset draws a title_bg
                                        // halo around each glyph, keeping the text readable over a
                                        // cover.
                                        tv.setShadowLayer(4, 0, 0, getResources().getColor(R.color.title_bg));
                                        rlCol.addView(tv);
                                    }

                                    // The cover is read from a file under STORAGE_PATH named by
                                    // the picture path, or else fetched under the same name from
                                    // Globals.UPLOADS.
                                    if (!pic.equals("")) {
                                        String fn = pic;
                                        String p = Globals.STORAGE_PATH + fn;
                                        String url = Globals.UPLOADS + "/" + fn;
                                        {

                                            try {

                                                File file = new File(p);
                                                // check if it exists in local store
                                                if (file.exists()) {

                                                    MLog.log("File path exists");
                                                    SanityCheck:
                                                    {
                                                        // check for store sanity
                                                        if (file.length() > 10) {

                                                            ImageProcessingFunctions ipf = new ImageProcessingFunctions();
                                                            // The requested size is IMG_TH_MAX_SIZE in both
                                                            // dimensions. An OutOfMemoryError anywhere in this
                                                            // block is caught and leaves the book without a
                                                            // cover.
                                                            Bitmap bmp = ipf.decodeSampledBitmapFromFile(p, Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);
                                                            if (bmp != null) {

                                                                ivItem.setImageBitmap(bmp);
                                                                ivItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                                // setCropToPadding exists only from API 16 on.
                                                                if (Build.VERSION.SDK_INT >= 16) {

                                                                    ivItem.setCropToPadding(true);

                                                                }
                                                            } else {
                                                                // delete this file if bitmap not processed
                                                                file.delete();
                                                            }
                                                            break SanityCheck;
                                                        } else {
                                                            //delete insane file
                                                            file.delete();
                                                            // Arguments are the URL, the image view id as text
                                                            // and the file name, the order in which
                                                            // DownloadImageTask.doInBackground reads them.
                                                            new DownloadImageTask().execute(url, String.valueOf(idImg), fn);
                                                        }
                                                    }
                                                } else {
                                                    // download the icon file
                                                    new DownloadImageTask().execute(url, String.valueOf(idImg), fn);
                                                }
                                            } catch (OutOfMemoryError e) {

                                            }

                                        }
                                    }
                                }
                            }

                        }
                        else if(name.toLowerCase().contains("youtube")){

                            // Both branches set isYoutubeWallpapers and show the bottom tabs:
                            // youtube fills the left tab and wallpaper the right. If several
                            // streams match, the last one in record order sets the id the tab
                            // opens.
                            activity.isYoutubeWallpapers = true;
                            idStreamYoutube = id;
                            activateBotTab(true);

                        }
                        else if(name.toLowerCase().contains("wallpaper")){

                            activity.isYoutubeWallpapers = true;
                            idStreamWallpaper = id;
                            activateBotTab(false);

                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the activity's bottom tabs and styles one of them. true makes the left tab open a
     * FragmentList for idStreamYoutube; false makes the right tab open a FragmentGallery for
     * idStreamWallpaper. The other tab's text and listener are left as they were.
     */
    public void activateBotTab(Boolean LEFT){

        activity.showBottomTabs();
        if(LEFT){
            activity.tvBotLeft.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
            activity.tvBotLeft.setText("Youtube Videos");
            activity.tvBotLeft.setTextColor(getResources().getColor(R.color.bottom_tab_text));
            activity.tvBotLeft.setGravity(Gravity.CENTER);
            activity.tvBotLeft.setBackgroundColor(getResources().getColor(R.color.tv_text_color));
            activity.tvBotLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    FragmentTransaction ft = activity.fragMgr.beginTransaction();
                    FragmentList frag = new FragmentList();
                    frag.idStream = idStreamYoutube;
                    ft.add(R.id.flMain, frag, FragmentList.NAME)
                            .addToBackStack(FragmentList.NAME)
                            .commit();
                }
            });
        }
        else{
            activity.tvBotRight.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
            activity.tvBotRight.setText("Wallpapers");
            activity.tvBotRight.setTextColor(getResources().getColor(R.color.bottom_tab_text));
            activity.tvBotRight.setGravity(Gravity.CENTER);
            activity.tvBotRight.setBackgroundColor(getResources().getColor(R.color.tv_text_color));
            activity.tvBotRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentTransaction ft = activity.fragMgr.beginTransaction();
                    FragmentGallery frag = new FragmentGallery();
                    frag.idStream = idStreamWallpaper;
                    ft.add(R.id.flMain, frag, FragmentGallery.NAME)
                            .addToBackStack(FragmentGallery.NAME)
                            .commit();
                }
            });
        }
    }

    @Override
    public void storeContext() {
        // The cast needs a MainActivity host and throws ClassCastException for any other;
        // getActivity() has a value here because onCreateView calls this.
        activity = (MainActivity)getActivity();
    }

    @Override
    public void storeUIHandles() {
        // Needs v, so it must run after the inflate in onCreateView.
        llContainer = (LinearLayout)v.findViewById(R.id.llContainer);
    }

    @Override
    public void assignUIListeners() {

    }

    @Override
    public void formatUI() {

    }

    /**
     * Hides the bottom tabs that activateBotTab may have shown, so they do not stay on screen once
     * this fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        activity.hideBottomTabs();
    }

    @Override
    public void run() {
        // Gives the worker thread a Looper; Looper.loop is not called here, so no messages are
        // processed on it.
        Looper.prepare();

        Thread t = Thread.currentThread();
        String   tName = t.getName();

        // Only a thread named TH_NAME_THREAD_MAIN, as thMain is in onCreateView, does the fetch;
        // any other thread running this Runnable returns at once.
        if(tName.equals(Globals.TH_NAME_THREAD_MAIN)){
            {
                // Connection and socket timeouts come from LaunchActivity, so a stalled server
                // ends the request with an exception instead of holding the thread.
                HttpParams httpParameters = new BasicHttpParams();
                int timeoutConnection = LaunchActivity.CONN_TIMEOUT;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                int timeoutSocket = LaunchActivity.SOCK_TIMEOUT;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                HttpClient httpclient = new DefaultHttpClient(httpParameters);

                HttpPost httppost = new HttpPost(Globals.API_NEW_STREAMS);

                // The request body is a form field named params, holding a one-element JSON array
                // with the project id from Globals and fixed location ids.
                String jsonStr = "[{\"idProject\": \""+ Globals.PID_PROJECTS +"\", \"idCountry\": \"1\", \"idState\": "
                        + "\"13\", \"idCity\": \"147\"}]";
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("params", jsonStr));
                MLog.log("Projects API="+jsonStr);

                // The body is read fully into memory and turned into text with the platform
                // default charset. Any exception leaves responseString null, and the parse below
                // is then skipped.
                String responseString = null;
                try {
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    HttpResponse response = httpclient.execute(httppost);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    responseString = out.toString();
                    MLog.log("Projects result = "+responseString);
                } catch (UnsupportedEncodingException e) {

                    e.printStackTrace();

                } catch (ClientProtocolException e) {

                    e.printStackTrace();

                } catch (IOException e) {

                    e.printStackTrace();

                } catch (Exception e){

                }

                // Expected shape: an object whose result is "success" and whose value field is a
                // JSON array encoded as a string, hence the second parse. A JSONException at any
                // point stops the whole parse, and entries already added stay in zcList.
                JSONObject result;
                if(responseString != null){

                    try {
                        result = new JSONObject(responseString);
                        String res = result.getString("result");
                        if(res.equals("success")) {
                            // got decoded json
                            String value = result.getString("value");
                            JSONArray arrayResult = new JSONArray(value);
                            for(int i = 0; i < arrayResult.length(); i++){

                                result = arrayResult.getJSONObject(i);

                                if(result.has("productstream")){

                                    JSONObject productStream = result.getJSONObject("productstream");
                                    String idProductstreamContainer = productStream.getString("idProductstreamContainer");
                                    String namestream = productStream.getString("name");
                                    MLog.log("Namestream "+namestream);
                                    // Only streams whose name contains CUSTOMER_NAME, ignoring
                                    // case, add entries. Each productitems element must carry
                                    // items, pictures and urls, or the getters throw
                                    // JSONException.
                                    if(namestream.toLowerCase().contains(Globals.CUSTOMER_NAME.toLowerCase())){
                                        JSONArray productItemsAll = result.getJSONArray("productitems");
                                        for(int j = 0; j < productItemsAll.length(); j++){
                                            JSONObject productItems = productItemsAll.getJSONObject(j).getJSONObject("items");
                                            JSONArray pictures = productItemsAll.getJSONObject(j).getJSONArray("pictures");
                                            JSONArray urls = productItemsAll.getJSONObject(j).getJSONArray("urls");
                                            {
                                                String idProductItems = productItems.getString("idProductitems");
                                                String name = productItems.getString("title");
                                                String subtitle = productItems.getString("subtitle");
                                                String content = productItems.getString("content");
                                                String extra1 = productItems.getString("extra1");
                                                String extra2 = productItems.getString("extra2");

                                                // One ZonConApp per item; it is filled here and then
                                                // may be added to activity.zcList several times.
                                                ZonConApp zc = new ZonConApp();
                                                zc.name = name;
                                                zc.extra1 = extra1;

                                                // How many times the same ZonConApp reference is
                                                // appended: 1 by default plus 2 for each date range
                                                // in extra1 that contains today, so one matching
                                                // range gives 3 entries.
                                                int NUM_ENTRIES = 1;

                                                ZCCheck:
                                                {
                                                    //check for zc here
                                                    String extraz [] = extra1.split(";");
                                                    String zconz  [] = extra2.split(";");
                                                    // extra1 and extra2 are parallel lists split on ';',
                                                    // with range k pairing with value k. If the counts
                                                    // differ, no range is checked and the weight stays
                                                    // 1. String.split drops trailing empty strings, so
                                                    // "a;;" yields one part, and empty parts in the
                                                    // middle are skipped below.
                                                    if(extraz.length == zconz.length){

                                                        for(int k = 0; k < extraz.length; k++){

                                                            if(extraz[k].length() > 0){

                                                                // got a new zc here. check for dates
                                                                String dd1 = "";
                                                                String dd2 = "";
                                                                String mm1 = "";
                                                                String mm2 = "";
                                                                {
                                                                    // Each range is written day/month-day/month and
                                                                    // split on '-' and then on '/'. A part that does not
                                                                    // split into exactly two pieces leaves its fields
                                                                    // empty.
                                                                    String datez = extraz[k]; //dd/mm-dd/mm
                                                                    String dates[] = datez.split("-");
                                                                    if(dates.length == 2){

                                                                        String first = dates[0];
                                                                        String second = dates[1];
                                                                        String f [] = first.split("/");
                                                                        if(f.length == 2){
                                                                            dd1 = f[0];
                                                                            mm1 = f[1];
                                                                        }
                                                                        String s [] = second.split("/");
                                                                        if(s.length == 2){

                                                                            dd2 = s[0];
                                                                            mm2 = s[1];
                                                                        }

                                                                    }
                                                                }
                                                                // check dates and zc here
                                                                Calendar c = Calendar.getInstance();
                                                                Date date = c.getTime();
                                                                int day = date.getDate();
                                                                int month = date.getMonth() + 1; //months start from 0
                                                                MLog.log("ZC "+dd1+"/"+mm1+"-"+dd2+"/"+mm2);
                                                                MLog.log("ZC "+day+"/"+month);
                                                                // Today matches from the start to the end; an end before the start runs over the year's end.
                                                                int today = month * 100 + day;
                                                                int from = Integer.parseInt(mm1) * 100 + Integer.parseInt(dd1);
                                                                int to = Integer.parseInt(mm2) * 100 + Integer.parseInt(dd2);
                                                                if((from <= to && today >= from && today <= to)
                                                                        || (to < from && (today >= from || today <= to))){
                                                                    // got a valid date, add this new zc
                                                                    NUM_ENTRIES += 2;
                                                                    // When several ranges match, the last match sets
                                                                    // extra2, while every match still adds 2 to the
                                                                    // weight.
                                                                    zc.extra2 = zconz[k];
                                                                }
                                                            }
                                                        }
                                                    }

                                                }

                                                // Only the first picture is read, and only its
                                                // thumbnail path is kept, as urlIcon.
                                                if(pictures.length() > 0){

                                                    for(int k = 0; k < 1; k++){
                                                        JSONObject picture = pictures.getJSONObject(k);
                                                        String pathOrig = picture.getString("pathOriginal");
                                                        String pathProc = picture.getString("pathProcessed");
                                                        String pathTh   = picture.getString("pathThumbnail");
                                                        zc.urlIcon = pathTh;
                                                    }
                                                }
                                                // Each url overwrites urlDownload, so the last entry
                                                // in urls wins.
                                                if(urls.length() > 0){

                                                    for(int k = 0; k < urls.length(); k++){
                                                        JSONObject url = urls.getJSONObject(k);
                                                        String caption = url.getString("caption");
                                                        String value_url = url.getString("value");
                                                        zc.urlDownload = value_url;
                                                    }
                                                }
                                                // skip entries that point to this app's own package
                                                String pkgName = activity.getPackageName();
                                                if(!zc.urlDownload.contains(pkgName)){

                                                    // The same object is added each time, so the repeats
                                                    // share state: a change made through one entry shows
                                                    // in all of them.
                                                    for(int k = 0; k < NUM_ENTRIES; k++) {
                                                        MLog.log("Adding ZC Name = " + zc.name);
                                                        activity.zcList.add(zc);
                                                    }
                                                }
                                            }
                                        }

                                    }

                                }

                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    @Override
    public void setRunFlag(Boolean value) {
        RUN_FLAG = value;
    }
    /**
     * Downloads one cover off the main thread, shows it in the image view whose id was passed in,
     * and saves it as a PNG under STORAGE_PATH so later loadLocal calls read it from disk. As an
     * inner class it reaches the fragment's v to find that view.
     */
    class DownloadImageTask extends AsyncTask<String, String, Bitmap> {

        int id;
        String url;
        String filename;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            Bitmap bmp = null;
            // A call without exactly three parameters returns null, and onPostExecute then does
            // nothing. The parameters are kept in fields because onPostExecute receives only the
            // bitmap; a non-numeric id throws NumberFormatException, which the try does not cover.
            if(params != null && params.length == 3){

                url = params[0];
                filename = params[2];
                id = Integer.parseInt(params[1]);
                MLog.log("Background Params : " + params[0] + " " + params[1] + " " + params[2]);
                try {

                    ImageProcessingFunctions ipf = new ImageProcessingFunctions();
                    // IMG_TH_MAX_SIZE is the requested size in both dimensions; an
                    // OutOfMemoryError leaves bmp null.
                    bmp = ipf.decodeSampledBitmapFromStream(params[0], Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);

                }
                catch (OutOfMemoryError e){

                }
            }

            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if(result != null){
                // Runs on the main thread; findViewById searches v's tree for the IMG_PREFIX-based
                // id that loadLocal gave the cover.
                ImageView iv = (ImageView)v.findViewById(id);
                iv.setImageBitmap(result);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    iv.setCropToPadding(true);
                }
                File dir = new File(Globals.STORAGE_PATH);
                MLog.log("Globals Storage Path : " + Globals.STORAGE_PATH);
                MLog.log("Globals Storage Path Exists : " + dir.exists());
                // Prefixing with STORAGE_PATH gives the same path that loadLocal checks, so the
                // next load finds the file and skips the download. Write failures are only
                // printed.
                filename = Globals.STORAGE_PATH + filename;
                MLog.log("Writing to file path " + filename);
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(filename );
                    result.compress(Bitmap.CompressFormat.PNG, 100, out);
                    // PNG is a lossless format, the compression factor (100) is ignored
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The stream is closed in finally, so it is released whether compress
                    // succeeded or threw.
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException ie) {
                        ie.printStackTrace();
                    }
                }
            }
        }
    }
}
