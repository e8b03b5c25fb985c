/*
 * Background service that loads, expands and saves playlists one request at a time on the
 * IntentService worker thread, with the intent's action choosing the job. Each step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so callers can check progress
 * through the static status helpers without binding. Each outcome goes out as a local broadcast
 * with the filename, playlist id or status. The latest playlist is kept in the static
 * currentPlaylist, and a CANCEL intent is acted on in onStartCommand, since queued intents wait
 * for the running job.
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

public class Audio623715_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives service instances; EXPAND and SAVE work on whatever LOAD, EXPAND or
   * setCurrentPlaylist stored last.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcaster;
  /**
   * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
   * cancel them on the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by CANCEL and never cleared, so every later LOAD or EXPAND handled by this instance
   * ends as cancelled.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a load started here is never
   * reported STALE; the 86400000 default in onHandleIntent applies only when the extra is absent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.selvario.kou.exo.Audio623715.PlaylistManager.action.LOAD", null, context,
            Audio623715_PlaylistManager.class);
    intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", filename);
    
    long duration = 0L;
    
    intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.MAX_AGE_MILLISECS",  duration);
    return intent;
  }

  
  public Audio623715_PlaylistManager() {
    super("Audio623715_PlaylistManager");
  }

  
  /**
   * Actions and broadcasts are this prefix plus a suffix such as action.LOAD or broadcast.ERROR,
   * while extra keys use a prefix without the Audio623715 segment.
   */
  public static String getActionPrefix() {
    return "com.selvario.kou.exo.Audio623715.PlaylistManager.";
  }

  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  
  @Override
  public void onCreate() {
    super.onCreate();
    // Broadcasts go through LocalBroadcastManager, so only receivers in this process get them.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  
  @Override
  public void onDestroy() {
    // While SAVING, the loader field holds the writer made by savePlaylist and is left alone; only
    // a pending or running load is marked cancelled.
    if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
      this.loader.state = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
    }
    if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, so cancellation reaches a job that
    // is still running; the intent is still queued afterwards and reaches the empty CANCEL branch
    // of onHandleIntent.
    if (intent != null) {
      String action = intent.getAction();
      if ("com.selvario.kou.exo.Audio623715.PlaylistManager.action.CANCEL".equals(action)) {
        this.cancelled = true;
        if (this.loader != null)
          this.loader.state = Playlist.PlaylistLoader.LoaderMode.CANCELLED; 
        if (this.expander != null)
          this.expander.cancel(); 
        stopSelf();
      } 
    } 
    return super.onStartCommand(intent, flags, startId);
  }

  
  /**
   * Returns the static reference, which is null until a load, an expansion or setCurrentPlaylist
   * has stored one.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }


  
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Reads the persisted status, so it works from any context while the service is not running; a
    // stored name that matches no constant makes valueOf throw IllegalArgumentException.
    SharedPreferences sharedPreferences = context.getSharedPreferences("com.selvario.kou.exo.Audio623715.PlaylistManager", 0);
    if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
      status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.selvario.kou.exo.Audio623715.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is written first, and the status sent with NOT_LOADED is whatever loadPlaylist
        // left, such as STALE or NOT_FOUND.
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME");
        long maxAgeInMills = intent.getLongExtra("com.selvario.kou.exo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeInMills);
          // Cancellation is checked before the result, so a playlist loaded just before a CANCEL
          // is dropped and currentPlaylist keeps its old value.
          if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            Intent broadcastIntent = null;
            if (playlist != null) {
              broadcastIntent = new Intent();
              broadcastIntent.setAction("com.selvario.kou.exo.Audio623715.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = playlist;
              broadcastIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", filename);
              broadcastIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcaster.sendBroadcast(broadcastIntent);
            }
            return;
          } else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.selvario.kou.exo.Audio623715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.STATUS", this.status.name());
            broadcastIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", filename);
            this.broadcaster.sendBroadcast(broadcastIntent);
          } 
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.selvario.kou.exo.Audio623715.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          // The id is kept before expanding so that error broadcasts name the playlist that was
          // requested.
          String currentPlaylistId = playlist.id;
          Playlist expandedPlaylist = null;
          int originalFilesResId = intent.getIntExtra(
                  "com.selvario.kou.exo.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra(
                  "com.selvario.kou.exo.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra(
                  "com.selvario.kou.exo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int typesResId = intent.getIntExtra(
                  "com.selvario.kou.exo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra(
                  "com.selvario.kou.exo.PlaylistManager.extra.FILENAME");
          // A missing filename is null, which passes the empty-string test, so shouldSave then
          // follows the boolean extra and savePlaylist reports ERROR_SAVING.
          boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(
                  "com.selvario.kou.exo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Resources resources = null;
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else {
            if (playlist != null) {
              resources = getResources();
              if (resources != null) {
                this.expander = new Playlist.PlaylistExpander(playlist.id,
                        playlist.name);
                if (this.expander != null) {
                  // Each resource id defaults to 0 when its extra is absent, and getStringArray
                  // rejects 0 with Resources.NotFoundException.
                  String[] originalFiles = resources.getStringArray(originalFilesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] types = resources.getStringArray(typesResId);
                  // Metadata the constructor does not take is copied from the source playlist, so
                  // the expanded playlist keeps it.
                  this.expander.description = playlist.description;
                  this.expander.image = playlist.image;
                  this.expander.category = playlist.category;
                  this.expander.author = playlist.author;
                  expandedPlaylist = this.expander
                          .addTracks(originalFiles, titles, descriptions, types)
                          .build();
                }
              }
            }
          }
          // The expander may have been cancelled from the main thread during build, and that takes
          // precedence over any result.
          if (this.expander != null && this.expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistId);
          } else if (expandedPlaylist != null) {
            Intent broadcastIntent = null;
            // AudioService is told before the broadcast and before currentPlaylist changes; a
            // later save moves the stored status on to SAVING and then to SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              broadcastIntent = new Intent();
              broadcastIntent.setAction("com.selvario.kou.exo.Audio623715.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(
                      "com.selvario.kou.exo.PlaylistManager.extra.PLAYLIST_ID",
                      expandedPlaylist.id);
              this.broadcaster.sendBroadcast(broadcastIntent);
            }
            if (shouldSave) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, currentPlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.selvario.kou.exo.Audio623715.PlaylistManager.action.SAVE".equals(action)) {
        // SAVE writes the shared currentPlaylist, and savePlaylist reports the case where it is
        // null.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME"));
      } else if ("com.selvario.kou.exo.Audio623715.PlaylistManager.action.CANCEL".equals(action)) {
        
      }
    }
  }

  /**
   * Returns a playlist only for a fresh load; otherwise it returns null with status STALE,
   * NOT_FOUND or ERROR_LOADING, or with status still LOADING when the loader was cancelled.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try {
        // The clock is read before loading, so the load time does not count toward the age: a
        // timestamp 5000 ms before now with maxAge 3000 gives age 5000 > 3000 and so STALE, and a
        // timestamp after now gives a negative age, also STALE.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
          long age = now - this.loader.timestamp;
          if (maxAge > 0L && (age < 0L || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = this.loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService receives the playlist here, before onHandleIntent checks for
            // cancellation and publishes it.
            AudioService.onPlaylistLoaded(playlist);
          } 
        } else if (this.loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        } 
      } catch (FileNotFoundException fileNotFoundException) {
        // A missing file is caught apart from other IOExceptions and reported as NOT_FOUND.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException iOException) {
        iOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      } 
    }
    return playlist;
  }

  
  /**
   * The field feeds the broadcast extras and onDestroy, while the preference feeds getStatus in
   * other components.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }
  
  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences sharedPreferences = getSharedPreferences("com.selvario.kou.exo.Audio623715.PlaylistManager", 0);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so a status read after the following
        // broadcast already sees the new value.
        editor.commit();
      } 
    } 
  }

  
  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.selvario.kou.exo.Audio623715.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", filename);
    this.broadcaster.sendBroadcast(intent);
  }

  
  /**
   * STATUS is always sent, while the filename and playlist id are added only when they are known.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.selvario.kou.exo.Audio623715.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
    {
      intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null)
    {
      intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(intent);
  }
  
  /**
   * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast
   * carrying the filename; otherwise the loader field is replaced by a writer for this playlist.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    } 
    setStatus(PlaylistStatus.SAVING);
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader != null)
      try {
        this.loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
      } catch (IOException iOException) {
        iOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }  
  }
}
