/*
 * Starts a YouTube video for one item found through the local database: first the stream by its
 * server id idStream, then the single item with server id idItem under that stream's local id. If
 * the item's EXTRA_1 is empty, the video id comes from its first url record, parsed by videoId.
 * The chosen id is left in activity.idVideo, the loading indicator is raised through
 * handlerLoading, and the player view is initialized with the activity as listener. The title
 * bar's text and visibility are saved first and put back in onDetach.
 */
package com.beltator.famousstories.fragments;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.beltator.famousstories.R;
import com.beltator.famousstories.activities.MainActivity;
import com.beltator.famousstories.globals.Globals;
import com.beltator.famousstories.globals.ZCActivityLifecycle;
import com.beltator.famousstories.util.MLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Plays the video of one item, identified by the server ids idStream and idItem. The video id is
 * the item's EXTRA_1, or else the one in the url of the item's url record. MainActivity plays
 * activity.idVideo once the player has started (onInitializationSuccess).
 */
public class FragmentPlayer extends Fragment implements ZCActivityLifecycle {

    public static String NAME = "player";

    View v;
    MainActivity activity;
    YouTubePlayerView youTubeView;
    public String idStream, idItem;

    // Title bar state to restore on leaving
    String lastTitle;
    Boolean topBarHidden;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_player, container, false);
        MLog.log("inplayer");
        storeContext();
        storeUIHandles();
        assignUIListeners();
        formatUI();
        loadLocal();
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The screen below set the click guard when it opened the player.
        activity.zc.IS_CLICKED = false;
        // Restores the title saved in loadLocal.
        activity.setNav(1, lastTitle);
        // Hides the bar again only if it was hidden before loadLocal showed it.
        if (topBarHidden) {
            activity.hideTopBar();
        }
    }

    void loadLocal() {
        // Saved before setNav below replaces it with the item's title.
        lastTitle = activity.tvTitle.getText().toString();
        // The front page and the reading screen hide the title bar, which shows the video's title.
        topBarHidden = activity.llTitleBar.getVisibility() != View.VISIBLE;
        if (topBarHidden) {
            activity.showTopBar();
        }

        HashMap<String, String> map = new HashMap<>();
        map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);
        map.put(Globals.DB_COL_SRV_ID, idStream);
        ArrayList<HashMap<String, String>> records = null;
        if (activity.dbC != null && activity.dbC.isOpen()) {
            activity.dbC.isAvailable();
            records = activity.dbC.retrieveRecords(map);
        }
        if (records == null || records.size() < 1) {
            return;
        }

        // The item belongs to the stream through its local id and is matched by its server id.
        HashMap<String, String> mapItem = new HashMap<>();
        mapItem.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
        mapItem.put(Globals.DB_COL_FOREIGN_KEY, records.get(0).get(Globals.DB_COL_ID));
        mapItem.put(Globals.DB_COL_SRV_ID, idItem);
        ArrayList<HashMap<String, String>> recordsItems = null;
        if (activity.dbC != null && activity.dbC.isOpen()) {
            activity.dbC.isAvailable();
            recordsItems = activity.dbC.retrieveRecords(mapItem);
        }
        // Zero or several matching items stop here, with no video started and no loading
        // indicator.
        if (recordsItems == null || recordsItems.size() != 1) {
            return;
        }
        HashMap<String, String> itemRecord = recordsItems.get(0);
        String idVideo = itemRecord.get(Globals.DB_COL_EXTRA_1);

        // Columns are NOT NULL DEFAULT '', so an unset EXTRA_1 reads as empty rather than null.
        if (idVideo.length() == 0) {
            HashMap<String, String> mapUrl = new HashMap<>();
            mapUrl.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_URL);
            mapUrl.put(Globals.DB_COL_FOREIGN_KEY, itemRecord.get(Globals.DB_COL_ID));
            ArrayList<HashMap<String, String>> recordsUrls = null;
            if (activity.dbC != null && activity.dbC.isOpen()) {
                activity.dbC.isAvailable();
                recordsUrls = activity.dbC.retrieveRecords(mapUrl);
            }
            if (recordsUrls != null && recordsUrls.size() > 0) {
                // Only the first url record is used; with none, idVideo stays empty.
                idVideo = videoId(recordsUrls.get(0).get(Globals.DB_COL_URL));
            }
        }
        MLog.log("Video : " + idVideo);
        // MainActivity reads this once the player is ready.
        activity.idVideo = idVideo;

        activity.setNav(1, itemRecord.get(Globals.DB_COL_TITLE));
        // Hidden by the state listener once the video has loaded or failed.
        activity.handlerLoading.sendEmptyMessage(1);
        // The success or failure callback goes to the activity, not to this fragment.
        youTubeView.initialize(Globals.YOUTUBE_DEVELOPER_KEY, activity);
    }

    /**
     * The id in a video url: the v parameter of youtube.com/watch?v=ID, else the last part of the
     * path, as in youtu.be/ID.
     */
    String videoId(String url) {
        Uri uri = Uri.parse(url.startsWith("http://") || url.startsWith("https://") ? url : "http://" + url);
        String id = uri.getQueryParameter("v");
        if (id == null) {
            id = uri.getLastPathSegment();
        }
        // Returns empty rather than null, e.g. for a bare host with no path or query.
        return id == null ? "" : id;
    }

    /**
     * Called by MainActivity once activity.yPlayer exists.
     */
    public void assignPlayerListener() {
        // Replaces any earlier listener on the player.
        activity.yPlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
            @Override
            public void onLoading() {
            }

            @Override
            public void onLoaded(String videoId) {
                // Hides the indicator raised in loadLocal.
                activity.handlerLoading.sendEmptyMessage(0);
            }

            @Override
            public void onAdStarted() {
            }

            @Override
            public void onVideoStarted() {
            }

            @Override
            public void onVideoEnded() {
            }

            @Override
            public void onError(YouTubePlayer.ErrorReason reason) {
                MLog.log("Player error : " + reason);
                // Also hides the indicator, so a failed video doesn't leave it showing.
                activity.handlerLoading.sendEmptyMessage(0);
            }
        });
    }

    @Override
    public void storeContext() {
        activity = (MainActivity) getActivity();
    }

    @Override
    public void storeUIHandles() {
        youTubeView = (YouTubePlayerView) v.findViewById(R.id.youtube_view);
    }

    @Override
    public void assignUIListeners() {
    }

    @Override
    public void formatUI() {
    }
}
