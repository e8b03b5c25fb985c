/*
 * Runs playlist load, expand and save requests one intent at a time on an IntentService worker
 * thread and reports each outcome as a local broadcast. Every state change goes through setStatus,
 * which updates the status field and also commits it to shared preferences, so static helpers such
 * as isLoadingOrExpanding can read it from any ContextWrapper. The playlist from the last
 * successful load or expand sits in the static currentPlaylist, which EXPAND and SAVE read, so one
 * of those must succeed before they have anything to work on. A CANCEL intent acts in
 * onStartCommand on the calling thread: it marks the running loader and expander cancelled and
 * stops the service.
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

public class Audio624010_PlaylistManager extends IntentService
{
    /**
     * loader, expander and status are volatile because onStartCommand and onDestroy read and
     * change them on the main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL intent and never reset on this instance, so once set, any later LOAD or
     * EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance and is shared through getCurrentPlaylist and
     * setCurrentPlaylist; onHandleIntent replaces it only after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;

    public Audio624010_PlaylistManager() {
        super("Audio624010_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Sets a max age of 0, which makes loadPlaylist skip the staleness check and accept the file
     * whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.selvario.kou.exo.Audio624010.PlaylistManager.action.LOAD", null, context, Audio624010_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads fileName through a new PlaylistLoader stored in the loader field, so a CANCEL arriving
     * meanwhile can mark it cancelled. Returns a Playlist only when the load finished neither
     * cancelled nor failed and the file is fresh enough. Otherwise it returns null, with status
     * STALE, ERROR_LOADING or NOT_FOUND, or still LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before the load starts, so a file's age is measured from the
                // start of the request.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: with maxAgeMillis 3600000 and a timestamp 7200000 ms before the
                    // start, age is 7200000, above the limit, so the result is STALE; a timestamp
                    // after the start gives a negative age, also STALE.
                    final long age = currentTimeMillis - this.loader.timestamp;
                    // with a positive max age, an older (or future-dated) file counts as stale
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else {
                        playlist = this.loader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // Java requires this narrower catch to come first; it tells a missing file
                // (NOT_FOUND) apart from other read errors (ERROR_LOADING).
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the status last committed by setStatus, or UNKNOWN when none has been stored;
     * valueOf throws IllegalArgumentException for a stored name that is not a PlaylistStatus
     * constant.
     */
    static PlaylistStatus loadStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.selvario.kou.exo.Audio624010.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Matches the start of the action and broadcast names, but not of the extra keys, which begin
     * differently.
     */
    public static String getPrefix() {
        return "com.selvario.kou.exo.Audio624010.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio624010_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Writes playlist to fileName with a new PlaylistLoader wrapping it. On success status moves
     * from SAVING to SAVED and PLAYLIST_SAVED is sent. A null playlist, a null or empty name, or
     * an IOException from the write gives ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            // While status is SAVING, onDestroy leaves this writer running, but a CANCEL intent
            // still marks it cancelled.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.write(this, fileName);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(fileName);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * The single path for status changes: the field feeds this instance's broadcasts, and the
     * stored value feeds the static is... helpers.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.selvario.kou.exo.Audio624010.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the status is stored before the following broadcast goes
     * out.
     */
    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.selvario.kou.exo.Audio624010.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * ERROR broadcasts carry the current status name so receivers can tell which step failed;
     * fileName and playlistId are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.selvario.kou.exo.Audio624010.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio624010_PlaylistManager.currentPlaylist;
    }

    /**
     * These checks read the stored status, not the field, so they need no service instance; with
     * nothing stored they see UNKNOWN and return false.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus loadStatus = loadStatus(contextWrapper);
        return loadStatus == PlaylistStatus.LOADING || loadStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus loadStatus = loadStatus(contextWrapper);
        return loadStatus == PlaylistStatus.SAVING || loadStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper needs broadcastManager, so onCreate must run first; IntentService
        // calls it before it handles any intent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On destroy, an unfinished loader is marked cancelled unless a save is in progress, and
        // an unfinished expander is cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles one queued intent at a time on the worker thread, dispatching on the action. LOAD,
     * EXPAND and SAVE do work, while any other action, CANCEL included, does nothing here.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selvario.kou.exo.Audio624010.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true while the file is
                // read.
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME");
                // The positive default applies only when the extra is absent, so a LOAD intent
                // built without it does check staleness; createLoadIntent always sets 0.
                final long maxAgeMillis = intent.getLongExtra("com.selvario.kou.exo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                final Playlist loadPlaylist = this.loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked after the load, so a CANCEL that came during the read
                // discards any playlist and overrides the status loadPlaylist set. The expander
                // test also sees an expander left cancelled by an earlier EXPAND on this instance.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                if (loadPlaylist != null) {
                    if (loadPlaylist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.selvario.kou.exo.Audio624010.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist changes only here on success, so a failed or stale load
                        // keeps the previous playlist for EXPAND and SAVE.
                        Audio624010_PlaylistManager.currentPlaylist = loadPlaylist;
                        loadedIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else {
                    // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart.
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.selvario.kou.exo.Audio624010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else if ("com.selvario.kou.exo.Audio624010.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist from the last successful load or expand; without
                // one it ends at once with ERROR_EXPANDING.
                final Playlist currentPlaylist = Audio624010_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;
                // Each extra names a string-array resource, and the four arrays are handed to
                // addTracks together.
                final int filesResId = intent.getIntExtra("com.selvario.kou.exo.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.selvario.kou.exo.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.selvario.kou.exo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.selvario.kou.exo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String fileName = intent.getStringExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // An empty file name turns saving off, but a null name does not, so savePlaylist
                // then rejects it with ERROR_SAVING.
                if (!"".equals(fileName)) {
                    saveAfterExpanding = intent.getBooleanExtra("com.selvario.kou.exo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                Playlist expanded = null;
                // The labelled block lets each failed step leave expanded null and fall through to
                // the shared result handling below.
                expansion: {
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else {
                        if (currentPlaylist == null) {
                            expanded = null;
                            break expansion;
                        }
                        final Resources resources = this.getResources();
                        if (resources == null) {
                            expanded = null;
                            break expansion;
                        }
                        // Stored in the expander field before any work starts, so a CANCEL can
                        // reach it.
                        this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (this.expander == null) {
                            expanded = null;
                            break expansion;
                        }
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Copying these onto the expander gives the built playlist the
                        // description, image, author and website of the current one.
                        this.expander.description = currentPlaylist.description;
                        this.expander.image = currentPlaylist.image;
                        this.expander.author = currentPlaylist.author;
                        this.expander.website = currentPlaylist.website;
                        expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
                // A cancelled expander outranks any result and gives CANCELLED_EXPANDING, using
                // the playlist id captured before expansion.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // The service gets the expanded playlist, before currentPlaylist is replaced
                        // by it.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.selvario.kou.exo.Audio624010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            Audio624010_PlaylistManager.currentPlaylist = expanded;
                            expandedIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving reuses savePlaylist, so status moves on from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, fileName);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else if ("com.selvario.kou.exo.Audio624010.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds; when nothing has been loaded or
                // expanded, savePlaylist reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio624010_PlaylistManager.currentPlaylist, intent.getStringExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.selvario.kou.exo.Audio624010.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches the
     * work in progress rather than waiting behind it. The intent still goes to super, so a CANCEL
     * is queued too and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.selvario.kou.exo.Audio624010.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
