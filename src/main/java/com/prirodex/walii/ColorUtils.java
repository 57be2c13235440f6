/*
 * Resolves the app's label for the share text: getAppNameRes finds the label's resource, and
 * getAppName turns a resource id into its string.
 */
package com.prirodex.walii;

import android.content.Context;

/**
 * The app's name, which the share text falls back on.
 */
public class ColorUtils {

    /**
     * The string resource of the app's label.
     */
    public static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
