/*
 * Stand-in for Firebase Analytics (not served by any reachable registry): events go to the log
 * under the tag FirebaseAnalytics, as "name {param=value, ...}".
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeMap;

public class FirebaseAnalytics {

    static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    /**
     * Any name is logged here; the library drops events whose names are too long, reserved, or not
     * made of letters, digits and underscores.
     */
    public void logEvent(String name, Bundle params) {
        TreeMap<String, Object> values = new TreeMap<String, Object>();
        if (params != null) {
            for (String key : params.keySet()) values.put(key, params.get(key));
        }
        Log.i("FirebaseAnalytics", name + " " + values);
    }

    public static class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_CATEGORY = "item_category";
        public static final String ITEM_NAME = "item_name";
        public static final String QUANTITY = "quantity";
    }

    public static class Event {
        public static final String SHARE = "share";
        public static final String ADD_TO_WISHLIST = "add_to_wishlist";
        public static final String VIEW_ITEM = "view_item";
    }
}
