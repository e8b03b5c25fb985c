/*
 * Loads, expands and saves playlists on the IntentService worker thread, handling one request
 * intent at a time in onHandleIntent and reporting each outcome as a local broadcast. Every step
 * records a PlaylistStatus through setStatus, which keeps it in a volatile field and also writes
 * it to a private preferences file, so the static readStatus and is... helpers can query progress
 * without binding to the service. The playlist that was loaded or expanded is kept in the static
 * currentPlaylist, and the expand and save actions read it, so they need an earlier load or
 * setCurrentPlaylist. A cancel request is handled in onStartCommand on the main thread: it flags
 * the running loader or expander while a job is still in progress on the worker thread.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio624057_PlaylistManager extends IntentService {
    /**
     * The preferences file is named after this prefix with its trailing dot removed.
     */
    private static final String prefix = "com.selvario.kou.exo.Audio624057.PlaylistManager.";

    /**
     * ACTION_LOAD and ACTION_EXPAND are package-visible so other classes in the package can start
     * those jobs.
     */
    static final String ACTION_LOAD = "com.selvario.kou.exo.Audio624057.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.selvario.kou.exo.Audio624057.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.selvario.kou.exo.Audio624057.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.selvario.kou.exo.Audio624057.PlaylistManager.action.CANCEL";
    
    /**
     * Broadcast actions go out through LocalBroadcastManager, so only receivers in this app's
     * process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.selvario.kou.exo.Audio624057.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.selvario.kou.exo.Audio624057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_EXPANDED = "com.selvario.kou.exo.Audio624057.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_SAVED = "com.selvario.kou.exo.Audio624057.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_ERROR = "com.selvario.kou.exo.Audio624057.PlaylistManager.broadcast.ERROR";

    /**
     * EXTRA_FILENAME is read from request intents and also written into the saved, loaded,
     * not-loaded and error broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.selvario.kou.exo.PlaylistManager.extra.FILENAME";

    /**
     * Resource ids of string arrays passed to Resources.getStringArray during expansion; an absent
     * extra reads as 0.
     */
    static final String EXTRA_FILES_RES_ID = "com.selvario.kou.exo.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.selvario.kou.exo.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selvario.kou.exo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.selvario.kou.exo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selvario.kou.exo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.selvario.kou.exo.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.selvario.kou.exo.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * A value of 0 or less turns off the age check in loadPlaylist; if the extra is absent,
     * onHandleIntent uses one day (86,400,000 ms).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.selvario.kou.exo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Static, so it outlives any single service instance for as long as the process lives; set
     * after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;
    
    private LocalBroadcastManager broadcastManager;
    
    private static final String STATUS_KEY = "STATUS";

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared on this instance, so later load or expand
     * work on it reports cancellation.
     */
    private volatile boolean cancelled;

    public Audio624057_PlaylistManager() {
        super("Audio624057_PlaylistManager");
    }
	    
    /**
     * Lets callers seed the playlist that a later expand or save acts on.
     */
    static void setCurrentPlaylist(Playlist cPlaylist) {
    	currentPlaylist = cPlaylist;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * Creates a load intent for the given file.
     * @param filename
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 loads the file whatever its age; without the extra the one-day default
        // would apply.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio624057_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }


    
    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the file is
     * young enough, otherwise null. Example: maxAgeMillis 3,600,000 with a timestamp two hours old
     * gives age 7,200,000, so status becomes STALE. A cancelled load that did not fail leaves the
     * status at LOADING, and the caller then detects the cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Kept in a field so onStartCommand and onDestroy can mark it cancelled while load is
        // still running.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before loading, so the age is measured from the start of the request.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    // A negative age, meaning a timestamp later than now, counts as stale whenever
                    // a positive limit is set.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        result = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the playlist before onHandleIntent broadcasts
                        // it.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                    
                }
                else if (playlistFile.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);

            } catch (FileNotFoundException e) {
                // This is caught before IOException, its superclass, so a missing file gets
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored; a stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper
                .getSharedPreferences(prefix.substring(0, prefix.length() - 1),
                        Context.MODE_PRIVATE);
        
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    public static String getPrefix() {
    	return prefix;
    }
     
    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast, as does an IOException while writing; on success the status becomes SAVED and
     * PLAYLIST_SAVED is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // onDestroy checks for SAVING so that it does not cancel this write.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * The field feeds broadcastError and onDestroy; the persisted copy is what readStatus sees
     * from other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(prefix.substring(0, prefix.length() - 1),
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so once setStatus returns, readStatus elsewhere
                // sees the new value; blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status, so callers must call setStatus first to tell
     * receivers which failure occurred.
     */
    private void broadcastError(String filename, String playlistId) {
    	
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * These helpers return the last persisted status, whether or not the service is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and the framework runs onCreate before any
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // The loader is not cancelled while saving, so a write in progress can finish; a pending
        // or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation wins over any result: the service flag, a cancelled loader, or
                    // a cancelled expander left from an earlier expand all lead to
                    // CANCELLED_LOADING.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                } else {
                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

            	// Copied to a local so that a concurrent setCurrentPlaylist cannot change the
            	// playlist partway through.
            	final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist newPlaylist = null;

                    // All four extras must be valid string-array ids, because getStringArray
                    // throws Resources.NotFoundException for an id it cannot resolve, including
                    // the default 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename forces this to false; a null filename still passes,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The expander takes the source playlist's id, name and metadata, so
                            // the expanded playlist keeps the same id.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.image = playlist.image;
                                newPlaylist = expander
                                        .addTracks(r.getStringArray(filesResId),
                                                r.getStringArray(titlesResId),
                                                r.getStringArray(descriptionsResId),
                                                r.getStringArray(trackTypesResId))
                                        .build();
                            }
                        }
                    }

                    // Catches a cancel that arrived while the tracks were being added or built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (newPlaylist != null) {
                        // After EXPANDED, the optional save moves the status on to SAVING and then
                        // to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null currentPlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
