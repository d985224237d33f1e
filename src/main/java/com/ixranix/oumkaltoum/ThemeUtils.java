package com.ixranix.oumkaltoum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the colours of the player controls from the theme.
 */
public final class ThemeUtils {

    // The resource an attribute of the context's theme names, or 0 when the theme leaves it unset.
    public static int getAttrResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    // The context with the style applied over its theme.
    public static Context obtainStyle(final Context context, final int style) {
        return new ContextThemeWrapper(context, style);
    }

    // The primary text colour of the context's theme: the colour of active controls.
    public static int getForegroundColor(final Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    // The active colour at half its opacity.
    public static int getInactiveColor(final Context context, final int activeColor) {
        return (activeColor & 0x00FFFFFF) | (Color.alpha(activeColor) / 2 << 24);
    }

    // The colour a colour attribute of the context's theme holds (a colour list gives its default).
    public static int getAttrColor(final Context context, final int attr) {
        final TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        final int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }
}
