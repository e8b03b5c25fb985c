package com.selvario.kou.exo;

/**
 * The item setters of the audio cache that AudioCacheService offers its clients.
 */
public interface AudioCacheApi {
    void setItemSize(String uri, int size);

    void setItemProgress(String uri, int progress, CacheItem.CacheState status);

    void setItemDownloaded(String uri, boolean downloaded);
}
