package com.selvario.kou.exo;

/**
 * One entry of the audio cache: the state of a track's download and play, and the name of its
 * file in the cache folder. AudioCacheMap keeps the entries by the track's URI.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    // true once the whole file is in the cache folder
    public boolean downloaded;
    // the file's name in the cache folder; "" until a download is asked for
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    // size and progress as the callers report them
    public int size;
    public int progress;

    // An item that is in no cache
    public static CacheItem empty() {
        return new CacheItem();
    }
}
