package com.selvario.kou.exo;

/**
 * The user's cache settings. The app has no settings screen: the cache is on and downloads are
 * allowed.
 */
public class CacheSettings {
    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isDownloadAllowed() {
        return true;
    }
}
