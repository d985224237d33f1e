package com.ixranix.oumkaltoum;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (stubs/app): it loads no ad. The screens' content-ad slot stays
 * empty, and they work as they do without ads.
 */
public final class AdHelper {

    // Would fill the slot with a content ad; the slot stays empty.
    public static void loadContentAd(final Activity activity, final LinearLayout container) {
    }

    // Would reload the ads when the screen comes back; there are none.
    public static void onActivityRestart() {
    }
}
