/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one at a time, and
 * reports each outcome through local broadcasts. The action of the start intent picks the job:
 * LOAD reads a file through a Playlist.PlaylistLoader and checks its age, EXPAND builds a new
 * playlist from four string-array resources through a Playlist.PlaylistExpander, and SAVE writes
 * the current playlist back out through a loader. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static query helpers can report progress without
 * a service instance, and every failure broadcast carries that status name. A playlist that loads
 * or expands successfully is kept in a static field shared by all instances, and EXPAND and SAVE
 * read it from there, so they depend on an earlier successful LOAD or on a call to
 * setCurrentPlaylist. CANCEL is acted on in onStartCommand when the intent arrives, before it is
 * queued, so it can flag a job the worker is still running.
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

public class Audio624058_PlaylistManager extends IntentService {
  /////////////////////////////////////////////////////////////////////////////
  private static final String ACTION_PREFIX =
      "com.selvario.kou.exo.Audio624058.PlaylistManager.";
  private static final String EXTRA_PREFIX =
      "com.selvario.kou.exo.PlaylistManager.";
  private static final String PREFS_NAME =
      "com.selvario.kou.exo.Audio624058.PlaylistManager";
  /**
   * Key under which saveStatus writes the status name and getStatus reads it back.
   */
  private static final String STATUS_KEY = "STATUS";
  /////////////////////////////////////////////////////////////////////////////
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

  /**
   * Handled in onStartCommand, which sets the cancel flag, cancels the loader and expander and
   * stops the service; when the intent later reaches onHandleIntent it does nothing.
   */
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  /////////////////////////////////////////////////////////////////////////////
  public static final String PLAYLIST_LOADED_ACTION =
      ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String PLAYLIST_NOT_LOADED_ACTION =
      ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String PLAYLIST_EXPANDED_ACTION =
      ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String PLAYLIST_SAVED_ACTION =
      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  /**
   * Sent for every failure or cancellation, with STATUS_EXTRA set to the status recorded just
   * before, plus FILENAME_EXTRA or PLAYLIST_ID_EXTRA when the caller has one.
   */
  public static final String ERROR_ACTION =
      ACTION_PREFIX + "broadcast.ERROR";
  /////////////////////////////////////////////////////////////////////////////
  public static final String FILENAME_EXTRA =
      EXTRA_PREFIX + "extra.FILENAME";
  public static final String PLAYLIST_ID_EXTRA =
      EXTRA_PREFIX + "extra.PLAYLIST_ID";
  public static final String STATUS_EXTRA =
      EXTRA_PREFIX + "extra.STATUS";
  /**
   * A long in milliseconds; when absent, LOAD uses one day (86,400,000), and a value of 0 or below
   * turns the staleness check off.
   */
  public static final String MAX_AGE_MILLISECS_EXTRA =
      EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  /**
   * This and the next three extras are int string-array resource IDs read by EXPAND, each
   * defaulting to 0 when missing, so an EXPAND caller has to supply all four.
   */
  public static final String FILES_RES_ID_EXTRA =
      EXTRA_PREFIX + "extra.FILES_RES_ID";
  public static final String TITLES_RES_ID_EXTRA =
      EXTRA_PREFIX + "extra.TITLES_RES_ID";
  public static final String DESCRIPTIONS_RES_ID_EXTRA =
      EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  public static final String TRACK_TYPES_RES_ID_EXTRA =
      EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  /**
   * Only honoured when FILENAME_EXTRA is not the empty string; the file is written after the
   * PLAYLIST_EXPANDED broadcast has gone out.
   */
  public static final String SAVE_AFTER_EXPANDING_EXTRA =
      EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  /////////////////////////////////////////////////////////////////////////////
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because onStartCommand and onDestroy read these fields on the main thread while
   * onHandleIntent writes them on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the reader during a load and the writer during a save, so it always refers to whichever
   * file operation started last.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set true by a CANCEL request; LOAD checks it after reading the file and EXPAND checks it
   * before expansion starts.
   */
  private volatile boolean cancelled;
  /**
   * Assigned in onCreate, and every broadcast path relies on it being set before any job runs.
   */
  private LocalBroadcastManager broadcastManager;
  /////////////////////////////////////////////////////////////////////////////
  public Audio624058_PlaylistManager() {
    // The name is passed to IntentService for its worker thread.
    super("Audio624058_PlaylistManager");
  }

