/*
 * Shows one stored article from the local database. loadLocal clears the screen and calls
 * loadBlock, which reads the reader options, the stream and the item, then builds the title, a
 * slide-in options panel, an optional picture, the paged text with page tabs and an optional video
 * button. paginate splits the text into pages that end on whitespace and keeps them in
 * paginationContent. setPagination shows one page, rebuilds the tabs, syncs the bookmark row and
 * stores the page as the last-read position. Option and bookmark taps write to the database and
 * then call loadLocal, so each change redraws the whole screen from stored state, while
 * DownloadImageTask fetches and caches a picture that has no usable local file.
 */
package com.beltator.famousstories.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.beltator.famousstories.R;
import com.beltator.famousstories.activities.MainActivity;
import com.beltator.famousstories.globals.Globals;
import com.beltator.famousstories.globals.ZCActivityLifecycle;
import com.beltator.famousstories.ui.OnSwipeTouchListener;
import com.beltator.famousstories.ui.ZCScrollView;
import com.beltator.famousstories.util.ImageProcessingFunctions;
import com.beltator.famousstories.util.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The layout supplies only the containers found in storeUIHandles; every other widget is created
 * in code by loadBlock and setPagination, and is replaced on each loadLocal.
 */
public class FragmentDetails extends Fragment implements ZCActivityLifecycle{


    /**
     * Tag string for fragment-manager lookups, used the same way onDetach finds the front page
     * through FragmentFrontPage.NAME.
     */
    public static String NAME = "details";

    /**
     * Root view inflated in onCreateView; storeUIHandles and DownloadImageTask.onPostExecute both
     * look views up inside it, so it must be set before either runs.
     */
    View v;
    /**
     * Host activity, set by storeContext; the database handle, loading handler, typefaces,
     * analytics, ads and fragment manager are all reached through it.
     */
    MainActivity activity;

    /**
     * Scroll view holding the article; setPagination scrolls it back to the top on every page
     * change.
     */
    ZCScrollView sv;

    /**
     * Column the article is built into; loadLocal empties it before each build so views are not
     * added twice.
     */
    LinearLayout llContainer;
    /**
     * Server ids of the item and its stream; both must be set before onCreateView runs, because
     * the first loadBlock queries the stream and item with them and bookmark and last-read records
     * store them.
     */
    public String idItem,idStream;


    /**
     * View id given to the article image; it is passed to DownloadImageTask as a string so
     * onPostExecute can find the view again with findViewById after the download.
     */
    public static int IMG_PREFIX = 3000;
    public static int ZC_IMG_PREFIX = 4000;

    /**
     * Kept as fields because setPagination, not loadBlock, sets the bookmark glyph and label to
     * show whether the current page already has a bookmark record.
     */
    TextView tvBookMarkIcon, tvBookMarkText, tvRightMenu;
    /**
     * Pages of the current article in order; page N (1-based) is at index N-1. loadLocal replaces
     * the list before each build because paginate only appends to it.
     */
    ArrayList<String> paginationContent;
    /**
     * Current page number as a decimal string, saved into new bookmark records and used to match
     * the record to delete.
     */
    String paginationPos;
    TextView tvContent;
    LinearLayout llPaginationTabsTop, llPaginationTabsBot,llTextContainer, llRightOptions;

    /**
     * Root layout; the overlay, menu glyph and options panel are added to it directly, outside
     * llContainer, which is why loadLocal removes those three separately.
     */
    RelativeLayout rlOverlay,rlParent;

    /**
     * Set in loadBlock from the option record: true when its title equals Globals.OPT_LIGHT. When
     * true the page background is black and the text white; when false the reverse.
     */
    Boolean light = false;

    /*
    fontSize
    0: small
    1: medium
    2: large
     */
    int fontSize = 0;

    /**
     * Font choice index read from the option record; loadBlock labels values 0 to 6 and leaves the
     * label empty for any other value.
     */
    int fontType = 0;


    private float x1,x2;
    private float y1, y2;
    static final int MIN_DISTANCE = 150;

    /**
     * Current 1-based page. As a field it survives loadLocal; loadBlock overwrites it from the
     * last-read record when one exists, and a value of 0 or less is shown as page 1.
     */
    public int paginateCount = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching; the framework attaches the returned view to container
        // itself.
        v = inflater.inflate(R.layout.fragment_details, container, false);

        MLog.log("inlist");

        // The order matters: storeContext must set activity and storeUIHandles must find the
        // containers before loadLocal builds content into them.
        storeContext();

        storeUIHandles();

        assignUIListeners();

        formatUI();

        // Builds the whole article synchronously, database reads included, before the view is
        // returned.
        loadLocal();

