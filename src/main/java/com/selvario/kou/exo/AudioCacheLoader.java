package com.selvario.kou.exo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the cache file FILENAME, one request at a time, and registers its map
 * with AudioCacheService under that name. It broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "com.selvario.kou.exo.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.selvario.kou.exo.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.selvario.kou.exo.AudioCacheLoader.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.selvario.kou.exo.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action = BROADCAST_LOADED;
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