  /////////////////////////////////////////////////////////////////////////////
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus st = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sp != null && sp.contains(STATUS_KEY)) {
      st = PlaylistStatus.valueOf(
          sp.getString(STATUS_KEY, st.name()));
    }
    return st;
  }

  /////////////////////////////////////////////////////////////////////////////
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /////////////////////////////////////////////////////////////////////////////
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /////////////////////////////////////////////////////////////////////////////
  static void setCurrentPlaylist(final Playlist currPlstArg) {
    currentPlaylist = currPlstArg;
  }

  /////////////////////////////////////////////////////////////////////////////
  static Intent createLoadIntent(final Context context,
      final String filename) {
    // Builds an explicit intent with action ACTION_LOAD, no data URI, and its component set to
    // this service class.
    Intent intent = new Intent(Audio624058_PlaylistManager.ACTION_LOAD,
        null, context, Audio624058_PlaylistManager.class);
    intent.putExtra(Audio624058_PlaylistManager.FILENAME_EXTRA, filename);
    // A max age of 0 disables the staleness check when loading.
    intent.putExtra(Audio624058_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, 0L);

    return intent;
  }

  /////////////////////////////////////////////////////////////////////////////
  static boolean isExpanding(ContextWrapper context) {
    // This and the two helpers below test the persisted status, so they describe the most recent
    // job recorded, not necessarily one that is still running.
    return Audio624058_PlaylistManager.getStatus(context)
        == PlaylistStatus.EXPANDING;
  }

  /////////////////////////////////////////////////////////////////////////////
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus st = Audio624058_PlaylistManager.getStatus(context);
    return st == PlaylistStatus.LOADING
        || st == PlaylistStatus.EXPANDING;
  }

  /////////////////////////////////////////////////////////////////////////////
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus st = Audio624058_PlaylistManager.getStatus(context);

    return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
  }

  /////////////////////////////////////////////////////////////////////////////
  @Override
  public void onCreate() {
    super.onCreate();
    // Obtained here, before any intent reaches onHandleIntent, so every broadcast has a manager to
    // send through.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /////////////////////////////////////////////////////////////////////////////
  @Override
  public void onDestroy() {
    // Because the loader field also holds the writer during a save, the SAVING check leaves a save
    // in progress alone; only a pending or running load gets marked CANCELLED.
    if (status != PlaylistStatus.SAVING
        && loader != null
        && (loader.isPending() || loader.isRunning())) {
      // The service is going away: stop an unfinished load.
      loader.state = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      // Stop an unfinished expansion.
      expander.cancel();
    }
    super.onDestroy();
  }

  /////////////////////////////////////////////////////////////////////////////
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent == null) {
      return;
    }

    // Each branch below ends with a return, and an action that matches none of them is ignored.
    final String action = intent.getAction();
    if (Audio624058_PlaylistManager.ACTION_LOAD.equals(action)) {
      // The status is persisted before any work starts, so isLoadingOrExpanding reports true for
      // the whole load.
      setStatus(PlaylistStatus.LOADING);

      // Filename of the playlist to load.
      String filename =
          intent.getStringExtra(Audio624058_PlaylistManager.FILENAME_EXTRA);
      // What's the maximum age of the stored playlist we're willing to load?
      long maxAge =
          intent.getLongExtra(Audio624058_PlaylistManager.MAX_AGE_MILLISECS_EXTRA,
              24 * 60 * 60 * 1000L);
      // A null or empty filename fails at once; when the filename is null, the ERROR broadcast
      // carries no filename extra.
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      // Actually try to load the playlist.
      Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
      // Check if the user cancelled the loading operation while we were
      // working on it. If so this overrides everything else.
      if (cancelled || (loader != null && loader.isCancelled())
          || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // Here the status is STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist. It stays
      // ERROR_LOADING as well if the loader reported failure. Receivers get that status name.
      if (loadedPlaylist == null) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(STATUS_EXTRA, status.name());
        bcastIntent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(bcastIntent);
        return;
      }
      if (loadedPlaylist != null) {
        // The playlist was loaded! Let's post it along with the action.
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(PLAYLIST_LOADED_ACTION);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before the broadcast goes out, so a receiver that calls
        // getCurrentPlaylist sees the new playlist.
        Audio624058_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
        bcastIntent.putExtra(FILENAME_EXTRA, filename);
        bcastIntent.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);
        broadcastManager.sendBroadcast(bcastIntent);
      }
      return;
    }
    if (Audio624058_PlaylistManager.ACTION_EXPAND.equals(action)) {
      // Set our status to "expanding".
      setStatus(PlaylistStatus.EXPANDING);
      // Get the current playlist as it should exist at the time the user
      // spawned the expansion request.
      Playlist loadedPlaylist = Audio624058_PlaylistManager.getCurrentPlaylist();
      // EXPAND works on whatever playlist is current when the job runs; if there is none, it fails
      // with an ERROR broadcast that carries neither a filename nor an id.
      if (loadedPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      // Kept in a local so the cancel and failure broadcasts below can name the playlist even
      // though the current playlist is replaced on success.
      String playlistId = loadedPlaylist.id;
      // Gather useful information from the requesting action.
      int filesRes =
          intent.getIntExtra(Audio624058_PlaylistManager.FILES_RES_ID_EXTRA, 0);
      int titlesRes =
          intent.getIntExtra(Audio624058_PlaylistManager.TITLES_RES_ID_EXTRA, 0);
      int descriptionsRes = intent.getIntExtra(
          Audio624058_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, 0);
      int trackTypesRes = intent.getIntExtra(
          Audio624058_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, 0);
      String filename =
          intent.getStringExtra(Audio624058_PlaylistManager.FILENAME_EXTRA);
      Playlist expanded = null;
      // Example: a filename of "" gives false whatever the extra says, while a null filename
      // passes this test and savePlaylist then ends with ERROR_SAVING.
      boolean saveAfterExpanding = !"".equals(filename)
          && intent.getBooleanExtra(
              Audio624058_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, false);
      // Only the flag is checked here; a cancel that arrives during expansion is picked up
      // afterwards through expander.isCancelled.
      if (cancelled) {
        // The user cancelled before the expansion started.
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, loadedPlaylist.id);
        return;
      } else {
        Resources res = getResources();
        if (res != null) {
          // A new expander is created for each job and stored in the field, so a CANCEL or
          // onDestroy on the main thread can call cancel on it.
          expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
              loadedPlaylist.title);
          if (expander != null) {
            // The four arrays go to addTracks in this order: files, titles, descriptions, track
            // types.
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] trackTypes = res.getStringArray(trackTypesRes);
            // The source playlist's author, info, annotation and image are copied onto the
            // expander before build.
            expander.author = loadedPlaylist.author;
            expander.info = loadedPlaylist.info;
            expander.annotation = loadedPlaylist.annotation;
            expander.image = loadedPlaylist.image;
            expanded = expander.addTracks(files, titles, descriptions,
                trackTypes).build();
          }
        }
      }
      // A cancel during expansion overrides the result, so the expanded playlist is neither made
      // current nor broadcast.
      if (expander != null && expander.isCancelled()) {
        // User cancelled.
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      // Order: status EXPANDED, then AudioService gets the expanded playlist,
      // then the expanded one becomes current and is broadcast. Only after that does an optional
      // save move the status on to SAVING and then SAVED or ERROR_SAVING.
      if (expanded != null) {
        // Expansion succeeded.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expanded);
        if (expanded != null) {
          Intent bcastIntent = new Intent();
          bcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
          bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          Audio624058_PlaylistManager.setCurrentPlaylist(expanded);
          bcastIntent.putExtra(PLAYLIST_ID_EXTRA, expanded.id);
          broadcastManager.sendBroadcast(bcastIntent);
        }
        // savePlaylist replaces the loader field and sends its own SAVED or ERROR broadcast after
        // the EXPANDED one.
        if (saveAfterExpanding) {
          // Store the expanded playlist in the desired file.
          savePlaylist(expanded, filename);
        }
      } else {
        // Expansion failed.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if (Audio624058_PlaylistManager.ACTION_SAVE.equals(action)) {
      // Writes the playlist that is current when this job runs; if there is no playlist or no
      // filename, savePlaylist reports ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      String filename =
          intent.getStringExtra(Audio624058_PlaylistManager.FILENAME_EXTRA);
      Playlist playlist = Audio624058_PlaylistManager.getCurrentPlaylist();
      savePlaylist(playlist, filename);
      return;
    }
    // The cancellation was already carried out when this intent passed through onStartCommand.
    if (Audio624058_PlaylistManager.ACTION_CANCEL.equals(action)) {
      return;
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  @Override
  public int onStartCommand(final Intent intent, final int flags,
      final int startId) {
    // Runs on the main thread as soon as the intent is delivered, without waiting behind queued
    // jobs, which is what lets it reach a job the worker is running.
    if (intent != null
        && Audio624058_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;

      // We got a cancel request.
      if (loader != null) {
        // Tell the playlist file operation to stop.
        loader.state = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
      }
      if (expander != null) {
        // There may be a playlist being expanded. Cancel it.
        expander.cancel();
      }
      // What ever else might be going on, the service too can now stop itself.
      this.stopSelf();
    }
    // The cancel intent is still handed to the superclass and queued, and it later reaches the
    // no-op CANCEL branch of onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

  /////////////////////////////////////////////////////////////////////////////
  private Playlist loadPlaylist(String filename, long maxAge) {
    // Stores the new loader in the field so a CANCEL can reach it while the file is being read.
    // Every failure except cancellation returns null with a status set; a cancelled load leaves
    // the status at LOADING for onHandleIntent to replace.
    Playlist pl = null;
    // Create a "playlist file" object to load the desired playlist into.
    loader = new Playlist.PlaylistLoader();
    if (loader == null) {
      return null;
    }
    try {
      // Get the current timestamp. We need it to determine if the stored
      // playlist we've loaded is fresh or stale.
      long now = System.currentTimeMillis();
      // Now actually load the file.
      loader.load(this, filename);
      // A cancelled load is left for the caller to record as CANCELLED_LOADING, so only a real
      // failure sets ERROR_LOADING here.
      if (loader.isCancelled() || loader.hasFailed()) {
        if (!loader.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Loading has been interrupted, so we exit now too.
        return null;
      }
      // The file was loaded. So let's check how old it is.
      long age = now - loader.timestamp;
      // Example with maxAge 86,400,000: a file stamped 3,600,000 ms ago is fresh, while one
      // stamped two days ago, or one stamped later than now (negative age), is STALE; a maxAge of
      // 0 skips the check.
      if (maxAge > 0 && (age < 0 || age > maxAge)) {
        // This playlist is deemed stale. Set status and return null.
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      // The file was loaded. Let's extract it.
      pl = loader.toPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService receives the playlist here, before onHandleIntent makes it current and
      // broadcasts it.
      AudioService.onPlaylistLoaded(pl);
    } catch (FileNotFoundException fnf) {
      // FileNotFoundException has to be caught before its superclass IOException so that a missing
      // file gets NOT_FOUND rather than ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
      pl = null;
    } catch (IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
      pl = null;
    }

    return pl;
  }

  /////////////////////////////////////////////////////////////////////////////
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, or a null or empty filename, ends with ERROR_SAVING and an ERROR broadcast.
    if (playlist == null || filename == null || "".equals(filename)) {
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
      return;
    }
    this.setStatus(PlaylistStatus.SAVING);
    // Replaces the loader field with a writer for this playlist; with the status already set to
    // SAVING, onDestroy leaves it running.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    try {
      loader.write(this, filename);
      // SAVED is recorded before the broadcast, so a receiver that queries the status sees the
      // final value.
      this.setStatus(PlaylistStatus.SAVED);
      this.broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  private void setStatus(final PlaylistStatus statusArg) {
    // The field is set first and then persisted; commit writes synchronously, so a getStatus call
    // right after this returns the new value.
    status = statusArg;
    this.saveStatus(STATUS_KEY, statusArg);
  }

  private void saveStatus(String key, PlaylistStatus statusArg) {
    SharedPreferences sp = this.getSharedPreferences(
        Audio624058_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor ed = sp.edit();
      if (ed != null) {
        ed.putString(key, statusArg.name());
        ed.commit();
      }
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  private void broadcastPlaylistSaved(String filename) {
    Intent bcastIntent = new Intent();
    bcastIntent.setAction(Audio624058_PlaylistManager.PLAYLIST_SAVED_ACTION);
    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bcastIntent.putExtra(Audio624058_PlaylistManager.FILENAME_EXTRA, filename);
    broadcastManager.sendBroadcast(bcastIntent);
  }

  /////////////////////////////////////////////////////////////////////////////
  private void broadcastError(String filename, String playlistId) {
    // The status is read at the moment the broadcast is built, so every caller sets the failing
    // status first.
    Intent bcastIntent = new Intent();
    bcastIntent.setAction(Audio624058_PlaylistManager.ERROR_ACTION);
    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bcastIntent.putExtra(Audio624058_PlaylistManager.STATUS_EXTRA, status.name());
    if (filename != null) {
      bcastIntent.putExtra(Audio624058_PlaylistManager.FILENAME_EXTRA, filename);
    }
    if (playlistId != null) {
      bcastIntent.putExtra(Audio624058_PlaylistManager.PLAYLIST_ID_EXTRA,
          playlistId);
    }
    broadcastManager.sendBroadcast(bcastIntent);
  }
}
