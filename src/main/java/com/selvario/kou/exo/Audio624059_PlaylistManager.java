/*
 * Runs playlist work on the IntentService worker thread: a load intent reads a file through a
 * PlaylistLoader and accepts it only if it is recent enough; an expand intent builds a larger
 * playlist from the current one plus four string-array resources; a save intent writes the current
 * playlist to a file. Every step records a PlaylistStatus twice, in a volatile field and in shared
 * preferences, so the static is… helpers can poll progress from any context. Each outcome goes out
 * as a local broadcast carrying the status, filename or playlist id. A cancel intent is handled in
 * onStartCommand on the main thread before it is queued: it sets the shared cancelled flag and
 * cancels the live loader or expander, and the worker checks these after loading or expanding.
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

/**
 * An {@link android.app.IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the outcome through local broadcasts.
 */
public class Audio624059_PlaylistManager extends IntentService {
    /**
     * Preferences file that holds only the last status, so loadStatus can read it without a
     * running service instance.
     */
    private static final String PREF_NAME = "com.selvario.kou.exo.Audio624059.PlaylistManager";

    /**
     * Also feeds getActionPrefix, which strips the trailing "action" from this value.
     */
    private static final String ACTION_BASE_NAME =
            "com.selvario.kou.exo.Audio624059.PlaylistManager.action";
    private static final String ACTION_LOAD = ACTION_BASE_NAME + ".LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE_NAME + ".EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE_NAME + ".SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE_NAME + ".CANCEL";

    private static final String BROADCAST_BASE_NAME =
            "com.selvario.kou.exo.Audio624059.PlaylistManager.broadcast";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE_NAME + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_BASE_NAME + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_BASE_NAME + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE_NAME + ".PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_BASE_NAME + ".ERROR";

    /**
     * Extras use their own prefix, which differs from the action and broadcast prefixes; senders
     * and receivers must use these exact keys.
     */
    private static final String EXTRA_BASE_NAME =
            "com.selvario.kou.exo.PlaylistManager.extra";
    private static final String EXTRA_FILENAME = EXTRA_BASE_NAME + ".FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE_NAME + ".PLAYLIST_ID";
    /**
     * Milliseconds; zero or less accepts a file of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE_NAME + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_BASE_NAME + ".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_BASE_NAME + ".STATUS";
    /**
     * The four resource ids name string arrays and default to 0 when the extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE_NAME + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE_NAME + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE_NAME + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE_NAME + ".TRACK_TYPES_RES_ID";

    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist; the service replaces it only inside the loaded and expanded broadcast
     * methods.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy reach into these from the main thread while
     * the worker is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent, just before stopSelf; the worker reads it after a load and
     * before an expand.
     */
    private volatile boolean cancelled;

    /**
     * Builds an intent that asks this service to load the given playlist file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio624059_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero overrides the one-day default that onHandleIntent applies when this extra is
        // missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Audio624059_PlaylistManager() {
        super("Audio624059_PlaylistManager");
    }

    /**
     * Returns a playlist only when the read neither failed nor was cancelled and the file is young
     * enough; otherwise it returns null, and status (FRESH, STALE, NOT_FOUND, ERROR_LOADING, or
     * still LOADING) tells why. The new loader goes into the shared field so that a cancel or
     * onDestroy can reach it. Example: max_age 86400000, and a file written two hours ago gives
     * age 7200000, so it is FRESH.
     */
    private Playlist loadPlaylist(String filename, long max_age) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long lastUpdated = 0l;
                // Taken before the read, so the time spent loading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled open that throws nothing leaves status at LOADING and returns null;
                // a failed one sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    lastUpdated = loader.timestamp;

                    long age = now - lastUpdated;

                    // A max age of zero or less accepts the file whatever its age
                    if (max_age <= 0l || (age >= 0l && age <= max_age)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before broadcastPlaylistLoaded
                        // makes it current.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Example: "com.selvario.kou.exo.Audio624059.PlaylistManager.action" loses its last six
     * characters and becomes "com.selvario.kou.exo.Audio624059.PlaylistManager.", the prefix
     * shared by the action names.
     */
    public static String getActionPrefix() {
        return ACTION_BASE_NAME.substring(0, ACTION_BASE_NAME.length() - "action".length());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method depends on this being set before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the writer made by savePlaylist, so it is left
        // running; otherwise a pending or running load is marked cancelled. The expander is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set first, so isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long max_age =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty name gives ERROR_LOADING; an empty name is still put into the
                // error broadcast, but a null one is left out.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, max_age);

                    // Cancellation is tested before the result, so even a loaded playlist is
                    // reported as CANCELLED_LOADING and is not made current. The expander test
                    // sees any expander an earlier expand intent left in this instance.
                    if (cancelled
                            || ((loader != null && loader.isCancelled()) || (expander != null && expander
                            .isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (basePlaylist != null) {
                    String baseId = basePlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "" never saves. A null filename passes this test when the
                    // flag is set, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !("".equals(filename))
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resource lookup; returning here skips the result handling
                    // below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The new expander starts from the base playlist's id and name and
                            // copies its title, author, description and comment. The four arrays
                            // go to addTracks in the order files, titles, descriptions, types.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descsResId);
                                String[] types = resources.getStringArray(typesResId);
                                expander.title = basePlaylist.title;
                                expander.author = basePlaylist.author;
                                expander.description = basePlaylist.description;
                                expander.comment = basePlaylist.comment;

                                expandedPlaylist =
                                        expander.addTracks(files, titles, descriptions, types)
                                                .build();
                            }
                        }
                    }

                    // A cancelled expander wins over a built playlist, just as in the load branch.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist. It becomes current only inside
                        // broadcastPlaylistExpanded.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // This call makes the expanded playlist current. A save that follows then
                        // moves the status on from EXPANDED to SAVED or ERROR_SAVING.
                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever is current at this point; a null playlist or a bad filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // The loader is stopped by setting its state directly, and the expander
                    // through cancel().
                    loader.state = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping leads to onDestroy, which cancels any loader or expander that is still
                // pending or running.
                stopSelf();
            }

        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit() writes synchronously, so a static reader sees the new status once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(KEY_STATUS, this.status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;

        if (pref != null && (editor = pref.edit()) != null) {
            editor.putString(key, status.name());
            editor.commit();
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored. Stored values come only from status.name(),
     * and valueOf maps them back.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref =
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (pref != null && pref.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(pref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The current status goes in as the reason. The filename and the playlist id are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets currentPlaylist before sending, so receivers that call getCurrentPlaylist see the new
     * playlist. The broadcast carries only its id. A null playlist sends nothing and leaves the
     * current one unchanged.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Replaces the loader field with a writer built from the playlist; the SAVING status set first
     * keeps onDestroy from cancelling it. Example: a null or empty filename skips writing and
     * broadcasts ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean badFilename = (filename == null || "".equals(filename));

        if (playlist != null && !badFilename) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like the expanded broadcast, it makes the playlist current before sending, and it adds the
     * filename as well as the id.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * These helpers read the stored status, not a live instance. They report the last recorded
     * state even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the shared playlist without any broadcast or status change.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
