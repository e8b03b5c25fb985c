/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a stored playlist and checks
 * its age, EXPAND builds a larger playlist from the current one plus four string-array resources,
 * and SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in the
 * volatile status field and in SharedPreferences, so the static isLoading, isBusy and isExpanding
 * checks can read it from any Context. Results go out as local broadcasts carrying filename,
 * playlist id or status extras. The static currentPlaylist carries a loaded or expanded playlist
 * to later EXPAND and SAVE requests. A CANCEL intent is acted on in onStartCommand, ahead of the
 * queue.
 */
package com.selvario.kou.exo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio624013_PlaylistManager extends IntentService {
    /**
     * Held in fields so that onStartCommand and onDestroy, which run on the main thread, can flag
     * the loader or expander that onHandleIntent is using on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent in onStartCommand; onHandleIntent checks it after a load and
     * before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written through setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives one request and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers; LOAD and EXPAND replace it on success, and EXPAND and SAVE read
     * it.
     */
    private static Playlist currentPlaylist = null;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Writes sPlaylist to filename and reports SAVED with a PLAYLIST_SAVED broadcast, or
     * ERROR_SAVING with an error broadcast; the status is set before each broadcast because
     * broadcastError reads it.
     */
    private void savePlaylist(Playlist sPlaylist, String filename) {
        // A null playlist, for example when SAVE arrives before any playlist was loaded, expanded
        // or set, or a null or empty filename fails without touching storage; broadcastError then
        // leaves out a null filename.
        if (sPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A new loader for each save is kept in playlistStore; onDestroy leaves it uncancelled
        // while status is SAVING.
        playlistStore = new Playlist.PlaylistLoader(sPlaylist);

        if (playlistStore == null) return;

        try {
            playlistStore.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    public Audio624013_PlaylistManager() {
        super("Audio624013_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than the field, so it works from any ContextWrapper
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper mCW) {
        return readStatus(mCW) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too, so this is true while either a LOAD or an EXPAND is in
     * progress.
     */
    static boolean isLoading(ContextWrapper mCW) {
        PlaylistStatus status = readStatus(mCW);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True for SAVING or EXPANDING only; a LOAD in progress does not count as busy here.
     */
    static boolean isBusy(ContextWrapper mCW) {
        PlaylistStatus status = readStatus(mCW);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Every status change goes through here so that the field and the stored STATUS key stay
     * equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    /**
     * Prefix for action and broadcast names; with its trailing dot removed, it also names the
     * SharedPreferences file used by writeStatus and readStatus.
     */
    public static String getActionPrefix() {
        return "com.selvario.kou.exo.Audio624013.PlaylistManager.";
    }

    private void writeStatus(String id, PlaylistStatus statusN) {
        // The file name is the prefix minus its last character,
        // com.selvario.kou.exo.Audio624013.PlaylistManager; readStatus must derive the same name.
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsE = prefs.edit();
            if (prefsE != null) {
                prefsE.putString(id, statusN.name());
                // commit() writes synchronously; writeStatus is reached only from onHandleIntent,
                // on the worker thread.
                prefsE.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no STATUS key has been written; a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper mCW) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = mCW.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Builds an explicit LOAD intent for this service with MAX_AGE 0, which loadPlaylist treats as
     * no limit, so the 24-hour default in onHandleIntent applies only to intents built elsewhere.
     */
    static Intent createLoadIntent(Context mContext, String filename) {
        Intent mIntent = new Intent(getActionPrefix() + "action.LOAD", null, mContext,
                Audio624013_PlaylistManager.class);
        mIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", filename);
        mIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return mIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not flagged as cancelled, so the write can finish, but a running
        // or pending load is; the expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns the playlist only when the read succeeds and passes the age check, setting FRESH and
     * passing it to AudioService; otherwise returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or with LOADING left unchanged after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist sPlaylist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before the read, so time spent reading does not add to the computed age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled read sets no status of its own and returns null; the caller checks
                // for cancellation afterwards. A failed read sets ERROR_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: with maxAge 86400000 and a timestamp 1000 ms before now, age is
                    // 1000 and the playlist is FRESH; a timestamp later than now gives a negative
                    // age and STALE.
                    long age = now - playlistStore.timestamp;
                    // A non-positive max age accepts the stored playlist whatever its age.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        sPlaylist = playlistStore.toPlaylist(Audio624013_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(sPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return sPlaylist;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent mIntent = new Intent();
        mIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(mIntent);
    }

    /**
     * Sends the current status name plus whichever of filename and playlist id is non-null;
     * callers pass null for the one they lack.
     */
    private void broadcastError(String filename, String id) {
        Intent mIntent = new Intent();
        mIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) mIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", filename);
        if (id != null) mIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.PLAYLIST_ID", id);
        broadcastManager.sendBroadcast(mIntent);
    }

    /**
     * Handles one queued intent at a time on the worker thread; each branch sets a starting status
     * before doing work, so readStatus shows progress. CANCEL and unknown actions do nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME");
                // A missing extra defaults to 86400000 ms, that is, 24 hours.
                long maxAge = intent.getLongExtra("com.selvario.kou.exo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist mPlaylist = loadPlaylist(filename, maxAge);

                // Checked after the load returns, because a CANCEL can arrive on the main thread
                // at any point during it; any of the three signals turns the outcome into
                // CANCELLED_LOADING.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (mPlaylist != null) {
                    if (mPlaylist != null) {
                        Intent mIntent = new Intent();
                        mIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success, so a failed load keeps the
                        // previous playlist for EXPAND and SAVE.
                        currentPlaylist = mPlaylist;
                        mIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", filename);
                        mIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.PLAYLIST_ID", mPlaylist.id);
                        broadcastManager.sendBroadcast(mIntent);
                    }
                } else {
                    Intent mIntent = new Intent();
                    mIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS tells receivers why loading stopped: STALE, NOT_FOUND or ERROR_LOADING.
                    mIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.STATUS", status.name());
                    mIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(mIntent);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // EXPAND works on currentPlaylist, so it needs an earlier successful LOAD, EXPAND
                // or setCurrentPlaylist; otherwise it ends with ERROR_EXPANDING and an error
                // broadcast carrying neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist eP = null;
                Playlist mPlaylist = currentPlaylist;

                if (mPlaylist != null) {
                    String playlistId = mPlaylist.id;
                    // All four resource ids must be supplied: a missing extra leaves 0, and
                    // getStringArray throws Resources.NotFoundException for an id with no
                    // resource.
                    int filesResId = intent.getIntExtra("com.selvario.kou.exo.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.selvario.kou.exo.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("com.selvario.kou.exo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.selvario.kou.exo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME");
                    boolean save = false;
                    // Saves after expansion only when SAVE_AFTER_EXPANDING is true and filename is
                    // not empty; a null filename passes this test and savePlaylist then rejects it
                    // with ERROR_SAVING.
                    save = !"".equals(filename) ? intent.getBooleanExtra("com.selvario.kou.exo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : save;

                    Resources mResources;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, mPlaylist.id);
                        return;
                    } else if (mPlaylist != null && (mResources = getResources()) != null) {
                        // The new playlist keeps the current playlist's id and name and copies its
                        // source, author, category and image before the resource tracks are added.
                        playlistExpander = new Playlist.PlaylistExpander(mPlaylist.id, mPlaylist.name);
                        if (playlistExpander != null) {
                            String[] files = mResources.getStringArray(filesResId);
                            String[] titles = mResources.getStringArray(titlesResId);
                            String[] descs = mResources.getStringArray(descsResId);
                            String[] types = mResources.getStringArray(typesResId);
                            playlistExpander.source = mPlaylist.source;
                            playlistExpander.author = mPlaylist.author;
                            playlistExpander.category = mPlaylist.category;
                            playlistExpander.image = mPlaylist.image;
                            eP = playlistExpander.addTracks(files, titles, descs, types).build();
                        }
                    }

                    // Cancellation during addTracks and build is detected afterwards and reports
                    // the id taken before expansion started.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (eP != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist; currentPlaylist becomes eP
                        // just below.
                        AudioService.onPlaylistExpanded(eP);
                        if (eP != null) {
                            Intent mIntent = new Intent();
                            mIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = eP;
                            mIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.PLAYLIST_ID", eP.id);
                            broadcastManager.sendBroadcast(mIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers hear of the
                        // expansion before the status moves to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (save) savePlaylist(eP, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever currentPlaylist holds when this intent is reached, so it follows
                // any LOAD or EXPAND queued before it.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {

            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued; a CANCEL therefore sets
     * the flags at once, reaching a load or expansion already running in onHandleIntent, then asks
     * the service to stop. super still queues the intent, whose CANCEL branch does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
