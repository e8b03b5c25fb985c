/*
 * Each start intent names a cache file. onStartCommand puts the service in the foreground before
 * the request is queued, and the worker thread then saves that file's map and reports the outcome
 * by local broadcast. The notification built here is also used by AudioCacheUpdater, so both
 * helpers show the same content.
 */
package com.selvario.kou.exo;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that writes the map AudioCacheService registered under FILENAME to that cache
 * file, and broadcasts SAVED or ERROR with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.selvario.kou.exo.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.selvario.kou.exo.AudioCacheSaver.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.selvario.kou.exo.extra.FILENAME";

    /**
     * Differs from the playback notification id 1 and the updater's id 3, so each foreground
     * service posts its own notification.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The notification of the cache's foreground helpers, on AudioCacheService's channel
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start and before the request reaches the worker thread, so the service is
        // already in the foreground while a write is waiting; repeated starts reuse the same id
        // and replace one notification.
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The map is looked up when the request is handled, so the file gets whatever the map
        // holds at that moment.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default: only a registered map that is written without an IOException turns
        // it into SAVED.
        String action = BROADCAST_ERROR;
        try {
            if (map != null) {
                map.write(this, filename);
                action = BROADCAST_SAVED;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is copied into the result, not the request's other extras.
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
