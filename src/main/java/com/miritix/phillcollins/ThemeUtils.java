package com.miritix.phillcollins;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from a context's theme. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The style or theme an attribute of the context's theme points to, or 0 when it sets none. */
    static int resolveThemeRes(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points to another attribute gives
        // the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // resourceId is 0 when the attribute resolves to a plain value rather than a resource.
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the style laid over its theme. */
    static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour, or -1 when the theme sets none. */
    static int getPrimaryColor(Context context) {
        // As an ARGB int, -1 is also opaque white, so callers see a white colour and no colour
        // alike.
        return resolveColorAttr(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or defaultColor when the theme sets none. */
    static int getColorOrDefault(Context context, int defaultColor) {
        return color(context, android.R.attr.textColorSecondary, defaultColor);
    }

    /** The colour an attribute of the theme gives, or -1 when the theme sets none. */
    static int resolveColorAttr(Context context, int attr) {
        return color(context, attr, -1);
    }

    private static int color(Context context, int attr, int defaultColor) {
        // The array reads the attribute through the context's theme. It must be recycled on every
        // path, hence the finally.
        final TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            // A colour list gives its default colour.
            return values.getColor(0, defaultColor);
        } finally {
            values.recycle();
        }
    }
}
