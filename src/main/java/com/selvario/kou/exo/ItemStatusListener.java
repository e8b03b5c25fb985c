package com.selvario.kou.exo;

/**
 * Told by an AudioCacheMap when the state of one of its items changes.
 */
public interface ItemStatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
