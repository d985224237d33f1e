package com.ixranix.oumkaltoum;

import android.content.Context;

/**
 * The app's name, as the share text names it.
 */
public final class AppNameHelper {

    public static int getAppNameResId(final Context context) {
        return R.string.app_name;
    }

    public static String getAppName(final Context context, final int resId) {
        return context.getString(resId);
    }
}
