/*
 * Reads one theme attribute at a time through obtainStyledAttributes on the given context. Passing
 * a context from wrap lets a theme overlay's values take precedence over the base theme's. Every
 * reader recycles its TypedArray before returning, so callers hold nothing to release.
 */
package com.prirodex.walii;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Colours and resources of theme attributes, used to tint the music controls like the toolbar.
 */
public class ThemeUtils {

    /**
     * The colour of a theme attribute, or -1 when the theme does not set it.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // The -1 default is the same int as 0xffffffff, which is opaque white, so callers see
        // white when the attribute is not set.
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    /**
     * The resource a theme attribute points at, or 0 when the theme does not set it.
     */
    public static int getAttrResId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * The context styled with a theme (or theme overlay) on top of its own.
     */
    public static Context wrap(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of the themed context, or -1 when the theme does not set it.
     */
    public static int getTextColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The colour with its alpha scaled by the theme's disabled alpha, as for an inactive control.
     */
    public static int getFadedColor(Context themed, int color) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        // Uses 0.5 when the theme has no disabledAlpha. For example, a colour with alpha 255 and a
        // disabled alpha of 0.5 gives round(127.5) = 128, with the red, green and blue channels
        // unchanged.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
