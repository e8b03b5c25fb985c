/*
 * Finds the app's name by reading the label resource id from the application info, then that
 * string.
 */
package com.selvario.kou.exo;

import android.content.Context;

/**
 * The app's name.
 */
public class AppInfo {
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
