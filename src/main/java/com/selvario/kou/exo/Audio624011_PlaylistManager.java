/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: it loads a
 * playlist file with an age check, expands the last playlist with tracks from string-array
 * resources, and saves it. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so the static status queries can answer from other components, and then
 * reports the outcome through local broadcasts. The static lastPlaylist hands results from one
 * step to the next: a successful load or expand stores it, and the expand and save actions read
 * it, so both need an earlier load or a setLastPlaylist call.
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

public class Audio624011_PlaylistManager extends IntentService {
    // Constantes pour identifier les extras reçus/envoyés par broadcasting et les actions
    public static final String ACTION_LOAD_PLAYLIST = "com.selvario.kou.exo.Audio624011.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = "com.selvario.kou.exo.Audio624011.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = "com.selvario.kou.exo.Audio624011.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL_ACTION = "com.selvario.kou.exo.Audio624011.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.selvario.kou.exo.Audio624011.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.selvario.kou.exo.Audio624011.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.selvario.kou.exo.Audio624011.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selvario.kou.exo.Audio624011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.selvario.kou.exo.Audio624011.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.selvario.kou.exo.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.selvario.kou.exo.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.selvario.kou.exo.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.selvario.kou.exo.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selvario.kou.exo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.selvario.kou.exo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.selvario.kou.exo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selvario.kou.exo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.selvario.kou.exo.PlaylistManager.extra.STATUS";
    /**
     * Static, so it outlives each service instance; an IntentService stops itself once its queue
     * is empty.
     */
    private static Playlist lastPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; holds the loader of the latest load or save.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never reset in this class, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set; the status extra of the error and not-loaded
     * broadcasts reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio624011_PlaylistManager() {
        super("Audio624011_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads;
     * without the extra the default would be one day.
     */
    static Intent createLoadIntent(final Context context, final String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio624011_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(final Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Reads the status persisted by saveStatus under key STATUS, or UNKNOWN if none has been
     * written; valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
     * name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.selvario.kou.exo.Audio624011.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The action and broadcast names and the preferences file name begin with this text; the
     * EXTRA_ keys do not.
     */
    public static String getPackagePrefix() {
        return "com.selvario.kou.exo.Audio624011.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use for saving is left alone, so only a pending or running load is marked
        // cancelled here; a pending or running expander is cancelled in any case.
        if (this.status != PlaylistStatus.SAVING && this.store != null
                && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
        }
        if (this.expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the worker thread, so a cancel intent, handled first in onStartCommand on the
        // main thread, can change cancelled, store and expander while a step here is running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, max age defaults to 1000*60*60*24 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // A null or empty filename gives ERROR_LOADING; broadcastError then adds the
                // filename extra only when it is non-null.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    final Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // Checked after the load returns: if a cancel arrived meanwhile, any playlist
                    // read is dropped and CANCELLED_LOADING is reported; otherwise a null playlist
                    // goes out as not-loaded, with the status set by loadPlaylist as its extra.
                    if (!this.cancelled && (this.store == null || !this.store.isCancelled())
                            && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            this.broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            this.broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                Playlist playlistExpanded = null;
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist left by the last load or expand; with none,
                // ERROR_EXPANDING is reported without an id.
                final Playlist playlist = getLastPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each id must name a string-array resource; getStringArray throws
                    // Resources.NotFoundException for an id it does not know, such as the default
                    // 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null one still reads the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean savePlaylistAfterExpanding = "".equals(filename) ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources;
                        if ((resources = getResources()) != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it while
                            // it builds; it takes the source playlist's id, name and metadata,
                            // then gets the resource tracks added.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.author = playlist.author;
                                this.expander.genre = playlist.genre;
                                this.expander.description = playlist.description;
                                this.expander.image = playlist.image;
                                playlistExpanded = this.expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel wins over a built result, so a playlist built during cancellation
                    // is not published.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (playlistExpanded != null) {
                        // EXPANDED is set and broadcast before any save, which then moves the
                        // status on through SAVING to SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistExpanded);
                        this.broadcastPlaylistExpanded(playlistExpanded);
                        if (savePlaylistAfterExpanding) {
                            this.savePlaylist(playlistExpanded, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds; savePlaylist reports ERROR_SAVING if it is
                // null or the filename is null or empty.
                this.savePlaylist(getLastPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        // Runs on the main thread as each intent arrives and before it is queued, so a cancel
        // takes effect at once instead of waiting behind running work; the super call still queues
        // the cancel intent, which does nothing in onHandleIntent.
        if (intent != null && ACTION_CANCEL_ACTION.equals(intent.getAction())) {
            this.cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the file into a new PlaylistLoader kept in store so it can be cancelled, and returns
     * the playlist only when the read succeeded and its timestamp is within maxAgeMilliSecs; every
     * other path returns null, with the status recording why.
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMilliSecs) {
        Playlist playlist = null;
        this.store = new Playlist.PlaylistLoader();
        if (this.store != null) {
            try {
                // Taken before the read, so age is measured from when loading began.
                final long now = System.currentTimeMillis();
                this.store.load(this, filename);
                // A cancelled or failed read returns null; a cancelled one leaves the status as
                // LOADING.
                if (!this.store.isCancelled() && !this.store.hasFailed()) {
                    final long age = now - this.store.timestamp;
                    // Example: with maxAge 86,400,000, a timestamp two days old gives age
                    // 172,800,000 > maxAge, so STALE; a timestamp in the future (age < 0) is also
                    // stale, and a maxAge of 0 or less skips the check.
                    if (maxAgeMilliSecs > 0
                            && (age < 0 || age > maxAgeMilliSecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = this.store.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.store.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastPlaylistLoaded(final String filename,
            final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending, so a receiver that calls getLastPlaylist gets this playlist.
            lastPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            lastPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set by loadPlaylist, such as STALE or NOT_FOUND, so receivers learn
        // why no playlist came back.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are optional extras, added only when non-null; the status extra
     * tells which step failed or was cancelled.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes through a new PlaylistLoader wrapping the playlist; success broadcasts SAVED, while
     * bad input or an IOException both end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean result = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing store while the status is SAVING means onDestroy does not mark this
            // write's loader cancelled.
            this.store = new Playlist.PlaylistLoader(playlist);
            if (this.store != null) {
                try {
                    this.store.write(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                    result = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!result) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each status change is written through to preferences for the static getters, and it is
     * called before each broadcast, so a receiver that queries the status sees the new one.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    private void saveStatus(final String preference, final PlaylistStatus value) {
        final SharedPreferences preferences = getSharedPreferences(
                "com.selvario.kou.exo.Audio624011.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(preference, value.name());
                // commit() writes synchronously on this worker thread, so the value is stored
                // before the broadcast that follows.
                editor.commit();
            }
        }
    }
}
