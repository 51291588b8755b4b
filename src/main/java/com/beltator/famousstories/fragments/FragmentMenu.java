/*
 * Shows the options screen with share, terms and version rows. onCreateView looks up the host
 * activity, finds the three text views, wires the share and terms taps, sets the fonts and the
 * version text, and then sets the navigation title to "Options". onDetach puts the app name back
 * as the title at nav level 0.
 */
package com.beltator.famousstories.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.beltator.famousstories.R;
import com.beltator.famousstories.activities.MainActivity;
import com.beltator.famousstories.globals.Globals;
import com.beltator.famousstories.globals.ZCActivityLifecycle;
import com.beltator.famousstories.util.MLog;

public class FragmentMenu extends Fragment implements ZCActivityLifecycle {
    View v;
    MainActivity activity;

    LinearLayout llContainer;
    TextView tvShare, tvTerms, tvVersion;

    public static String NAME = "menu";

    public static int IMG_PREFIX = 3000;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_menu, container, false);
        MLog.log("inmenu");
        // activity must be set before the listeners and formatUI use its fonts, and the views must
        // be found before they are formatted.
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
        activity.setNav(0, getResources().getString(R.string.app_display_name));
    }

    void loadLocal() {
        activity.setNav(1, "Options");

    }

    @Override
    public void storeContext() {
        activity = (MainActivity) getActivity();
    }

    @Override
    public void storeUIHandles() {
        llContainer = (LinearLayout) v.findViewById(R.id.llContainer);

        tvShare = (TextView) v.findViewById(R.id.tvShare);
        tvTerms = (TextView) v.findViewById(R.id.tvTerms);
        tvVersion = (TextView) v.findViewById(R.id.tvVersion);
    }

    @Override
    public void assignUIListeners() {
        tvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a plain-text share: the subject comes from Globals, and the body is
                // SHARE_CONTENT plus MARKET_URL_PREFIX_2 plus this package name, shown through a
                // chooser.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, Globals.SHARE_SUBJECT);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, Globals.SHARE_CONTENT + Globals.MARKET_URL_PREFIX_2 + activity.getPackageName());
                startActivity(Intent.createChooser(sharingIntent, "Share This App"));

                //Firebase Share Event
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "App Share");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "0");
                activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
            }
        });

        tvTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.loadTerms();
            }
        });
    }

    @Override
    public void formatUI() {
        tvShare.setTypeface(activity.tfText);
        tvTerms.setTypeface(activity.tfText);
        tvVersion.setTypeface(activity.tfText);

        PackageInfo pInfo = null;
        try {
            // Reads this app's versionName; if the package lookup fails, the stack trace is
            // printed and the version text keeps its layout value.
            pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            String version = pInfo.versionName;
            tvVersion.setText("Version " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
