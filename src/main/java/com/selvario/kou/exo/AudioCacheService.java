/*
 * Keeps one in-memory AudioCacheMap as the current cache, plus a static registry of maps keyed by
 * cache filename, and serves it both to bound clients through the AudioCacheApi methods and to
 * started intents through onStartCommand. Loading, saving, downloading and updating other cache
 * files are handed to the AudioCacheLoader, AudioCacheSaver, FileDownloader and AudioCacheUpdater
 * services by intent. Their local broadcasts come back through four inner receivers, which update
 * the maps and re-send the results as AudioCache.broadcast actions. loadingFilename and
 * savingFilename block a second request for a file already in flight, and pendingDownloads with
 * activeDownloads keep the service in the foreground while downloads run. lastModifiedTime against
 * lastSavedTime decides whether a save is needed, and when the last counted download ends the
 * cache is saved before the notification is removed.
 */
package com.selvario.kou.exo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients and start intents both act on the same currentCache field, so each call reads
 * whichever map the last switchCache or merge installed.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Null until onCreate assigns it; every outgoing broadcast and every receiver registration
     * goes through this process-local manager.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    // receiver for FileDownloader service broadcasts
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action test below is a separate if, so a broadcast is checked against all of
            // them, but only the one with the matching action string does any work.
            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.selvario.kou.exo.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started for the cache file now selected; startDownload
            // writes currentFilename into this extra. While no file is selected both sides are
            // empty strings, so such a download also counts as current.
            boolean isCurrentFile = ((audioCacheFilename != null) && audioCacheFilename.equals(currentFilename));

            if ("com.selvario.kou.exo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.selvario.kou.exo.extra.FROM_URI");

                // Only downloads for the current file or for URIs already in the current map are
                // tracked; the URI is added to the pending set so its later DOWNLOADED, CANCELLED
                // or ERROR broadcast is counted. The set ignores a duplicate add.
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentFile ||
                                currentCache.hasItem(fromUri))) {
                    String path = intent.getStringExtra("com.selvario.kou.exo.extra.TO_PATH");
                    currentCache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);
                    Intent startedIntent = new Intent();
                    // Re-sends the event under the AudioCache action with the same URI and target
                    // path, so clients listen only to this service.
                    startedIntent.setAction("com.selvario.kou.exo.AudioCache.broadcast.DOWNLOADING");
                    startedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    startedIntent.putExtra("com.selvario.kou.exo.extra.FROM_URI", fromUri);
                    startedIntent.putExtra("com.selvario.kou.exo.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(startedIntent);
                }
            }

            if ("com.selvario.kou.exo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.selvario.kou.exo.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    // An item of the current cache is updated in place; any other finished
                    // download is handed to AudioCacheUpdater in the else branch.
                    if (isCurrentFile ||
                            currentCache.hasItem(fromUri)) {

                        String path = intent.getStringExtra("com.selvario.kou.exo.extra.TO_PATH");
                        // Both the downloaded flag and the status are set.
                        currentCache.setItemDownloaded(fromUri, true);
                        currentCache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The PendingIntent given to startDownload travels with the download and
                        // is fired here once the file is in place; if it was cancelled, the
                        // exception is swallowed and the rest of the bookkeeping still runs.
                        if (intent.getBooleanExtra("com.selvario.kou.exo.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.selvario.kou.exo.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Unable to send intent
                                }
                            }
                        }
                        // Read before the URI is removed below, because after removal isPending
                        // would return false and the counter would never be decremented.
                        boolean processPending = isCurrentFile || isPending(fromUri);
                        // remove it from the list of pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when empty, keeping the rule that an empty
                                // pending set is null; isPending and addPending both accept null.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        // Only counted downloads lower the counter, which is clamped at zero.
                        // Example: two downloads started give 2; the first DOWNLOADED leaves 1 and
                        // stays in the foreground; the second reaches 0, saves if modified and
                        // removes the notification.
                        if (processPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    } else {
                        // if it's not the current cache file
                        String path = intent.getStringExtra("com.selvario.kou.exo.extra.TO_PATH");
                        // The download belongs to a cache file the service has since switched away
                        // from, so nothing changes in memory; AudioCacheUpdater is asked to record
                        // it in that file instead, but only when the filename, URI and path are
                        // all non-empty.
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.selvario.kou.exo.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying the original extras passes AUTOPLAY and AUTOPLAY_INTENT
                                // along as well; AudioCacheUpdaterReceiver reads those same extras
                                // from the updater's SAVED broadcast.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.selvario.kou.exo.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.selvario.kou.exo.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.selvario.kou.exo.extra.PATH", path);
                            // Started as a foreground service, so on newer platforms the updater
                            // must itself call startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.selvario.kou.exo.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("com.selvario.kou.exo.extra.FROM_URI");

                // Progress is shown only for downloads of the current cache; a download for
                // another file updates nothing here.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.hasItem(fromUri))) {

                    long progress = intent.getLongExtra("com.selvario.kou.exo.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.selvario.kou.exo.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.selvario.kou.exo.extra.TO_PATH");
                    String notificationText = "";
                    if (path != null) {
                        // The notification text is the last path segment. Example:
                        // "/data/cache/abc.mp3" gives "abc.mp3". A backslash is tried only when
                        // there is no forward slash, and a null path leaves the text empty.
                        notificationText = path;
                        int lastSlashPos = notificationText.lastIndexOf('/');
                        if (lastSlashPos < 0) {
                            lastSlashPos = notificationText.lastIndexOf('\\');
                        }
                        if (lastSlashPos >= 0) {
                            notificationText = notificationText.substring(lastSlashPos + 1);
                        }
                    }
                    // Reuses the shared builder, so the title and flags set in
                    // getNotificationBuilder stay and only the text and a determinate bar change.
                    // Example: 500000 of 2000000 bytes shows the bar a quarter full.
                    Notification notification = getNotificationBuilder()
                            .setContentText(notificationText)
                            .setProgress((int) bytesTotal, (int) progress, false)
                            .build();

                    // Same id as the foreground notification, so this update replaces it in place
                    // instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.selvario.kou.exo.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.selvario.kou.exo.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.hasItem(fromUri))) {
                    // The status is set for any item of this cache, but the pending set and
                    // counter change only for counted downloads, just as in the DOWNLOADED branch.
                    currentCache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrentFile || isPending(fromUri)) {
                        // remove it from the list of pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.selvario.kou.exo.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.selvario.kou.exo.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.hasItem(fromUri))) {
                    // The downloader's message is re-sent in the FILE extra, while
                    // broadcastErrorMessage uses ERROR_MESSAGE; with no message, a generic error
                    // with an empty FILE is sent instead.
                    currentCache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.selvario.kou.exo.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.selvario.kou.exo.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.selvario.kou.exo.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentFile || isPending(fromUri)) {
                        // remove it from the list of pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Counts the foreground requests of downloads in progress;
    // the service leaves the foreground when it drops to zero.
    private int activeDownloads;

    /**
     * Handles the replies to the save started by startSaver. Any reply whose filename is not
     * savingFilename is ignored, so a late reply for an earlier save has no effect. Each outcome
     * clears savingFilename, which lets startSaver accept that filename again, and then starts a
     * queued load if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selvario.kou.exo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.selvario.kou.exo.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamping lastSavedTime with the time the save started keeps item changes
                    // made while it ran counted as modified.
                    lastSavedTime = savingStartedTime;
                    // Clients get the saved filename under the AudioCache action.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.selvario.kou.exo.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.selvario.kou.exo.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // loadFile also clears queuedFilename when it matches; clearing it here covers
                    // the case where loadFile skipped the file because it was already loading.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            // lastSavedTime is left alone on cancel and on error, so isModified stays true and the
            // next saveIfChanged tries again.
            if ("com.selvario.kou.exo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.selvario.kou.exo.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.selvario.kou.exo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.selvario.kou.exo.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies in two modes chosen by MERGE_AND_DELETE: a normal load of the
     * selected file, or a merge of another file into the current cache followed by deleting that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selvario.kou.exo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.selvario.kou.exo.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    if (intent.getBooleanExtra("com.selvario.kou.exo.extra.MERGE_AND_DELETE", false)) {

                        boolean processed = false;

                        // Merging is skipped for the current file and for any filename that has no
                        // map in the static registry when the reply arrives; in those cases no
                        // LOADED broadcast is sent.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {

                            AudioCacheMap diskCache = getCacheMap(filename);

                            if (diskCache != null) {

                                processed = true;

                                if (diskCache != null) {

                                    // set listener
                                    diskCache.entryListener = entryListener;
                                    // Listeners are reattached so status changes and deletions on
                                    // the map that becomes current are reported by this service.
                                    diskCache.itemStatusListener = itemStatusListener;

                                    // if it's a different cache, merge
                                    if (diskCache != currentCache && currentCache != null) {
                                        // add the items from the memory cache to the disk-loaded cache
                                        diskCache.mergeFrom(currentCache);
                                    }
                                    // replace the memory cache with the disk-loaded cache
                                    currentCache = diskCache;

                                    // add the memory cache to the map
                                    registerCacheMap(currentFilename, currentCache);
                                }

                                // delete the cache file
                                File tempFile = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs asynchronously and its result
                                // is ignored.
                                String path = tempFile.getAbsolutePath();
                                if (tempFile.exists()) {
                                    final FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean result) {
                                            // the result is not used
                                        }
                                    });

                                    fileDeleteTask.execute(path);
                                }

                                // Recorded in shared preferences right away, so mergeAndDelete
                                // will not request this file again, even before the delete
                                // finishes.
                                markFileNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        // The registry entry for the merged file is dropped,
                                        // leaving the map reachable only under currentFilename.
                                        cacheMaps.remove(filename);
                                    }
                                }
                            }
                        }

                        if (processed) {
                            // Marking the cache modified makes the next saveIfChanged write the
                            // merged result under the current filename.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load is accepted only for the selected file; switchCache sets
                        // currentFilename before it calls loadFile. Switching again with merge on
                        // finds the map registered for this file and merges currentCache into it
                        // only if they are different objects.
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Clearing loadingFilename lets loadFile request the same file again
                            // later.
                            loadingFilename = "";
                        }
                    }
                }
            }

            if ("com.selvario.kou.exo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.selvario.kou.exo.extra.FILENAME");
                // Cancel, not-found and error replies in normal mode matter only for the load in
                // flight, identified by loadingFilename.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.selvario.kou.exo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.selvario.kou.exo.extra.FILENAME");

                // In merge mode a missing file is only recorded, so later mergeAndDelete calls
                // skip it; no error reaches clients.
                if (intent.getBooleanExtra("com.selvario.kou.exo.extra.MERGE_AND_DELETE", false)) {
                    markFileNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            if ("com.selvario.kou.exo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.selvario.kou.exo.extra.FILENAME");
                // Errors from merge-mode loads are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.selvario.kou.exo.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that finished for a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.selvario.kou.exo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.selvario.kou.exo.extra.KEY");

                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra("com.selvario.kou.exo.extra.PATH");
                    // The autoplay intent forwarded with the original download extras is fired
                    // here, because the current cache never saw the DOWNLOADED event for this
                    // item.
                    if (intent.getBooleanExtra("com.selvario.kou.exo.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.selvario.kou.exo.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Unable to send intent
                            }
                        }
                    }

                    // Both branches broadcast DOWNLOADED; only a URI still in the pending set also
                    // lowers the counter and may save and leave the foreground.
                    if (isPending(key)) {
                        // remove it from the list of pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.selvario.kou.exo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.selvario.kou.exo.extra.KEY");

                // Cancel and error replies send nothing to clients; they only release a pending
                // download's share of the foreground counter.
                if (key != null && key.length() > 0 && isPending(key)) {
                    // remove it from the list of pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.selvario.kou.exo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.selvario.kou.exo.extra.KEY");

                if (key != null && key.length() > 0 && isPending(key)) {
                    // remove it from the list of pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Time of the last change to the cache, set by the status listener and after loads and merges;
     * isModified compares it with lastSavedTime.
     */
    private long lastModifiedTime;
    /**
     * Set from savingStartedTime when a save is confirmed. Example: a change at 1000, a save
     * started at 1500, another change at 1700; after SAVED, lastSavedTime is 1500 and 1700 > 1500
     * still counts as modified.
     */
    private long lastSavedTime;
    private long savingStartedTime;
    /**
     * An empty string means no cache file is selected; startDownload sends this value with each
     * download so replies can be matched to the file.
     */
    private String currentFilename = "";
    /**
     * Name of the load in flight, or empty when none; null until onCreate sets it, which the
     * equals checks against it tolerate.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight, or empty when none; startSaver refuses a second save of the same
     * name while it is set.
     */
    private String savingFilename;
    private String queuedFilename = "";
    /**
     * URIs whose completion will lower activeDownloads; kept null instead of empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Created on first use and shared by the foreground and progress notifications.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Each receiver field is non-null exactly while that receiver is registered, which keeps
     * onCreate and onDestroy from registering or unregistering twice.
     */
    FileDownloaderReceiver fileDownloaderReceiver;
    AudioCacheSaverReceiver saverReceiver;
    AudioCacheLoaderReceiver loaderReceiver;
    AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Turns file deletions reported by an AudioCacheMap into DELETED or ERROR broadcasts; the
     * error text is built from a string resource with the path filled in.
     */
    private AudioCacheMap.CacheEntryListener entryListener = new AudioCacheMap.CacheEntryListener(){
        @Override
        public void onFileDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Instance fields initialise in the order they are written, so entryListener above is already
     * set here; itemStatusListener below is not yet set, so onCreate attaches it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(
            getDefaultCacheSize(), entryListener);

    /**
     * An optional extra listener, called after the STATUS_CHANGE broadcast whenever it is
     * non-null.
     */
    private ItemStatusListener statusListener;

    static int getDefaultCacheSize() {
        // Every AudioCacheMap created in this service gets this size.
        return 1024;
    }

    /**
     * Every item status change marks the cache modified and broadcasts the enum name with the URI;
     * this is what makes isModified true after downloads.
     */
    private ItemStatusListener itemStatusListener = new ItemStatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastModifiedTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.selvario.kou.exo.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.selvario.kou.exo.extra.STATUS", status.name());
            statusIntent.putExtra("com.selvario.kou.exo.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(statusIntent);

            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service, through which clients call the
        // AudioCacheApi methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // return true to receive a call to onRebind() if a client tries to reconnect
        return true;
    }

    /**
     * Each call adds one to the counter and posts the notification under the shared id; each call
     * must be matched by endForegroundRequest or by one of the receiver paths that decrement.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Unlike the receiver paths, this release does not save, because the callers return before any
     * download is queued.
     */
    private void endForegroundRequest() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification needs a channel, and getNotificationBuilder uses the id
        // "audio_cache"; low importance with no badge, lights or vibration, and hidden on the lock
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // replace a missing or empty cache with a new one
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), entryListener);
        }
        // The status listener is attached here because the field initialiser for currentCache runs
        // before itemStatusListener is assigned.
        currentCache.itemStatusListener = itemStatusListener;

        // register the receiver
        if (fileDownloaderReceiver == null) {
            // Each receiver is registered only if its field is null, and each filter includes the
            // default category that the outgoing intents in this service also add.
            IntentFilter filter = new IntentFilter("com.selvario.kou.exo.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.selvario.kou.exo.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.selvario.kou.exo.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.selvario.kou.exo.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.selvario.kou.exo.FileDownloader.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        // register the receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvario.kou.exo.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.selvario.kou.exo.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.selvario.kou.exo.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);

                // Resets the in-flight markers as the receivers that clear them start listening.
                savingFilename = "";
            }
        }
        // register the receiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvario.kou.exo.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.selvario.kou.exo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.selvario.kou.exo.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.selvario.kou.exo.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);

                loadingFilename = "";
            }
        }
        // register the receiver
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvario.kou.exo.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.selvario.kou.exo.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.selvario.kou.exo.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Dispatches on the action; several actions do nothing, and START_NOT_STICKY keeps the
        // system from restarting the service after it is killed with no intents to deliver.
        String action = intent.getAction();

        if (action.equals("com.selvario.kou.exo.AudioCache.action.START")) {
            // nothing to do
        }

        if (action.equals("com.selvario.kou.exo.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.selvario.kou.exo.extra.FILENAME");
            // Without a FILENAME extra the selected file is used; if that is empty as well,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && (currentFilename != null) && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save runs only while isModified is true; otherwise it
            // always runs.
            if (!intent.getBooleanExtra("com.selvario.kou.exo.extra.ONLY_IF_CHANGED", false) || isModified()) {
                saveCache(filename);
            }
        }

        if (action.equals("com.selvario.kou.exo.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.selvario.kou.exo.extra.FILENAME");
            // Same fallback to the selected file as for saving; an empty name makes loadFile do
            // nothing.
            if ((filename == null || filename.length() == 0) &&
                    (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }

            loadFile(filename);
        }

        if (action.equals("com.selvario.kou.exo.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }

        if (action.equals("com.selvario.kou.exo.AudioCache.action.DOWNLOAD")) {
            // start a download
            String fromUri = intent.getStringExtra("com.selvario.kou.exo.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.selvario.kou.exo.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.selvario.kou.exo.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.selvario.kou.exo.extra.AUTOPLAY_INTENT");
            // The result of startDownload is not reported back for started intents; clients learn
            // the outcome from the broadcasts.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }

        if (action.equals("com.selvario.kou.exo.AudioCache.action.DELETE")) {
            // delete a downloaded file
            String fromUri = intent.getStringExtra("com.selvario.kou.exo.extra.FROM_URI");
            // Goes through the same rules as the API call, including the download-allowed check.
            deleteFile(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no broadcast reaches the service while its state is
        // being torn down.
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save the data to the persistent file
        saveIfChanged();

        // cacheMaps is static and outlives this instance, so the listeners on every map are
        // cleared to stop them calling back into a destroyed service.
        if (currentCache != null) {
            currentCache.itemStatusListener = null;
            currentCache.entryListener = null;
        }
        if (cacheMaps != null) {
            for (AudioCacheMap cacheMap : cacheMaps.values()) {
                cacheMap.itemStatusListener = null;
                cacheMap.entryListener = null;
            }
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Adds nothing beyond the default handling; the in-memory maps are kept.
        super.onLowMemory();
    }


    /**
     * Switches the current cache to the cache registered for the file,
     * or to a new cache that is then loaded from the file.
     *
     * @param filename The filename to switch to.
     * @param deleteIfDownloaded if true, the current cache is merged into the registered cache
     */
    private void switchCache(String filename, boolean deleteIfDownloaded) {

        // look for an in-memory cache that matches
        AudioCacheMap previousCache = getCacheMap(filename);

        // With no map registered for the file, a new one is created and registered before
        // loadFile, so the LOADED reply finds it through getCacheMap. Example: selecting "b" with
        // nothing registered creates the map, registers it and requests the load; when LOADED for
        // "b" arrives, switchCache("b", true) picks up that same map.
        if (previousCache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), entryListener);
            currentCache.itemStatusListener = itemStatusListener;
            // add the memory cache to the map
            registerCacheMap(filename, currentCache);
            loadFile(filename);
        } else {
            previousCache.entryListener = entryListener;
            previousCache.itemStatusListener = itemStatusListener;

            // if it's a different cache, merge
            if (deleteIfDownloaded && previousCache != currentCache) {
                if (currentCache != null) {
                    // add the items from the memory cache to the disk-loaded cache
                    previousCache.mergeFrom(currentCache);
                }
            }
            // replace the memory cache with the disk-loaded cache
            currentCache = previousCache;
        }

        // Set on both paths; the loader receiver accepts a normal LOADED only for this name.
        currentFilename = filename;
    }

    private boolean isModified() {
        // Strictly greater, so a change stamped in the same millisecond as the save start counts
        // as saved.
        return (lastModifiedTime > lastSavedTime);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Ongoing and set to alert once, so repeated progress updates refresh the bar without
        // sounding again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void saveCache(String filename) {
        // Always saves the current cache, whatever filename is given.
        startSaver(filename, currentCache);
    }

    final void loadFile(String filename) {
        // A null or empty name is ignored, and a second request for the file already loading is
        // dropped until a loader reply clears loadingFilename.
        if ((filename != null) && (filename.length() > 0)) {

            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.selvario.kou.exo.extra.FILENAME", filename);
                // set the filename to load
                loadingFilename = filename;
                // send the load intent
                startService(intent);
                // A load that has just been started is no longer queued.
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    private void startSaver(String filename, AudioCacheMap map) {

        // Needs a non-empty name and a map; a repeat request for the name being saved is dropped
        // until a saver reply clears savingFilename.
        if ((filename != null) && (filename.length() > 0) && map != null) {

            if (!filename.equals(savingFilename)) {

                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // register the cache map under the filename to save
                registerCacheMap(filename, map);
                // set the filename to save
                intent.putExtra("com.selvario.kou.exo.extra.FILENAME", filename);
                savingFilename = filename;
                // The start time, not the finish time, becomes lastSavedTime on success, so
                // changes made during the save stay unsaved.
                savingStartedTime = System.currentTimeMillis();
                // send the save intent
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    @Override
    public void setItemSize(String uri, int size) {
        // The item setters below quietly do nothing once onDestroy has cleared currentCache.
        if (currentCache != null) {
            currentCache.setItemSize(uri, size);
        }
    }

    /**
     * Updates the progress indicator for an item in the cache.
     *
     * @param uri         The URI of the item in the cache.
     * @param progress    The current download progress.
     * @param status      The status of the item.
     */
    @Override
    public void setItemProgress(String uri, int progress, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setItemProgress(uri, progress, status);
        }
    }

    /**
     * Sets the status of an item in the cache.
     *
     * @param uri    The URI of the item in the cache.
     * @param status The status of the item.
     */
    public void setItemStatus(String uri, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setItemStatus(uri, status);
        }
    }


    /**
     * Sets whether the item is downloaded.
     *
     * @param uri        The URI of the item in the cache.
     * @param downloaded True if the item has been downloaded.
     */
    @Override
    public void setItemDownloaded(String uri, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setItemDownloaded(uri, downloaded);
        }
    }

    /**
     * Starts downloading an item into the cache, unless it is already
     * pending or, when not overwriting, already cached.
     *
     * @param fromUri        The URI of the item.
     * @param overwrite      True to download even if the item is cached.
     * @param autoPlay       True to send the autoplay intent when downloaded.
     * @param autoPlayIntent The intent sent when the download is done.
     * @return True if the item is pending, already cached or queued.
     */
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {

        // A URI already pending returns true before the notification is posted, so duplicates do
        // not raise the counter.
        if (isPending(fromUri)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
        // From here on every early return calls endForegroundRequest, and a queued download leaves
        // its share of the counter for the receivers to release.
        showForegroundNotification(notification);

        if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
            endForegroundRequest();
            return false;
        }

        // A cached entry counts only if its file still exists; if the file is gone the method
        // falls through and downloads it again. Example: cached and present gives READY,
        // ALREADY_IN_CACHE, the counter released and true.
        if (!overwrite && currentCache.isCached(fromUri)) {
            String path = currentCache.getItemPath(fromUri);
            File downloadedFile = new File(path);
            if (downloadedFile.exists()) {
                currentCache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, path);
                endForegroundRequest();
                return true;
            }
        }

        // When downloads are not allowed, the method returns false without marking the item.
        if (!CacheSettings.isDownloadAllowed()) {
            endForegroundRequest();
            return false;
        }

        // download the file
        currentCache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);

        // Creates the cache directory if it is missing; the mkdirs result is not checked.
        File cacheDir = new File(currentCache.getCachePath());
        cacheDir.mkdirs();

        // The generated path is stored on the item and then read back for TO_PATH, so the
        // downloader writes where the map expects the file.
        String path = currentCache.createItemPath(fromUri);
        currentCache.setItemPath(fromUri, path);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.selvario.kou.exo.extra.FROM_URI", fromUri);
        intent.putExtra("com.selvario.kou.exo.extra.TO_PATH", currentCache.getItemPath(fromUri));
        intent.putExtra("com.selvario.kou.exo.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.selvario.kou.exo.extra.AUTOPLAY", autoPlay);
        // Recording the selected file lets FileDownloaderReceiver send a finished download to
        // AudioCacheUpdater if the cache has switched files in the meantime.
        intent.putExtra("com.selvario.kou.exo.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.selvario.kou.exo.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
            intent.putExtra("com.selvario.kou.exo.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }

        // The overwrite argument only decides whether the cache check above is skipped; the
        // downloader itself always receives false here.
        intent.putExtra("com.selvario.kou.exo.extra.OVERWRITE", false);
        ArrayList<String> bad_mime_types = new ArrayList<>();
        bad_mime_types.add("text/html");

        intent.putStringArrayListExtra("com.selvario.kou.exo.extra.UNACCEPTABLE_MIME_TYPES", bad_mime_types);
        startService(intent);

        // Marked pending only after the downloader is started, so completion broadcasts lower the
        // counter that showForegroundNotification raised.
        addPending(fromUri);

        return true;
    }

    public String getCachePath() {
        if (currentCache != null) {
            return currentCache.getCachePath();
        }
        // An empty string stands for no current cache.
        return "";
    }

    /**
     * Stops the download, if queued or in progress, of an item in the cache.
     *
     * @param uri The URI of the item.
     */
    public void cancelDownload(String uri) {

        if (currentCache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = currentCache.getItemState(uri);
            // Only queued or downloading items get a cancel request; the pending set and the
            // counter are not changed here.
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                // cancel it
                Intent intent = new Intent("com.selvario.kou.exo.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.selvario.kou.exo.extra.FROM_URI", uri);
                intent.putExtra("com.selvario.kou.exo.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.selvario.kou.exo.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Deletes a file from the cache.
     *
     * @param uri The URI of the file.
     * @return True if the item is cached (its file may still be deleting).
     */
    public boolean deleteFile(final String uri) {

        if (currentCache == null || uri == null || uri.length() <= 0) {
            return false;
        }

        // Deletion is refused under the same setting that blocks downloads.
        if (!CacheSettings.isDownloadAllowed()) {
            return false;
        }

        // Returns true for any cached item, even when its path is empty and nothing is deleted.
        if (currentCache.isCached(uri)) {

            final String path = currentCache.getItemPath(uri);

            if (path != null && path.length() > 0) {
                File downloadedFile = new File(path);
                if (downloadedFile.exists()) {

                    final FileDeleteTask fileDeleteTask =
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onDeleted(boolean result) {
                                    // The delete runs asynchronously, so the flags and broadcasts
                                    // change only when the callback reports the result.
                                    if (result) {
                                        currentCache.setItemDownloaded(uri, false);
                                        currentCache.setItemStatus(uri, CacheItem.CacheState.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });

                    fileDeleteTask.execute(path);
                } else {
                    // A missing file is treated as already deleted: the flags are reset at once
                    // and no broadcast is sent.
                    currentCache.setItemDownloaded(uri, false);
                    currentCache.setItemStatus(uri, CacheItem.CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Returns the details of the cache item.
     *
     * @return The CacheItem, or an empty item if there is no current cache.
     */
    public CacheItem getCacheItem(String uri) {
        if (currentCache != null) {
            return currentCache.getCacheItem(uri);
        } else return CacheItem.empty();
    }

    /**
     * Checks if a URI is present in the cache.
     *
     * @param uri The URI of the item.
     * @return True if the item is present.
     */
    public boolean hasItem(String uri) {
        if (currentCache != null) {
            return currentCache.hasItem(uri);
        } else {
            return false;
        }
    }

    /**
     * Checks if an item is cached locally.
     *
     * @param uri The URI of the item to check.
     * @return True if the item is cached.
     */
    public boolean isCached(String uri) {
        if (currentCache != null) {
            return currentCache.isCached(uri);
        } else {
            return false;
        }
    }

    /**
     * Returns the local path to the cached item.
     *
     * @param uri The URI of the item to check.
     * @return The path, or an empty string if there is no current cache.
     */
    public String getItemPath(String uri) {
        if (currentCache != null) {
            return currentCache.getItemPath(uri);
        } else {
            return "";
        }
    }

    /**
     * Returns the name of the item in the cache.
     *
     * @param uri The URI of the item to check.
     * @return The corresponding filename in the cache folder.
     */
    public String getItemName(String uri) {
        if (currentCache != null) {
            return currentCache.getItemName(uri);
        } else {
            return "";
        }
    }

    /**
     * Checks if an item is in the pending downloads list.
     *
     * @param uri The URI of the item to check.
     * @return True if the download of the item is pending.
     */
    boolean isPending(String uri) {
        // Safe to call with a null URI or while the pending set is null.
        return ((pendingDownloads != null) && (uri != null) && (pendingDownloads.contains(uri)));
    }

    /**
     * Adds an item to the pending downloads set.
     *
     * @param uri The URI of the item to add.
     */
    void addPending(String uri) {
        if (pendingDownloads == null) {
            // Created on first use, as the set is dropped whenever it becomes empty.
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Downloads the item at the given URI into the cache.
     *
     * @param uri The URI of the item.
     */
    public boolean downloadFile(String uri) {
        // A plain download with no overwrite and no autoplay.
        return startDownload(uri, false, false, null);
    }

    /**
     * Loads a cache file to merge it into the current cache and delete it.
     *
     * @param filename The name of the file.
     */
    public void mergeAndDelete(String filename) {
        // skip files already known to be missing

        if (filename.length() > 0 && !isFileNotFound(this, filename)) {

            if (!filename.equals(currentFilename)) {
                // merge with the current cache and delete the file
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.selvario.kou.exo.extra.FILENAME", filename);
                intent.putExtra("com.selvario.kou.exo.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Sets the current cache file.
     *
     * @param filename The name of the file.
     */
    public void selectFile(String filename) {
        // Three cases: with no current cache, the file simply becomes current; with no file
        // selected, the unnamed current cache is merged into the file's map; otherwise the current
        // file is saved first and the new file replaces it with no merge. Example: with "a"
        // current, selecting "b" saves "a" and then switches to "b".
        if (filename.length() > 0) {
            if (currentCache == null) {
                // no current cache to keep

            } else if (currentFilename == null || currentFilename.length() <= 0) {
                if (filename.equals(currentFilename)) {
                    // same file
                    return;
                }
                // switch to the cache file, merging the current cache into it
                switchCache(filename, true);
                return;

            } else {
                if (filename.equals(currentFilename)) {
                    // same file
                    return;
                }
                // save the current cache
                persistCurrent();
            }
            // replace the current cache with the cache file
            switchCache(filename, false);
        }
    }

    /**
     * Sets the current cache map in the map with the current filename.
     */
    private void persistCurrent() {
        // Registering keeps the map reachable under its filename after switchCache replaces
        // currentCache.
        registerCacheMap(currentFilename, currentCache);
        // Just save the current cache map to the filesystem
        saveCache(currentFilename);
    }

    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        // Empty names are ignored, and a null map removes the entry; ConcurrentHashMap accepts
        // neither null keys nor null values.
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Static, so it is shared by every instance and outlives the service.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Returns null for an empty name, an empty registry or an unknown file.
     */
    public static AudioCacheMap getCacheMap(String filename) {

        AudioCacheMap cacheMap = null;
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps != null) {
                cacheMap = cacheMaps.get(filename);
            }
        }

        return cacheMap;
    }

    private static void markFileNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (preferences != null) {

                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // Key is "notfound_" followed by the filename, stored in the private
                    // "AudioCacheService" preferences; apply writes it asynchronously. Example:
                    // "x.cache" is stored under "notfound_x.cache".
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private static boolean isFileNotFound(Context context, String filename) {
        boolean fileNotFound = false;
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (preferences != null) {

                // Defaults to false, so files never marked are treated as present.
                fileNotFound = preferences.getBoolean("notfound_" +filename, false);
            }
        }

        return fileNotFound;
    }

    private void saveIfChanged() {
        if (isModified()) {
            long now = System.currentTimeMillis();
            // Saves under the selected filename; with none selected, startSaver ignores the call.
            saveCache(currentFilename);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent intent = new Intent();
        // Sent when startDownload finds the file already present, instead of starting a download.
        intent.setAction("com.selvario.kou.exo.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvario.kou.exo.extra.FROM_URI", fromUri);
        intent.putExtra("com.selvario.kou.exo.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.selvario.kou.exo.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvario.kou.exo.extra.FROM_URI", fromUri);
        intent.putExtra("com.selvario.kou.exo.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.selvario.kou.exo.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvario.kou.exo.extra.FROM_URI", fromUri);
        intent.putExtra("com.selvario.kou.exo.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.selvario.kou.exo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A generic error carrying an empty FILE extra and no ERROR_MESSAGE.
        intent.putExtra("com.selvario.kou.exo.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.selvario.kou.exo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries both the message and the URI it concerns, unlike broadcastError.
        intent.putExtra("com.selvario.kou.exo.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.selvario.kou.exo.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.selvario.kou.exo.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvario.kou.exo.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.selvario.kou.exo.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvario.kou.exo.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
}
