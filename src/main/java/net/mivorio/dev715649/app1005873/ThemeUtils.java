/*
 * Wraps obtainStyledAttributes for single theme attributes and for the two text colours of a named
 * theme; an attribute the theme lacks reads as 0.
 */
package net.mivorio.dev715649.app1005873;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads attributes of the current theme and of other themes.
 */
final class ThemeUtils {
    private static final int[] TEXT_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute gives, following a colour state list to its default colour.
     */
    static int getColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        // Returns the TypedArray to its pool, so the value is copied out before this call and the
        // array is not read afterwards.
        values.recycle();
        return color;
    }

    /**
     * The resource a theme attribute points at, or 0 when the theme does not set it.
     */
    static int getResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int resourceId = values.getResourceId(0, 0);
        values.recycle();
        return resourceId;
    }

    /**
     * The primary and secondary text colours of the given theme.
     */
    static TypedArray getThemeAttributes(Context context, int themeRes) {
        // Index 0 is textColorPrimary and index 1 is textColorSecondary, in TEXT_COLORS order. The
        // caller owns the returned array and should recycle it after using the two getters.
        return context.obtainStyledAttributes(themeRes, TEXT_COLORS);
    }

    static int getTextColor(TypedArray attributes) {
        return attributes.getColor(0, 0);
    }

    static int getSecondaryTextColor(TypedArray attributes, int fallback) {
        return attributes.getColor(1, fallback);
    }
}