        activity.hideTopBar();

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // When this fragment is detached, the front page fragment, if it is still registered under
        // its tag, reloads its own data, and the navigation title is set again from the activity's
        // current title text.
        Fragment fragment = activity.fragMgr.findFragmentByTag(FragmentFrontPage.NAME);
        if(fragment!=null){
            FragmentFrontPage frag = (FragmentFrontPage)fragment;
            frag.loadLocal();
        }
        activity.setNav(1,activity.tvTitle.getText().toString());

    }

    /**
     * Reads the stored reader options, stream and item, then builds the entire article screen into
     * llContainer and rlParent. Nothing past the navigation title is built unless the stream
     * lookup returns at least one record and the item lookup returns exactly one; in every case
     * the closing loading message is still sent.
     */
    public void loadBlock(int BEGIN)
    {
        // Paired with the message 0 sent when image loading starts and again at the end, on every
        // path.
        activity.handlerLoading.sendEmptyMessage(1);


        // Reader settings live in a record whose type column is the option type; only the first
        // match is read.
        HashMap<String,String> map = new HashMap<String,String>();

        map.put(Globals.DB_COL_TYPE,Globals.DB_RECORD_TYPE_OPTION);
        ArrayList<HashMap<String, String>> recordsOptions = null;
        // Every query in this class first checks that the database handle exists and is open; when
        // it is not, the result list stays null and that section is skipped.
        if(activity.dbC!=null&&activity.dbC.isOpen()) {
            // isAvailable is called before every database operation in this class, ahead of the
            // actual read or write.
            activity.dbC.isAvailable();
            recordsOptions = activity.dbC.retrieveRecords(map);
        }

        if(recordsOptions!=null&&recordsOptions.size()>0)
        {
            HashMap<String, String> optionRecord = recordsOptions.get(0);

            MLog.log("Options Title : " + optionRecord.get(Globals.DB_COL_TITLE));

            // The title column holds the mode name; any value other than OPT_LIGHT counts as not
            // light.
            if(optionRecord.get(Globals.DB_COL_TITLE).equals(Globals.OPT_LIGHT))
            {
                light = true;
            }
            else
            {
                light =false;
            }

            // The sub column stores fontSize as a decimal string. Null or empty gives 0; a
            // non-numeric value makes Integer.parseInt throw NumberFormatException, which nothing
            // here catches.
            if(optionRecord.get(Globals.DB_COL_SUB)!=null) {
                if (!optionRecord.get(Globals.DB_COL_SUB).equals(""))
                    fontSize = Integer.parseInt(optionRecord.get(Globals.DB_COL_SUB));
                else
                    fontSize = 0;
            }
            else
                fontSize=0;

            // The content column holds fontType under the same rule: null or empty gives 0.
            if(optionRecord.get(Globals.DB_COL_CONTENT)!=null) {
                if (!optionRecord.get(Globals.DB_COL_CONTENT).equals(""))
                    fontType = Integer.parseInt(optionRecord.get(Globals.DB_COL_CONTENT));
                else
                    fontType = 0;
            }
            else fontType=0;


            MLog.log("Options Font Type : "+fontType);
        }

        // The stream is found by its server id; its local id column then links the item record
        // through the foreign-key column.
        HashMap<String,String> streamWhere = new HashMap<String,String>();

        streamWhere.put(Globals.DB_COL_TYPE,Globals.DB_RECORD_TYPE_STREAM);

        streamWhere.put(Globals.DB_COL_SRV_ID,idStream);

        //retrieve stream name

        ArrayList<HashMap<String, String>> records = null;
        if(activity.dbC!=null&&activity.dbC.isOpen()) {
            activity.dbC.isAvailable();
            records = activity.dbC.retrieveRecords(streamWhere);
        }

        // Only the first matching stream is used, and its name becomes the navigation title before
        // the item is looked up.
        if(records!=null&&records.size()>=1)
        {
            HashMap<String, String> streamRecord = records.get(0);
            String streamName = streamRecord.get(Globals.DB_COL_NAME);
            String recordIdStream = streamRecord.get(Globals.DB_COL_ID);


            // The navigation title is set even when no single item matches below.
            activity.setNav(1,streamName);


            // An item must match on three columns: item type, the stream's local id as foreign
            // key, and the item's server id.
            HashMap<String,String> mapItem = new HashMap<String,String>();

            mapItem.put(Globals.DB_COL_TYPE,Globals.DB_RECORD_TYPE_ITEM);

            mapItem.put(Globals.DB_COL_FOREIGN_KEY,recordIdStream);

            mapItem.put(Globals.DB_COL_SRV_ID,idItem);


            ArrayList<HashMap<String, String>> recordsItem = null;
            if(activity.dbC!=null&&activity.dbC.isOpen()) {
                activity.dbC.isAvailable();
                recordsItem = activity.dbC.retrieveRecords(mapItem);
            }

            // Exactly one item must match; zero or several leave the screen empty apart from the
            // navigation title.
            if(recordsItem!=null&&recordsItem.size()==1)
            {
                HashMap<String, String> itemRecord = recordsItem.get(0);
                String title = itemRecord.get(Globals.DB_COL_TITLE);
                String content = itemRecord.get(Globals.DB_COL_CONTENT);
                // recordIdItem is the local row id, used further down as the foreign key for the
                // picture and url records.
                String recordIdItem  = itemRecord.get(Globals.DB_COL_ID);
                // This local shadows the field of the same name for the rest of the block,
                // including inside the listeners created here; it is read from the record looked
                // up with the field's value.
                String idItem  = itemRecord.get(Globals.DB_COL_SRV_ID);


                MLog.log("Title = "+title);

                // All sizes scale with screen width. For a 1080 px screen: imgHeight = 1080*3/4 =
                // 810, imgMargin = 1080/16 = 67 after integer division, and imgWidth = 1080 - 134
                // = 946.
                int imgHeight = (Globals.SCREEN_WIDTH*3)/4;

                int imgMargin = Globals.SCREEN_WIDTH/16;

                int imgWidth = Globals.SCREEN_WIDTH - (2*imgMargin);

                Bundle bundle = new Bundle();
                // Logs a view-item analytics event; the item id joins both server ids with a dash,
                // so stream 12 and item 7 give "12-7".
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID,idStream+"-"+idItem);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,title);
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,streamName);
                activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM,bundle);





                // The page background is black when light is true and white otherwise.
                if(light)
                    rlParent.setBackgroundColor(getResources().getColor(R.color.black));
                else
                    rlParent.setBackgroundColor(getResources().getColor(R.color.white));

                // Title row, centred, with half a margin above and below.
                LinearLayout llTitle = new LinearLayout(activity.context);
                LinearLayout.LayoutParams llTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                llTitle.setLayoutParams(llTitleParams);
                llTitle.setOrientation(LinearLayout.HORIZONTAL);
                llTitle.setPadding(0,imgMargin/2,0,imgMargin/2);

                llTitle.setGravity(Gravity.CENTER);

                // Added first, so the title sits at the top of the column above the picture and
                // text.
                llContainer.addView(llTitle);

                /*
                Heading
                 */


                TextView tvHead = new TextView(activity.context);
                tvHead.setText(title.toUpperCase());

                // Zero width with weight 4 lets the heading take the full row, since it is the
                // row's only child.
                LinearLayout.LayoutParams paramsLLHead = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT);
                paramsLLHead.weight=4;

                tvHead.setLayoutParams(paramsLLHead);
                // The appearance is applied first; the colour, gravity and typeface set after it
                // override what it sets.
                tvHead.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Widget_TabWidget);

                tvHead.setTextColor(getResources().getColor(R.color.gray));

                tvHead.setPadding(imgMargin,0,imgMargin,0);

                tvHead.setGravity(Gravity.LEFT);

                tvHead.setTypeface(activity.tfReadR);

                llTitle.addView(tvHead);


                // Full-screen translucent overlay behind the menu panel. It is added before
                // tvRightMenu and llRightOptions so those two are drawn above it, and it starts
                // hidden.
                rlOverlay = new RelativeLayout(activity.context);

                RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);

                rlOverlay.setLayoutParams(rlParams);

                rlOverlay.setBackgroundColor(getResources().getColor(R.color.translucent));

                rlParent.addView(rlOverlay);
                rlOverlay.setVisibility(View.GONE);

                // Menu glyph in the icon typeface, pinned to the top right of rlParent.
                tvRightMenu = new TextView(activity.context);
                tvHead.setText(title.toUpperCase());

                RelativeLayout.LayoutParams paramsRightMenu = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

                paramsRightMenu.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
                paramsRightMenu.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);

                paramsRightMenu.setMargins(imgMargin,imgMargin/2,imgMargin,imgMargin);
                tvRightMenu.setLayoutParams(paramsRightMenu);

                // The title appearance sets the size; the colour below overrides the appearance's
                // colour.
                tvRightMenu.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Widget_ActionBar_Title);

                tvRightMenu.setTypeface(activity.tfIcomoon);

                // The glyph takes the inverse of the page background so it stays visible.
                if(light)
                    tvRightMenu.setTextColor(getResources().getColor(R.color.white));
                else
                    tvRightMenu.setTextColor(getResources().getColor(R.color.black));

                // The glyph is a single character of the icon typeface, turned into a
                // one-character string.
                tvRightMenu.setText(Character.toString(Globals.FONT_CHAR_RIGHT_MENU));

                tvRightMenu.setPadding(imgMargin,0,0,imgMargin);

                tvRightMenu.setGravity(Gravity.RIGHT|Gravity.TOP);

                // Added after the overlay, so the glyph stays tappable while the overlay is shown.
                rlParent.addView(tvRightMenu);




                // Options panel, 250 dp wide, pinned top right and pushed down two margins so it
                // opens below the menu glyph.
                llRightOptions = new LinearLayout(activity.context);
                RelativeLayout.LayoutParams rightOptParams = new
                        RelativeLayout.LayoutParams(activity.dpToPixels(250), LinearLayout.LayoutParams.WRAP_CONTENT);


                rightOptParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
                rightOptParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);

                rightOptParams.setMargins(0,imgMargin*2,imgMargin,0);

                llRightOptions.setLayoutParams(rightOptParams);


                // The panel takes the page's text colour while each row takes the page background
                // colour, so the tenth-margin gaps between rows show the panel colour as dividers.
                if(light)
                    llRightOptions.setBackgroundColor(getResources().getColor(R.color.white));
                else
                    llRightOptions.setBackgroundColor(getResources().getColor(R.color.black));

                llRightOptions.setPadding(imgMargin/10,imgMargin/10,imgMargin/10,imgMargin/10);
                llRightOptions.setOrientation(LinearLayout.VERTICAL);
                // Added last of the three, so it draws above the overlay; it is hidden again once
                // all rows are built.
                rlParent.addView(llRightOptions);

                // The glyph toggles panel and overlay together, so both are always shown or hidden
                // as a pair.
                tvRightMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if(llRightOptions.getVisibility()==View.GONE)
                        {
                            llRightOptions.setVisibility(View.VISIBLE);
                            rlOverlay.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            rlOverlay.setVisibility(View.GONE);
                            llRightOptions.setVisibility(View.GONE);

                        }
                    }
                });

                // A tap anywhere on the overlay outside the panel closes both.
                rlOverlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        rlOverlay.setVisibility(View.GONE);
                        llRightOptions.setVisibility(View.GONE);
                    }
                });


                // Day/night row: a one-weight icon and a four-weight label, so the icon gets a
                // fifth of the row width.
                LinearLayout llDNOption = new LinearLayout(activity.context);

                LinearLayout.LayoutParams llDNParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

                llDNParams.setMargins(0,0,0,imgMargin/10);

                llDNOption.setLayoutParams(llDNParams);

                if(light)
                    llDNOption.setBackgroundColor(getResources().getColor(R.color.black));
                else
                    llDNOption.setBackgroundColor(getResources().getColor(R.color.white));

                llDNOption.setOrientation(LinearLayout.HORIZONTAL);

                llRightOptions.addView(llDNOption);

                TextView tvDNIcon = new TextView(activity.context);

                LinearLayout.LayoutParams dnIconParams = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT);

                dnIconParams.weight=1;
                dnIconParams.setMargins(imgMargin/2,imgMargin/2,0,imgMargin/2);
                tvDNIcon.setLayoutParams(dnIconParams);
                tvDNIcon.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Large);

                tvDNIcon.setTypeface(activity.tfIcomoon);

                // The glyph set here is what the click handler reads back to decide which mode
                // value to store.
                if(light){
                    tvDNIcon.setTextColor(getResources().getColor(R.color.white));
                    tvDNIcon.setText(Character.toString(Globals.FONT_CHAR_SUN));

                }

                else{
                    tvDNIcon.setTextColor(getResources().getColor(R.color.black));
                    tvDNIcon.setText(Character.toString(Globals.FONT_CHAR_MOON));

                }


                tvDNIcon.setGravity(Gravity.CENTER);
                llDNOption.addView(tvDNIcon);

                /* Day/Night Setting*/
                {
                    TextView tvDNText = new TextView(activity.context);

                    LinearLayout.LayoutParams dnTextParams = new LinearLayout.LayoutParams(0, (imgMargin * 3) / 2);

                    dnTextParams.weight = 4;
                    dnTextParams.setMargins(0, imgMargin / 2, imgMargin / 2, imgMargin / 2);
                    tvDNText.setLayoutParams(dnTextParams);
                    tvDNText.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Large);

                    tvDNText.setTypeface(activity.tfReadR);

                    if (light) {
                        tvDNText.setTextColor(getResources().getColor(R.color.white));
                        tvDNText.setText("Day Mode");
                    } else {
                        tvDNText.setTextColor(getResources().getColor(R.color.black));
                        tvDNText.setText("Night Mode");
                    }

                    tvDNText.setGravity(Gravity.LEFT | Gravity.CENTER);
                    llDNOption.addView(tvDNText);


                    // The handler decides from the glyph on screen, not from the light field, and
                    // writes the result into the option record's title column.
                    llDNOption.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            HashMap<String, String> mapWhere = new HashMap<String, String>();
                            mapWhere.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_OPTION);

                            HashMap<String, String> mapWhat = new HashMap<String, String>();

                            // A moon glyph stores OPT_LIGHT and a sun glyph stores OPT_DARK; when
                            // light is true the sun is shown, so a tap turns light off on the next
                            // load.
                            if (tvDNIcon.getText().toString().equals(Character.toString(Globals.FONT_CHAR_MOON))) {
                                mapWhat.put(Globals.DB_COL_TITLE, Globals.OPT_LIGHT);


                            } else if (tvDNIcon.getText().toString().equals(Character.toString(Globals.FONT_CHAR_SUN))) {

                                mapWhat.put(Globals.DB_COL_TITLE, Globals.OPT_DARK);

                            }


                            // The update's where clause is just the option type, so it rewrites
                            // the option record whatever else it holds.
                            if (activity.dbC != null && activity.dbC.isOpen()) {
                                activity.dbC.isAvailable();
                                activity.dbC.updateRecord(mapWhat, mapWhere);
                            }

                            rlOverlay.setVisibility(View.GONE);
                            llRightOptions.setVisibility(View.GONE);

                            // The full reload rebuilds every view and reads the new mode back from
                            // the database.
                            loadLocal();


                        }
                    });
                }

                /* Day/Night Setting*/


                /* Font Size Setting*/
                {

                    // Font size row, built like the day/night row; its label names the current
                    // fontSize.
                    LinearLayout llFontSizeOption = new LinearLayout(activity.context);

                    LinearLayout.LayoutParams llFontSizeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    llFontSizeParams.setMargins(0, 0, 0, imgMargin / 10);

                    llFontSizeOption.setLayoutParams(llFontSizeParams);

                    if (light)
                        llFontSizeOption.setBackgroundColor(getResources().getColor(R.color.black));
                    else
                        llFontSizeOption.setBackgroundColor(getResources().getColor(R.color.white));

                    llFontSizeOption.setOrientation(LinearLayout.HORIZONTAL);

                    llRightOptions.addView(llFontSizeOption);

                    TextView tvFontSizeIcon = new TextView(activity.context);

                    LinearLayout.LayoutParams fontSizeIconParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);

                    fontSizeIconParams.weight = 1;
                    fontSizeIconParams.setMargins(imgMargin / 2, imgMargin / 2, 0, imgMargin / 2);
                    tvFontSizeIcon.setLayoutParams(fontSizeIconParams);
                    tvFontSizeIcon.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Large);

                    tvFontSizeIcon.setTypeface(activity.tfIcomoon);

                    if (light) {
                        tvFontSizeIcon.setTextColor(getResources().getColor(R.color.white));
                    } else
                        tvFontSizeIcon.setTextColor(getResources().getColor(R.color.black));

                    tvFontSizeIcon.setText(Character.toString(Globals.FONT_CHAR_FONT_SIZE));

                    tvFontSizeIcon.setGravity(Gravity.CENTER);
                    llFontSizeOption.addView(tvFontSizeIcon);


                    TextView tvFontSizeText = new TextView(activity.context);

                    // The label is three margins high to fit its two lines; the day/night and
                    // bookmark labels are half that height.
                    LinearLayout.LayoutParams fontSizeTextParams = new LinearLayout.LayoutParams(0, imgMargin * 3);

                    fontSizeTextParams.weight = 4;
                    fontSizeTextParams.setMargins(0, imgMargin / 2, imgMargin / 2, imgMargin / 2);
                    tvFontSizeText.setLayoutParams(fontSizeTextParams);
                    tvFontSizeText.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Large);

                    tvFontSizeText.setTypeface(activity.tfReadR);

                    if (light) {
                        tvFontSizeText.setTextColor(getResources().getColor(R.color.white));

                    } else
                        tvFontSizeText.setTextColor(getResources().getColor(R.color.black));

                    // Values outside 0 to 2 match no case and leave the label empty.
                    switch (fontSize) {
                        case 0:
                            tvFontSizeText.setText("Font Size\n(small)");
                            break;

                        case 1:
                            tvFontSizeText.setText("Font Size\n(medium)");
                            break;

                        case 2:
                            tvFontSizeText.setText("Font Size\n(large)");
                            break;

                    }


                    // Exactly two lines are reserved, matching the newline in each label.
                    tvFontSizeText.setLines(2);
                    tvFontSizeText.setGravity(Gravity.LEFT | Gravity.CENTER);
                    llFontSizeOption.addView(tvFontSizeText);



                    // Hands the change to the activity and closes the panel; unlike the day/night
                    // and bookmark rows, this handler does not call loadLocal itself.
                    llFontSizeOption.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.toggleFontSize();
                            rlOverlay.setVisibility(View.GONE);
                            llRightOptions.setVisibility(View.GONE);
                        }
                    });
                }

                /* Font Size Setting*/

                /* Font Setting*/
                {
                    // Font row, same layout, labelled by fontType.
                    LinearLayout llFontOption = new LinearLayout(activity.context);

                    LinearLayout.LayoutParams llFontParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    llFontParams.setMargins(0, 0, 0, imgMargin / 10);

                    llFontOption.setLayoutParams(llFontParams);

                    if (light)
                        llFontOption.setBackgroundColor(getResources().getColor(R.color.black));
                    else
                        llFontOption.setBackgroundColor(getResources().getColor(R.color.white));

                    llFontOption.setOrientation(LinearLayout.HORIZONTAL);

                    llRightOptions.addView(llFontOption);

                    TextView tvFontIcon = new TextView(activity.context);

                    LinearLayout.LayoutParams fontIconParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);

                    fontIconParams.weight = 1;
                    fontIconParams.setMargins(imgMargin / 2, imgMargin / 2, 0, imgMargin / 2);
                    tvFontIcon.setLayoutParams(fontIconParams);
                    tvFontIcon.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Large);

                    tvFontIcon.setTypeface(activity.tfIcomoon);

                    if (light) {
                        tvFontIcon.setTextColor(getResources().getColor(R.color.white));
                    } else
                        tvFontIcon.setTextColor(getResources().getColor(R.color.black));

                    tvFontIcon.setText(Character.toString(Globals.FONT_CHAR_FONT_TYPE));

                    tvFontIcon.setGravity(Gravity.CENTER);
                    llFontOption.addView(tvFontIcon);

                    TextView tvFontText = new TextView(activity.context);

                    LinearLayout.LayoutParams fontTextParams = new LinearLayout.LayoutParams(0, imgMargin * 3);

                    fontTextParams.weight = 4;
                    fontTextParams.setMargins(0, imgMargin / 2, imgMargin / 2, imgMargin / 2);
                    tvFontText.setLayoutParams(fontTextParams);
                    tvFontText.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Large);

                    tvFontText.setTypeface(activity.tfReadR);

                    if (light) {
                        tvFontText.setTextColor(getResources().getColor(R.color.white));

                    } else
                        tvFontText.setTextColor(getResources().getColor(R.color.black));

                    // Each value from 0 to 6 names a typeface; any other value leaves the label
                    // empty.
                    switch(fontType)
                    {
                        case 0 :tvFontText.setText("Font\n(Cairo)");break;
                        case 1 :tvFontText.setText("Font\n(Lora)");break;
                        case 2 :tvFontText.setText("Font\n(Neuton)");break;
                        case 3 :tvFontText.setText("Font\n(PT Serif)");break;
                        case 4 :tvFontText.setText("Font\n(Rubik)");break;
                        case 5 :tvFontText.setText("Font\n(Sanchez)");break;
                        case 6 :tvFontText.setText("Font\n(Source Sans)");break;
                        default:break;
                    }

                    tvFontText.setLines(2);
                    tvFontText.setGravity(Gravity.LEFT | Gravity.CENTER);
                    llFontOption.addView(tvFontText);



                    // Hands the change to the activity and closes the panel without reloading
                    // here.
                    llFontOption.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.toggleFont();
                            rlOverlay.setVisibility(View.GONE);
                            llRightOptions.setVisibility(View.GONE);
                        }
                    });
                }
                /* Font  Setting*/

                /* Bookmark Setting*/
                {
                    // Bookmark row; it has no bottom margin because it is the last row in the
                    // panel.
                    LinearLayout llBookMark = new LinearLayout(activity.context);

                    LinearLayout.LayoutParams llBookMarkParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

                    llBookMarkParams.setMargins(0,0,0,0);

                    llBookMark.setLayoutParams(llBookMarkParams);

                    if(light)
                        llBookMark.setBackgroundColor(getResources().getColor(R.color.black));
                    else
                        llBookMark.setBackgroundColor(getResources().getColor(R.color.white));

                    llBookMark.setOrientation(LinearLayout.HORIZONTAL);

                    llRightOptions.addView(llBookMark);

                    // Icon and label start in the add state; setPagination, called later in this
                    // method, switches them to the remove state when the current page already has
                    // a bookmark record.
                    tvBookMarkIcon = new TextView(activity.context);

                    LinearLayout.LayoutParams bookMarkIconParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);

                    bookMarkIconParams.weight = 1;
                    bookMarkIconParams.setMargins(imgMargin / 2, imgMargin / 2, 0, imgMargin / 2);
                    tvBookMarkIcon.setLayoutParams(bookMarkIconParams);
                    tvBookMarkIcon.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Large);

                    tvBookMarkIcon.setTypeface(activity.tfIcomoon);

                    if (light) {
                        tvBookMarkIcon.setTextColor(getResources().getColor(R.color.white));
                    } else
                        tvBookMarkIcon.setTextColor(getResources().getColor(R.color.black));

                    tvBookMarkIcon.setText(Character.toString(Globals.FONT_CHAR_BOOKMARK));

                    tvBookMarkIcon.setGravity(Gravity.CENTER);
                    llBookMark.addView(tvBookMarkIcon);


                    tvBookMarkText = new TextView(activity.context);

                    LinearLayout.LayoutParams bookMarkTextParams = new LinearLayout.LayoutParams(0, (imgMargin * 3) / 2);

                    bookMarkTextParams.weight = 4;
                    bookMarkTextParams.setMargins(0, imgMargin / 2, imgMargin / 2, imgMargin / 2);
                    tvBookMarkText.setLayoutParams(bookMarkTextParams);
                    tvBookMarkText.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Large);

                    tvBookMarkText.setTypeface(activity.tfReadR);

                    if (light) {
                        tvBookMarkText.setTextColor(getResources().getColor(R.color.white));
                    } else
                        tvBookMarkText.setTextColor(getResources().getColor(R.color.black));

                    tvBookMarkText.setText("Add Bookmark");

                    tvBookMarkText.setGravity(Gravity.LEFT | Gravity.CENTER);
                    llBookMark.addView(tvBookMarkText);

                    // Bookmarks are per page: a record holds stream id, item id and paginationPos.
                    // The glyph set by setPagination decides whether to insert such a record or
                    // delete the one matching the same values.
                    llBookMark.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if(tvBookMarkIcon.getText().toString().equals(Character.toString(Globals.FONT_CHAR_BOOKMARK))) {
                                HashMap<String, String> mapBook = new HashMap<String, String>();

                                mapBook.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_BOOKMARK);

                                mapBook.put(Globals.DB_COL_EXTRA_1, idStream);
                                mapBook.put(Globals.DB_COL_EXTRA_2, idItem);
                                mapBook.put(Globals.DB_COL_EXTRA_3, paginationPos);

                                if (activity.dbC != null && activity.dbC.isOpen()) {
                                    activity.dbC.isAvailable();
                                    // The toast below appears whether or not the database was open
                                    // for the insert.
                                    activity.dbC.insertRecord(mapBook);
                                }

                                Toast.makeText(activity,"Bookmark Added",Toast.LENGTH_SHORT).show();
                            }
                            else if(tvBookMarkIcon.getText().toString().equals(Character.toString(Globals.FONT_CHAR_BOOKMARKED))){
                                // Removal builds the same four values, so only the bookmark for
                                // the page on screen is deleted.
                                HashMap<String, String> mapBook = new HashMap<String, String>();

                                mapBook.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_BOOKMARK);

                                mapBook.put(Globals.DB_COL_EXTRA_1, idStream);
                                mapBook.put(Globals.DB_COL_EXTRA_2, idItem);
                                mapBook.put(Globals.DB_COL_EXTRA_3, paginationPos);

                                if (activity.dbC != null && activity.dbC.isOpen()) {
                                    activity.dbC.isAvailable();
                                    activity.dbC.deleteRecord(mapBook);
                                }

                                Toast.makeText(activity,"Bookmark Removed",Toast.LENGTH_SHORT).show();
                            }




                            rlOverlay.setVisibility(View.GONE);
                            llRightOptions.setVisibility(View.GONE);

                            // The reload lands on the same page because setPagination stored it as
                            // the last-read position.
                            loadLocal();


                        }
                    });
                }
                /* Bookmark Setting*/


                llRightOptions.setVisibility(View.GONE);

                /*
                image section starts
                 */

                final ImageView ivProduct = new ImageView(activity.context);

                // Pictures are linked to the item's local row id; only the first is shown.
                HashMap<String,String> pictureWhere = new HashMap<String,String>();

                pictureWhere.put(Globals.DB_COL_TYPE,Globals.DB_RECORD_TYPE_PICTURE);

                pictureWhere.put(Globals.DB_COL_FOREIGN_KEY,recordIdItem);

                ArrayList <HashMap<String,String>> recordsPictures = null;
                if(activity.dbC.isOpen())
                {
                    activity.dbC.isAvailable();
                    recordsPictures = activity.dbC.retrieveRecords(pictureWhere);
                }

                // With no picture records, neither the frame nor the image loading below is done.
                if(recordsPictures.size()>0)
                {



                    // Picture block: a vertical wrapper with a top margin holding a frame of
                    // imgWidth by imgHeight in the page's text colour.
                    LinearLayout lProductC = new LinearLayout(activity.context);

                    LinearLayout.LayoutParams paramsProductC = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

                    paramsProductC.setMargins(0,imgMargin,0,0);
                    lProductC.setLayoutParams(paramsProductC);

                    lProductC.setOrientation(LinearLayout.VERTICAL);

                    llContainer.addView(lProductC);

                    RelativeLayout rBorderC = new RelativeLayout(activity.context);

                    LinearLayout.LayoutParams paramsBorderC = new LinearLayout.LayoutParams(imgWidth,imgHeight);

                    paramsBorderC.setMargins(imgMargin,0,imgMargin,0);



                    rBorderC.setLayoutParams(paramsBorderC);

                    if(light)
                        rBorderC.setBackgroundColor(getResources().getColor(R.color.white));
                    else
                        rBorderC.setBackgroundColor(getResources().getColor(R.color.black));

                    lProductC.addView(rBorderC);

                    // The image is 2 px smaller than the frame and centred with 1 px margins,
                    // leaving a 1 px border in the frame colour; a 946 by 810 frame holds a 944 by
                    // 808 image.
                    RelativeLayout.LayoutParams paramsIvProduct = new RelativeLayout.LayoutParams(imgWidth - 2, imgHeight - 2);
                    paramsIvProduct.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);

                    paramsIvProduct.setMargins(1, 1, 1, 1);

                    ivProduct.setPadding(2, 2, 2, 2);


                    ivProduct.setLayoutParams(paramsIvProduct);
                    ivProduct.setId(IMG_PREFIX);

                    ivProduct.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The placeholder shows until a stored or downloaded bitmap replaces it.
                    ivProduct.setImageDrawable(getResources().getDrawable(R.mipmap.no_thumbnail));



                    // setCropToPadding exists only from API 16; on older systems the call throws
                    // NoSuchMethodError, which is caught so the image still shows without cropping
                    // to its padding.
                    try {
                        ivProduct.setCropToPadding(true);
                    }
                    catch (NoSuchMethodError e){}

                    rBorderC.addView(ivProduct);
                }


                /*
                paginate here
                 */



                content = content.replace("<br />","\n");

                MLog.log("Content before Pagination : "+content);

                // Turning <br /> into newlines first gives paginate a whitespace break point at
                // each line break. paginate appends to paginationContent, which loadLocal has just
                // replaced with an empty list.
                paginate(content);

                // Page tabs sit above the text and again below it; both rows share one layout
                // params object and are filled by setPagination.
                llPaginationTabsTop = new LinearLayout(activity.context);
                LinearLayout.LayoutParams llPaginationParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                llPaginationTabsTop.setLayoutParams(llPaginationParams);
                llPaginationTabsTop.setOrientation(LinearLayout.HORIZONTAL);
                llPaginationTabsTop.setGravity(Gravity.CENTER);
                llContainer.addView(llPaginationTabsTop);


                // paginate adds a page even for empty content, so this size is at least 1 here.
                MLog.log("Paginated content size : "+paginationContent.size());

                // One TextView shows the current page; setPagination swaps its text instead of
                // adding views.
                tvContent = new TextView(activity.context);


                // fontSize 0 uses the medium appearance and 1 the large one. For 2,
                // setTextSize(float) reads its argument as sp while getTextSize returns pixels, so
                // the size depends on density: at density 2 and font scale 1, a 44 px size becomes
                // 30.8 sp, about 61.6 px.
                if(fontSize==0)
                    tvContent.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                else if(fontSize==1)
                    tvContent.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Large);
                else if(fontSize==2) {
                    tvContent.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Large);
                    tvContent.setTextSize(tvContent.getTextSize()*0.7f);
                }



                if(light)
                    tvContent.setTextColor(getResources().getColor(R.color.white));
                else
                    tvContent.setTextColor(getResources().getColor(R.color.black));

                // Side padding matches the image margins; the bottom padding is twice
                // Globals.SPACING.
                tvContent.setPadding(imgMargin,Globals.SPACING,imgMargin,Globals.SPACING*2);

                // Lines are spaced at 1.5 times their normal height.
                tvContent.setLineSpacing(0,1.5f);

                tvContent.setTypeface(activity.tfReadR);
                // Order in the column: title, picture, top tabs, text, bottom tabs, then the video
                // button and spacer.
                llContainer.addView(tvContent);

                llPaginationTabsBot = new LinearLayout(activity.context);
                llPaginationTabsBot.setLayoutParams(llPaginationParams);
                llPaginationTabsBot.setOrientation(LinearLayout.HORIZONTAL);
                llPaginationTabsBot.setGravity(Gravity.CENTER);
                llContainer.addView(llPaginationTabsBot);

                MLog.log("before set Pagination Record : "+paginateCount + " String : "+ paginationPos);

                // The start page is the stored last-read page for this stream and item when a
                // non-empty one exists, otherwise the current paginateCount.
                if (paginationContent.size() > 0)
                {


                    HashMap<String,String> lastReadWhere = new HashMap<String,String>();

                    lastReadWhere.put(Globals.DB_COL_TYPE,Globals.DB_RECORD_TYPE_LAST_READ);

                    lastReadWhere.put(Globals.DB_COL_EXTRA_2,idItem);

                    lastReadWhere.put(Globals.DB_COL_EXTRA_1,idStream);

                    ArrayList <HashMap<String,String>> recordsLastRead = null;
                    if (activity.dbC != null && activity.dbC.isOpen()) {
                        activity.dbC.isAvailable();
                        recordsLastRead = activity.dbC.retrieveRecords(lastReadWhere);
                    }

                    if (recordsLastRead != null && recordsLastRead.size() > 0) {
                        HashMap<String, String> lastReadRecord = recordsLastRead.get(0);

                        MLog.log("Last Read Record loadlocal:"+lastReadRecord.toString());

                        // The page is stored as a decimal string in the third extra column.
                        if(lastReadRecord.get(Globals.DB_COL_EXTRA_3)!=null&&!lastReadRecord.get(Globals.DB_COL_EXTRA_3).equals(""))
                            paginateCount = Integer.parseInt(lastReadRecord.get(Globals.DB_COL_EXTRA_3));
                    }


                    MLog.log("before set Pagination : "+paginateCount + " String : "+ paginationPos);

                    // A value of 0 or less, as on a first open with no record, starts at page 1.
                    if(paginateCount<=0)
                        setPagination(1,true);
                    else
                        setPagination(paginateCount,true);
                }


                /*
                image loading starts
                 */
                if(recordsPictures.size()>0) {
                    HashMap<String, String> mapPictures = recordsPictures.get(0);

                    // The picture record's processed-path column names the file; the same name is
                    // the cache path under STORAGE_PATH and the download path under UPLOADS, so
                    // "a.jpg" maps to STORAGE_PATH + "a.jpg" and UPLOADS + "/a.jpg".
                    String pictureFile = mapPictures.get(Globals.DB_COL_PATH_PROC);

                    String picturePath = Globals.STORAGE_PATH + pictureFile;

                    String urlPicture = Globals.UPLOADS + "/" + pictureFile;

                    // Task parameters in the order doInBackground expects: url, view id as a
                    // string, file name.
                    String[] params = {urlPicture, "" + IMG_PREFIX, pictureFile};

                    MLog.log("File path " + picturePath);
                    activity.handlerLoading.sendEmptyMessage(0);

                    // An OutOfMemoryError while decoding is caught and ignored, leaving the
                    // placeholder in place.
                    try {
                        File file = new File(picturePath);

                        if (file.exists()) {
                            MLog.log("File path exists");

                            // A cached file of 10 bytes or less is treated as broken, deleted and
                            // fetched again.
                            if (file.length() > 10) {
                                ImageProcessingFunctions ipf = new ImageProcessingFunctions();

                                Bitmap bmp = ipf.decodeSampledBitmapFromFile(picturePath, Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);

                                // A file that cannot be decoded is deleted and downloaded again.
                                if (bmp == null) {
                                    file.delete();

                                    new DownloadImageTask().execute(params);
                                } else {
                                    // A cache hit is shown at once, with no download.
                                    ivProduct.setImageBitmap(bmp);

                                    ivProduct.setScaleType(ImageView.ScaleType.CENTER_CROP);

                                    if (Build.VERSION.SDK_INT >= 16) {
                                        ivProduct.setCropToPadding(true);
                                    }
                                }
                            } else {
                                file.delete();

                                new DownloadImageTask().execute(params);
                            }
                        } else
                            new DownloadImageTask().execute(params);
                    } catch (OutOfMemoryError e) {

                    }
                }
                /*
                image section ends
                 */

                /*
                get url
                 */

                HashMap<String,String> urlWhere = new HashMap<String,String>();
                // Video link: the first url record linked to the item's local row id adds a button
                // below the text.
                urlWhere.put(Globals.DB_COL_TYPE,Globals.DB_RECORD_TYPE_URL);
                urlWhere.put(Globals.DB_COL_FOREIGN_KEY,recordIdItem);

                ArrayList <HashMap<String,String>> recordsUrls = null;
                if(activity.dbC!=null&&activity.dbC.isOpen()) {
                    activity.dbC.isAvailable();
                    recordsUrls = activity.dbC.retrieveRecords(urlWhere);
                }

                if(recordsUrls.size()>0) {
                    HashMap<String, String> urlRecord = recordsUrls.get(0);

                    String url = urlRecord.get(Globals.DB_COL_URL);

                    if(!url.startsWith("http://")&&!url.startsWith("https://"))
                        url = "http://"+url;

                    // Horizontal button row: a one-weight icon and a six-weight caption, so the
                    // icon takes a seventh of the width.
                    LinearLayout llButton = new LinearLayout(activity.context);


                    llButton.setOrientation(LinearLayout.HORIZONTAL);

                    llButton.setGravity(Gravity.CENTER);

                    LinearLayout.LayoutParams llButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    llButtonParams.setMargins(Globals.SPACING,Globals.SPACING,Globals.SPACING,Globals.SPACING);
                    llButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.dark_shadow_background));
                    llButton.setLayoutParams(llButtonParams);


                    // A tap adds a FragmentPlayer over this one in flMain and puts it on the back
                    // stack, so Back removes it and shows this article again; the player receives
                    // the same stream and item ids.
                    llButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            FragmentTransaction fragmentTransaction = activity.fragMgr.beginTransaction();

                            FragmentPlayer fragment= new FragmentPlayer();

                            fragment.idStream = idStream;
                            fragment.idItem = idItem;


                            fragmentTransaction.add(R.id.flMain,fragment,FragmentPlayer.NAME).addToBackStack(FragmentPlayer.NAME).commit();

                        }
                    });

                    TextView tvIcon = new TextView(activity.context);

                    LinearLayout.LayoutParams tvIconParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    tvIconParams.weight = 1;
                    tvIcon.setLayoutParams(tvIconParams);

                    tvIcon.setPadding(Globals.SPACING, Globals.SPACING, Globals.SPACING, Globals.SPACING);

                    tvIcon.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                    tvIcon.setTextColor(getResources().getColor(R.color.tv_text_color));
                    tvIcon.setText(Character.toString(Globals.FONT_CHAR_FILM));
                    tvIcon.setTypeface(activity.tfIcomoon);


                    tvIcon.setGravity(Gravity.CENTER);
                    llButton.addView(tvIcon);


                    TextView tvText = new TextView(activity.context);

                    LinearLayout.LayoutParams tvTextParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    tvTextParams.weight = 6;
                    tvText.setLayoutParams(tvTextParams);

                    tvText.setPadding(Globals.SPACING, Globals.SPACING, Globals.SPACING, Globals.SPACING);

                    tvText.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                    tvText.setTextColor(getResources().getColor(R.color.tv_text_color));

                    // A non-empty caption replaces the default button text.
                    if (urlRecord.get(Globals.DB_COL_CAPTION).length() > 0)
                        tvText.setText(urlRecord.get(Globals.DB_COL_CAPTION));
                    else
                        tvText.setText("click here to view the video");

                    tvText.setGravity(Gravity.CENTER);
                    // Two lines are reserved so a long caption wraps inside the button.
                    tvText.setLines(2);
                    llButton.addView(tvText);
                    llContainer.addView(llButton);
                }
                /*
                url end
                 */

                View view = new View(activity.context);
                // A 30 dp empty view leaves space below the last content at the end of the column.
                LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,activity.dpToPixels(30));
                view.setLayoutParams(viewParams);

                llContainer.addView(view);
            }

        }

        activity.handlerLoading.sendEmptyMessage(0);
    }


    /**
     * Rebuilds the screen from the database: sets activity.zc.IS_CLICKED to false, starts a new
     * page list, removes every view loadBlock added and runs loadBlock again. Option and bookmark
     * taps call it after writing, so the redraw reflects the new stored state.
     */
    public void loadLocal()
    {

        activity.zc.IS_CLICKED = false;
        paginationContent = new ArrayList<String>();


        MLog.log("Set Pagination loadlocal : " + paginateCount);


        // loadBlock adds every view anew, so clearing first keeps a reload after a mode or
        // bookmark change from stacking a second copy of the article, menu glyph and panel.
        llContainer.removeAllViews();
        // On the first load these fields are still null; ViewGroup.removeView finds no such child
        // and leaves the layout unchanged.
        rlParent.removeView(rlOverlay);
        rlParent.removeView(tvRightMenu);
        rlParent.removeView(llRightOptions);
        loadBlock(0);
    }


    /**
     * Downloads the article image off the UI thread, then shows it and caches it as a file. It
     * expects three parameters: url, view id as a decimal string, and file name.
     */
    class DownloadImageTask extends AsyncTask<String, String, Bitmap> {

        String url;
        String filename;
        int id;

        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Runs in the background; any parameter count other than three gives a null result, which
         * onPostExecute ignores.
         */
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;

            if(params!=null&&params.length==3) {

                url = params[0];
                filename = params[2];
                // The view id travels as a string because every parameter shares the String type;
                // here it is parsed back to an int.
                id = Integer.parseInt(params[1]);

                MLog.log("Background Params : " + params);


                try

                {

                    ImageProcessingFunctions ipf = new ImageProcessingFunctions();

                    // The url is decoded with the same thumbnail limit used for cached files, so a
                    // download and a cache hit are sampled the same way; an OutOfMemoryError
                    // yields null.
                    bitmap = ipf.decodeSampledBitmapFromStream(params[0], Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);

                } catch (OutOfMemoryError e) {

                }
            }

            return bitmap;
        }


        /**
         * Runs on the UI thread. The image view is found by id in the current root view, so after
         * a reload it reaches the newly built view carrying the same id.
         */
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if( result != null) {
                ImageView iv = (ImageView) v.findViewById(id);
                iv.setImageBitmap(result);

                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

                if(Build.VERSION.SDK_INT>=16)
                    iv.setCropToPadding(true);

                // The file field becomes the full cache path, so the next loadBlock finds the file
                // there and skips the download.
                filename = Globals.STORAGE_PATH +filename;

                MLog.log("Writing to file path "+filename);


                FileOutputStream out = null;

                try {

                    // Opening the stream truncates any existing file at this path. PNG ignores the
                    // quality argument since it is lossless.
                    out = new FileOutputStream(filename);

                    result.compress(Bitmap.CompressFormat.PNG, 100, out);



                } catch (Exception e) {
                    // Write failures are printed and otherwise ignored; the bitmap is already on
                    // screen.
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

    /**
     * Splits content into pages appended to paginationContent, recursing on the rest. Each page
     * but the last is at least PAGINATION_BLOCK_SIZE characters and grows one character at a time
     * until it ends in whitespace or reaches the end. With block size 10, "hello world again"
     * gives "hello world " (12 characters), then "again". Empty content yields one empty page, and
     * text with no whitespace stays one page.
     */
    public void paginate(String content)
    {

        MLog.log("Paginate called size : "+content.length());
        // blockSize is local and grows, so each recursive call starts again from the global block
        // size.
        int blockSize = Globals.PAGINATION_BLOCK_SIZE;

        String tempString = content;

        if(tempString.length()>blockSize)
            tempString = tempString.substring(0,blockSize);

        // extend the page until it ends on whitespace or the content runs out
        while(tempString.length()>0&&!Character.isWhitespace(tempString.charAt(tempString.length()-1))&&blockSize<content.length())
        {
            blockSize++;
            tempString = content.substring(0, blockSize);
        }






        // Recursion depth equals the page count, one call per page.
        paginationContent.add(tempString);


        // A page shorter than blockSize can only come from content that was already shorter, so it
        // is the last page.
        if(tempString.length()<blockSize)
        {
            if (tempString.length() > 0) {

            }

            MLog.log("Paginated content : "+paginationContent.toString());
        }
        else
        {
            // The rest starts exactly where the extended page ended; content of exactly blockSize
            // characters leaves an empty remainder and stops.
            String remainder = content.substring(blockSize,content.length());

            MLog.log("remained content after Pagination : "+ remainder);

            if(remainder.length()>0)
                paginate(remainder);
        }
    }

    /**
     * Shows page Pos (1-based), syncs the bookmark row, rebuilds both tab rows and the swipe
     * handler around it, and records Pos as the last-read page. Tab, arrow and swipe handlers
     * capture this call's Pos and call back in with a new page, so each page change rebuilds all
     * of this. If tvContent or the tab rows are not built yet, only the ad counter, paginationPos
     * and the scroll reset happen.
     */
    public void setPagination(final int Pos,Boolean buttons)
    {

        // Every call counts, including the first from loadBlock and those after each reload, and
        // the counter is static in Globals, so it runs across articles.
        Globals.INTERSTITIAL_CLICKS++;

        MLog.log("Inter Count : "+Globals.INTERSTITIAL_CLICKS+" Inter Freq : "+Globals.INTERSTITIAL_FREQ);

        // The first call after a reset to 0 requests an ad if none is loaded.
        if(Globals.INTERSTITIAL_CLICKS==1){
            if(!activity.mInterstitialAd.isLoaded()){
                activity.requestNewInterstitial();
            }
        }
        else if(Globals.INTERSTITIAL_CLICKS>=Globals.INTERSTITIAL_FREQ){
            // Once the count reaches INTERSTITIAL_FREQ, a loaded ad is shown and the count resets;
            // otherwise another ad is requested and the count keeps rising. With a frequency of 5,
            // the fifth call shows a loaded ad.
            if(activity.mInterstitialAd.isLoaded()){
                Globals.INTERSTITIAL_CLICKS =0;
                activity.mInterstitialAd.show();
            }
            else{
                activity.requestNewInterstitial();
            }

        }

        MLog.log("Set Pagination called : "+ Pos +" " +buttons);


        // Set before the page checks, so the bookmark handler uses this value even when Pos is
        // beyond the page list.
        paginationPos  =Pos+"";

        // These views exist only after loadBlock has built an item.
        if(tvContent!=null&&llPaginationTabsBot!=null&&llPaginationTabsTop!=null) {

            // Pos must be at least 1, since get(Pos - 1) has no lower check; a Pos above the page
            // count leaves the text and bookmark row unchanged but still builds the tabs.
            if(paginationContent.size()>= Pos) {
                MLog.log("Setting pagination : " + paginationContent.get(Pos - 1));
                tvContent.setText(paginationContent.get(Pos - 1));



                // Bookmarks match on type, stream id, item id and this page number.
                HashMap<String,String> mapBook = new HashMap<String,String>();

                mapBook.put(Globals.DB_COL_TYPE,Globals.DB_RECORD_TYPE_BOOKMARK);

                mapBook.put(Globals.DB_COL_EXTRA_1,idStream);
                mapBook.put(Globals.DB_COL_EXTRA_2,idItem);
                mapBook.put(Globals.DB_COL_EXTRA_3,Pos+"");

                ArrayList<HashMap<String,String>> recordsBook = null;

                if(activity.dbC!=null&&activity.dbC.isOpen()) {
                    activity.dbC.isAvailable();
                    recordsBook = activity.dbC.retrieveRecords(mapBook);
                }

                // A match shows the bookmarked glyph and "Remove Bookmark"; no match, or a
                // database that was not open, shows the add state.
                if(recordsBook!=null)
                {
                    if(recordsBook.size()>0)
                    {

                        if(tvBookMarkIcon!=null)
                            tvBookMarkIcon.setText(Character.toString(Globals.FONT_CHAR_BOOKMARKED));

                        if(tvBookMarkText!=null)
                            tvBookMarkText.setText("Remove Bookmark");
                    }
                    else {

                        if(tvBookMarkIcon!=null)
                            tvBookMarkIcon.setText(Character.toString(Globals.FONT_CHAR_BOOKMARK));


                        if(tvBookMarkText!=null)
                            tvBookMarkText.setText("Add Bookmark");
                    }
                }
                else {

                    if(tvBookMarkIcon!=null)
                        tvBookMarkIcon.setText(Character.toString(Globals.FONT_CHAR_BOOKMARK));


                    if(tvBookMarkText!=null)
                        tvBookMarkText.setText("Add Bookmark");
                }
            }
            // Both rows are emptied and rebuilt on every call, so no view from the previous page
            // keeps a stale listener.
            llPaginationTabsTop.removeAllViews();
            llPaginationTabsBot.removeAllViews();

            // Ten square cells of a tenth of the screen width fit across: previous arrow, up to 8
            // page numbers and next arrow. On a 1080 px screen each cell is 108 px.
            int factor = 10;

            int tvWidth = Globals.SCREEN_WIDTH/factor;

            TextView tvPrevPageTop = new TextView(activity.context);
            LinearLayout.LayoutParams prevTopParams = new LinearLayout.LayoutParams(tvWidth,tvWidth);
            tvPrevPageTop.setLayoutParams(prevTopParams);
            tvPrevPageTop.setGravity(Gravity.CENTER);
            tvPrevPageTop.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);

            tvPrevPageTop.setTypeface(activity.tfIcomoon);

            tvPrevPageTop.setText(Character.toString(Globals.FONT_CHAR_LEFT));

            if(light)
                tvPrevPageTop.setTextColor(getResources().getColor(R.color.white));
            else
                tvPrevPageTop.setTextColor(getResources().getColor(R.color.black));

            llPaginationTabsTop.addView(tvPrevPageTop);
            tvPrevPageTop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Arrows and swipes stop at the first and last page; paginateCount is updated
                    // before each call, so a reload falls back to the same page.
                    if(Pos>1) {
                        paginateCount =Pos-1;
                        setPagination(Pos - 1,false);
                    }
                }
            });

            TextView tvPrevPageBot = new TextView(activity.context);
            LinearLayout.LayoutParams prevBotParams = new LinearLayout.LayoutParams(tvWidth,tvWidth);
            tvPrevPageBot.setLayoutParams(prevBotParams);
            tvPrevPageBot.setGravity(Gravity.CENTER);
            tvPrevPageBot.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);

            tvPrevPageBot.setTypeface(activity.tfIcomoon);

            tvPrevPageBot.setText(Character.toString(Globals.FONT_CHAR_LEFT));

            if(light)
                tvPrevPageBot.setTextColor(getResources().getColor(R.color.white));
            else
                tvPrevPageBot.setTextColor(getResources().getColor(R.color.black));

            llPaginationTabsBot.addView(tvPrevPageBot);
            tvPrevPageBot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(Pos>1) {
                        paginateCount =Pos-1;
                        setPagination(Pos - 1,false);
                    }
                }
            });




            // On page 1 both previous arrows are set to GONE, so the centred rows hold only the
            // remaining cells.
            if(Pos<=1)
            {
                tvPrevPageTop.setVisibility(View.GONE);
                tvPrevPageBot.setVisibility(View.GONE);
            }


            // Only pages 1 to 8 get number tabs; later pages are reached with the next arrow or a
            // left swipe.
            for(int i=0;i<paginationContent.size()&&i<8;i++) {

                TextView tvPageNoTop = new TextView(activity.context);
                LinearLayout.LayoutParams pageNoTopParams = new LinearLayout.LayoutParams(tvWidth,tvWidth);
                tvPageNoTop.setLayoutParams(pageNoTopParams);
                tvPageNoTop.setGravity(Gravity.CENTER);
                tvPageNoTop.setText(String.valueOf(i + 1));
                tvPageNoTop.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);

                if(light)
                    tvPageNoTop.setTextColor(getResources().getColor(R.color.white));
                else
                    tvPageNoTop.setTextColor(getResources().getColor(R.color.black));

                // The current page's number is underlined.
                if (i+1==Pos)
                    tvPageNoTop.setPaintFlags(tvPageNoTop.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                tvPageNoTop.setTypeface(activity.tfReadR);

                llPaginationTabsTop.addView(tvPageNoTop);

                // A final copy of the page number for the click handlers to capture.
                final int index = i+1;

                tvPageNoTop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        paginateCount =index;
                        setPagination(index,false);
                    }
                });

                TextView tvPageNoBot = new TextView(activity.context);
                LinearLayout.LayoutParams pageNoBotParams = new LinearLayout.LayoutParams(tvWidth,tvWidth);
                tvPageNoBot.setLayoutParams(pageNoBotParams);
                tvPageNoBot.setGravity(Gravity.CENTER);
                tvPageNoBot.setText(String.valueOf(i + 1));
                tvPageNoBot.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);

                if(light)
                    tvPageNoBot.setTextColor(getResources().getColor(R.color.white));
                else
                    tvPageNoBot.setTextColor(getResources().getColor(R.color.black));

                if (i+1==Pos)
                    tvPageNoBot.setPaintFlags(tvPageNoTop.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                tvPageNoBot.setTypeface(activity.tfReadR);

                llPaginationTabsBot.addView(tvPageNoBot);

                tvPageNoBot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        paginateCount =index;
                        setPagination(index,false);
                    }
                });
            }


            TextView tvNextPageTop = new TextView(activity.context);
            LinearLayout.LayoutParams nextTopParams = new LinearLayout.LayoutParams(tvWidth,tvWidth);
            tvNextPageTop.setLayoutParams(nextTopParams);
            tvNextPageTop.setGravity(Gravity.CENTER);
            tvNextPageTop.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);

            tvNextPageTop.setTypeface(activity.tfIcomoon);

            tvNextPageTop.setText(Character.toString(Globals.FONT_CHAR_RIGHT));

            if(light)
                tvNextPageTop.setTextColor(getResources().getColor(R.color.white));
            else
                tvNextPageTop.setTextColor(getResources().getColor(R.color.black));

            llPaginationTabsTop.addView(tvNextPageTop);
            tvNextPageTop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Next is ignored on the last page, matching the hidden arrows.
                    if(Pos<paginationContent.size()) {
                        paginateCount =Pos+1;
                        setPagination(Pos + 1,false);
                    }
                }
            });

            TextView tvNextPageBot = new TextView(activity.context);
            LinearLayout.LayoutParams nextBotParams = new LinearLayout.LayoutParams(tvWidth,tvWidth);
            tvNextPageBot.setLayoutParams(nextBotParams);
            tvNextPageBot.setGravity(Gravity.CENTER);
            tvNextPageBot.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);

            tvNextPageBot.setTypeface(activity.tfIcomoon);

            tvNextPageBot.setText(Character.toString(Globals.FONT_CHAR_RIGHT));

            if(light)
                tvNextPageBot.setTextColor(getResources().getColor(R.color.white));
            else
                tvNextPageBot.setTextColor(getResources().getColor(R.color.black));

            llPaginationTabsBot.addView(tvNextPageBot);
            tvNextPageBot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(Pos<paginationContent.size()) {
                        paginateCount =Pos+1;
                        setPagination(Pos + 1,false);
                    }
                }
            });

            // On the last page, or beyond it, both next arrows are hidden.
            if(Pos>=paginationContent.size())
            {
                tvNextPageTop.setVisibility(View.GONE);
                tvNextPageBot.setVisibility(View.GONE);
            }




            // A fresh swipe handler replaces the previous one on each call: a left swipe moves to
            // the next page and a right swipe to the previous one, within the same bounds as the
            // arrows.
            tvContent.setOnTouchListener(new OnSwipeTouchListener(activity.context) {
                @Override
                public void onSwipeLeft() {

                    MLog.log("Left Swiped Pagination");

                    if(Pos<paginationContent.size()) {
                        paginateCount =Pos+1;
                        setPagination(Pos + 1,false);
                    }


                }

                @Override
                public void onSwipeRight() {

                    MLog.log("Right Swiped Pagination");

                    if(Pos>1) {
                        paginateCount =Pos-1;
                        setPagination(Pos-1,false);
                    }

                }
            });

            // The delete is given only the type, not this article's ids, so it matches last-read
            // records of any article before the new one is inserted.
            HashMap<String,String> map = new HashMap<String,String>();

            map.put(Globals.DB_COL_TYPE,Globals.DB_RECORD_TYPE_LAST_READ);
            if(activity.dbC!=null&&activity.dbC.isOpen()) {
                activity.dbC.isAvailable();
                activity.dbC.deleteRecord(map);

                // The same map gets the ids and page only after the delete, turning it into the
                // record to insert.
                map.put(Globals.DB_COL_EXTRA_2,idItem);
                map.put(Globals.DB_COL_EXTRA_1,idStream);

                map.put(Globals.DB_COL_EXTRA_3,Pos+"");

                MLog.log("Last Read Record set Pagination:"+map.toString());
                activity.dbC.insertRecord(map);

            }


        }

        // Runs on every call, even when the page views are not built, so each page starts at the
        // top.
        sv.fullScroll(ScrollView.FOCUS_UP);
        sv.smoothScrollTo(0,0);
    }


    @Override
    public void storeContext() {

        // The host must be MainActivity; any other activity makes this cast throw
        // ClassCastException.
        activity = (MainActivity) getActivity();

    }

    @Override
    public void storeUIHandles() {

        // Views from the inflated layout; v must already be set.
        llContainer = (LinearLayout) v.findViewById(R.id.llContainer);

        llTextContainer = (LinearLayout) v.findViewById(R.id.llTextContainer);

        sv = (ZCScrollView) v.findViewById(R.id.sv);

        rlParent = (RelativeLayout) v.findViewById(R.id.rl_parent);

    }

    /**
     * Listeners are attached in loadBlock and setPagination as each view is created, so nothing is
     * set up here.
     */
    @Override
    public void assignUIListeners() {

    }

    /**
     * Formatting is likewise applied while loadBlock builds each view.
     */
    @Override
    public void formatUI() {

    }
}
