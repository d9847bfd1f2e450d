/*
 * Small static helpers that read colours, booleans and sizes from the current theme and resources,
 * and derive a foreground and a dimmed colour from a background colour so controls stay readable
 * on any theme.
 */
package com.melrilia.nattinatashaaps.apv;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and values read from the theme and resources.
 */
public class ThemeUtils {

    /** Returns the resource id a theme attribute points to, or 0 if none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue tv = new TypedValue();
        // Passing true follows attribute references, so the id is the final resource; an attribute
        // absent from the theme gives 0, which callers must treat as no resource.
        return context.getTheme().resolveAttribute(attr, tv, true) ? tv.resourceId : 0;
    }

    /** Returns the primary (background) colour of the given theme. */
    public static int resolveTheme(Context context, int themeRes) {
        // Wrapping the context applies the given theme on top of it, so colorPrimary is read from
        // that theme and not from the caller's own.
        return resolveColor(new ContextThemeWrapper(context, themeRes), R.attr.colorPrimary);
    }

    /** Returns a colour readable on the given background. */
    public static int getControlColor(int background) {
        // The cut-off sits at half luminance: a white background (luminance 1.0) gets black
        // controls, a black one (0.0) gets white.
        return ColorUtils.calculateLuminance(background) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** Returns a dimmed form of the active colour on the given background, for "off". */
    public static int getInactiveColor(int background, int active) {
        // A ratio of 0.5 takes each ARGB channel halfway between the two colours, so opaque white
        // on opaque black gives 0xFF7F7F7F, since each 127.5 is truncated to 127.
        return ColorUtils.blendARGB(active, background, 0.5f);
    }

    /** Returns the colour of a theme attribute. */
    public static int resolveColor(Context context, int attr) {
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(attr, tv, true);
        // For a colour attribute, data holds the resolved ARGB value after references are
        // followed.
        return tv.data;
    }

    public static boolean isAutoColumnCount(Context context) {
        // Being a resource, the value can differ with resource qualifiers such as screen size, so
        // it is read each time from the context's current resources.
        return context.getResources().getBoolean(R.bool.auto_column_count);
    }

    /** Returns the preferred width of all base columns together, in px. */
    public static int getPreferredGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
    }
}
