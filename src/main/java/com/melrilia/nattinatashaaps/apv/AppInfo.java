/*
 * Static helpers: the default colour is the theme's colorPrimary read through ThemeUtils, and the
 * name is the application label loaded through the package manager.
 */
package com.melrilia.nattinatashaaps.apv;

import android.content.Context;

/**
 * The app's default colour and name.
 */
public class AppInfo {

    public static int getDefaultColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }

    /** Returns the app's label; there is one label, so the index is not used. */
    public static String getAppName(Context context, int index) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
