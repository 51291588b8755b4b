/*
 * Builds the wallpaper screen from the local database in three lookups: the stream whose server id
 * is idStream, that stream's items by its local id in FOREIGN_KEY, and the first picture record of
 * each item. Each picture gets an ImageView with a placeholder and the view id IMG_PREFIX plus the
 * item's index. A usable cached file is decoded at once; otherwise a DownloadImageTask fetches the
 * picture and finds the view again by that id. idStream must be set before the view is created,
 * and the bottom tabs stay hidden until onDetach shows them again.
 */
package com.beltator.famousstories.fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beltator.famousstories.R;
import com.beltator.famousstories.activities.MainActivity;
import com.beltator.famousstories.globals.Globals;
import com.beltator.famousstories.globals.ZCActivityLifecycle;
import com.beltator.famousstories.util.ImageProcessingFunctions;
import com.beltator.famousstories.util.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Wallpapers: the picture of each item of the stream idStream (a server id), one under another.
 */
public class FragmentGallery extends Fragment implements ZCActivityLifecycle {

    public static String NAME = "gallery";

    /**
     * Base for the ImageView ids, so item i's view is IMG_PREFIX + i, e.g. 3002 for the third
     * item; the download task finds its view by that number.
     */
    public static int IMG_PREFIX = 3000;

    /**
     * The inflated layout; DownloadImageTask searches it for its ImageView.
     */
    View v;
    MainActivity activity;
    LinearLayout llContainer;
    public String idStream;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_gallery, container, false);
        MLog.log("ingallery");
        // Order matters: activity must be stored before loadLocal and hideBottomTabs use it, and
        // the handles before loadLocal fills llContainer.
        storeContext();
        storeUIHandles();
        assignUIListeners();
        formatUI();
        loadLocal();
        activity.hideBottomTabs();
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Puts the navigation back to the top level under the app's display name.
        activity.setNav(0, getResources().getString(R.string.app_display_name));
        activity.showBottomTabs();
    }

    void loadLocal() {
        // Every build starts from an empty list.
        llContainer.removeAllViews();

        HashMap<String, String> map = new HashMap<>();
        map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);
        map.put(Globals.DB_COL_SRV_ID, idStream);
        ArrayList<HashMap<String, String>> records = null;
        if (activity.dbC != null && activity.dbC.isOpen()) {
            // Called only to wait for the database lock; its result is ignored.
            activity.dbC.isAvailable();
            records = activity.dbC.retrieveRecords(map);
        }
        // An unknown stream leaves the list empty and the title as it was.
        if (records == null || records.size() < 1) {
            return;
        }
        activity.setNav(1, records.get(0).get(Globals.DB_COL_NAME));

        HashMap<String, String> mapItems = new HashMap<>();
        mapItems.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
        // Items point to the stream's local DB_COL_ID, not to its server id.
        mapItems.put(Globals.DB_COL_FOREIGN_KEY, records.get(0).get(Globals.DB_COL_ID));
        ArrayList<HashMap<String, String>> recordsItems = null;
        if (activity.dbC != null && activity.dbC.isOpen()) {
            activity.dbC.isAvailable();
            recordsItems = activity.dbC.retrieveRecords(mapItems);
        }
        if (recordsItems == null) {
            return;
        }

        // Converted from dp once and used for every row.
        int margin = activity.dpToPixels(Globals.MARGIN);
        for (int i = 0; i < recordsItems.size(); i++) {
            HashMap<String, String> mapPictures = new HashMap<>();
            mapPictures.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_PICTURE);
            mapPictures.put(Globals.DB_COL_FOREIGN_KEY, recordsItems.get(i).get(Globals.DB_COL_ID));
            ArrayList<HashMap<String, String>> recordsPictures = null;
            if (activity.dbC != null && activity.dbC.isOpen()) {
                activity.dbC.isAvailable();
                recordsPictures = activity.dbC.retrieveRecords(mapPictures);
            }
            // An item without a picture gets no row, but i still advances, so the view ids can
            // skip numbers.
            if (recordsPictures == null || recordsPictures.size() == 0) {
                continue;
            }
            // Only the item's first picture is shown; its name is relative to both STORAGE_PATH
            // and UPLOADS.
            String picture = recordsPictures.get(0).get(Globals.DB_COL_PATH_PROC);

            // A wallpaper fills the width at the screen's proportions, halved.
            ImageView iv = new ImageView(activity.context);
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Globals.SCREEN_HEIGHT / 2);
            lParams.setMargins(margin, margin, margin, 0);
            iv.setLayoutParams(lParams);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setImageDrawable(getResources().getDrawable(R.mipmap.no_thumbnail));
            // Must be unique within v, or onPostExecute could paint the wrong view.
            iv.setId(IMG_PREFIX + i);
            llContainer.addView(iv);

            // As on the other screens: a cached file over 10 bytes that decodes is shown, anything
            // else is downloaded from UPLOADS and saved.
            String picturePath = Globals.STORAGE_PATH + picture;
            // In the order DownloadImageTask reads them: url, view id as text, file name.
            String[] params = {Globals.UPLOADS + "/" + picture, String.valueOf(IMG_PREFIX + i), picture};
            File file = new File(picturePath);
            Bitmap bmp = null;
            // Files of 10 bytes or fewer are never decoded and are downloaded again.
            if (file.exists() && file.length() > 10) {
                bmp = new ImageProcessingFunctions().decodeSampledBitmapFromFile(picturePath, Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);
            }
            if (bmp != null) {
                iv.setImageBitmap(bmp);
            } else {
                // Removes a cached file that failed to decode so the download can replace it; with
                // no file, delete does nothing.
                file.delete();
                new DownloadImageTask().execute(params);
            }
        }
    }

    @Override
    public void storeContext() {
        activity = (MainActivity) getActivity();
    }

    @Override
    public void storeUIHandles() {
        llContainer = (LinearLayout) v.findViewById(R.id.llContainer);
    }

    @Override
    public void assignUIListeners() {
    }

    @Override
    public void formatUI() {
    }

    /**
     * Downloads one picture {url, view id, file name}, shows it and saves it as PNG under
     * STORAGE_PATH.
     */
    class DownloadImageTask extends AsyncTask<String, String, Bitmap> {
        /**
         * Set in doInBackground and read in onPostExecute, which runs after it on the UI thread.
         */
        int id;
        String filename;

        @Override
        protected Bitmap doInBackground(String... params) {
            id = Integer.parseInt(params[1]);
            filename = Globals.STORAGE_PATH + params[2];
            // Runs on a background thread, since the network read must stay off the UI thread.
            return new ImageProcessingFunctions().decodeSampledBitmapFromStream(params[0], Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A failed download keeps the placeholder and writes no file, so the next visit tries
            // again.
            if (result == null) {
                return;
            }
            ((ImageView) v.findViewById(id)).setImageBitmap(result);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(filename);
                // Saves the sampled bitmap as PNG whatever the source format, so later visits
                // decode the smaller file.
                result.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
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
