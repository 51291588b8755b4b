/*
 * Shows the stories of one stream as a scrollable, themed contents list read from the app's local
 * database, and opens a story in a player or front-page fragment when its row is tapped.
 * onCreateView binds the activity and views, sizes rows in formatUI and calls loadLocal, which
 * reads the day/night option, rebuilds the header and options menu and then asks loadBlock for the
 * first rows. loadBlock appends up to BLOCK_SIZE rows per call and advances START, and the scroll
 * handler keeps calling it with START until RECORD_SIZE rows are shown. Choosing the other theme
 * writes the option record and runs loadLocal again from scratch.
 */
package com.beltator.famousstories.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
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
import com.beltator.famousstories.activities.MainActivity;
import com.beltator.famousstories.globals.Globals;
import com.beltator.famousstories.globals.ZCActivityLifecycle;
import com.beltator.famousstories.ui.ZCScrollView;
import com.beltator.famousstories.util.MLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements the lifecycle hooks storeContext, storeUIHandles, assignUIListeners and formatUI,
 * which onCreateView calls in that order before building any views.
 */
public class FragmentList extends Fragment implements ZCActivityLifecycle {

    public static String NAME = "list";

    public static int IMG_PREFIX = 3000;
    public static int ZC_IMG_PREFIX = 4000;

    /**
     * Host activity, cast in storeContext; every database query, navigation call, font and pixel
     * conversion goes through it, so it must be set before anything else runs.
     */
    MainActivity activity;
    View v;
    RelativeLayout rlParent;
    ZCScrollView sv;
    /**
     * llContainer holds the whole list: the header views from loadLocal followed by the rows and a
     * trailing spacer from each loadBlock call.
     */
    LinearLayout llContainer, llTextContainer, llRightOptions;
    /**
     * Dimming layer shown together with llRightOptions; both live in rlParent and are recreated on
     * every loadLocal.
     */
    RelativeLayout rlOverlay;

    /**
     * Set in formatUI; used for row heights and for the height of the ornament images.
     */
    int ivWidth;
    int factor;
    /**
     * Server-side id of the stream whose items are listed; loadBlock looks the stream up by it, so
     * it has to be set before the view is created.
     */
    public String idStream;
    /**
     * When left empty, detaching restores the top-level navigation and the bottom tabs; otherwise
     * the nav bar goes back to this title at level 1.
     */
    public String lastTitle = "";
    /**
     * Number of item records of the stream, refreshed on each loadBlock; the scroll handler stops
     * loading once START reaches it.
     */
    public int RECORD_SIZE;
    /**
     * Index of the next item to show; each built row adds one and loadLocal resets it to 0, so
     * after a block it equals the number of rows built since the last reset.
     */
    public int START = 0;
    public int BLOCK_SIZE = 15;
    /**
     * Theme flag from the option record; true gives a black page with white text and the sun icon,
     * false a white page with black text and the moon icon.
     */
    public Boolean light = false;
    /**
     * Pages of the current item's content, recreated for every row and filled by paginate; only
     * its size is displayed.
     */
    ArrayList<String> paginationContent;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept in v so storeUIHandles can find the child views in it.
        v = inflater.inflate(R.layout.fragment_list, container, false);
        MLog.log("inlist");
        // storeContext must come first because formatUI and loadLocal call through activity;
        // formatUI also needs sv from storeUIHandles and must set ivWidth before loadLocal builds
        // rows.
        storeContext();
        storeUIHandles();
        assignUIListeners();
        formatUI();

        loadLocal();

