package com.selvario.kou.exo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the playlist of
 * com.selvario.kou.exo.Audio624015, keeping its status in its own
 * SharedPreferences file.
 */
public class Audio624015_PlaylistManager extends IntentService {
    // action names for Intents
    private static final String ACTION_LOAD = "com.selvario.kou.exo.Audio624015.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.selvario.kou.exo.Audio624015.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.selvario.kou.exo.Audio624015.PlaylistManager.action.SAVE";
    /**
     * Cancel takes effect in onStartCommand on the main thread, not behind queued work. When the
     * intent later reaches onHandleIntent it does nothing.
     */
    private static final String ACTION_CANCEL = "com.selvario.kou.exo.Audio624015.PlaylistManager.action.CANCEL";

    // name of the SharedPreferences file that is used by this version of
    // PlaylistManager
    private static final String PLAYLISTS_PREF = "com.selvario.kou.exo.Audio624015.PlaylistManager";
    // names of broadcast intents
    private static final String BROADCAST_SAVED = PLAYLISTS_PREF + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PLAYLISTS_PREF + ".broadcast.ERROR";
    private static final String BROADCAST_LOADED = PLAYLISTS_PREF + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = PLAYLISTS_PREF + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = PLAYLISTS_PREF + ".broadcast.PLAYLIST_EXPANDED";

    // keys of Intent extra data
    private static final String EXTRA_FILENAME = "com.selvario.kou.exo.PlaylistManager.extra.FILENAME";
    /**
     * If this extra is absent the limit is one day: 24 × 60 × 60 × 1000 = 86400000 ms. A value of
     * 0 means no age limit.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.selvario.kou.exo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.selvario.kou.exo.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.selvario.kou.exo.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selvario.kou.exo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selvario.kou.exo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A save happens only if this is true and the filename is not empty. With a null filename the
     * save is still attempted and ends in ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selvario.kou.exo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.selvario.kou.exo.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.selvario.kou.exo.PlaylistManager.extra.PLAYLIST_ID";

    // keys of PlaylistManager preferences
    private static final String PREF_STATUS = "STATUS";

    private volatile Playlist.PlaylistLoader playlistIo; // used to load and save
    // playlists
    private volatile Playlist.PlaylistExpander expander; // used to expand the
    // SHOUTcast shortcuts in a playlist
    private volatile boolean cancelled; // flag indicating whether the current
    // processing has been aborted
    // volatile because it is accessed both by the IntentService thread and by
    // the UI thread
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    // current status of this PlaylistManager (including the status of the
    // Playlist it is processing)
    // volatile because it is accessed both by the IntentService thread and by
    // the UI thread
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This is static, so it outlives any one service instance. EXPAND and SAVE use it, so a
     * playlist must be loaded or set before either runs.
     */
    private static Playlist loadedPlaylist; // static reference to the loaded
    // Playlist, if any

