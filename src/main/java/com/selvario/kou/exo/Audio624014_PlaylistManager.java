/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so static helpers such as getStatus and
 * isLoading can query progress from any component without a service reference. The static
 * currentPlaylist ties the actions together: a successful load or expand replaces it, and expand
 * and save read it. So a load, or a setCurrentPlaylist call, must come before expand or save.
 * Cancel requests arrive through onStartCommand on the main thread and set flags that
 * onHandleIntent checks after the load or expansion work.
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

public class Audio624014_PlaylistManager extends IntentService {
  /**
   * Serves two purposes: it names the SharedPreferences file that holds the status, and it is the
   * root of the action and broadcast names.
   */
  public static final String PKGPREF = "com.selvario.kou.exo.Audio624014.PlaylistManager";
  public static final String PKGPREF2 = PKGPREF + ".";

  public static final String PLAYLIST_BROADCAST_PKGPREF = PKGPREF2 + "broadcast";
  public static final String PKGPREF_ACTION = PKGPREF2 + "action";

  // Extras use a namespace without the "Audio624014" part
  public static final String PLAYLIST_EXTRAS_PKG = "com.selvario.kou.exo.PlaylistManager.extra.";

  /**
   * Keys for intent extras, shared by incoming requests and outgoing broadcasts.
   */
  public static final String EXTRA_FILENAME = PLAYLIST_EXTRAS_PKG + "FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_EXTRAS_PKG + "MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS = PLAYLIST_EXTRAS_PKG + "STATUS";
  public static final String EXTRA_PLAYLIST_ID = PLAYLIST_EXTRAS_PKG + "PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID = PLAYLIST_EXTRAS_PKG + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = PLAYLIST_EXTRAS_PKG + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_EXTRAS_PKG + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_EXTRAS_PKG + "TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_EXTRAS_PKG + "SAVE_AFTER_EXPANDING";

  public static final String ACTION_CANCEL = PKGPREF_ACTION + ".CANCEL";
  public static final String ACTION_LOAD = PKGPREF_ACTION + ".LOAD";
  public static final String ACTION_SAVE = PKGPREF_ACTION + ".SAVE";
  public static final String ACTION_EXPAND = PKGPREF_ACTION + ".EXPAND";

  public static final String PLAYLIST_LOADED = PLAYLIST_BROADCAST_PKGPREF + ".PLAYLIST_LOADED";
  public static final String PLAYLIST_NOT_LOADED = PLAYLIST_BROADCAST_PKGPREF + ".PLAYLIST_NOT_LOADED";
  public static final String PLAYLIST_SAVED = PLAYLIST_BROADCAST_PKGPREF + ".PLAYLIST_SAVED";
  public static final String PLAYLIST_EXPANDED = PLAYLIST_BROADCAST_PKGPREF + ".PLAYLIST_EXPANDED";
  public static final String PLAYLIST_ERROR = PLAYLIST_BROADCAST_PKGPREF + ".ERROR";

  /**
   * Static, so it outlives a single service instance and is visible to the static accessors; it is
   * the input for both EXPAND and SAVE.
   */
  private static Playlist currentPlaylist = null;

  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  /**
   * Volatile because onHandleIntent writes it on the worker thread while onStartCommand and
   * onDestroy read it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Set only by a cancel request and stays true for the rest of this instance's life, so any later
   * job on this instance ends as cancelled.
   */
  private volatile boolean cancelled;

  public Audio624014_PlaylistManager() {
    super("Audio624014_PlaylistManager");
  }

  /**
   * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio624014_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns a playlist only if the loader finished without cancellation or failure and the file is
   * young enough; otherwise it returns null and leaves the reason in status. Example: with
   * maxAgeMillis 86400000 and loader.timestamp 90000000 ms before now, fileAge exceeds the limit,
   * so the status becomes STALE and null is returned. A loader that was cancelled but did not fail
   * leaves the status at LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // The age is measured from the time taken before load ran. A negative age, meaning a
          // timestamp after that moment, is rejected unless maxAgeMillis is 0 or less.
          long fileAge = now - loader.timestamp;
          if (maxAgeMillis <= 0L || (fileAge >= 0L && fileAge <= maxAgeMillis)) {
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before onHandleIntent sends the PLAYLIST_LOADED
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the value written by putStatus. valueOf throws IllegalArgumentException if the stored
   * string is not a PlaylistStatus name.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PKGPREF, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getPrefix() {
    return PKGPREF2;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      // broadcast error
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        // broadcast saved
      }
      catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        // broadcast error
      }
    }
  }

  /**
   * Keeps the field and the persisted copy in step. broadcastError reads the field, so setStatus
   * must run before it.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    putStatus("STATUS", status);
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Uses commit rather than apply, so the write is on disk before the next step and a getStatus
   * call made right after sees it.
   */
  private void putStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PKGPREF, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * The extra carries the current status name, which tells receivers which stage failed. Null
   * filename or id values are left out rather than sent as extras.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_ERROR);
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

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here and also as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast helper uses this manager; onCreate runs before any onHandleIntent call, so
    // it is set by then.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader is left running while a save is in progress; otherwise a pending or running loader
    // is marked cancelled.
    if (status != PlaylistStatus.SAVING && loader != null) {
      if (loader.isPending() || loader.isRunning()) {
        loader.state = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
      }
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
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Falls back to 86400000 ms only when the extra is absent; createLoadIntent always sets it
        // to 0.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          // broadcast error
          broadcastError(filename, null);
          return;
        }
        Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
        // A cancel is checked after the load whether or not it produced a playlist, and it takes
        // priority over reporting success.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (loadedPlaylist != null) {
          // broadcast playlist loaded
          Playlist playlist = loadedPlaylist;
          if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the broadcast goes out, so receivers that call
            // getCurrentPlaylist see the new playlist.
            currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
          }
          return;
        }
        // broadcast not loaded
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      // Expansion rebuilds currentPlaylist from four string-array resources whose ids come in the
      // intent.
      if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = currentPlaylist;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String id = playlist.id;

        // Get IDs of resource arrays of files and titles
        int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving happens only when the caller asks for it and the filename is not the empty
        // string.
        boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        Playlist expandedPlaylist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else if (playlist != null) {
          Resources resources = getResources();
          if (resources != null) {
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (expander != null) {
              // Read files and titles
              String[] files = resources.getStringArray(filesArrayId);
              String[] titles = resources.getStringArray(titlesArrayId);
              String[] descriptions = resources.getStringArray(descriptionsArrayId);
              String[] trackTypes = resources.getStringArray(trackTypesArrayId);
              expander.description = playlist.description;
              expander.category = playlist.category;
              expander.author = playlist.author;
              expander.version = playlist.version;
              expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();;
            }
          }
        }

        // This check catches a cancel that arrived during addTracks or build.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, id);
          return;
        }
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist before currentPlaylist is replaced and the
          // broadcast is sent.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;

            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(expandedIntent);
          }
          // The save runs only after the expansion has been announced, so its SAVED or error
          // broadcast follows PLAYLIST_EXPANDED.
          if (save) {
            savePlaylist(expandedPlaylist, filename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, id);
        }
        return;
      }
      if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again itself and reports an error if currentPlaylist is null.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        return;
      }
      // By the time a cancel intent reaches this queue, onStartCommand has already acted on it.
      if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread as soon as the intent arrives, not after the queued
    // jobs. That lets a cancel reach a loader or expander that onHandleIntent is still running.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;

      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The cancel intent is still passed to super, so it is also queued and later reaches the empty
    // ACTION_CANCEL branch.
    return super.onStartCommand(intent, flags, startId);
  }

}
