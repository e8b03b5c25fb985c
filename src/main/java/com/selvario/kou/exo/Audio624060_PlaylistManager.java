/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. LOAD reads a file through
 * Playlist.PlaylistLoader, EXPAND rebuilds the current playlist from string-array resources
 * through Playlist.PlaylistExpander, and SAVE writes the current playlist back. The static
 * currentPlaylist links these steps, since LOAD and EXPAND replace it and EXPAND and SAVE read it.
 * Every status change goes both to an instance field and to private SharedPreferences, so the
 * static status queries work without a service instance. CANCEL is acted on in onStartCommand
 * rather than waiting in the worker queue.
 */
package com.selvario.kou.exo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio624060_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file, whose only key is STATUS_KEY, holding a PlaylistStatus
     * name.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.selvario.kou.exo.Audio624060.PlaylistManager";
    private static final String LOAD = "com.selvario.kou.exo.Audio624060.PlaylistManager.action.LOAD";
    private static final String SAVE = "com.selvario.kou.exo.Audio624060.PlaylistManager.action.SAVE";
    private static final String EXPAND = "com.selvario.kou.exo.Audio624060.PlaylistManager.action.EXPAND";
    private static final String CANCEL = "com.selvario.kou.exo.Audio624060.PlaylistManager.action.CANCEL";
    private static final String STATUS_KEY = "STATUS";
    private static final String PLAYLIST_NOT_LOADED = "com.selvario.kou.exo.Audio624060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_LOADED = "com.selvario.kou.exo.Audio624060.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED = "com.selvario.kou.exo.Audio624060.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED = "com.selvario.kou.exo.Audio624060.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR = "com.selvario.kou.exo.Audio624060.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.selvario.kou.exo.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.selvario.kou.exo.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.selvario.kou.exo.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.selvario.kou.exo.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.selvario.kou.exo.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selvario.kou.exo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selvario.kou.exo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selvario.kou.exo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.selvario.kou.exo.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, one day; the product fits in an int, so no overflow occurs
     * before widening to long.
     */
    private static final long MAX_AGE_MILLISECS_DEF = 24 * 3600 * 1000;

    /**
     * Shared by every instance and by the static accessors; it outlives the service, so a later
     * EXPAND or SAVE intent works on what the last LOAD or EXPAND left here.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so once CANCEL arrives, later LOAD and EXPAND requests handled by
     * this instance report as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;


    //creating the intent, hiding implementation details
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(LOAD, null, ctx, Audio624060_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check in loadPlaylist off; the one-day default
        // applies only to intents that lack this extra.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null for stale, missing, failed or cancelled loads, leaving the reason in status;
     * only a fresh load calls AudioService.onPlaylistLoaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so that the time spent reading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel or header error the playlist stays null. A header error sets
                // ERROR_LOADING; a cancel leaves the status to the caller.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // For example, with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old,
                    // age exceeds the limit and the load is STALE; a timestamp in the future gives
                    // a negative age and is also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so callers in other components see what the last setStatus
     * stored; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Matches the names of the actions and broadcasts declared above, but not of the extras, which
     * use a shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.selvario.kou.exo.Audio624060.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, null filename or empty filename skips the write and ends in ERROR_SAVING
     * plus an error broadcast, as does an IOException from write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Must run before broadcastError or the NOT_LOADED broadcast, because those copy the status
     * field into EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusToPrefs(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatusToPrefs(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell the failure kind from EXTRA_STATUS; filename and playlist id are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, because they are static and need
     * only a Context.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio624060_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio624060_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any intent is delivered, and every broadcast goes
        // through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the writer created in savePlaylist, so it is left
        // alone; otherwise a pending or running load or expand is marked cancelled before the
        // service ends.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent always carry 0 here; the one-day default applies
                // only when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEF);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so a load that finished but was cancelled
                    // meanwhile is still reported as CANCELLED_LOADING, overriding the status
                    // loadPlaylist stored.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent bdcIntent = new Intent();
                            bdcIntent.setAction(PLAYLIST_LOADED);
                            bdcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces currentPlaylist, so a failed or
                            // stale load keeps the previous one for EXPAND and SAVE.
                            currentPlaylist = playlist;
                            bdcIntent.putExtra(EXTRA_FILENAME, filename);
                            bdcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(bdcIntent);
                        }
                    } else {
                        // Carries whatever status loadPlaylist stored, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        Intent bdcIntent = new Intent();
                        bdcIntent.setAction(PLAYLIST_NOT_LOADED);
                        bdcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bdcIntent.putExtra(EXTRA_STATUS, status.name());
                        bdcIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(bdcIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the whole expansion uses one playlist even if the
                // static field changes.
                Playlist src = currentPlaylist;
                if (src != null) {
                    Playlist dst = null;
                    // Kept apart so error broadcasts name the playlist that was being expanded.
                    String playlistId = src.id;
                    // Each array extra defaults to 0, which is not a valid resource id, so callers
                    // must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist receives null and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL that arrived earlier stops the expansion before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src.id);
                        return;
                    } else if (src != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(src.id, src.name);
                            if (expander != null) {
                                // The four arrays go to addTracks in the order files, titles,
                                // descriptions, types; the new playlist keeps the source's id,
                                // name and metadata copied below.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descsResId);
                                String[] types = res.getStringArray(typesResId);
                                expander.description = src.description;
                                expander.category = src.category;
                                expander.author = src.author;
                                expander.image = src.image;
                                dst = expander.addTracks(files, titles, descs, types).build();
                            }
                        }
                    }
                    // A cancel that arrives during addTracks or build takes precedence over any
                    // result in dst.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (dst != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which also becomes
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(dst);
                        if (dst != null) {
                            Intent bdcIntent = new Intent();
                            bdcIntent.setAction(PLAYLIST_EXPANDED);
                            bdcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist, so a following SAVE
                            // writes the expanded version.
                            currentPlaylist = dst;
                            bdcIntent.putExtra(EXTRA_PLAYLIST_ID, dst.id);
                            localBroadcastManager.sendBroadcast(bdcIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(dst, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                // Set here too, so status reads SAVING even before savePlaylist checks its
                // arguments.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio624060_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (CANCEL.equals(action)) {
                //noop, cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the running loader or expander at once instead of waiting behind it.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stopping the service leads to onDestroy, which cancels any loader or expander still
            // pending or running.
            stopSelf();
        }
        // The CANCEL intent is still queued as usual and reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