        // Tabs stay hidden while the list is shown; onDetach shows them again only when lastTitle
        // is empty.
        activity.hideBottomTabs();

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (lastTitle.equals("")) {
            activity.setNav(0, getResources().getString(R.string.app_display_name));
            activity.showBottomTabs();
        } else {
            activity.setNav(1, lastTitle);
        }

    }

    /**
     * Appends rows for items BEGIN to BEGIN+BLOCK_SIZE-1 of the current stream, reading the stream
     * and its items from the database on every call, and advances START by one per row. Both
     * loadLocal and the scroll handler pass START as BEGIN.
     */
    public void loadBlock(int BEGIN) {

        // On later blocks the last child of llContainer is the 30 dp spacer appended by the
        // previous call, so it is removed before new rows go in; the first block skips this
        // because the last child is then the header built by loadLocal.
        if (BEGIN != 0) {
            View view = llContainer.getChildAt(llContainer.getChildCount() - 1);
            if (view != null) {
                llContainer.removeView(view);
            }
        }

        // Message 1 starts the loading indicator. Message 0 ends it at the end, on every path.
        activity.handlerLoading.sendEmptyMessage(1);

        // Finds the stream by its server id; only the first match is used.
        HashMap<String, String> map = new HashMap<>();
        map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);
        map.put(Globals.DB_COL_SRV_ID, idStream);

        ArrayList<HashMap<String, String>> records = null;
        if (activity.dbC != null && activity.dbC.isOpen()) {
            activity.dbC.isAvailable();
            records = activity.dbC.retrieveRecords(map);
        }

        if (records != null && records.size() >= 1) {

            HashMap<String, String> map1 = records.get(0);
            String streamName = map1.get(Globals.DB_COL_NAME);
            // Items are linked by the stream's local id, not by idStream, so this value becomes
            // their foreign-key filter.
            String _idStream = map1.get(Globals.DB_COL_ID);

            // Level 1 nav titled with the stream name.
            activity.setNav(1, streamName);

            HashMap<String, String> mapItems = new HashMap<>();
            mapItems.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
            mapItems.put(Globals.DB_COL_FOREIGN_KEY, _idStream);
            ArrayList<HashMap<String, String>> recordsItems = null;
            if (activity.dbC != null && activity.dbC.isOpen()) {
                activity.dbC.isAvailable();
                recordsItems = activity.dbC.retrieveRecords(mapItems);
            }

            // With no stream or no items nothing is added, but the loading indicator is still
            // turned off at the end.
            if (recordsItems != null && recordsItems.size() >= 1) {

                RECORD_SIZE = recordsItems.size();

                View viewStart = new View(activity.context);
                LinearLayout.LayoutParams viewStartParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        2);
                viewStart.setBackgroundColor(getResources().getColor(R.color.tv_text_color));
                viewStart.setLayoutParams(viewStartParams);

                // Builds at most BLOCK_SIZE rows from BEGIN. With 40 items and BLOCK_SIZE 15 the
                // successive calls cover 0–14, 15–29 and 30–39, leaving START at 15, 30 and 40.
                for (int i = BEGIN; i < recordsItems.size() && i < BLOCK_SIZE + BEGIN; i++) {

                    START++;

                    HashMap<String, String> mapItems1 = recordsItems.get(i);

                    final String title = mapItems1.get(Globals.DB_COL_TITLE);
                    // A non-empty idVideo (EXTRA_1) makes a tap open the player; idItem, the
                    // server id, is passed to the opened fragment, while _idItem, the local id,
                    // keys the favourite update.
                    final String idVideo = mapItems1.get(Globals.DB_COL_EXTRA_1);
                    final String _idItem = mapItems1.get(Globals.DB_COL_ID);
                    final String idItem = mapItems1.get(Globals.DB_COL_SRV_ID);
                    // Favourite marker: an EXTRA_2 containing "_" shows the liked glyph.
                    String extra2 = mapItems1.get(Globals.DB_COL_EXTRA_2);

                    String content = mapItems1.get(Globals.DB_COL_CONTENT);

                    // Recreated for each item because paginate only appends.
                    paginationContent = new ArrayList<>();

                    // HTML line breaks become newlines so they count as whitespace where paginate
                    // may end a page.
                    content = content.replace("<br />", "\n");
                    MLog.log("Content before Pagination : " + content);
                    paginate(content);

                    MLog.log("Title = " + title);

                    LinearLayout llRow = new LinearLayout(activity.context);
                    LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    llRow.setLayoutParams(lParams);
                    llRow.setOrientation(LinearLayout.HORIZONTAL);
                    // The whole row is the tap target; the listener captures this item's ids.
                    llRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // IS_CLICKED on the activity's zc object lets only the first tap
                                // open a fragment; later taps do nothing until the flag is
                                // cleared, which loadLocal and a failed commit do here.
                                if (!activity.zc.IS_CLICKED) {
                                    activity.zc.IS_CLICKED = true;
                                    // Both targets are added over flMain with a back-stack entry
                                    // named after the fragment, so Back pops it and returns to
                                    // this list.
                                    if (idVideo.length() > 0) {
                                        FragmentTransaction fragmentTransaction = activity.fragMgr.beginTransaction();
                                        FragmentPlayer fragment = new FragmentPlayer();
                                        fragment.idStream = idStream;
                                        fragment.idItem = idItem;
                                        fragmentTransaction.add(R.id.flMain, fragment, FragmentPlayer.NAME)
                                                .addToBackStack(FragmentPlayer.NAME)
                                                .commit();
                                    } else {
                                        FragmentTransaction fragmentTransaction = activity.fragMgr.beginTransaction();
                                        FragmentFrontPage fragment = new FragmentFrontPage();
                                        fragment.idStream = idStream;
                                        fragment.idItem = idItem;
                                        fragmentTransaction.add(R.id.flMain, fragment, FragmentFrontPage.NAME)
                                                .addToBackStack(FragmentFrontPage.NAME)
                                                .commit();
                                    }
                                }
                            } catch (IllegalStateException e) {
                                // A fragment commit throws IllegalStateException once the activity
                                // has saved its state; clearing the flag lets the row be tapped
                                // again later.
                                activity.zc.IS_CLICKED = false;
                            }
                        }
                    });
                    llContainer.addView(llRow);

                    LinearLayout llCol = new LinearLayout(activity.context);
                    LinearLayout.LayoutParams lParams1 = new LinearLayout.LayoutParams(
                            0,
                            ivWidth + activity.dpToPixels(Globals.SPACING)
                    );
                    lParams1.weight = 2;
                    llCol.setLayoutParams(lParams1);
                    llCol.setOrientation(LinearLayout.VERTICAL);

                    TextView tvNo = new TextView(activity.context);
                    LinearLayout.LayoutParams lParams2 = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    );
                    lParams2.setMargins(activity.dpToPixels(Globals.MARGIN) * 3, activity.dpToPixels(Globals.MARGIN / 2), 0, activity.dpToPixels(Globals.MARGIN / 2));
                    tvNo.setLayoutParams(lParams2);
                    tvNo.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                    tvNo.setTextColor(getResources().getColor(R.color.tv_text_color));
                    tvNo.setTypeface(activity.tfText);
                    tvNo.setText((String.valueOf(i + 1)) + ". ");
                    tvNo.setMaxLines(1);
                    tvNo.setEllipsize(TextUtils.TruncateAt.END);
                    tvNo.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    llCol.addView(tvNo);

                    LinearLayout llCol1 = new LinearLayout(activity.context);
                    LinearLayout.LayoutParams lParams3 = new LinearLayout.LayoutParams(
                            0,
                            ivWidth + activity.dpToPixels(Globals.SPACING)
                    );
                    // In the row this weight of 6 against 2 each for the page-count and favourite
                    // columns gives the title six tenths of the width.
                    lParams3.weight = 6;
                    llCol1.setLayoutParams(lParams3);
                    llCol1.setOrientation(LinearLayout.VERTICAL);
                    llRow.addView(llCol1);

                    TextView tvName = new TextView(activity.context);
                    LinearLayout.LayoutParams lParams4 = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    );
                    lParams4.setMargins(activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN / 2), activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN / 2));
                    tvName.setLayoutParams(lParams4);
                    tvName.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                    // White text on the black page when light, black on white otherwise; the same
                    // choice repeats for every label below.
                    if (light) {
                        tvName.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        tvName.setTextColor(getResources().getColor(R.color.black));
                    }
                    tvName.setTypeface(activity.tfText);
                    tvName.setText(title);
                    // Titles wrap to two lines, then are cut with an ellipsis.
                    tvName.setMaxLines(2);
                    tvName.setEllipsize(TextUtils.TruncateAt.END);
                    tvName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    llCol1.addView(tvName);

                    LinearLayout llCol2 = new LinearLayout(activity.context);
                    LinearLayout.LayoutParams lParams5 = new LinearLayout.LayoutParams(
                            0,
                            ivWidth + activity.dpToPixels(Globals.SPACING)
                    );
                    lParams5.weight = 2;
                    llCol2.setLayoutParams(lParams5);
                    llCol2.setOrientation(LinearLayout.VERTICAL);
                    llRow.addView(llCol2);

                    // Empty content yields no pages and so no page-count label.
                    if (paginationContent.size() > 0) {

                        TextView tvPages = new TextView(activity.context);
                        LinearLayout.LayoutParams lParams6 = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        );
                        lParams6.setMargins(activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN / 2), activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN / 2));
                        tvPages.setLayoutParams(lParams6);
                        tvPages.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                        if (light) {
                            tvPages.setTextColor(getResources().getColor(R.color.white));
                        } else {
                            tvPages.setTextColor(getResources().getColor(R.color.black));
                        }
                        tvPages.setTypeface(activity.tfText);
                        if (paginationContent.size() == 1) {
                            tvPages.setText(paginationContent.size() + " Pg.");
                        } else {
                            tvPages.setText((paginationContent.size()) + " Pg.");
                        }
                        tvPages.setMaxLines(1);
                        // Ellipsizing at the start keeps the "Pg." suffix visible when the label
                        // overflows.
                        tvPages.setEllipsize(TextUtils.TruncateAt.START);
                        tvPages.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        llCol2.addView(tvPages);
                    }

                    LinearLayout llCol3 = new LinearLayout(activity.context);
                    LinearLayout.LayoutParams lParams6 = new LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    );
                    lParams6.weight = 2;
                    llCol3.setLayoutParams(lParams6);
                    llCol3.setOrientation(LinearLayout.VERTICAL);
                    llRow.addView(llCol3);

                    final TextView tvFav = new TextView(activity.context);
                    LinearLayout.LayoutParams lParams7 = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    );
                    lParams7.setMargins(0, activity.dpToPixels(Globals.MARGIN / 2), activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN / 2));
                    tvFav.setLayoutParams(lParams7);
                    tvFav.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                    if (light) {
                        tvFav.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        tvFav.setTextColor(getResources().getColor(R.color.black));
                    }
                    // The icon font turns the glyph characters below into heart icons.
                    tvFav.setTypeface(activity.tfIcomoon);
                    if (extra2.contains("_")) {
                        tvFav.setText(String.valueOf(Globals.FONT_CHAR_LIKED));
                    } else {
                        tvFav.setText(String.valueOf(Globals.FONT_CHAR_LIKE));
                    }
                    tvFav.setMaxLines(1);
                    tvFav.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    llCol3.addView(tvFav);

                    tvFav.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The current state is read from the glyph on screen, not from the
                            // database.
                            Boolean FLAG_LIKED = false;

                            if (tvFav.getText().toString().equals(Character.toString(Globals.FONT_CHAR_LIKED))) {
                                FLAG_LIKED = true;
                            }

                            HashMap<String, String> mapWhere = new HashMap<>();
                            mapWhere.put(Globals.DB_COL_ID, _idItem);

                            HashMap<String, String> mapUpdate = new HashMap<>();
                            // Liking writes "_" to EXTRA_2 and unliking writes an empty string,
                            // matching the contains("_") test used when rows are built.
                            if (FLAG_LIKED) {
                                mapUpdate.put(Globals.DB_COL_EXTRA_2, "");
                            } else {
                                mapUpdate.put(Globals.DB_COL_EXTRA_2, "_");
                            }

                            // The glyph and toast change only when the database is open and the
                            // update has been issued.
                            if (activity.dbC != null && activity.dbC.isOpen()) {
                                activity.dbC.isAvailable();
                                activity.dbC.updateRecord(mapUpdate, mapWhere);
                                if (FLAG_LIKED) {
                                    tvFav.setText(Character.toString(Globals.FONT_CHAR_LIKE));
                                    Toast.makeText(activity, "Removed from Favourites", Toast.LENGTH_SHORT).show();
                                } else {
                                    // FIREBASE LOGGING
                                    Bundle bundle = new Bundle();
                                    // Only adding a favourite is logged: an add-to-wishlist event
                                    // with the stream name as category, "idStream-idItem" as id,
                                    // the title as name and quantity 1.
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, streamName);
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, idStream + "-" + idItem);
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, title);
                                    bundle.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
                                    FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.ADD_TO_WISHLIST, bundle);
                                    Toast.makeText(activity, "Added to Favourites", Toast.LENGTH_SHORT).show();
                                    tvFav.setText(Character.toString(Globals.FONT_CHAR_LIKED));
                                }
                            }
                        }
                    });

                    View view1 = new View(activity.context);
                    LinearLayout.LayoutParams view1Params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            2);
                    view1.setBackgroundColor(getResources().getColor(R.color.tv_text_seperator));
                    view1.setLayoutParams(view1Params);
                }

                // Adds the end ornament once the block reaches the last items; with 40 items and
                // BLOCK_SIZE 15 the test is BEGIN >= 25, true only for the call starting at 30,
                // and with 15 items or fewer it holds on the first call.
                if (BEGIN >= RECORD_SIZE - BLOCK_SIZE) {
                    LinearLayout llBottom = new LinearLayout(activity.context);
                    LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    llBottom.setLayoutParams(lParams);
                    llBottom.setOrientation(LinearLayout.VERTICAL);
                    llBottom.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    llContainer.addView(llBottom);

                    ImageView ivBottom = new ImageView(activity.context);
                    // The ornament is a third of the screen wide and ivWidth tall, stretched to
                    // fit by FIT_XY.
                    LinearLayout.LayoutParams lParams1 = new LinearLayout.LayoutParams(Globals.SCREEN_WIDTH / 3, ivWidth);
                    ivBottom.setLayoutParams(lParams1);
                    ivBottom.setScaleType(ImageView.ScaleType.FIT_XY);
                    ivBottom.setAdjustViewBounds(true);
                    if (light) {
                        ivBottom.setImageDrawable(getResources().getDrawable(R.mipmap.bottom_1_light));
                    } else {
                        ivBottom.setImageDrawable(getResources().getDrawable(R.mipmap.bottom_1));
                    }
                    llBottom.addView(ivBottom);
                }

                // Trailing spacer; the next loadBlock removes it as the last child before
                // appending more rows.
                View view = new View(activity.context);
                LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        activity.dpToPixels(30));
                view.setLayoutParams(viewParams);
                llContainer.addView(view);

            }
        }

        // Matches message 1 above and is sent whether or not any row was built.
        activity.handlerLoading.sendEmptyMessage(0);
    }

    /**
     * Rebuilds the whole page: clears the list, rereads the theme, recreates the menu, overlay and
     * header, and then loads the first block from index 0.
     */
    void loadLocal() {

        // Clears the tap guard so a row can be opened again after a rebuild.
        activity.zc.IS_CLICKED = false;
        llContainer.removeAllViews();
        // The overlay and options panel sit in rlParent rather than llContainer, so they are
        // removed here; without this each theme change would stack another pair on the page.
        rlParent.removeView(rlOverlay);
        rlParent.removeView(llRightOptions);
        START = 0;

        // Spacing unit for the menu; on a 1080 px wide screen it is 67 px, giving a 100 px tall
        // menu label (67 * 3 / 2) and 6 px panel padding.
        int imgMargin = Globals.SCREEN_WIDTH / 16;

        HashMap<String, String> map = new HashMap<>();
        map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_OPTION);

        ArrayList<HashMap<String, String>> recordsOptions = null;
        if (activity.dbC != null && activity.dbC.isOpen()) {
            activity.dbC.isAvailable();
            recordsOptions = activity.dbC.retrieveRecords(map);
        }

        // Only the first option record is read; with none, light keeps its current value, false on
        // the first load.
        if (recordsOptions != null && recordsOptions.size() > 0) {
            HashMap<String, String> map1 = recordsOptions.get(0);
            MLog.log("Options Title : " + map1.get(Globals.DB_COL_TITLE));
            if (map1.get(Globals.DB_COL_TITLE).equals(Globals.OPT_LIGHT)) {
                light = true;
            } else {
                light = false;
            }
        }

        // Sets the page colour that all text colours below are chosen to contrast with.
        if (light) {
            rlParent.setBackgroundColor(getResources().getColor(R.color.black));
        } else {
            rlParent.setBackgroundColor(getResources().getColor(R.color.white));
        }

        LinearLayout llRightMenu = new LinearLayout(activity.context);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        llRightMenu.setLayoutParams(lParams);
        llRightMenu.setOrientation(LinearLayout.HORIZONTAL);
        llRightMenu.setGravity(Gravity.RIGHT);
        llContainer.addView(llRightMenu);

        rlOverlay = new RelativeLayout(activity.context);
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        rlOverlay.setLayoutParams(rlParams);
        rlOverlay.setBackgroundColor(getResources().getColor(R.color.translucent));
        rlParent.addView(rlOverlay);
        // Starts hidden; the menu button shows it together with llRightOptions.
        rlOverlay.setVisibility(View.GONE);

        TextView tvRightMenu = new TextView(activity.context);
        LinearLayout.LayoutParams paramsRightMenu = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        paramsRightMenu.weight = 2;
        tvRightMenu.setLayoutParams(paramsRightMenu);
        tvRightMenu.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Large);
        tvRightMenu.setTypeface(activity.tfIcomoon);
        if (light) {
            tvRightMenu.setTextColor(getResources().getColor(R.color.white));
        } else {
            tvRightMenu.setTextColor(getResources().getColor(R.color.black));
        }
        tvRightMenu.setText(String.valueOf(Globals.FONT_CHAR_RIGHT_MENU));
        tvRightMenu.setPadding(imgMargin * 2, imgMargin, imgMargin, 0);
        tvRightMenu.setGravity(Gravity.RIGHT | Gravity.TOP);
        llRightMenu.addView(tvRightMenu);

        llRightOptions = new LinearLayout(activity.context);
        RelativeLayout.LayoutParams rightOptParams = new RelativeLayout.LayoutParams(
                activity.dpToPixels(250),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // The 250 dp panel is pinned to the top-right corner, three spacing units down so it sits
        // below the menu button.
        rightOptParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        rightOptParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        rightOptParams.setMargins(0, imgMargin * 3, imgMargin, 0);
        llRightOptions.setLayoutParams(rightOptParams);
        // The panel takes the opposite colour to the page, and the day/night row inside it takes
        // the page colour again.
        if (light) {
            llRightOptions.setBackgroundColor(getResources().getColor(R.color.white));
        } else {
            llRightOptions.setBackgroundColor(getResources().getColor(R.color.black));
        }
        llRightOptions.setPadding(imgMargin / 10, imgMargin / 10, imgMargin / 10, imgMargin / 10);
        llRightOptions.setOrientation(LinearLayout.VERTICAL);
        rlParent.addView(llRightOptions);

        tvRightMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens both only when both are hidden; in any other state both are hidden, so the
                // pair cannot get out of step.
                if (llRightOptions.getVisibility() == View.GONE && rlOverlay.getVisibility() == View.GONE) {
                    rlOverlay.setVisibility(View.VISIBLE);
                    llRightOptions.setVisibility(View.VISIBLE);
                } else {
                    rlOverlay.setVisibility(View.GONE);
                    llRightOptions.setVisibility(View.GONE);
                }
            }
        });
        // Tapping the dimmed area closes the menu.
        rlOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rlOverlay.setVisibility(View.GONE);
                llRightOptions.setVisibility(View.GONE);
            }
        });
        llRightOptions.setVisibility(View.GONE);

        LinearLayout llDNOption = new LinearLayout(activity.context);
        LinearLayout.LayoutParams llDNParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        llDNParams.setMargins(0, 0, 0, 0);
        llDNOption.setLayoutParams(llDNParams);
        if (light) {
            llDNOption.setBackgroundColor(getResources().getColor(R.color.black));
        } else {
            llDNOption.setBackgroundColor(getResources().getColor(R.color.white));
        }
        llDNOption.setOrientation(LinearLayout.HORIZONTAL);
        llRightOptions.addView(llDNOption);

        TextView tvDNIcon = new TextView(activity.context);
        LinearLayout.LayoutParams lParams1 = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lParams1.weight = 1;
        lParams1.setMargins(imgMargin / 2, imgMargin / 2, 0, imgMargin / 2);
        tvDNIcon.setLayoutParams(lParams1);
        tvDNIcon.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Large);
        tvDNIcon.setTypeface(activity.tfIcomoon);
        // The icon and label name the mode a tap switches to: the sun and "Day Mode" while light
        // is true, the moon and "Night Mode" otherwise.
        if (light) {
            tvDNIcon.setTextColor(getResources().getColor(R.color.white));
            tvDNIcon.setText(String.valueOf(Globals.FONT_CHAR_SUN));
        } else {
            tvDNIcon.setTextColor(getResources().getColor(R.color.black));
            tvDNIcon.setText(String.valueOf(Globals.FONT_CHAR_MOON));
        }
        tvDNIcon.setGravity(Gravity.CENTER);
        llDNOption.addView(tvDNIcon);

        TextView tvDNText = new TextView(activity.context);
        LinearLayout.LayoutParams lParams2 = new LinearLayout.LayoutParams(
                0,
                imgMargin * 3 / 2
        );
        lParams2.weight = 4;
        lParams2.setMargins(0, imgMargin / 2, imgMargin / 2, imgMargin / 2);
        tvDNText.setLayoutParams(lParams2);
        tvDNText.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Large);
        tvDNText.setTypeface(activity.tfReadR);
        if (light) {
            tvDNText.setTextColor(getResources().getColor(R.color.white));
            tvDNText.setText("Day Mode");
        } else {
            tvDNText.setTextColor(getResources().getColor(R.color.black));
            tvDNText.setText("Night Mode");
        }
        tvDNText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        llDNOption.addView(tvDNText);

        llDNOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                HashMap<String, String> mapWhere = new HashMap<>();
                mapWhere.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_OPTION);

                HashMap<String, String> mapWhat = new HashMap<>();
                // The glyph shown decides the new option: moon writes OPT_LIGHT, sun writes
                // OPT_DARK; the update matches every option-type record.
                if (tvDNIcon.getText().toString().equals(String.valueOf(Globals.FONT_CHAR_MOON))) {
                    mapWhat.put(Globals.DB_COL_TITLE, Globals.OPT_LIGHT);
                } else if (tvDNIcon.getText().toString().equals(String.valueOf(Globals.FONT_CHAR_SUN))) {
                    mapWhat.put(Globals.DB_COL_TITLE, Globals.OPT_DARK);
                }

                if (activity.dbC != null && activity.dbC.isOpen()) {
                    activity.dbC.isAvailable();
                    activity.dbC.updateRecord(mapWhat, mapWhere);
                }

                rlOverlay.setVisibility(View.GONE);
                llRightOptions.setVisibility(View.GONE);

                // Rebuilds the page so it reads the option just written; all loaded rows are
                // discarded and loading starts again from the first block.
                loadLocal();
            }
        });

        LinearLayout llTop = new LinearLayout(activity.context);
        LinearLayout.LayoutParams lParams3 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        llTop.setLayoutParams(lParams3);
        llTop.setOrientation(LinearLayout.VERTICAL);
        llTop.setGravity(Gravity.CENTER_HORIZONTAL);
        llContainer.addView(llTop);

        TextView tvTop = new TextView(activity.context);
        LinearLayout.LayoutParams lParams4 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lParams4.setMargins(0, activity.dpToPixels(Globals.MARGIN), 0, activity.dpToPixels(Globals.MARGIN));
        tvTop.setLayoutParams(lParams4);
        tvTop.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Large);
        if (light) {
            tvTop.setTextColor(getResources().getColor(R.color.white));
        } else {
            tvTop.setTextColor(getResources().getColor(R.color.black));
        }
        tvTop.setText("CONTENTS");
        tvTop.setTypeface(activity.tfText);
        tvTop.setGravity(Gravity.CENTER);
        llTop.addView(tvTop);

        ImageView ivBottom = new ImageView(activity.context);
        // Header ornament, sized like the end ornament in loadBlock.
        LinearLayout.LayoutParams lParams5 = new LinearLayout.LayoutParams(Globals.SCREEN_WIDTH / 3, ivWidth);
        ivBottom.setLayoutParams(lParams5);
        ivBottom.setScaleType(ImageView.ScaleType.FIT_XY);
        ivBottom.setAdjustViewBounds(true);
        if (light) {
            ivBottom.setImageDrawable(getResources().getDrawable(R.mipmap.bottom_2_light));
        } else {
            ivBottom.setImageDrawable(getResources().getDrawable(R.mipmap.bottom_2));
        }
        llTop.addView(ivBottom);

        View view1 = new View(activity.context);
        LinearLayout.LayoutParams view1Params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                2);
        view1.setBackgroundColor(getResources().getColor(R.color.tv_text_seperator));
        view1.setLayoutParams(view1Params);

        // START was reset to 0 above, so this loads the first block under the header.
        loadBlock(START);

    }

    /**
     * Splits content into pages and appends them to paginationContent, recursing once per page on
     * the rest of the text. Each page takes at least PAGINATION_BLOCK_SIZE characters and is then
     * extended one character at a time until it ends in whitespace or reaches the end of the text.
     */
    public void paginate(String content) {

        MLog.log("Paginate called size : " + content.length());

        // nothing left to split into pages
        if (content.length() == 0) {
            // Also ends the recursion when a page extension has reached the end of the text, since
            // the remainder passed below is then empty.
            return;
        }

        int blockSize = Globals.PAGINATION_BLOCK_SIZE;
        String tempString;

        // Text no longer than one block becomes a single page.
        if (content.length() > blockSize) {
            tempString = content.substring(0, blockSize);
        } else {
            tempString = content;
        }

        // extend the page up to the next whitespace so words are not split
        while (!Character.isWhitespace(tempString.charAt(tempString.length() - 1)) && blockSize < content.length()) {
            blockSize++;
            tempString = content.substring(0, blockSize);
        }

        // With a block size of 10, "one two three four" first grows to the 14 characters "one two
        // three ", which is stored; the recursion then gets "four", which is shorter than a block
        // and becomes the last page.
        paginationContent.add(tempString);

        // A page shorter than blockSize can only be the whole remaining text, so pagination stops
        // there; otherwise the text after blockSize characters goes to the next call.
        if (tempString.length() < blockSize) {
            if (tempString.length() > 0) {
            }
            MLog.log("Paginated content : " + paginationContent.toString());
        } else {
            String s = content.substring(blockSize, content.length());
            MLog.log("remained content after Pagination : " + s);
            paginate(s);
        }

    }

    @Override
    public void storeContext() {
        // The cast requires the host to be MainActivity.
        activity = (MainActivity) getActivity();
    }

    @Override
    public void storeUIHandles() {
        rlParent = v.findViewById(R.id.rl_parent);
        llContainer = v.findViewById(R.id.llContainer);
        llTextContainer = v.findViewById(R.id.llTextContainer);
        sv = v.findViewById(R.id.sv);
    }

    @Override
    public void assignUIListeners() {

    }

    /**
     * Appends the next block for each message it receives while rows remain; the message content
     * is ignored. formatUI hands it to the scroll view.
     */
    Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Once START reaches RECORD_SIZE further messages do nothing.
            if (START < RECORD_SIZE) {
                MLog.log("Begin : " + START + ", Size : " + RECORD_SIZE);
                loadBlock(START);
            }

        }
    };

    @Override
    public void formatUI() {
        sv.updateHandler(scrollHandler);

        factor = 8;
        // An eighth of the screen width minus one margin in pixels, e.g. 135 px minus the margin
        // on a 1080 px screen; each row is this plus the spacing tall.
        ivWidth = Globals.SCREEN_WIDTH / factor - activity.dpToPixels(Globals.MARGIN);
    }
}
