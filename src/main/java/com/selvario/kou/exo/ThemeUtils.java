package com.selvario.kou.exo;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours from the app's themes, used to colour the music controls like the toolbar.
 */
public class ThemeUtils {
    // The colour a theme attribute holds
    public static int getThemeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    // The theme a theme attribute names, or 0
    public static int getToolbarThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    // A context with the given theme, to read its colours
    public static Context getThemeSwatch(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    // The theme's primary text colour, which stands out on its background
    public static int getContrastColor(Context swatch) {
        return getThemeColor(swatch, android.R.attr.textColorPrimary);
    }

    // The colour, faded by the theme's alpha for disabled things
    public static int getTintColor(Context swatch, int color) {
        TypedArray a = swatch.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        int alpha = (int) (a.getFloat(0, 0.5f) * 255);
        a.recycle();
        return (alpha << 24) | (color & 0xFFFFFF);
    }
}
