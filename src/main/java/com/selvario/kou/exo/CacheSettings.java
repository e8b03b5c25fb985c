package com.selvario.kou.exo;

/**
 * The user's cache settings. The app has no settings screen: the cache is on and downloads are
 * allowed.
 */
public class CacheSettings {
    // the cache file every screen selects
    static final String CACHE_FILE = "audio_cache.dat";

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isDownloadAllowed() {
        return true;
    }
}
