package com.mivorio.dev130378.app158040;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Colours of a theme referenced by an attribute of the activity theme (the toolbar theme). */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id that the theme attribute points to, 0 when the theme has none. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the given theme laid over its own. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour (-1 when it has none). */
    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, -1);
    }

    /** The theme's secondary text colour, or the fallback when it has none. */
    public static int getSecondaryTextColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context themed, int attr, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
