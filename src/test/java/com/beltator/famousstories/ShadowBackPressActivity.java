/*
 * Replaces Robolectric's handling of the back press with Android's own Activity.onBackPressed.
 * With it, back presses in tests pop the fragment back stack as they would on a device.
 */
package com.beltator.famousstories;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity turns Activity.onBackPressed into finish(); a device pops the
 * fragment back stack first. This shadow runs Android's own onBackPressed, as the app relies on.
 */
@Implements(Activity.class)
public class ShadowBackPressActivity extends ShadowActivity {

    /**
     * Robolectric injects the activity this shadow stands behind, and the reflector calls go to
     * it.
     */
    @RealObject
    Activity realActivity;

    @Implementation
    @Override
    protected void onBackPressed() {
        // Calling the method directly on realActivity would land back in this shadow and loop. The
        // reflector reaches the framework code instead.
        reflector(ActivityReflector.class, realActivity).onBackPressed();
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        /**
         * Direct marks the call to go to Android's own implementation and bypass shadows.
         */
        @Direct
        void onBackPressed();
    }
}
