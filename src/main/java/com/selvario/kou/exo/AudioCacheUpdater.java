package com.selvario.kou.exo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that records a finished download in a cache file other than the current one:
 * SET_DOWNLOADED marks KEY downloaded with its file PATH in the map registered under
 * AUDIO_CACHE_FILENAME, or else in that file's map, and writes the file. It broadcasts SAVED or
 * ERROR with the request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.selvario.kou.exo.AudioCacheUpdater.action.SET_DOWNLOADED";

    static final String BROADCAST_SAVED = "com.selvario.kou.exo.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.selvario.kou.exo.AudioCacheUpdater.broadcast.ERROR";

    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.selvario.kou.exo.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.selvario.kou.exo.extra.KEY";
    static final String EXTRA_PATH = "com.selvario.kou.exo.extra.PATH";

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String action = BROADCAST_SAVED;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setItemPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setItemDownloaded(key, true);
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, filename);
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back as they came
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