    public Audio624015_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio624015_PlaylistManager");
    } // end of default constructor

    /**
     * Returns an Intent to load a playlist regardless of its age
     *
     * @param context  The Activity that is starting the Service as a Context
     * @param filename The filename of the playlist to load
     * @return an Intent to load a playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio624015_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // max age of 0 means any age
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    } // end of createLoadIntent(Context, String)

    /**
     * Loads a playlist from a file.
     *
     * @param filename      The filename of the playlist to load
     * @param maxAgeMillisecs The maximum age, in milliseconds, of the playlist to load.<br>
     *                      If the playlist is older than <code>maxAgeMillisecs</code>, it
     *                      will not be loaded.<br>
     *                      To load a playlist regardless of its age, set
     *                      <code>maxAgeMillisecs</code> to 0
     * @return The <code>Playlist</code> that was loaded, if any, or
     * <code>null</code> otherwise
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // A new loader is made for each call, so isCancelled and hasFailed describe only this
        // load. It is stored in the field before load() so that a cancel or onDestroy can reach
        // it.
        playlistIo = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        if (playlistIo != null) {
            try {
                // This is taken before load(), so the time spent loading does not add to the
                // measured age.
                long ts = System.currentTimeMillis(); // timestamp for age
                // calculation

                playlistIo.load(this, filename);

                // A cancelled load sets no status here. onHandleIntent decides what is reported
                // next.
                if (playlistIo.isCancelled()) {
                    // EXIT POINT 1 playlist load was cancelled
                    playlist = null;
                } else if (playlistIo.hasFailed()) {
                    // EXIT POINT 2 an error occurred while loading the playlist
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else
                // success playlist has been loaded
                {
                    // first check if playlist is too old based on max time
                    // allowed
                    boolean isOutdated = false;
                    // Example: with a limit of 86400000 and a file stamped 90000000 ms before ts,
                    // lapsedTime is 90000000, so the playlist is STALE. A negative lapse, where
                    // the stamp is later than ts, also counts as stale, but only when a limit is
                    // set.
                    long lapsedTime = ts - playlistIo.timestamp;
                    if (maxAgeMillisecs > 0
                            && (lapsedTime < 0 || lapsedTime > maxAgeMillisecs))
                        isOutdated = true;

                    if (isOutdated) {
                        // EXIT POINT 3 loaded playlist is outdated
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else
                    // EXIT POINT 4 success
                    {
                        // AudioService is told of the playlist here, before onHandleIntent stores
                        // loadedPlaylist and sends the LOADED broadcast.
                        playlist = playlistIo.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // EXIT POINT 5 playlist file does not exist
                playlist = null;
                // This catch must come before the IOException catch. FileNotFoundException is a
                // subclass, and the compiler rejects the reverse order.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // EXIT POINT 6 playlist could not be loaded from file
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            } // end of catch
        } // end of if (playlistIo != null)

        return playlist;
    } // end of loadPlaylist(String, long)

    /**
     * Returns the current status of the PlaylistManager (and the playlist it is
     * processing)
     *
     * @param context The Activity that is starting the Service as a Context
     * @return The current status of the PlaylistManager and the playlist it is
     * processing
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // If no status has ever been stored, the result is UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistPrefs = context.getSharedPreferences(
                PLAYLISTS_PREF, Context.MODE_PRIVATE);
        // The stored string is an enum constant name written by saveStatus. Renaming a constant
        // makes valueOf throw on a value stored under the old name. The value persists after the
        // service stops, so this returns the last status written, even one from an earlier run.
        if (playlistPrefs != null && playlistPrefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(playlistPrefs.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    } // end of getStatus(ContextWrapper)

    /**
     * Return the String that is prefixed to the key strings in SharedPreferences
     *
     * @return The String that is prefixed to the key strings in SharedPreferences
     */
    public static String getKeyPrefix() {
        return PLAYLISTS_PREF + ".";
    }

    /**
     * Sets the playlist loaded by the PlaylistManager.
     *
     * @param playlist the playlist loaded by the PlaylistManager.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // set the static reference to the playlist loaded by PlaylistManager
        Audio624015_PlaylistManager.loadedPlaylist = playlist;
    } // end of setLoadedPlaylist(Playlist)

    /**
     * Saves a playlist to a file.
     *
     * @param playlist The playlist to save
     * @param filename The filename of the playlist file to which to save the
     *                 playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // error checking: 1. playlist must be non-null
        // 2. filename must be non-null and not empty
        if (playlist == null || filename == null
                || "".equals(filename)) {
            // A null playlist, or a null or empty name, gives ERROR_SAVING. The error broadcast
            // then carries no filename extra when the name is null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        // SAVING is set before the saver exists, so onDestroy leaves a save in progress running.
        setStatus(PlaylistStatus.SAVING);
        // This replaces any earlier loader in the field, so onDestroy and a cancel now see the
        // saver.
        playlistIo = new Playlist.PlaylistLoader(playlist);

        if (playlistIo == null) {
            // fatal error: unable to create playlist loader to save playlist
            // EXIT POINT 1
            return;
        }

        try {
            playlistIo.write(this, filename);
            // The status is stored before the broadcast, so a receiver calling getStatus sees
            // SAVED.
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    } // end of savePlaylist(Playlist, String)

    /**
     * Sets the status of the PlaylistManager(or the playlist it is processing)
     * and saves it to SharedPreferences.
     *
     * @param status The new status of the PlaylistManager
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because sendErrorBroadcast and the NOT_LOADED broadcast read it.
        // Callers must therefore set the failure status before broadcasting.
        this.status = status;
        // also save status to SharedPreferences
        saveStatus(PREF_STATUS, status);
    } // end of setStatus(PlaylistStatus)

    /**
     * Sends a broadcast indicating that a playlist has been successfully saved
     * (to a file).
     *
     * @param filename The name of the file to which the playlist was saved
     */
    private void sendSavedBroadcast(String filename) {
        // set up a broadcast about the playlist that has been successfully
        // saved to file
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    } // end of sendSavedBroadcast(String)

    /**
     * Saves the PlaylistManager status in SharedPreferences
     *
     * @param key   The key to attach to the status entry in the PlaylistManager
     *              SharedPreferences
     * @param value The PlaylistStatus value to save
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences playlistPrefs = getSharedPreferences(PLAYLISTS_PREF,
                Context.MODE_PRIVATE);
        if (playlistPrefs != null) {
            SharedPreferences.Editor playlistPrefEditor = playlistPrefs.edit();

            if (playlistPrefEditor != null) {
                playlistPrefEditor.putString(key, value.name());
                // commit() writes before it returns, so a status read right after this sees the
                // new value. All callers run on the worker thread, which keeps the disk write off
                // the UI thread.
                playlistPrefEditor.commit();
            }
        }
    } // end of saveStatus(String, PlaylistStatus)

    /**
     * Sends a broadcast indicating that an error has occurred while loading,
     * expanding or saving a playlist, or that the loading, expanding or saving
     * has been cancelled.
     *
     * @param filename   The name of the playlist file, or <code>null</code>
     * @param playlistId The unique string that identifies this playlist among the
     *                   user's saved playlists, or <code>null</code>
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcast = new Intent();
        // generic error broadcast, a superset of error broadcasts sent by one
        // of the three "work" methods of PlaylistManager
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries whatever status was set last, so the failing step must already have called
        // setStatus.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out rather than put, so receivers find the key absent instead of
        // mapped to null.
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    } // end of sendErrorBroadcast(String, String)

    /**
     * Returns the currently-loaded playlist
     *
     * @return The currently-loaded playlist
     */
    static Playlist getLoadedPlaylist() {
        return Audio624015_PlaylistManager.loadedPlaylist;
    } // end of getLoadedPlaylist()

    /**
     * Returns true if the PlaylistManager is expanding a <code>Playlist</code>.
     *
     * @param context a ContextWrapper object, used to retrieve the status of the
     *                PlaylistManager from SharedPreferences.
     * @return true if the PlaylistManager is expanding a <code>Playlist</code>.
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the stored status, not the field, so it works without a service instance.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    } // end of isExpanding(ContextWrapper)

    /**
     * Returns true if the PlaylistManager is loading or expanding a
     * <code>Playlist</code> , false otherwise.
     *
     * @param context a ContextWrapper object, used to retrieve the status of the
     *                PlaylistManager from SharedPreferences.
     * @return true if the PlaylistManager is loading or expanding a
     * <code>Playlist</code> , false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    } // end of isLoadingOrExpanding(ContextWrapper)

    /**
     * Returns true if the PlaylistManager is saving or expanding a
     * <code>Playlist</code> , false otherwise.
     *
     * @param context a ContextWrapper object, used to retrieve the status of the
     *                PlaylistManager from SharedPreferences.
     * @return true if the PlaylistManager is saving or expanding a
     * <code>Playlist</code> , false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    } // end of isSavingOrExpanding(ContextWrapper)

    @Override
    public void onCreate() {
        super.onCreate();

        // get a reference to the application's local broadcast manager
        broadcastManager = android.support.v4.content.LocalBroadcastManager
                .getInstance(this);
    } // end of onCreate()

    @Override
    public void onDestroy() {
        // if the Service is being destroyed while loading or expanding,
        // mark the action as cancelled
        // ( if a playlist is being saved, the save process is not cancelled )
        if (status != PlaylistStatus.SAVING
                && playlistIo != null
                && (playlistIo.isRunning() || playlistIo.isPending())) {
            // An active or paused load is marked cancelled, but a save always runs to completion.
            playlistIo.state = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        } // end of if
        super.onDestroy();
    } // end of onDestroy()

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored at once, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A missing or empty filename fails before any file access.
                if (filename == null || "".equals(filename)) {
                    // error loading playlist
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation wins over success. A playlist loaded just before a cancel is
                    // dropped and is not published.
                    if (cancelled || playlistIo != null && playlistIo.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcast that the loading has been cancelled
                        sendErrorBroadcast(filename, null);
                        return;
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // set up a broadcast about the playlist that has
                            // been successfully loaded
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static reference is set before broadcasting, so a receiver
                            // calling getLoadedPlaylist gets this playlist.
                            Audio624015_PlaylistManager.loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);

                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else
                    // playlist was not loaded for some reason
                    {
                        // set up a broadcast about the playlist that could not
                        // be loaded
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries the reason loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                } // end of else-block of if-else block: if ( filename == null || "".equals( filename ) )
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // the playlist to be expanded is the one already loaded in memory
                Playlist playlist = loadedPlaylist;

                // Expanding needs a playlist already in memory and never reads a file.
                if (playlist != null) {
                    String playlistId = playlist.id;

                    // All four array ids must be given. With the default 0,
                    // Resources.getStringArray throws NotFoundException.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    int descriptionsResourceId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the flag set still goes on
                    // to savePlaylist.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);

                    Playlist expandedPlaylist;
                    // Nothing in this class clears cancelled, so once it is set every later EXPAND
                    // in the same instance is skipped.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // broadcast that the expanding has been cancelled
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources rsrcs = getResources();
                        if (rsrcs != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title);
                            if (expander != null) {
                                String[] playlistFileURIs =
                                        rsrcs.getStringArray(filesResourceId);
                                String[] playlistTitles =
                                        rsrcs.getStringArray(titlesResourceId);
                                String[] playlistDescriptions =
                                        rsrcs.getStringArray(
                                                descriptionsResourceId);
                                String[] trackTypes = rsrcs
                                        .getStringArray(trackTypesResourceId);

                                // pass the playlist's settings on to the expander
                                expander.requiresPro = playlist.requiresPro;
                                expander.downloadOverWifi = playlist.downloadOverWifi;
                                expander.exportDirectory = playlist.exportDirectory;
                                expander.importDirectory = playlist.importDirectory;

                                expandedPlaylist = expander
                                        .addTracks(playlistFileURIs, playlistTitles,
                                                playlistDescriptions, trackTypes)
                                        .build();
                            } // end of if ( expander != null )
                            else {
                                expandedPlaylist = null;
                            }
                        } // end of if ( rsrcs != null )
                        else {
                            // error loading Resources
                            expandedPlaylist = null;
                        } // end of if ( rsrcs != null )
                    } else {
                        expandedPlaylist = null;
                    } // end of if-else block: if ( cancelled )

                    // This check runs after expand() returns. A cancel during expansion discards
                    // the result even if one was produced.
                    if (expander != null && expander.isCancelled()) {
                        // the expanding has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } // end of if ( expander cancelled )
                    else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                // set up a broadcast about the playlist that has
                                // been successfully expanded
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one before the
                                // broadcast, so receivers and a later SAVE see it.
                                Audio624015_PlaylistManager.loadedPlaylist = expandedPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // next action: save ( the Service keeps running )
                            if (saveAfterExpanding) {
                                // save the expanded playlist to a file
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } // end of if ( expandedPlaylist != null )
                        else
                        // error expanding
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                        }
                    } // end of if-else block: if ( expander cancelled )
                } // end of if ( playlist != null )
                else {
                    // no loaded playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } // end of else-block of if-else block: if ( ACTION_EXPAND.equals(
            // action ) )
            else if (ACTION_SAVE.equals(action)) {
                // If nothing has been loaded, savePlaylist receives null and reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // save loadedPlaylist to a file
                savePlaylist(Audio624015_PlaylistManager.loadedPlaylist, intent
                        .getStringExtra(EXTRA_FILENAME));
            } // end of else-block of if-else block: if ( ACTION_SAVE.equals(
            // action )
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            } // end of else-block of if-else block: if ( ACTION_CANCEL.equals(
            // action )
        } // end of if ( intent != null )
    } // end of onHandleIntent(Intent)

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread while onHandleIntent may still be busy. The flags
                // stop work already in progress.
                cancelled = true;

                if (playlistIo != null) {
                    playlistIo.state = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service without waiting for queued
                // intents. onDestroy then cancels any loader or expander that is still active.
                stopSelf();
            }
        }

        // The super call still queues the intent for onHandleIntent, where ACTION_CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
} // end of class Audio624015_PlaylistManager
