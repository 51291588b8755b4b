/*
 * Runs the app's single screen: a title bar, a fragment container (flMain), a right-hand option
 * menu with a dimming overlay, a search bar, bottom tabs, a banner ad and a YouTube player view.
 * onCreate calls storeContext, storeUIHandles, assignUIListeners and formatUI in that order,
 * because each step reads fields set by the one before it: first context and dbC, then view
 * handles and typefaces. It then sets up analytics and the interstitial ad and pushes the
 * categories fragment. Screens change by adding fragments to flMain on the back stack, and public
 * methods such as setNav, showTopBar, toggleFont and toggleFontSize reshape the chrome and the
 * reading settings. The reading options (font face in the content column, font size in the sub
 * column) are kept in the first option-type database record, read and written through dbC. A
 * counter in Globals, increased on back presses and on player start-up, decides when the
 * full-screen interstitial is shown.
 */
package com.beltator.famousstories.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.beltator.famousstories.R;
import com.beltator.famousstories.YouTubeFailureRecoveryActivity;
import com.beltator.famousstories.db.DbConnection;
import com.beltator.famousstories.fragments.FragmentBookMarks;
import com.beltator.famousstories.fragments.FragmentCategories;
import com.beltator.famousstories.fragments.FragmentDetails;
import com.beltator.famousstories.fragments.FragmentFavourites;
import com.beltator.famousstories.fragments.FragmentFrontPage;
import com.beltator.famousstories.fragments.FragmentIndex;
import com.beltator.famousstories.fragments.FragmentMenu;
import com.beltator.famousstories.fragments.FragmentPlayer;
import com.beltator.famousstories.fragments.FragmentSearched;
import com.beltator.famousstories.globals.Globals;
import com.beltator.famousstories.globals.ZCActivityLifecycle;
import com.beltator.famousstories.globals.ZCApplication;
import com.beltator.famousstories.util.MLog;
import com.beltator.famousstories.util.ZonConApp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends YouTubeFailureRecoveryActivity implements ZCActivityLifecycle {

    public ZCApplication app;
    public ZCApplication zc;
    /**
     * Set to this activity in storeContext. AlertDialog builders, dialogs, setTextAppearance calls
     * and dpToPixels all use it, so none of them may run before storeContext.
     */
    public Context context;
    public FrameLayout flMain;
    /**
     * Taken from the application object in storeContext. Every database call in this class first
     * checks it for null and isOpen, so without a connection a read yields null (treated like no
     * records) and a write is skipped.
     */
    public DbConnection dbC;
    public LinearLayout llTitleBar;
    public TextView tvTitle, tvMenu, tvRight;
    public TextView tvSearch, tvSearchLabel;
    public TextView tvIndex, tvIndexLabel;
    public TextView tvBookmarks, tvBookmarksLabel;
    public TextView tvFavourites, tvFavouritesLabel;
    /**
     * Dimming layer shown together with llRightMenu. Its close listener is installed by the
     * right-menu button that setNav(0) wires, and the option rows close the menu by calling
     * performClick on it.
     */
    public RelativeLayout rlOverlay;
    public LinearLayout llSearchOption, llIndexOption, llBookmarksOption, llFavouritesOption, llRightMenu;
    /**
     * Obtained in storeUIHandles. Every fragment added here uses one string as both its tag and
     * its back-stack name, which lets onBackPressed find the top fragment by the back-stack entry
     * name.
     */
    public FragmentManager fragMgr;

    public Typeface tfIcomoon;
    /**
     * Reading face. Set to readFontR0 in storeUIHandles, then replaced by initiateFont and by
     * toggleFont from the stored option, so a copy held elsewhere goes stale after the user picks
     * another face.
     */
    public Typeface tfReadR;
    public Typeface tfReadB;
    public Typeface tfText;

    /**
     * Overlay toggled through handlerLoading messages; it is found in storeUIHandles.
     */
    public RelativeLayout rlLoading;

    public Button butSearch;
    public EditText editSearch;
    public TextView tvSearchCancel;
    public LinearLayout llSearch;

    public LinearLayout llBotTabs;
    public TextView tvBotLeft, tvBotRight;

    public ArrayList<ZonConApp> zcList;

    /**
     * Created in onCreate with a listener that requests a new ad whenever the shown one is closed.
     * onBackPressed, exitApp and onInitializationSuccess show it.
     */
    public InterstitialAd mInterstitialAd;
    public com.google.android.gms.ads.AdView banner;
    public FirebaseAnalytics mFirebaseAnalytics;

    // what == 0 hides the loading overlay, what == 1 shows it
    public Handler handlerLoading = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The null checks let a message arrive before storeUIHandles has found rlLoading
            // without failing. A what value other than 0 or 1 is ignored.
            if (msg.what == 0) {
                if (rlLoading != null) {
                    rlLoading.setVisibility(View.GONE);
                }
            } else if (msg.what == 1 && rlLoading != null) {
                rlLoading.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen window flag is added before setContentView, so the first layout pass
        // already runs without the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);
        zcList = new ArrayList<ZonConApp>();

        // Order matters: storeUIHandles reads nothing from storeContext, but formatUI needs
        // context, the typefaces and dbC (through initiateFont), and assignUIListeners needs the
        // view handles.
        storeContext();
        storeUIHandles();
        assignUIListeners();
        formatUI();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(Globals.INTERSTITIAL_UNIT);
        // Reloading in onAdClosed means a new ad starts loading as soon as the shown one is
        // dismissed, so the next due show is more likely to find isLoaded true.
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();

        // Runs last, after the views are ready, because it commits a fragment into flMain and may
        // seed the option record.
        loadCategories();
    }

    /**
     * Starts an asynchronous load with a default request. isLoaded stays false until the load
     * finishes, which is why the counter logic re-requests instead of showing when no ad is ready.
     */
    public void requestNewInterstitial(){
        MLog.log("Requesting new Interstitial");
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }
    /**
     * Makes room for the banner: flMain keeps a top margin of the action-bar height, and its
     * height is the screen height minus two bar heights. Example: with SCREEN_HEIGHT 1920 and
     * BAR_HEIGHT converting to 147 px, height is 1920 - 294 = 1626 here and 1773 in hideAd.
     */
    public void showAd(){
        banner.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) flMain.getLayoutParams();
        rParams.setMargins(0,actionBarHeight(),0,0);
        rParams.height = Globals.SCREEN_HEIGHT - (dpToPixels(Globals.BAR_HEIGHT) *2);
        flMain.setLayoutParams(rParams);
    }
    /**
     * Inverse of showAd: the banner is removed from layout (GONE), and flMain gets one bar height
     * back while keeping the same top margin.
     */
    public void hideAd() {
        banner.setVisibility(View.GONE);
        RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) flMain.getLayoutParams();
        rParams.setMargins(0,actionBarHeight(),0,0);
        rParams.height = Globals.SCREEN_HEIGHT - dpToPixels(Globals.BAR_HEIGHT);
        flMain.setLayoutParams(rParams);
    }
    /**
     * Asks before leaving. Yes shows the interstitial and then finishes the activity. Cancel's
     * listener does nothing, so the dialog just closes and the current screen stays.
     */
    public void exitApp() {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Confirm Exit");
        alert.setMessage("Are you sure you wish to exit the app?");
        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mInterstitialAd.show();
                finish();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.show();
    }
    @Override
    public void onBackPressed() {

        // Each press increases the shared counter. On the first press it only makes sure an ad is
        // loading. Once the count reaches INTERSTITIAL_FREQ, a loaded ad is shown and the count
        // goes back to 0. If no ad is loaded, a new load is requested and the count keeps rising,
        // so the next press tries again. Example with INTERSTITIAL_FREQ 4: presses 2 and 3 do
        // nothing, and press 4 shows the ad if it is ready.
        Globals.INTERSTITIAL_CLICKS++;
        MLog.log("Inter Count : "+Globals.INTERSTITIAL_CLICKS+" Inter Freq : "+Globals.INTERSTITIAL_FREQ);

        if(Globals.INTERSTITIAL_CLICKS==1){
            if(!mInterstitialAd.isLoaded()) {
                requestNewInterstitial();
            }
        } else if(Globals.INTERSTITIAL_CLICKS>=Globals.INTERSTITIAL_FREQ) {
            if(mInterstitialAd.isLoaded()) {
                Globals.INTERSTITIAL_CLICKS = 0;
                mInterstitialAd.show();
            } else {
                requestNewInterstitial();
            }
        }

        if (fragMgr != null) {
            int fragmentCount = fragMgr.getBackStackEntryCount();
            MLog.log("Count = "+fragmentCount);
            // The top entry's name is used as a tag lookup, which works because each add in this
            // class uses the same string as tag and back-stack name. The fragment found is used
            // for the log line.
            Fragment fragment = fragMgr.findFragmentByTag(fragMgr.getBackStackEntryAt(fragmentCount-1).getName());
            MLog.log("Backpressed Fragment : "+fragment.getTag());
            // With a single entry left (the root that loadCategories leaves after clearing the
            // stack), back asks to exit instead of popping, which would empty flMain.
            if (fragmentCount == 1) {
                exitApp();
            } else {
                // While the player exists and is in full screen, back leaves full screen and
                // pauses instead of popping a fragment. fullScreen is kept current by the listener
                // set in onInitializationSuccess.
                if (yPlayer != null) {
                    if (fullScreen) {
                        mInterstitialAd.show();
                        yPlayer.pause();
                        yPlayer.setFullscreen(false);
                    } else {
                        super.onBackPressed();
                    }
                } else {
                    super.onBackPressed();
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * First makes sure an option record exists, then resets navigation so that categories is the
     * only back-stack entry.
     */
    public void loadCategories() {

        HashMap<String, String> map = new HashMap<>();
        map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_OPTION);
        ArrayList<HashMap<String,String>> recordsOptions = null;
        if(dbC!=null && dbC.isOpen()) {
            dbC.isAvailable();
            recordsOptions = dbC.retrieveRecords(map);
        }
        // No option record yet: one is seeded with the OPT_DARK title and font size '0' in the sub
        // column. The content column, which holds the font face, is not set, so initiateFont and
        // toggleFont fall back to '0' when they read it.
        if (recordsOptions==null || recordsOptions.size()==0){
            HashMap<String, String> defaultOptionMap = new HashMap<>();
            defaultOptionMap.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_OPTION);
            defaultOptionMap.put(Globals.DB_COL_TITLE, Globals.OPT_DARK);
            defaultOptionMap.put(Globals.DB_COL_SUB, "0");
            if(dbC!=null && dbC.isOpen()) {
                dbC.isAvailable();
                dbC.insertRecord(defaultOptionMap);
            }
        } else {
            // An existing record is left untouched; only its first row is logged.
            MLog.log("Option Record : "+recordsOptions.get(0).toString());
        }

        try {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so afterwards the
            // categories fragment is the single entry that onBackPressed treats as the exit point.
            fragMgr.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction fragmentTransaction = fragMgr.beginTransaction();
            FragmentCategories fragmentCats = new FragmentCategories();
            fragmentTransaction.add(R.id.flMain, fragmentCats, FragmentCategories.NAME).addToBackStack(FragmentCategories.NAME).commit();
        } catch(IllegalStateException e) {
        }
        MLog.log("Categories loaded");
    }

    /**
     * Pushes the menu fragment on top of the current screen, and back pops it. A commit after
     * state saving is swallowed as in loadCategories.
     */
    public void loadMenu() {
        try {
            FragmentTransaction fragmentTransaction = fragMgr.beginTransaction();
            FragmentMenu fragmentIndex = new FragmentMenu();
            fragmentTransaction.add(R.id.flMain, fragmentIndex, FragmentMenu.NAME).addToBackStack(FragmentMenu.NAME).commit();
        } catch(IllegalStateException e) {
        }
    }

    /**
     * Shows the content of the first item under the first stream record as a Terms of Use dialog.
     * It returns without a dialog when there are fewer than two stream records or when that first
     * stream has no items.
     */
    public void loadTerms() {

        HashMap<String,String> map = new HashMap<>();
        map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);
        ArrayList<HashMap<String,String>> records = null;
        if(dbC!=null && dbC.isOpen()) {
            dbC.isAvailable();
            records = dbC.retrieveRecords(map);
        }
        if (records==null || records.size()<2){
            return;
        } else {
            HashMap<String,String> firstStream = records.get(0);
            String _idStream = firstStream.get(Globals.DB_COL_ID);
            HashMap<String,String> mapItems = new HashMap<>();
            mapItems.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
            // Items point to their stream through the foreign-key column, so the first stream's id
            // selects its items.
            mapItems.put(Globals.DB_COL_FOREIGN_KEY, _idStream);
            ArrayList<HashMap<String,String>> recordsItems = null;
            if(dbC!=null && dbC.isOpen()) {
                dbC.isAvailable();
                recordsItems = dbC.retrieveRecords(mapItems);
            }

            if (recordsItems==null || recordsItems.size()==0){
                return;
            } else {
                HashMap<String,String> firstItem = recordsItems.get(0);
                // The content is stored with <br /> markers, and replacing them with newlines lets
                // the plain-text dialog message show the line breaks.
                String content = firstItem.get(Globals.DB_COL_CONTENT).replace("<br />","\n");

                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Terms of Use");
                alert.setMessage(content);

                // Agree only closes the dialog; the choice is not stored, so nothing stops the
                // dialog from showing again.
                alert.setPositiveButton("Agree", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                alert.show();
            }
        }
    }

    /**
     * Sets the title bar for two modes. value 0 is the top level: a menu icon that opens loadMenu
     * and a visible right-menu button. value 1 is an inner page: a left-arrow icon that runs
     * onBackPressed, a hidden right button and a closed search bar. Any other value changes
     * nothing, not even the title.
     */
    public void setNav(int value, String txt) {
        switch (value) {
            case 0:
                tvTitle.setText(txt);
                tvMenu.setText(String.valueOf(Globals.FONT_CHAR_MENU));
                tvMenu.setTypeface(tfIcomoon);
                // Listeners are replaced on each call, so the most recent setNav call decides what
                // the title-bar buttons do.
                tvMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadMenu();
                    }
                });

                tvRight.setText(String.valueOf(Globals.FONT_CHAR_RIGHT_MENU));
                tvRight.setTypeface(tfIcomoon);
                tvRight.setVisibility(View.VISIBLE);
                tvRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        rlOverlay.setVisibility(View.VISIBLE);
                        llRightMenu.setVisibility(View.VISIBLE);
                        // The overlay's close listener is only installed once the right menu has
                        // been opened. A tap on the overlay hides both the overlay and the menu.
                        rlOverlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                rlOverlay.setVisibility(View.GONE);
                                llRightMenu.setVisibility(View.GONE);
                            }
                        });
                    }
                });

                break;

            case 1:
                tvTitle.setText(txt);
                tvMenu.setText(String.valueOf(Globals.FONT_CHAR_LEFT));
                tvMenu.setTypeface(tfIcomoon);
                tvMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

                // The right button loses its listener as well as its visibility, so a tap on the
                // empty spot does nothing.
                tvRight.setOnClickListener(null);
                // INVISIBLE keeps the button's space in the title bar, so the title's position
                // stays the same between the two modes.
                tvRight.setVisibility(View.INVISIBLE);
                // Leaving the top level always closes the search bar, including when the search
                // button itself calls setNav(1).
                llSearch.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    /**
     * Must run after setContentView. findViewById returns null for an id that is not in the
     * inflated layout, and later steps would then fail on first use.
     */
    @Override
    public void storeUIHandles() {

        flMain = (FrameLayout) findViewById(R.id.flMain);
        llTitleBar = (LinearLayout) findViewById(R.id.ll_title_bar);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvMenu = (TextView) findViewById(R.id.tvMenu);
        tvRight = (TextView) findViewById(R.id.tv_right);
        llRightMenu = (LinearLayout) findViewById(R.id.ll_right_menu);
        rlOverlay = (RelativeLayout) findViewById(R.id.rl_overlay);

        llSearchOption = (LinearLayout) findViewById(R.id.ll_search_option);
        tvSearch = (TextView) findViewById(R.id.tv_search);
        tvSearchLabel = (TextView) findViewById(R.id.tv_search_label);

        llIndexOption = (LinearLayout) findViewById(R.id.ll_index_option);
        tvIndex = (TextView) findViewById(R.id.tv_index);
        tvIndexLabel = (TextView) findViewById(R.id.tv_index_label);

        llBookmarksOption = (LinearLayout) findViewById(R.id.ll_book_option);
        tvBookmarks = (TextView) findViewById(R.id.tv_book);
        tvBookmarksLabel = (TextView) findViewById(R.id.tv_book_label);

        llFavouritesOption = (LinearLayout) findViewById(R.id.ll_fav_option);
        tvFavourites = (TextView) findViewById(R.id.tv_fav);
        tvFavouritesLabel = (TextView) findViewById(R.id.tv_fav_label);

        fragMgr = getFragmentManager();
        // Typefaces are loaded from assets here because formatUI applies them straight after.
        // initiateFont later replaces tfReadR from the stored option.
        tfIcomoon = Typeface.createFromAsset(getAssets(), "icomoon.ttf");
        tfReadR = Typeface.createFromAsset(getAssets(), "readFontR0.ttf");
        tfReadB = Typeface.createFromAsset(getAssets(), "readFontB.ttf");
        tfText = Typeface.createFromAsset(getAssets(), "readFontR2.ttf");

        rlLoading = (RelativeLayout) findViewById(R.id.rl_loading);
        llSearch = (LinearLayout) findViewById(R.id.ll_search);
        editSearch = (EditText) findViewById(R.id.edit_search);
        butSearch = (Button) findViewById(R.id.but_search);
        tvSearchCancel = (TextView) findViewById(R.id.tv_search_close);

        llBotTabs = (LinearLayout) findViewById(R.id.bot_tabs);
        tvBotLeft = (TextView) findViewById(R.id.bot_tab_left);
        tvBotRight = (TextView) findViewById(R.id.bot_tab_right);

        // The banner starts loading at once. Whether it takes space is decided by showAd and
        // hideAd.
        banner= (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        banner.loadAd(adRequest);
    }

    @Override
    public void assignUIListeners() {

        // Each option row first calls performClick on the overlay to close the right menu, then
        // acts. Here the action is only to reveal the search bar.
        llSearchOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rlOverlay.performClick();
                llSearch.setVisibility(View.VISIBLE);
            }
        });

        llIndexOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rlOverlay.performClick();
                // The index opens only when SHOW_INDEX is set. formatUI also hides this row when
                // it is not, so the check guards the case where the flag changes after start-up.
                if (Globals.SHOW_INDEX) {
                    FragmentTransaction fragmentTransaction = fragMgr.beginTransaction();
                    FragmentIndex fragmentLoc = new FragmentIndex();
                    fragmentTransaction.add(R.id.flMain, fragmentLoc, FragmentIndex.NAME).addToBackStack(FragmentIndex.NAME).commit();
                }
            }
        });

        llBookmarksOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rlOverlay.performClick();
                FragmentTransaction fragmentTransaction = fragMgr.beginTransaction();
                FragmentBookMarks fragmentBookMarks = new FragmentBookMarks();
                fragmentTransaction.add(R.id.flMain, fragmentBookMarks, FragmentBookMarks.NAME).addToBackStack(FragmentBookMarks.NAME).commit();
            }
        });

        llFavouritesOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rlOverlay.performClick();
                FragmentTransaction fragmentTransaction = fragMgr.beginTransaction();
                FragmentFavourites fragmentLoc = new FragmentFavourites();
                fragmentTransaction.add(R.id.flMain, fragmentLoc, FragmentFavourites.NAME).addToBackStack(FragmentFavourites.NAME).commit();
            }
        });

        tvSearchCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llSearch.setVisibility(View.GONE);
            }
        });

        // Needs at least 3 characters after trimming. For example, ' ab ' trims to 'ab' (2
        // characters) and gets the alert, while 'abc' goes on to the search.
        butSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = editSearch.getText().toString().trim();
                if (text.length() >= 3) {

                    // The keyboard is hidden through the window token of the focused view, and is
                    // skipped when nothing has focus.
                    View v = getCurrentFocus();
                    if (v != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }

                    // Switches to inner-page navigation (this also hides the search bar) with the
                    // query in the title, before the results fragment is pushed.
                    setNav(1, "Search Results - '" + text + "'");
                    FragmentTransaction fragmentTransaction = fragMgr.beginTransaction();
                    FragmentSearched fragmentLoc = new FragmentSearched();
                    // The query is handed over through a public field set before commit, so it is
                    // in place by the time the fragment's lifecycle starts.
                    fragmentLoc.searchString = text;
                    fragmentTransaction.add(R.id.flMain, fragmentLoc, FragmentSearched.NAME).addToBackStack(FragmentSearched.NAME).commit();
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setMessage("3 or more characters are required!");
                    alert.setTitle("Alert");
                    alert.setPositiveButton("Okay", null);
                    alert.show();
                }
            }
        });
    }

    /**
     * Places flMain below the title bar and styles every title-bar and option label. It uses
     * tfIcomoon and tfText, so storeUIHandles must already have run.
     */
    @Override
    public void formatUI() {

        RelativeLayout.LayoutParams rParams;
        rParams = (RelativeLayout.LayoutParams) flMain.getLayoutParams();
        rParams.setMargins(0,actionBarHeight(),0,0);

        // Same sizing as showTopBar: top margin of the action-bar height, and height of the screen
        // minus twice the bar height. Example: 1920 - 2 * 147 = 1626 px when BAR_HEIGHT converts
        // to 147 px.
        rParams.height = Globals.SCREEN_HEIGHT - (dpToPixels(Globals.BAR_HEIGHT)*2) ;
        flMain.setLayoutParams(rParams);

        tvTitle.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
        tvTitle.setTextColor(getResources().getColor(R.color.title_text));
        tvTitle.setSingleLine(true);
        tvTitle.setTypeface(tfText);
        // A long title loses its middle, so both the start and the end (for example the quoted
        // query in a search title) stay visible.
        tvTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);

        tvMenu.setText(String.valueOf(Globals.FONT_CHAR_MENU));
        tvMenu.setTypeface(tfIcomoon);
        tvMenu.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
        tvMenu.setTextColor(getResources().getColor(R.color.title_text));

        tvRight.setText(String.valueOf(Globals.FONT_CHAR_RIGHT_MENU));
        tvRight.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
        tvRight.setTypeface(tfIcomoon);
        tvRight.setTextColor(getResources().getColor(R.color.title_text));

        tvSearch.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
        tvSearch.setText(String.valueOf(Globals.FONT_CHAR_SEARCH));
        tvSearch.setTypeface(tfIcomoon);
        tvSearch.setTextColor(getResources().getColor(R.color.title_text));

        tvSearchLabel.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
        tvSearchLabel.setTextColor(getResources().getColor(R.color.title_text));
        tvSearchLabel.setTypeface(tfText);

        tvIndex.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
        tvIndex.setText(String.valueOf(Globals.FONT_CHAR_INDEX));
        tvIndex.setTypeface(tfIcomoon);
        tvIndex.setTextColor(getResources().getColor(R.color.title_text));

        tvIndexLabel.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
        tvIndexLabel.setTextColor(getResources().getColor(R.color.title_text));
        tvIndexLabel.setTypeface(tfText);

        tvBookmarks.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
        tvBookmarks.setText(String.valueOf(Globals.FONT_CHAR_BOOKMARK));
        tvBookmarks.setTypeface(tfIcomoon);
        tvBookmarks.setTextColor(getResources().getColor(R.color.title_text));

        tvBookmarksLabel.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
        tvBookmarksLabel.setTextColor(getResources().getColor(R.color.title_text));
        tvBookmarksLabel.setTypeface(tfText);

        tvFavourites.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
        tvFavourites.setText(String.valueOf(Globals.FONT_CHAR_LIKED));
        tvFavourites.setTypeface(tfIcomoon);
        tvFavourites.setTextColor(getResources().getColor(R.color.title_text));

        tvFavouritesLabel.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
        tvFavouritesLabel.setTextColor(getResources().getColor(R.color.title_text));
        tvFavouritesLabel.setTypeface(tfText);

        // The close icon is coloured with title_bg, unlike the other icons, which use title_text.
        tvSearchCancel.setText(String.valueOf(Globals.FONT_CHAR_CLOSE));
        tvSearchCancel.setTypeface(tfIcomoon);
        tvSearchCancel.setTextSize(Globals.TEXT_SIZE_TITLE);
        tvSearchCancel.setTextColor(getResources().getColor(R.color.title_bg));
        llSearch.setVisibility(View.GONE);

        // The index row follows SHOW_INDEX at start-up; the click handler checks the flag again.
        if (!Globals.SHOW_INDEX) {
            llIndexOption.setVisibility(View.GONE);
        } else {
            llIndexOption.setVisibility(View.VISIBLE);
        }
        MLog.log("Action bar height = " +actionBarHeight()+","+rParams.height+","+dpToPixels(Globals.BAR_HEIGHT)+","+Globals.SCREEN_HEIGHT);
        // Bottom tabs start hidden, and the reading face is then chosen from the stored option,
        // which needs dbC from storeContext.
        hideBottomTabs();
        initiateFont();
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. getIdentifier returns 0 when
     * the name is not found, and then the method returns 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Resolves the theme's actionBarSize attribute and converts that complex dimension to pixels
     * for the current display. It returns 0 if the theme lacks the attribute. The value is
     * flMain's top margin whenever the title bar is shown.
     */
    public int actionBarHeight() {
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    /**
     * Multiplies dp by the display density and adds 0.5 before the int cast, so positive values
     * round to the nearest pixel. Example: 25 dp at density 1.5 is 37.5, plus 0.5 is 38.0, giving
     * 38. It uses context, so it needs storeContext to have run.
     */
    public int dpToPixels(int dps) {
        final float scale = context.getResources().getDisplayMetrics().density;
        int mPaddingInPx = (int) (dps * scale + 0.5f);
        return mPaddingInPx;
    }

    /**
     * Sets context and dbC first because the later set-up steps depend on both, then records the
     * screen size and the storage path in Globals for the rest of the app.
     */
    @Override
    public void storeContext() {
        zc = (ZCApplication) getApplicationContext();
        context = this;
        dbC = zc.conn;

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // Display.getSize is API 13 and later. The NoSuchMethodError catch and the else branch
        // fall back to the older getWidth and getHeight, so SCREEN_WIDTH and SCREEN_HEIGHT are set
        // on every branch.
        if(Build.VERSION.SDK_INT>=13) {
            try {
                display.getSize(size);
                Globals.SCREEN_WIDTH = size.x;
                Globals.SCREEN_HEIGHT = size.y;
            } catch(NoSuchMethodError e) {
                Globals.SCREEN_WIDTH = display.getWidth();
                Globals.SCREEN_HEIGHT = display.getHeight();
            }
        } else {
            Globals.SCREEN_WIDTH = display.getWidth();
            Globals.SCREEN_HEIGHT = display.getHeight();
        }

        // STORAGE_PATH ends with '/', so a file name can be appended directly. The directory is
        // created only if it is absent.
        Globals.STORAGE_PATH = getFilesDir().getAbsolutePath() +"/";
        File dir = new File(Globals.STORAGE_PATH);
        if(!dir.exists()) {
            dir.mkdir();
        }
        MLog.log("Global Storage Path : " + Globals.STORAGE_PATH);
        MLog.log("Global Storage Path Exists : " + dir.exists());
    }

    /**
     * Id passed to loadVideo in onInitializationSuccess, so it has to be set before the player
     * finishes initializing.
     */
    public String idVideo;

    /**
     * Supplies the layout's youtube_view as the player provider. The cast needs that id to be a
     * YouTubePlayerView.
     */
    @Override
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        return (YouTubePlayerView) findViewById(R.id.youtube_view);
    }

    /**
     * Null until the first fresh initialization. onBackPressed checks it to decide whether back
     * may need to leave full screen.
     */
    public YouTubePlayer yPlayer;
    /**
     * Boxed flag kept in step with the player by the full-screen listener and read by
     * onBackPressed. It stays false until that listener reports otherwise.
     */
    public Boolean fullScreen = false;
    /**
     * showBottomTabs shows the tabs only while this is true. It starts false.
     */
    public Boolean isYoutubeWallpapers = false;

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // Only a fresh player is handled. For a restored one (wasRestored true), yPlayer, the
        // counter and the video are left as they are.
        if (!wasRestored) {
            yPlayer = player;
            if (yPlayer!=null) {

                // Same counter step as onBackPressed, so starting a video counts as one click
                // toward INTERSTITIAL_FREQ and can show the interstitial before the video plays.
                Globals.INTERSTITIAL_CLICKS++;
                MLog.log("Inter Count : "+Globals.INTERSTITIAL_CLICKS+" Inter Freq : "+Globals.INTERSTITIAL_FREQ);

                if(Globals.INTERSTITIAL_CLICKS==1){
                    if(!mInterstitialAd.isLoaded()) {
                        requestNewInterstitial();
                    }
                } else if(Globals.INTERSTITIAL_CLICKS>=Globals.INTERSTITIAL_FREQ) {
                    if(mInterstitialAd.isLoaded()) {
                        Globals.INTERSTITIAL_CLICKS = 0;
                        mInterstitialAd.show();
                    } else {
                        requestNewInterstitial();
                    }
                }

                player.loadVideo(idVideo);

                // Expects a FragmentPlayer to be registered under its NAME tag.
                // assignPlayerListener runs on it after the video has been queued.
                FragmentPlayer fragment = (FragmentPlayer) fragMgr.findFragmentByTag(FragmentPlayer.NAME);
                fragment.assignPlayerListener();
                // Mirrors the player's full-screen state into fullScreen, so onBackPressed can
                // leave full screen instead of popping the fragment.
                yPlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                    @Override
                    public void onFullscreen(boolean fullscreen) {
                        fullScreen = fullscreen;
                    }
                });
            }
        }
    }

    /**
     * Shows the tabs only when isYoutubeWallpapers is true; otherwise the call does nothing.
     */
    public void showBottomTabs() {
        if (isYoutubeWallpapers) {
            llBotTabs.setVisibility(View.VISIBLE);
        }
    }
    public void hideBottomTabs() {
        llBotTabs.setVisibility(View.GONE);
    }

    /**
     * Hides the title bar and moves flMain to the top with no margin. Its height becomes the
     * screen minus one bar height, for example 1920 - 147 = 1773 px.
     */
    public void hideTopBar() {
        llTitleBar.setVisibility(View.GONE);
        RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) flMain.getLayoutParams();
        rParams.setMargins(0,0,0,0);
        rParams.height = Globals.SCREEN_HEIGHT - dpToPixels(Globals.BAR_HEIGHT) ;
        rParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        flMain.setLayoutParams(rParams);
    }

    /**
     * Reverses hideTopBar: the margin goes back to the action-bar height and the height goes back
     * to the screen minus two bar heights, the same as formatUI.
     */
    public void showTopBar() {
        llTitleBar.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) flMain.getLayoutParams();
        rParams.setMargins(0,actionBarHeight(),0,0);
        rParams.height = Globals.SCREEN_HEIGHT - (dpToPixels(Globals.BAR_HEIGHT) *2) ;
        rParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        flMain.setLayoutParams(rParams);
    }

    /**
     * Reads the face index from the content column of the first option record and loads
     * readFontR<n>.ttf into tfReadR. A missing record, a null value or an empty value counts as
     * '0'. Any value outside '0' to '6' leaves tfReadR unchanged.
     */
    public void initiateFont() {
        String fontOption = "0";
        HashMap<String,String> map = new HashMap<>();
        map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_OPTION);
        ArrayList<HashMap<String,String>> recordsOptions = null;
        if(dbC!=null && dbC.isOpen()) {
            dbC.isAvailable();
            recordsOptions = dbC.retrieveRecords(map);
        }
        if (recordsOptions!=null && recordsOptions.size()>0){
            HashMap<String,String> mapOptions = recordsOptions.get(0);
            MLog.log("Font Toggle Record : "+mapOptions.toString());
            if(mapOptions.get(Globals.DB_COL_CONTENT)!=null && !mapOptions.get(Globals.DB_COL_CONTENT).equals("") )
                fontOption = mapOptions.get(Globals.DB_COL_CONTENT);
        }
        switch (fontOption){
            case "0":
                tfReadR = Typeface.createFromAsset(getAssets(), "readFontR0.ttf");
                break;
            case "1":
                tfReadR = Typeface.createFromAsset(getAssets(), "readFontR1.ttf");
                break;
            case "2":
                tfReadR = Typeface.createFromAsset(getAssets(), "readFontR2.ttf");
                break;
            case "3":
                tfReadR = Typeface.createFromAsset(getAssets(), "readFontR3.ttf");
                break;
            case "4":
                tfReadR = Typeface.createFromAsset(getAssets(), "readFontR4.ttf");
                break;
            case "5":
                tfReadR = Typeface.createFromAsset(getAssets(), "readFontR5.ttf");
                break;
            case "6":
                tfReadR = Typeface.createFromAsset(getAssets(), "readFontR6.ttf");
                break;
            default:
                break;
        }
    }

    /**
     * Opens a dialog with seven radio buttons, each drawn in the face it selects, with the stored
     * choice already checked. Ok saves the choice and refreshes the reading fragments; Back closes
     * the dialog without saving.
     */
    public void toggleFont() {
        String fontOption = "0";
        HashMap<String,String> map = new HashMap<>();
        map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_OPTION);
        ArrayList<HashMap<String,String>> recordsOptions = null;
        if(dbC!=null && dbC.isOpen()) {
            dbC.isAvailable();
            recordsOptions = dbC.retrieveRecords(map);
        }
        if (recordsOptions!=null && recordsOptions.size()>0){
            HashMap<String,String> mapOptions = recordsOptions.get(0);
            MLog.log("Font Toggle Record : "+mapOptions.toString());
            if(mapOptions.get(Globals.DB_COL_CONTENT)!=null && !mapOptions.get(Globals.DB_COL_CONTENT).equals("") )
                fontOption = mapOptions.get(Globals.DB_COL_CONTENT);
        }
        final String savedFont = fontOption;

        final Dialog dialog = new Dialog(context, R.style.Theme_AppCompat_Dialog);
        dialog.setContentView(R.layout.dialog_font);
        dialog.setTitle("Select the Font for reading");

        final RadioButton radioButton1 = (RadioButton) dialog.findViewById(R.id.font_1);
        radioButton1.setTypeface(Typeface.createFromAsset(getAssets(), "readFontR0.ttf"));
        final RadioButton radioButton2 = (RadioButton) dialog.findViewById(R.id.font_2);
        radioButton2.setTypeface(Typeface.createFromAsset(getAssets(), "readFontR1.ttf"));
        final RadioButton radioButton3 = (RadioButton) dialog.findViewById(R.id.font_3);
        radioButton3.setTypeface(Typeface.createFromAsset(getAssets(), "readFontR2.ttf"));
        final RadioButton radioButton4 = (RadioButton) dialog.findViewById(R.id.font_4);
        radioButton4.setTypeface(Typeface.createFromAsset(getAssets(), "readFontR3.ttf"));
        final RadioButton radioButton5 = (RadioButton) dialog.findViewById(R.id.font_5);
        radioButton5.setTypeface(Typeface.createFromAsset(getAssets(), "readFontR4.ttf"));
        final RadioButton radioButton6 = (RadioButton) dialog.findViewById(R.id.font_6);
        radioButton6.setTypeface(Typeface.createFromAsset(getAssets(), "readFontR5.ttf"));
        final RadioButton radioButton7 = (RadioButton) dialog.findViewById(R.id.font_7);
        radioButton7.setTypeface(Typeface.createFromAsset(getAssets(), "readFontR6.ttf"));

        // A stored value outside '0' to '6' leaves no button checked.
        switch (savedFont){
            case "0":
                radioButton1.setChecked(true);
                break;
            case "1":
                radioButton2.setChecked(true);
                break;
            case "2":
                radioButton3.setChecked(true);
                break;
            case "3":
                radioButton4.setChecked(true);
                break;
            case "4":
                radioButton5.setChecked(true);
                break;
            case "5":
                radioButton6.setChecked(true);
                break;
            case "6":
                radioButton7.setChecked(true);
                break;
            default:
                break;
        }

        final RadioGroup radioGroupFont = (RadioGroup) dialog.findViewById(R.id.radio_font);

        // The option-type filter used to read the record is reused as the where map for the
        // update, so the write targets records of the option type.
        final HashMap<String,String> mapWhere = map;
        Button butBack = (Button) dialog.findViewById(R.id.but_back);
        butBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button butOk = (Button) dialog.findViewById(R.id.but_submit);
        butOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The checked button's tag, not its id, names the choice, so the layout's tags
                // must be the strings '0' to '6' that the cases match.
                String chosenFont = dialog.findViewById(radioGroupFont.getCheckedRadioButtonId()).getTag().toString();

                switch (chosenFont) {
                    // Each case follows the same steps: load the face into tfReadR, store the
                    // digit in the content column, and then call loadLocal on the front-page and
                    // detail fragments if the manager holds them. tfReadR is set first, so a
                    // fragment that reads it during loadLocal sees the new face.
                    case "0":
                        tfReadR = Typeface.createFromAsset(getAssets(), "readFontR0.ttf");
                        String optFont = "0";
                        MLog.log("Font Toggle Option : " + optFont);
                        HashMap<String, String> mapWhat = new HashMap<>();
                        mapWhat.put(Globals.DB_COL_CONTENT, optFont);
                        if(dbC!=null && dbC.isOpen()) {
                            dbC.isAvailable();
                            dbC.updateRecord(mapWhat, mapWhere);
                        }

                        FragmentFrontPage fragmentFrontPage = (FragmentFrontPage) fragMgr.findFragmentByTag(FragmentFrontPage.NAME);
                        if (fragmentFrontPage!=null) {
                            fragmentFrontPage.loadLocal();
                        }
                        FragmentDetails fragmentDetails = (FragmentDetails) fragMgr.findFragmentByTag(FragmentDetails.NAME);
                        if (fragmentDetails!=null) {
                            fragmentDetails.loadLocal();
                        }
                        break;
                    case "1":
                        tfReadR = Typeface.createFromAsset(getAssets(), "readFontR1.ttf");
                        optFont = "1";
                        MLog.log("Font Toggle Option : " + optFont);
                        mapWhat = new HashMap<>();
                        mapWhat.put(Globals.DB_COL_CONTENT, optFont);
                        if(dbC!=null && dbC.isOpen()) {
                            dbC.isAvailable();
                            dbC.updateRecord(mapWhat, mapWhere);
                        }
                        fragmentFrontPage = (FragmentFrontPage) fragMgr.findFragmentByTag(FragmentFrontPage.NAME);
                        if (fragmentFrontPage!=null) {
                            fragmentFrontPage.loadLocal();
                        }
                        fragmentDetails = (FragmentDetails) fragMgr.findFragmentByTag(FragmentDetails.NAME);
                        if (fragmentDetails!=null) {
                            fragmentDetails.loadLocal();
                        }
                        break;
                    case "2":
                        tfReadR = Typeface.createFromAsset(getAssets(), "readFontR2.ttf");
                        optFont = "2";
                        MLog.log("Font Toggle Option : " + optFont);
                        mapWhat = new HashMap<>();
                        mapWhat.put(Globals.DB_COL_CONTENT, optFont);
                        if(dbC!=null && dbC.isOpen()) {
                            dbC.isAvailable();
                            dbC.updateRecord(mapWhat, mapWhere);
                        }
                        fragmentFrontPage = (FragmentFrontPage) fragMgr.findFragmentByTag(FragmentFrontPage.NAME);
                        if (fragmentFrontPage!=null) {
                            fragmentFrontPage.loadLocal();
                        }
                        fragmentDetails = (FragmentDetails) fragMgr.findFragmentByTag(FragmentDetails.NAME);
                        if (fragmentDetails!=null) {
                            fragmentDetails.loadLocal();
                        }
                        break;
                    case "3":
                        tfReadR = Typeface.createFromAsset(getAssets(), "readFontR3.ttf");
                        optFont = "3";
                        MLog.log("Font Toggle Option : " + optFont);
                        mapWhat = new HashMap<>();
                        mapWhat.put(Globals.DB_COL_CONTENT, optFont);
                        if(dbC!=null && dbC.isOpen()) {
                            dbC.isAvailable();
                            dbC.updateRecord(mapWhat, mapWhere);
                        }
                        fragmentFrontPage = (FragmentFrontPage) fragMgr.findFragmentByTag(FragmentFrontPage.NAME);
                        if (fragmentFrontPage!=null) {
                            fragmentFrontPage.loadLocal();
                        }
                        fragmentDetails = (FragmentDetails) fragMgr.findFragmentByTag(FragmentDetails.NAME);
                        if (fragmentDetails!=null) {
                            fragmentDetails.loadLocal();
                        }
                        break;
                    case "4":
                        tfReadR = Typeface.createFromAsset(getAssets(), "readFontR4.ttf");
                        optFont = "4";
                        MLog.log("Font Toggle Option : " + optFont);
                        mapWhat = new HashMap<>();
                        mapWhat.put(Globals.DB_COL_CONTENT, optFont);
                        if(dbC!=null && dbC.isOpen()) {
                            dbC.isAvailable();
                            dbC.updateRecord(mapWhat, mapWhere);
                        }
                        fragmentFrontPage = (FragmentFrontPage) fragMgr.findFragmentByTag(FragmentFrontPage.NAME);
                        if (fragmentFrontPage!=null) {
                            fragmentFrontPage.loadLocal();
                        }
                        fragmentDetails = (FragmentDetails) fragMgr.findFragmentByTag(FragmentDetails.NAME);
                        if (fragmentDetails!=null) {
                            fragmentDetails.loadLocal();
                        }
                        break;
                     case "5":
                        tfReadR = Typeface.createFromAsset(getAssets(), "readFontR5.ttf");
                        optFont = "5";
                        MLog.log("Font Toggle Option : " + optFont);
                        mapWhat = new HashMap<>();
                        mapWhat.put(Globals.DB_COL_CONTENT, optFont);
                         if(dbC!=null && dbC.isOpen()) {
                             dbC.isAvailable();
                             dbC.updateRecord(mapWhat, mapWhere);
                         }
                        fragmentFrontPage = (FragmentFrontPage) fragMgr.findFragmentByTag(FragmentFrontPage.NAME);
                        if (fragmentFrontPage!=null) {
                            fragmentFrontPage.loadLocal();
                        }
                        fragmentDetails = (FragmentDetails) fragMgr.findFragmentByTag(FragmentDetails.NAME);
                        if (fragmentDetails!=null) {
                            fragmentDetails.loadLocal();
                        }
                        break;
                    case "6":
                        tfReadR = Typeface.createFromAsset(getAssets(), "readFontR6.ttf");
                        optFont = "6";
                        MLog.log("Font Toggle Option : " + optFont);
                        mapWhat = new HashMap<>();
                        mapWhat.put(Globals.DB_COL_CONTENT, optFont);
                        if(dbC!=null && dbC.isOpen()) {
                            dbC.isAvailable();
                            dbC.updateRecord(mapWhat, mapWhere);
                        }
                        fragmentFrontPage = (FragmentFrontPage) fragMgr.findFragmentByTag(FragmentFrontPage.NAME);
                        if (fragmentFrontPage!=null) {
                            fragmentFrontPage.loadLocal();
                        }
                        fragmentDetails = (FragmentDetails) fragMgr.findFragmentByTag(FragmentDetails.NAME);
                        if (fragmentDetails!=null) {
                            fragmentDetails.loadLocal();
                        }
                        break;
                    // A tag outside '0' to '6' saves and reloads nothing; the dialog still closes
                    // below.
                    default:
                        break;
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Follows toggleFont's pattern for text size. The choice lives in the sub column, which
     * loadCategories seeds as '0'. There are three options, and only the detail fragment is
     * refreshed.
     */
    public void toggleFontSize() {
        String fontOption = "0";
        HashMap<String,String> map = new HashMap<>();
        map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_OPTION);
        ArrayList<HashMap<String,String>> recordsOptions = null;
        if(dbC!=null && dbC.isOpen()) {
            dbC.isAvailable();
            recordsOptions = dbC.retrieveRecords(map);
        }
        if (recordsOptions!=null && recordsOptions.size()>0){
            HashMap<String,String> mapOptions = recordsOptions.get(0);
            MLog.log("Font Toggle Record : "+mapOptions.toString());
            // Null or empty sub counts as size '0', the same as a missing record.
            if(mapOptions.get(Globals.DB_COL_SUB)!=null && !mapOptions.get(Globals.DB_COL_SUB).equals("") )
                fontOption = mapOptions.get(Globals.DB_COL_SUB);
        }
        final String savedFont = fontOption;

        final Dialog dialog = new Dialog(context, R.style.Theme_AppCompat_Dialog);
        dialog.setContentView(R.layout.dialog_font_size);
        dialog.setTitle("Select the Font for reading");

        final RadioButton radioButton1 = (RadioButton) dialog.findViewById(R.id.font_size_1);
        radioButton1.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Medium);

        final RadioButton radioButton2 = (RadioButton) dialog.findViewById(R.id.font_size_2);
        radioButton2.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Large);

        // The third option's preview is the Large appearance with its text size scaled by 0.7.
        final RadioButton radioButton3 = (RadioButton) dialog.findViewById(R.id.font_size_3);
        radioButton3.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Large);
        radioButton3.setTextSize(radioButton3.getTextSize() * 0.7f);

        // A stored size other than '0', '1' or '2' leaves no button checked.
        switch (savedFont){
            case "0":
                radioButton1.setChecked(true);
                break;
            case "1":
                radioButton2.setChecked(true);
                break;
            case "2":
                radioButton3.setChecked(true);
                break;
            default:
                break;
        }

        final RadioGroup radioGroupFont = (RadioGroup) dialog.findViewById(R.id.radio_font_size);

        // The read filter is reused as the update's where map, just as in toggleFont.
        final HashMap<String,String> mapWhere = map;
        Button butBack = (Button) dialog.findViewById(R.id.but_back);
        butBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button butOk = (Button) dialog.findViewById(R.id.but_submit);
        butOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The tags on the size buttons must be '0', '1' and '2' to match the cases below.
                String chosenFont = dialog.findViewById(radioGroupFont.getCheckedRadioButtonId()).getTag().toString();

                switch (chosenFont) {
                    case "0":
                        String optFont = "0";
                        MLog.log("Font Toggle Option : " + optFont);
                        HashMap<String, String> mapWhat = new HashMap<>();
                        // Only the sub column is written, so the stored font face in the content
                        // column stays as it is.
                        mapWhat.put(Globals.DB_COL_SUB, optFont);
                        if(dbC!=null && dbC.isOpen()) {
                            dbC.isAvailable();
                            dbC.updateRecord(mapWhat, mapWhere);
                        }
                        // Only the detail fragment is reloaded for a size change; the front page
                        // is not.
                        FragmentDetails fragmentDetails = (FragmentDetails) fragMgr.findFragmentByTag(FragmentDetails.NAME);
                        if (fragmentDetails!=null) {
                            fragmentDetails.loadLocal();
                        }
                        break;
                    case "1":
                        optFont = "1";
                        MLog.log("Font Toggle Option : " + optFont);
                        mapWhat = new HashMap<>();
                        mapWhat.put(Globals.DB_COL_SUB, optFont);
                        if(dbC!=null && dbC.isOpen()) {
                            dbC.isAvailable();
                            dbC.updateRecord(mapWhat, mapWhere);
                        }
                        fragmentDetails = (FragmentDetails) fragMgr.findFragmentByTag(FragmentDetails.NAME);
                        if (fragmentDetails!=null) {
                            fragmentDetails.loadLocal();
                        }
                        break;
                    case "2":
                        optFont = "2";
                        MLog.log("Font Toggle Option : " + optFont);
                        mapWhat = new HashMap<>();
                        mapWhat.put(Globals.DB_COL_SUB, optFont);
                        if(dbC!=null && dbC.isOpen()) {
                            dbC.isAvailable();
                            dbC.updateRecord(mapWhat, mapWhere);
                        }
                        fragmentDetails = (FragmentDetails) fragMgr.findFragmentByTag(FragmentDetails.NAME);
                        if (fragmentDetails!=null) {
                            fragmentDetails.loadLocal();
                        }
                        break;
                    // Any other tag saves nothing, and the dialog still closes.
                    default:
                        break;
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
