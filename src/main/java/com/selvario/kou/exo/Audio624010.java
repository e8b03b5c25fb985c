/*
 * Runs the playlist screen: it shows a list of audio tracks with play, pause, previous, next,
 * shuffle and repeat controls, and sends playback work to a bound AudioService. The playlist
 * either comes from Audio624010_PlaylistManager, which is started with LOAD, EXPAND or SAVE
 * intents and replies with local broadcasts, or it is built straight from resource arrays in
 * onCreate. Each new playlist replaces the `playlist` field, is merged into the service's playlist
 * and is shown in the RecyclerView adapter. A second bound service, AudioCacheService, holds
 * per-track download state, and TrackCacheTask reconciles that state on a background thread.
 * onStart binds both services and registers the receivers, and onStop undoes all of it, so calls
 * that need the service wait for the connection callbacks. Shuffle and repeat modes are saved in
 * shared preferences and read back whenever a mode is needed.
 */
package com.selvario.kou.exo;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself receives clicks on the transport and indicator buttons, and the
 * PlaylistAdapter built in refreshPlaylistView reports row taps and context-menu requests back
 * through the two listener interfaces.
 */
public class Audio624010 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
  private static boolean                            enabled                              = true;
  /**
   * Used only by isParentReachable, which asks it whether the "material" parent can be reached
   * from this activity.
   */
  private static AndromoActivity.ParentChecker      parentResolver                       = new AndromoActivity.ParentChecker() ;
  /**
   * Set in the playback connection callback and cleared only in onDestroy, so it can still point
   * at a service after onStop has unbound it; serviceBound reports whether the binding is live.
   */
  private AudioService                              audioService ;
  private boolean                                   serviceBound = false ;
  /**
   * Set as soon as bindService is called and before the callback arrives, so onStart and playTrack
   * do not bind twice; onStop clears it together with serviceBound.
   */
  private boolean                                   serviceBindRequested = false ;
  /**
   * The callback for the AudioService binding; it is where a pending autoplay request and the
   * activity's playlist are first handed to the service.
   */
  private ServiceConnection                         playbackConnection                   = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder carries a reference to the service; the null checks on audioService below cover
      // the case where that reference yields nothing.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      // The UI is refreshed before the playlist is reconciled, so the seek bar and title show the
      // service's current track right away.
      updatePlaybackUi();

      // A paused service on this playlist starts the title blinker.
      if (audioService != null && isPlayingPlaylist()) {
        // A service paused on this playlist shows the blinking time view, in the same way as the
        // Paused case in AudioServiceReceiver.
        AudioService.PlaybackState state = audioService.getPlaybackState();
        if (state == AudioService.PlaybackState.Paused) {
          if (titleBlinker != null) titleBlinker.start();
        }
      }

      // Check if the service already holds this playlist
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist() ;
        // An empty service takes this screen's playlist starting from index 0, with auto resume
        // turned off so it waits for an explicit play.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist (playlist) ;
          audioService.startIndex = 0 ;
          audioService.setAutoResume (false) ;
        } else if (playlist.isSameAs(servicePlaylist)) {
          playlist = servicePlaylist ;
          audioService.startIndex = 0 ;
          audioService.setAutoResume(false) ;
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter() ;
          if (adapter != null) {
            adapter.setPlaylist (servicePlaylist) ;
          }
        }
        // An AutoPlayTrack index from the launch intent wins over the generic flag; both are
        // consumed here so a later reconnect does not play again.
        if (pendingAutoPlayTrack >= 0) {
          playTrack (pendingAutoPlayTrack) ;
          pendingAutoPlayTrack = -1 ;
          autoPlayPending = false ;
        } else if (autoPlayPending) {
          playTrack (0) ;
          autoPlayPending = false ;
        }
      }
      // Indicators are refreshed last because the mode fallbacks can read from the service once it
      // is connected.
      updateShuffleIndicator (getShuffleModeOrDefault()) ;
      updateRepeatIndicator (getRepeatModeOrDefault()) ;
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; the audioService reference stays until onDestroy.
      serviceBound = false;
    }
  };
  private AudioCacheService                  audioCacheService ;
  private boolean                                   cacheServiceBound;
  private boolean                                   cacheBindRequested;
  /**
   * The callback for the AudioCacheService binding; once it is connected the cache sync can run.
   */
  private ServiceConnection                         cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;

      // The shared cache file is selected first, and then the per-screen file named here is passed
      // to mergeAndDelete, before any sync reads item state.
      audioCacheService.selectFile ("audio_cache.dat") ;
      audioCacheService.mergeAndDelete ("Audio624010_cache.dat") ;
      startCacheSync () ;
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      // pendingLoader is dropped together with the binding.
      pendingLoader = null;
    }
  };
  /**
   * -1 means not yet resolved; onCreate fills it from AppInfo, and the share actions use it for
   * the app-name fallback text.
   */
  private int                                   fallbackTitleResId = -1;
  /**
   * Each tick flips the current-time view between visible and invisible; start() is called when
   * playback pauses and hideTitleBlink stops it and leaves the view visible.
   */
  private BlinkController                       titleBlinker                         = new BlinkController (new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });
  private LocalBroadcastManager                     localBroadcastManager ;
  private TrackCacheTask                            trackCacheTask;
  private AudioServiceReceiver                      audioServiceReceiver;
  private SetRingtoneReceiver                       setRingtoneReceiver;
  private PlaylistManagerReceiver                   playlistManagerReceiver;
  /**
   * The pending code is 1 for ringtone, 2 for notification and 3 for alarm, with -1 meaning none;
   * together with the track index it carries a ringtone request across the settings screen, the
   * rationale dialog and the permission callback.
   */
  private int                                  pendingPermissionCode = -1;
  private int                                  pendingTrackIndex = -1;
  private PlayerType                                playerType = PlayerType.STREAM;
  private View                                  trackInfoView ;
  /**
   * The fields from here to trackInfoTask hold the track-info dialog's contents and its pending
   * lookup; onSaveInstanceState stores them and onCreate reads them back.
   */
  int                                     trackInfoScrollY ;
  String                                  infoTitle ;
  String                                  infoAlbum ;
  String                                  infoArtist ;
  String                                  infoYear ;
  String                                  infoShoutcast ;
  String                                  infoDescription ;
  AudioItem                               pendingTrackItem ;
  MetadataLoadTask                        trackInfoTask ;
  /**
   * The url of the last live track whose metadata lookup returned null; isNewFailedHtml compares
   * against it so that url is not fetched again.
   */
  volatile String                               lastFailedHtml ;
  /**
   * True when the resource arrays describe a playlist that must be loaded or expanded through the
   * playlist manager, rather than built directly in onCreate.
   */
  private boolean                                   playlistExpandable ;
  private boolean                                   autoPlayPending ;
  /**
   * Set when a configuration-change instance is retained and reset in onPause.
   */
  private boolean                                   retainingInstance ;
  protected RecyclerView                       recyclerView ;
  protected LinearLayoutManager                     layoutManager ;
  private TextView                              currentTimeView ;
  private Toast                                 toast = null ;
  private int                                   accentColor = -536870913 ;
  private int                                   toolbarColor ;  
  private int                                   secondaryColor = -536870913 ;
  /**
   * Managed dialog ids: DIALOG_GETTING_TRACK_INFO runs the lookup in onPrepareDialog, and its
   * result opens DIALOG_TRACK_INFO.
   */
  private final static int                      DIALOG_TRACK_INFO = 2 ;
  private final static int                      DIALOG_GETTING_TRACK_INFO = 3 ;
  /**
   * The one file name that every LOAD, EXPAND and SAVE intent to the playlist manager uses.
   */
  private final static String                   PLAYLIST_FILENAME = "Audio624010_playlist.json" ;
  private MenuItem                              refreshMenuItem ;
  /**
   * Remembers a spinner start that was asked for before the refresh menu item existed, so
   * onCreateOptionsMenu can start it then; refreshNeeded decides whether that item stays in the
   * menu at all.
   */
  private boolean                                   refreshSpinnerActive ;
  private boolean                                   refreshNeeded ;
  private boolean                                   ringtoneMenuEnabled = true ;
  private boolean                                   notificationMenuEnabled = true ;
  private boolean                                   alarmMenuEnabled = true ;
  private boolean                                   shareMenuEnabled = true ;
  private boolean                                   shareActionEnabled = true ;
  private TextView                              totalTimeView ;
  private TextView                              titleView ;
  private SeekBar                               seekBar ;
  private ImageButton                           playButton ;
  private ImageButton                           pauseButton ;
  boolean                                 showingTrackInfo ;
  private boolean                                   titleBlinkVisible = false ;
  private Playlist                                  playlist ;
  /**
   * The handler is created during construction on the main thread, so the runnables showTrackInfo
   * posts run there, whatever thread delivers a lookup result.
   */
  private final Handler                         mainHandler = new Handler() ;
  /**
   * A track index to autoplay from the launch intent, or -1 for none; it is consumed by the
   * service connection or by refreshPlaylistView, whichever first has both a service and a
   * playlist.
   */
  private int                                   pendingAutoPlayTrack = -1 ;
  private AudioCacheApi                             pendingLoader;
  private int                                 lastRotation = -1;
  /**
   * The last text given to setTitleText, even when the view was missing; checks against the
   * no_track string read it, and it is saved across rotation.
   */
  private String                                statusText;
  /**
   * Updates the seek bar and current time once, then posts itself again after 1000 ms only while
   * the service reports playing, so the loop ends on pause or stop; a position of -1 shows "0:00".
   */
  private Runnable                              progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (audioService == null) return ;
      if (seekBar == null) return ;

      int position = audioService.getPosition() ;
      if (position != -1) {
        seekBar.setProgress (position) ;
        setCurrentTimeText(TimeFormatter.format (position)) ;
      } else {
        seekBar.setProgress (position) ;
        setCurrentTimeText ("0:00") ;
      }
      if (audioService.isPlaying()) {
        seekBar.postDelayed (this, 1000) ;
      }
    }
  } ;

  /**
   * Builds the share text for an item. For example, a title "Song" with album "A" and artist "B"
   * gives "Song (A, B)", and a remote item then adds a space and its url. With no title the url
   * alone is used, and a null item gives an empty argument; the result is always wrapped in the
   * listening_to string.
   */
  private String buildListeningText (AudioItem item) {
    String listening = "" ;
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        // Appends album, artist and year in parentheses when present
        String album = item.album ;
        String artist = item.artist ;
        String year = item.year ;
        boolean hasAlbum = album != null && album.length() > 0 ;
        boolean hasArtist = artist != null && artist.length() > 0 ;
        boolean hasYear = year != null && year.length() > 0 ;
        if (hasAlbum || hasArtist || hasYear) {
          String details = title + " (" ;
          if (hasAlbum) {
            details += album ;
            if (hasArtist) {
              details += ", " + artist ;
            }
            if (hasYear) {
              details += ", " + year ;
            }
          } else if (hasArtist) {
            details += artist ;
            if (hasYear) {
              details += ", " + year ;
            }
          } else if (hasYear) {
            details += year ;
          }
          details += ")" ;
          title = details ;
        }
        if (item.isRemote()) {
          if (title.length() > 0) title += " " ;
          listening = title + item.url ;
        } else {
          listening = title ;
        }
      } else {
        String uri = item.url ;
        if (uri != null && uri.length() > 0) {
          listening = item.url ;
        }
      }
    }
    return getString (R.string.listening_to, listening) ;
  }

  /**
   * The storage step of setting a ringtone. If the permission is held, the action runs now and the
   * pending state is cleared. If a rationale is due, a confirm dialog asks first. Otherwise the
   * permission is requested directly, with the action code (1 to 3) as the request code that
   * onRequestPermissionsResult decodes.
   */
  private void ensureStorageAccess (int code, int index) {
    pendingPermissionCode = code;
    pendingTrackIndex = index;

    if (ContextCompat.checkSelfPermission (this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
      switch (code) {
        case 1:
          setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionCode = -1;
      pendingTrackIndex = -1;
    } else if (ActivityCompat.shouldShowRequestPermissionRationale (this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int whichButton) {
          switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
              // The field is read when the button is pressed, so the code stored at the top of
              // this method is the one requested.
              ActivityCompat.requestPermissions (Audio624010.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
              break;
            // Declining or cancelling drops the pending request, so a later settings result cannot
            // replay it.
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingPermissionCode = -1;
              pendingTrackIndex = -1;
              break;
          }
        }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          pendingPermissionCode = -1;
          pendingTrackIndex = -1;
        }
      };
      showConfirmDialog(getString (R.string.file_save_permission_request), listener, cancelListener);
    } else {
      ActivityCompat.requestPermissions (this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
    }
  }

  /**
   * Asks the playlist manager to load the saved playlist file no older than the given age; the
   * reply arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
   * latter triggers an expand.
   */
  private void requestPlaylistLoad (long maxAgeMillisecs) {
    Intent intent = new Intent ("com.selvario.kou.exo.Audio624010.PlaylistManager.action.LOAD", null, this, Audio624010_PlaylistManager.class) ;
    intent.putExtra ("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME) ;
    intent.putExtra ("com.selvario.kou.exo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs) ;
    startService (intent) ;
  }

  /**
   * Receives a lookup result and fills the info fields before opening DIALOG_TRACK_INFO. The task
   * and pending item are cleared at once, so a state save after this point does not restart the
   * lookup in onCreate. All dialog work is posted to mainHandler.
   */
  private void showTrackInfo (final AudioItem item, final LoadResult result) {
    trackInfoTask = null ;
    pendingTrackItem = null ;
    if (mainHandler != null ) {
      mainHandler.post (new Runnable() {
        @Override
        public final void run() {
          removeDialog (DIALOG_GETTING_TRACK_INFO) ;
          String shoutcast = "" ;
          // This is a reference comparison with the shared empty result; only a real result for a
          // live track fills the stream status block.
          if (result != null && result != LoadResult.empty() && item.source.isLive()) {
            String sep = System.getProperty ("line.separator") ;
            // With a line separator of "\n", a title "Live" and a description "News" give
            // "Live\n\nNews"; an empty description leaves just the title.
            infoTitle = result.getDescription().length() > 0 ? item.title + sep + sep + result.getDescription() : item.title ;
            // A nonzero online value is shown as online, zero as offline.
            shoutcast += getString (result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) ;
            shoutcast += sep ;
            shoutcast += getString (R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) ;
            shoutcast += sep ;
            shoutcast += getString (R.string.metadata_peak_listeners, result.peakListeners) ;
            shoutcast += sep ;
            shoutcast += getString (R.string.metadata_max_listeners, result.maxListeners) ;
            shoutcast += sep ;
            shoutcast += getString (R.string.metadata_bitrate, result.bitrate) ;
          } else {
            infoTitle = item.title ;
          }
          infoShoutcast = shoutcast ;
          // A null result gives empty artist, album and year, so onPrepareDialog hides those
          // sections.
          infoArtist = result != null ? result.getArtist() : "" ;
          infoAlbum = result != null ? result.getAlbum() : "" ;
          infoYear = result != null ? result.getYear() : "" ;
          infoDescription = item.description;
          trackInfoScrollY = 0 ;
          showingTrackInfo = true ;
          showDialog (DIALOG_TRACK_INFO) ;
          // A failed lookup marks its uri, so it is not fetched again
          if (result == null) lastFailedHtml = item.url ;
        }
      }) ;
    }
  }

  @Override
  public final void onTrackClick (int trackIndex) {
    // Negative indexes are ignored, so the adapter can report rows that have no track.
    if (trackIndex < 0) return ;
    playTrack(trackIndex) ;
    buildAnalyticsEventName() ;
    getActivityTitleForAnalytics() ;
  }

  /**
   * SHUFFLE only tints the current icon with the accent color; every other mode resets the icon
   * and uses the secondary color.
   */
  private void updateShuffleIndicator (Playlist.ShuffleMode mode) {
    ImageButton button = (ImageButton) findViewById (R.id.indicator_shuffle) ;
    if (button != null) {
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable (getResources().getDrawable (R.drawable.ic_shuffle_black_24dp)) ;
          button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN) ;
          break ;
        case SHUFFLE:
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN) ;
          break ;
        default:
          button.setImageDrawable (getResources().getDrawable (R.drawable.ic_shuffle_black_24dp)) ;
          button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN) ;
          break ;
      }
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one icon, ALL_TRACKS keeps the plain icon but tints it with
   * the accent, and OFF or any other mode uses the secondary color.
   */
  private void updateRepeatIndicator (Playlist.RepeatMode mode) {
    ImageView button = (ImageView) findViewById (R.id.indicator_repeat) ;
    if (button != null) {
      switch (mode) {
        case OFF:
          button.setImageDrawable (getResources().getDrawable (R.drawable.ic_repeat_black_24dp)) ;
          button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN) ;
          break ;
        case ONE_TRACK:
          button.setImageDrawable(getResources().getDrawable (R.drawable.ic_repeat_one_black_24dp)) ;
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN) ;
          break ;
        case ALL_TRACKS:
          button.setImageDrawable(getResources().getDrawable (R.drawable.ic_repeat_black_24dp)) ;
          button.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary)) ;
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN) ;
          break ;
        default:
          button.setImageDrawable (getResources().getDrawable (R.drawable.ic_repeat_black_24dp)) ;
          button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN) ;
          break ;
      }
    }
  }

  /**
   * Sets the mode on the activity's playlist and on the service's playlist, since they can be
   * different instances. The service's list is shuffled only when hasSameTracks says it differs
   * from the list already shuffled above, so an equivalent list is not shuffled twice. The choice
   * is stored under PLAYLIST_MODE, which loadShuffleMode reads.
   */
  private void setShuffleMode (Playlist.ShuffleMode shuffleMode, final String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode ;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle() ;
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null ;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode ;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameTracks (playlist) : true )) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode) ;

    SharedPreferences prefs = getPrefs () ;
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit() ;
      if (editor != null) {
        editor.putString ("PLAYLIST_MODE", shuffleMode.name()) ;
        // commit() writes synchronously, so a getShuffleModeOrDefault call right after this sees
        // the new mode.
        editor.commit() ;
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText) ;
    }
  }

  /**
   * The service takes the mode through its setter, the activity's playlist through its field, and
   * preferences under REPEAT_MODE; a null or empty toast text shows nothing, which the menu paths
   * use.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, final String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode) ;
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode ;
    }
    updateRepeatIndicator(repeatMode) ;
    SharedPreferences prefs = getPrefs() ;
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit() ;
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name()) ;
        editor.commit() ;
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * The same click listener serves both buttons and tells them apart by the whichButton value;
   * back or outside taps go to the cancel listener.
   */
  private void showConfirmDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    Dialog dialog = new android.support.v7.app.AlertDialog.Builder (this)
        .setMessage (message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener (cancelListener)
        .create () ;
    dialog.show() ;
  }

  /**
   * The pause button shows only while playing and while the service holds this screen's playlist;
   * in every other case the play button shows. Both views are looked up lazily and cached.
   */
  private void updatePlayPauseButtons (boolean isPlaying) {
    boolean showPause = isPlaying && isPlayingPlaylist() ;
    if (playButton == null) {
      playButton = (ImageButton) findViewById (R.id.play) ;
    }
    if (playButton != null) {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE) ;
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById (R.id.pause) ;
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE) ;
    }
  }

  /**
   * A null url counts as not new, so onPrepareDialog shows an empty result instead of fetching
   * one.
   */
  private boolean isNewFailedHtml (String html) {
    return html != null && !html.equals(lastFailedHtml) ;
  }

  /**
   * A single Toast is reused, so quick repeated actions replace its text instead of queueing new
   * toasts.
   */
  private void showToast (String text) {
    if (text == null || text.length() == 0) {
      return ;
    }  
    if (toast == null) {
      toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText (text);
      toast.show ();
    }
  }

  /**
   * On API 23 and later the app needs the system write-settings grant before it can change sounds.
   * The positive button opens that settings page for this package with request code 50, and
   * onActivityResult picks the pending code and index back up from there.
   */
  private void requestWriteSettingsPermission (int code, int index) {
    pendingPermissionCode = code ;
    pendingTrackIndex = index ;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick (DialogInterface dialog, int whichButton) {
        switch (whichButton) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS) ;
            intent.setData (Uri.parse (new StringBuilder().append("package:").append("com.selvario.kou.exo").toString())) ;
            startActivityForResult (intent, 50) ;            
            break ;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionCode = -1 ;
            pendingTrackIndex = -1 ;
            break ;
        }
      }
    } ;
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel (DialogInterface dialog) {
          pendingPermissionCode = -1 ;
          pendingTrackIndex = -1 ;
        }
    } ;
    showConfirmDialog (getString (R.string.write_settings_permission_request), listener, cancelListener) ;

  }

  private void setTotalTimeText (String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById (R.id.time_total) ;
    }
    if (totalTimeView != null) {
      totalTimeView.setText (timeText) ;
    }
  }

  /**
   * A color of -1 means "derive it": the accent becomes the contrast color of the toolbar theme
   * swatch, and without a theme the accent keeps its current value. The secondary color starts as
   * the accent and is tinted from the swatch when a theme exists. The transport controls and times
   * take the accent, and the shuffle and repeat indicators take the secondary color.
   */
  private void applyToolbarTheme (int color) {
    if (color == -1) {
      int themeResId = ThemeUtils.getToolbarThemeAttr (this, R.attr.toolbar_theme) ;
      if (themeResId != 0) {
        accentColor = ThemeUtils.getContrastColor (ThemeUtils.getThemeSwatch (this, themeResId)) ;
      }
    } else {
      accentColor = color ;
    }
    secondaryColor = accentColor ;
    int themeResId = ThemeUtils.getToolbarThemeAttr (this, R.attr.toolbar_theme) ;
    if (themeResId != 0) {
      secondaryColor = ThemeUtils.getTintColor (ThemeUtils.getThemeSwatch (this, themeResId), accentColor) ;
    }
    
    ImageView v = (ImageView) findViewById (R.id.play) ;
    if (v != null) v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN) ;
    v = (ImageView) findViewById (R.id.pause) ;
    if (v != null) v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN) ;
    TextView tv = (TextView) findViewById (R.id.track_title) ;
    if (tv != null) tv.setTextColor(accentColor) ;
    tv = (TextView) findViewById (R.id.time_current) ;
    if (tv != null) tv.setTextColor(accentColor) ;
    v = (ImageView) findViewById (R.id.prev) ;
    if (v != null) v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN) ;
    v = (ImageView) findViewById (R.id.next) ;
    if (v != null) v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN) ;

    v = (ImageView) findViewById (R.id.indicator_shuffle) ;
    if (v != null) v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN) ;
    v = (ImageView) findViewById(R.id.indicator_repeat) ;
    if (v != null) v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN) ;

    tv = (TextView) findViewById(R.id.time_total) ;
    if (tv != null) tv.setTextColor(accentColor) ;
  }

  /**
   * Checks run in order: external storage, then the playlist, then a valid index, then a non-live
   * item, and finally telephony for ringtones. A device without a phone can still set notification
   * and alarm sounds. The work is done by SetRingtoneService, which receives the item, the
   * playlist folder and the type.
   */
  private void setRingtoneFromItem (int itemIndex, int ringtoneType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null ;
        if (audioItem != null) {
          if (audioItem.source.isLive()) {
            String message = getString (R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)) ;
            Toast.makeText (this, message, Toast.LENGTH_LONG).show() ;
          } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
            Intent intent = new Intent (this, SetRingtoneService.class) ;
            intent.putExtra ("com.selvario.kou.exo.SetRingtoneService.AUDIO_ITEM", audioItem) ;
            intent.putExtra ("com.selvario.kou.exo.SetRingtoneService.AUDIO_FOLDER", playlist.folder) ;
            intent.putExtra ("com.selvario.kou.exo.SetRingtoneService.RINGTONE_TYPE", ringtoneType) ;
            startService (intent) ;
          } else {
            Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String message = getString (R.string.unable_to_set_no_external_storage, getRingtoneTypeName (ringtoneType)) ;
      Toast.makeText (this, message, Toast.LENGTH_LONG).show();
    }
  }

  private void setCurrentTimeText (String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById (R.id.time_current) ;
    }
    if (currentTimeView != null) {
      currentTimeView.setText (timeText) ;
    }
  }

  /**
   * Reads the item from the adapter, so an index the adapter does not know sends nothing. The
   * playlist is handed to the service on every call. The service is started before it is bound, so
   * playback outlives the unbind in onStop.
   */
  private void playTrack (int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex) ;
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter() ;
    AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null ;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist) ;
      audioService.startIndex = 0 ;
      audioService.setAutoResume (false) ;

      Intent serviceIntent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass()) ;
      serviceIntent.putExtra ("com.selvario.kou.exo.extra.TRACK_INDEX", trackIndex) ;
      startService (serviceIntent) ;

      // Dropping the cached title view makes updatePlaybackUi treat the title as stale and reload
      // it from the service's track title.
      titleView =
          null ;
      // Without a binding, the connection callback refreshes the UI once it arrives; with one, the
      // refresh happens now.
      if (!serviceBound) {
        serviceBindRequested = true ;
        bindService (serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE) ;
      } else {
        updatePlaybackUi() ;
      }
    }
  }

  /**
   * statusText is stored even when the view is missing, so the text survives until the layout is
   * there and across rotation.
   */
  private void setTitleText (String text) {
    statusText = text ;
    if (titleView == null) {
      titleView = (TextView) findViewById (R.id.track_title) ;
    }
    if (titleView != null) {
      titleView.setText(text) ;
    }
  }

  private static String buildAnalyticsEventName () {
    return ("Audio".toLowerCase() + "_event") ;
  }

  /**
   * Maps the RingtoneManager constants to display names; any other type throws, and only the three
   * constants are passed here.
   */
  private String getRingtoneTypeName (int ringtoneType) {
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString (R.string.ringtone) ;
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString (R.string.notification_sound) ;
      case RingtoneManager.TYPE_ALARM:
        return getString (R.string.alarm_sound) ;
      default:
        throw new IllegalArgumentException ("Invalid type: " + ringtoneType) ;
    }  
  }

  /**
   * Asks the playlist manager to expand the playlist from the resource arrays and save it
   * afterward. The expander sets the playlist key, the modes and this activity's class name, but
   * no resources; the resource ids travel as intent extras instead. The reply is PLAYLIST_EXPANDED
   * or ERROR, and either one stops the spinner started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent ("com.selvario.kou.exo.Audio624010.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio624010_PlaylistManager.class) ;
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this) ;
    expander.playlistKey = "Audio624010/playlist_1071550_841869_624010" ;
    expander.source = Playlist.PlaylistSource.AUTOMATIC ;
    expander.shuffleMode = getShuffleModeOrDefault() ;
    expander.repeatMode = getRepeatModeOrDefault() ;
    expander.activityClassName = this.getClass().getName() ;

    Audio624010_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio624010_track_files);
    intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio624010_track_titles);
    intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio624010_track_descriptions);
    intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio624010_track_types) ;
    intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME) ;
    intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true) ;
    startService(intent) ;
    startRefreshSpinner() ;
  }

  /**
   * Creates the adapter once and afterward only swaps its playlist, then restores the saved scroll
   * index and restarts cache sync. Autoplay runs only when both a playlist and a service exist;
   * otherwise the pending request is kept for onServiceConnected.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) return ;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio624010)) ;
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter() ;
      if (adapter != null) {
        adapter.setPlaylist(playlist) ;
      }
    }
    restoreScrollPosition () ;
    startCacheSync () ;
    if (playlist != null && audioService != null) {
      if (pendingAutoPlayTrack >= 0) {
        boolean isSamePlaylist = playlist.isSameAs (audioService.getPlaylist()) ;
        // Autoplay fires only while the service is stopped, or while it is paused on a different
        // playlist; it never interrupts a list already paused on the same tracks.
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          playTrack (pendingAutoPlayTrack) ;
        }
        pendingAutoPlayTrack = -1 ;
      } else if (autoPlayPending) {
        boolean isSamePlaylist = playlist.isSameAs (audioService.getPlaylist()) ;
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          playTrack (0) ;
        }      
      } else {
        // With nothing pending, the method returns early, leaving autoPlayPending as it was.
        return ;
      }
      autoPlayPending = false ;
    }
  }

  /**
   * Handles the playlist manager's replies. LOADED and EXPANDED install the new playlist,
   * NOT_LOADED falls back to expanding, and ERROR stops the spinner when the expansion failed.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive (Context context, Intent intent) {
      String action = intent.getAction() ;
      if ("com.selvario.kou.exo.Audio624010.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // This is computed before `playlist` is replaced, so it asks whether the service held
        // nothing or held the old list; a service playing some other playlist is left alone.
        boolean pushToService = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) : false ;
        Playlist.RepeatMode repeatMode = getRepeatModeOrDefault() ;
        Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault() ;
        Playlist newPlaylist = Audio624010_PlaylistManager.getCurrentPlaylist() ;
        if (newPlaylist != null) {
          playlist = newPlaylist ;
          // The saved shuffle and repeat modes are reapplied, because a loaded or expanded
          // playlist may carry other modes.
          playlist.repeatMode = repeatMode ;
          playlist.shuffleMode = shuffleMode ;
          mergePlaylist(playlist) ;
          refreshPlaylistView() ;
          updateShuffleIndicator(getShuffleModeOrDefault()) ;
          updateRepeatIndicator(getRepeatModeOrDefault()) ;
          // Only the load path saves the result; the expand intent already asks the manager to
          // save after expanding.
          savePlaylist() ;
          if (pushToService) {
            audioService.setPlaylist(playlist) ;
            audioService.startIndex = 0 ;
          }
          updatePlaybackUi() ;
          if (audioService != null && isPlayingPlaylist()) {
            AudioService.PlaybackState state = audioService.getPlaybackState() ;
            if (state == AudioService.PlaybackState.Paused) {
              if (titleBlinker != null) titleBlinker.start() ;
            }
          }
        }
      } else if ("com.selvario.kou.exo.Audio624010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist() ;
      } else if ("com.selvario.kou.exo.Audio624010.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean pushToService = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) : false ;
        Playlist.RepeatMode repeatMode = getRepeatModeOrDefault() ;
        Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault() ;
        Playlist newPlaylist = Audio624010_PlaylistManager.getCurrentPlaylist() ;
        if (newPlaylist != null) {
          playlist = newPlaylist ;
          playlist.repeatMode = repeatMode ;
          playlist.shuffleMode = shuffleMode ;
          mergePlaylist(playlist) ;
          refreshPlaylistView() ;
          updateShuffleIndicator(getShuffleModeOrDefault()) ;
          updateRepeatIndicator(getRepeatModeOrDefault()) ;
          if (pushToService) {
            audioService.setPlaylist(playlist) ;
            audioService.startIndex = 0 ;
          }
        }
        stopRefreshSpinner() ;
      } else if ("com.selvario.kou.exo.Audio624010.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // nothing to do
      } else if ("com.selvario.kou.exo.Audio624010.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra ("com.selvario.kou.exo.PlaylistManager.extra.STATUS") ;
        if (status != null) {
          // Enum.valueOf throws on a status name this enum does not define.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf (status) ;
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              stopRefreshSpinner () ;
              break ;
            default:
              break ;
          }
        }
      }
    }

  }

  /**
   * All mode settings live in this private preferences file; any screen that opens the same file
   * name sees the same modes.
   */
  private SharedPreferences getPrefs () {
    return this.getSharedPreferences ("com.selvario.kou.exo.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The playlist, service and OFF fallbacks apply only when preferences are missing.
   * loadRepeatMode otherwise returns OFF by default, so a stored mode wins whenever the file
   * exists.
   */
  private Playlist.RepeatMode getRepeatModeOrDefault() {
    Playlist.RepeatMode repeatMode = loadRepeatMode() ;
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode ;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode() ;
      } else {
        repeatMode = Playlist.RepeatMode.OFF ;
      }
    }
    return repeatMode ;
  }

  private Playlist.ShuffleMode getShuffleModeOrDefault() {
    Playlist.ShuffleMode shuffleMode = loadShuffleMode() ;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode() ;
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL ;
      }
    }
    return shuffleMode ;
  }

  /**
   * Enum.valueOf throws if the stored string is not a RepeatMode name.
   */
  private Playlist.RepeatMode loadRepeatMode () {
    SharedPreferences prefs = getPrefs () ;
    return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString ("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null ;
  }

  private Playlist.ShuffleMode loadShuffleMode () {
    SharedPreferences prefs = getPrefs () ;
    return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString ("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null ;
  }

  /**
   * getPreferences(0) is this activity's own private file; listIndex is written by saveListState.
   */
  private void restoreScrollPosition () {
    SharedPreferences prefs = getPreferences (0) ;
    if (prefs != null) {
      int listIndex = prefs.getInt ("listIndex", 0) ;
      if (layoutManager != null) {
        layoutManager.scrollToPosition (listIndex) ;
      }
    }
  }

  /**
   * Saves the first fully visible row, using 0 when none is fully visible and
   * findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1), plus the playlist's state and
   * current track. Called from onPause and before a refresh.
   */
  private void saveListState () {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition() ;
      if (listIndex == RecyclerView.NO_POSITION) listIndex = 0 ;
      SharedPreferences prefs = getPreferences (0) ;
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit() ;
        if (editor != null) {
          editor.putInt ("listIndex", listIndex) ;
          if (playlist != null) {
            AudioService.PlaybackState state = playlist.playbackState ;
            editor.putString ("playerState", state.name()) ;
            editor.putInt ("currentTrack", playlist.getCurrentIndex()) ;
          }
          editor.commit () ;
        }
      }
    }
  }

  /**
   * The test most playback UI depends on: true only when the service is known and its playlist is
   * the same as this screen's.
   */
  private boolean isPlayingPlaylist() {
    return (audioService != null && playlist != null) ? playlist.isSameAs(audioService.getPlaylist()) : false ;
  }

  private boolean canWriteSettings() {
    // Below API 23 there is no separate write-settings grant, so writing is treated as allowed.
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true ;
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE) ;
    // A missing manager counts as telephony, and only PHONE_TYPE_NONE rules it out.
    return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) ;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ;
  }

  /**
   * If the refresh item does not exist yet, the flag records the request so onCreateOptionsMenu
   * can start it; expanding the action view shows the spinner.
   */
  private void startRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem) ;
      refreshSpinnerActive = false ;
    } else {
      refreshSpinnerActive = true ;
    }
  }

  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem) ;
    refreshSpinnerActive = false ;
  }

  /**
   * The seek bar is looked up again on every call because onStop drops it. When the service is not
   * playing this playlist, the controls reset to "0:00", the no_track title and a disabled bar.
   * Otherwise the maximum becomes the duration, the title is replaced only if it is empty or
   * no_track, the progress loop is posted while playing, and user drags seek only within this
   * playlist.
   */
  private void updatePlaybackUi () {
    seekBar = (SeekBar) findViewById (R.id.seekbar) ;
    if (seekBar == null) return ;
    if (audioService == null || !isPlayingPlaylist()) {
      seekBar.setEnabled(false) ;
      seekBar.setProgress (0) ;
      updatePlayPauseButtons(false) ;
      setCurrentTimeText("0:00") ;
      setTotalTimeText("0:00") ;
      setTitleText(getString (R.string.no_track)) ;
      hideTitleBlink() ;
      RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
      if (adapter != null) {
        adapter.notifyDataSetChanged() ;
      }
      return ;
    }
    seekBar.setEnabled(true) ;
    if (audioService.hasTrack()) {
      seekBar.setMax (audioService.getDuration()) ;
      if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
        setTitleText(audioService.getTrackTitle()) ;
      }
      int position = audioService.getPosition() ;
      if (position != -1) {
        seekBar.setProgress (position) ;
        setCurrentTimeText (TimeFormatter.format (position)) ;
      } else {
        seekBar.setProgress (0) ;
        setCurrentTimeText ("0:00") ;
      }
      int duration = audioService.getDuration() ;
      if (duration != -1) {
        setTotalTimeText (TimeFormatter.format(duration)) ;
      } else {
        setTotalTimeText ("0:00") ;
      }      
      if (audioService.isPlaying()) {
        seekBar.postDelayed (progressRunnable, 1000) ;
      }
    } else {
      seekBar.setProgress(0) ;
    }
    seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener() {
      @Override
      public final void onProgressChanged (SeekBar touchedSeekBar, int position, boolean fromUser) {
        if (fromUser && audioService != null) {
          if (isPlayingPlaylist()) audioService.seekTo (position) ;
          setCurrentTimeText (TimeFormatter.format (position)) ;
        }
      }
      @Override
      public final void onStartTrackingTouch (SeekBar seekBar) {
      }
      @Override
      public final void onStopTrackingTouch (SeekBar seekBar) {
      }
    }) ;
    updatePlayPauseButtons(audioService.isPlaying()) ;
  }

  /**
   * Every service broadcast is ignored while the service plays another playlist, so this screen's
   * controls only follow its own tracks. State changes also refresh the rows so the current-track
   * marker follows.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive (Context context, Intent intent) {
      String action = intent.getAction() ;
      if (!isPlayingPlaylist()) return ;
      if ("com.selvario.kou.exo.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra ("com.selvario.kou.exo.extra.STATE") ;
        intent.getIntExtra ("com.selvario.kou.exo.extra.PLAYER_TYPE", 0) ;
        switch (AudioService.PlaybackState.valueOf (state)) {
          case Preparing :
            // Preparing shows the pause button early, so the user can stop a slow start.
            if (audioService != null) setTitleText(audioService.getTrackTitle());
            updatePlayPauseButtons(true);
            hideTitleBlink();
            if (seekBar != null) seekBar.setProgress(0) ;
            setCurrentTimeText("0:00");
            break;
          case Stopped :
            if (seekBar == null) seekBar = (SeekBar) findViewById (R.id.seekbar);
            if (seekBar != null) seekBar.setProgress(0) ;
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            hideTitleBlink();
            // Stopped clears a real track title but leaves the no_track text in place.
            if (statusText != null && !statusText.equals(getString (R.string.no_track))) {
              setTitleText("") ;
            }
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            hideTitleBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (titleBlinker != null) titleBlinker.start();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
        if (adapter != null) {
          adapter.notifyDataSetChanged() ;
        }
      } else if ("com.selvario.kou.exo.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra ("com.selvario.kou.exo.extra.SEEK_POSITION", 0) ;
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position)) ;
        }
      } else if ("com.selvario.kou.exo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String title = intent.getStringExtra ("com.selvario.kou.exo.extra.NOW_PLAYING_TEXT") ;
        // An empty text falls back to no_track, and a stopped service that is already showing a
        // title gets a blank title, as in the Stopped state case.
        if (title == null || title.length() == 0) {
          title = getString(R.string.no_track) ;
        } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
            && statusText != null && !statusText.equals(getString (R.string.no_track))) {
          title = "" ;
        }
        setTitleText(title);
      } else if ("com.selvario.kou.exo.broadcast.TRACK_CHANGED".equals(action)) {
        // nothing to do
      } else if ("com.selvario.kou.exo.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra ("com.selvario.kou.exo.extra.ERROR_MESSAGE") ;
        if (errorMessage != null) {
          setTitleText(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive (Context context, Intent intent) {
      String action = intent.getAction() ;
      if (!"com.selvario.kou.exo.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.selvario.kou.exo.SetRingtoneService.ERROR".equals(action) ;
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  // Hands the new playlist to the service, keeping the service's current track when it plays an equivalent playlist
  private void mergePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist() ;
      if (servicePlaylist != null) {
        // Once the service holds a playlist, the new one always gets the service's playback state
        // and is handed to the service, unless it is a different playlist, which returns early.
        Playlist.sync() ;
        if (!servicePlaylist.isEqualTo (playlist)) {
          if (!servicePlaylist.isSameAs (newPlaylist)) {
            return ;
          }
          // The current track is carried over. The service's current index is kept if its item
          // still matches the service's current item; otherwise the item is found in the new list,
          // first by identity and then by url. For example, if the service is at index 3 but the
          // playing item now sits at 5 in the reloaded list, the new list's index becomes 5.
          int index = servicePlaylist.getCurrentIndex() ;
          if (index == -1 || !AudioItem.isSameTrack (servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem() ;
            if (current != null) {
              index = newPlaylist.indexOf (current) ;
              if (index == -1) {
                index = newPlaylist.indexOfUrl (current.url) ;
              }
            } else {
              index = -1 ;
            }
          }
          if (newPlaylist.isValidIndex (index)) {
            newPlaylist.setCurrentIndex (index) ;
          }
        }
        newPlaylist.playbackState = audioService.getPlaybackState() ;
      }
      audioService.setPlaylist (newPlaylist) ;
      audioService.startIndex = 0 ;
    }
  }

  // Starts reconciling the cache with the playlist once the screen has both
  private void startCacheSync () {
    // Needs both the cache service and a playlist, which is why both the cache connection and
    // refreshPlaylistView call it; a running task is cancelled first, so only one sync is active.
    if (audioCacheService != null && playlist != null) {
      if (trackCacheTask != null) {
        trackCacheTask.cancel (true) ;
      }
      trackCacheTask = new TrackCacheTask () ;
      trackCacheTask.outerActivity = this ;
      trackCacheTask.execute () ;
    }
  }

  /**
   * Runs the cache reconciliation on a background thread and reads the activity's fields through
   * outerActivity, which must be set before execute.
   */
  final class TrackCacheTask extends AsyncTask<Void, Void, Boolean> {
    Audio624010           outerActivity;

    @Override
    protected final Boolean doInBackground (Void... voids) {
      Playlist playlist = outerActivity.playlist ;
      AudioService audioService = outerActivity.audioService ;
      boolean changed = false ;
      if (playlist != null && outerActivity.audioCacheService != null) {
        boolean cacheEnabled = CacheSettings.isCacheEnabled() ;
        boolean autoDownloadEnabled = CacheSettings.isDownloadAllowed() ;
        if (audioService != null) {
          boolean isPlayingPlaylist = playlist.isSameAs (audioService.getPlaylist()) ;
          // When the service plays another list, the empty item stands in as now playing, and no
          // row gets a playing status.
          AudioItem nowPlaying = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty() ;
          for (int i = 0, playlistSize = playlist.size(); i < playlistSize; ++i) {
            // Checked on every item, so the cancel(true) from onStop or a new sync stops the loop
            // quickly.
            if (isCancelled()) break ;
            AudioItem audioItem = playlist.getItem(i) ;
            if (audioItem == null) continue ;
            String uri = audioItem.url ;
            boolean isNowPlaying = audioItem.matches (nowPlaying) ;
            if (outerActivity.audioCacheService.hasItem(uri)) {
              CacheItem entry = outerActivity.audioCacheService.getCacheItem(uri) ;
              // A flagged download whose file is missing, or whose cache is turned off, loses the
              // flag.
              if (entry.downloaded) {
                boolean isDownloaded = cacheEnabled && outerActivity.audioCacheService != null && entry.fileName != null && entry.fileName.length() > 0 && new File(outerActivity.audioCacheService.getItemPath(entry.fileName)).exists() ;
                if (!isDownloaded) {
                  outerActivity.audioCacheService.setItemDownloaded(uri, false);
                  changed = true;
                }
              } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                boolean isDownloaded = cacheEnabled && outerActivity.audioCacheService != null && entry.fileName != null && entry.fileName.length() > 0 && new File(outerActivity.audioCacheService.getItemPath(entry.fileName)).exists() ;
                if (isDownloaded) {
                  outerActivity.audioCacheService.setItemDownloaded(uri, true);
                } else {
                  outerActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true ;
              }
              CacheItem.CacheState state = entry.state ;
              if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                  outerActivity.audioCacheService.downloadFile(audioItem.url);
                }
              } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                if (!isPlayingPlaylist || !isNowPlaying) {
                  outerActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED) ;
                  changed = true ;
                }
              }
            }
            // This runs outside the hasItem check, so the playing track gets a status even if the
            // cache had no entry for it.
            if (isPlayingPlaylist && isNowPlaying) {
              if (audioService.isPlaying()) {
                if (audioService.isStreaming()) {
                  outerActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING) ;
                } else {
                  outerActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING) ;
                }
                changed = true ;
              } else if (audioService.isPaused()) {
                outerActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED) ;
                changed = true ;
              }
            }
          }
        } else {
          // Without a service, only the file consistency checks run; queued downloads and playback
          // statuses wait for a sync that has a service.
          for (int i = 0, playlistSize = playlist.size() ; i < playlistSize ; ++i) {
            if (isCancelled()) break ;
            AudioItem audioItem = playlist.getItem(i) ;
            if (audioItem == null) continue ;

            String uri = audioItem.url ;

            if (outerActivity.audioCacheService.hasItem(uri)) {
              CacheItem entry = outerActivity.audioCacheService.getCacheItem(uri) ;
              if (entry.downloaded) {
                boolean isDownloaded = cacheEnabled && outerActivity.audioCacheService != null && entry.fileName != null && entry.fileName.length() > 0 && new File(outerActivity.audioCacheService.getItemPath(entry.fileName)).exists() ;
                if (!isDownloaded) {
                  outerActivity.audioCacheService.setItemDownloaded (uri, false) ;
                  changed = true ;
                }
              } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                boolean isDownloaded = cacheEnabled && outerActivity.audioCacheService != null && entry.fileName != null && entry.fileName.length() > 0 && new File(outerActivity.audioCacheService.getItemPath(entry.fileName)).exists() ;
                if (isDownloaded) {
                  outerActivity.audioCacheService.setItemDownloaded (uri, true) ;
                } else {
                  outerActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE)  ;
                }
                changed = true ;
              }
            }
          }
        }
      } else if (outerActivity.playlist != null) {
        AudioCacheService cacheService = outerActivity.audioCacheService ;
      }
      return changed ;
    }

    @Override
    protected final void onPostExecute (Boolean shouldUpdate) {
      if (!isCancelled() && shouldUpdate && outerActivity.recyclerView != null) {
        RecyclerView.Adapter adapter = outerActivity.recyclerView.getAdapter() ;
        if (adapter != null) {
          adapter.notifyDataSetChanged() ;
        }
      }
    }

    @Override
    protected final void onCancelled () {
    }

  }

  /**
   * The playlist goes through the manager's static current-playlist slot rather than the intent,
   * so it must be set before the SAVE intent is sent.
   */
  private void savePlaylist() {
    Intent intent = new Intent ("com.selvario.kou.exo.Audio624010.PlaylistManager.action.SAVE", null, this, Audio624010_PlaylistManager.class) ;
    intent.putExtra ("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME) ;
    Audio624010_PlaylistManager.setCurrentPlaylist (playlist) ;
    startService (intent) ;
  }

  /**
   * Stopping the blinker may leave the time view invisible, so visibility is restored explicitly.
   */
  private void hideTitleBlink() {
    if (titleBlinker != null && currentTimeView != null) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected boolean isDetailActivity() {
    return false ;
  }

  @Override
  protected void setContentView() {
    setContentView (R.layout.audio_main) ;
  }

  /**
   * Sets up the controls, listeners and list, restores the info-dialog and refresh state, and
   * reads the autoplay extra. Then it either asks the manager to load an expandable playlist,
   * waits for work already in progress, or builds a fixed playlist from the resource arrays and
   * shows it at once.
   */
  @Override
  public void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState) ;

    localBroadcastManager = LocalBroadcastManager.getInstance(this) ;

    setToolbarTitle (R.string.Audio624010_activity_title) ;

    ViewStub viewStub = (ViewStub) findViewById (R.id.music_controls) ;
    if (viewStub != null) {
      viewStub.setLayoutResource (R.layout.music_controls) ;
      // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of taking
      // one from the stub.
      viewStub.setInflatedId (-1) ;
      View inflated = viewStub.inflate();
      if (inflated == null) {
        viewStub.setVisibility(View.GONE);
      }
    }
    
    if (playButton == null) {
      playButton = (ImageButton) findViewById (R.id.play) ;
    }
    if (playButton != null) {
      playButton.setOnClickListener(this) ;
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById (R.id.pause) ;
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this) ;
    }

    ImageButton button = (ImageButton) findViewById (R.id.prev) ;
    if (button != null) {
      button.setOnClickListener(this) ;
    }
    button = (ImageButton) findViewById (R.id.next) ;
    if (button != null) {
      button.setOnClickListener(this) ;
    }
    button = (ImageButton) findViewById (R.id.indicator_shuffle) ;
    if (button != null) {
      button.setOnClickListener(this) ;
    }
    button = (ImageButton) findViewById (R.id.indicator_repeat) ;
    if (button != null) {
      button.setOnClickListener(this) ;
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (fallbackTitleResId == -1) {
      fallbackTitleResId = AppInfo.getAppNameResId(this) ;
    }

    boolean reload = false ;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean ("ShowingTrackInfo") ;
      // The keys here must match the ones written in onSaveInstanceState.
      lastFailedHtml = savedInstanceState.getString ("LastBad7Html") ;
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable ("GettingTrackInfo") ;

      // A lookup that was interrupted by rotation is rerun, and it also makes the playlist load
      // below use a maximum age of 0.
      if (pendingTrackItem != null) {
        reload = true ;
      }
      infoTitle = savedInstanceState.getString ("TrackInfoTitle") ;
      infoAlbum = savedInstanceState.getString ("TrackInfoAlbum") ;
      infoArtist = savedInstanceState.getString ("TrackInfoArtist") ;
      infoYear = savedInstanceState.getString ("TrackInfoYear") ;
      infoShoutcast = savedInstanceState.getString ("TrackInfoShoutcast") ;
      infoDescription = savedInstanceState.getString ("TrackInfoDescription") ;
      trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0) ;
      statusText = savedInstanceState.getString ("StatusText") ;
      if (statusText != null) setTitleText(statusText) ;
      refreshSpinnerActive = savedInstanceState.getBoolean ("StartProgressWhenActionReady") ;
      refreshNeeded = savedInstanceState.getBoolean ("NeedRefreshAction") ;
      playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable") ;
    }

    Intent intent = getIntent() ;
    if (intent != null) {
      pendingAutoPlayTrack = intent.getIntExtra ("AutoPlayTrack", -1) ;
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false ;
    // If the manager is already loading or expanding, no second request starts; its broadcasts
    // will update the list.
    if (!Audio624010_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable (this, R.array.Audio624010_track_types, R.array.Audio624010_track_files) ;
      if (playlistExpandable) {
        refreshNeeded = true ;
        // 1000 × 60 × 60 × 24 is 86,400,000 ms, accepting a saved playlist up to one day old;
        // restored dialog state passes 0 instead.
        long maxAge = (!reload && !showingTrackInfo) ? 1000L * 60L * 60L * 24L : 0L;
        requestPlaylistLoad (maxAge) ;
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this) ;
        expander.playlistKey = "Audio624010/playlist_1071550_841869_624010" ;
        expander = expander.withResources (this, R.array.Audio624010_track_files, R.array.Audio624010_track_titles, R.array.Audio624010_track_descriptions, R.array.Audio624010_track_types) ;
        expander.source = Playlist.PlaylistSource.AUTOMATIC ;
        expander.shuffleMode = getShuffleModeOrDefault() ;
        expander.repeatMode = getRepeatModeOrDefault() ;
        expander.activityClassName = this.getClass().getName() ;
        playlist = expander.build() ;
        refreshPlaylistView() ;
      }
    } else {
      // A fresh start while the manager is busy computes the flags itself; a restored start keeps
      // the saved ones.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable (this, R.array.Audio624010_track_types, R.array.Audio624010_track_files) ;
        refreshNeeded = playlistExpandable ;
      }
      if (Audio624010_PlaylistManager.isExpanding (this)) {
        startRefreshSpinner();
      }
    }

    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC) ;

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout)) ;
    Display display = ((WindowManager) (getSystemService (Context.WINDOW_SERVICE))).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    applyToolbarTheme(-1) ;
  }

  /**
   * Binds the playback and cache services, guarded by the bound and requested flags, and registers
   * the three local receivers. onStop releases each of these, so they are paired one for one.
   */
  @Override
  public void onStart() {
    super.onStart() ;
    playerType = PodcastPreferences.getPlayerType(this) ;
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true ;
      Intent bindIntent = new Intent ("com.selvario.kou.exo.audio.action.START", null, this, AudioService.class) ;
      bindIntent.putExtra ("com.selvario.kou.exo.extra.PLAYER_TYPE", 0) ;
      bindService (bindIntent, playbackConnection, Context.BIND_AUTO_CREATE) ;
    }
    if (!cacheServiceBound && !cacheBindRequested) {
      cacheBindRequested = true ;
      bindService (new Intent ("com.selvario.kou.exo.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE) ;
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter ("com.selvario.kou.exo.broadcast.STATE_CHANGED") ;
      filter.addAction ("com.selvario.kou.exo.broadcast.NOW_PLAYING_TEXT_CHANGED") ;
      filter.addAction ("com.selvario.kou.exo.broadcast.POSITION_CHANGED") ;
      filter.addAction ("com.selvario.kou.exo.broadcast.TRACK_CHANGED") ;
      filter.addAction ("com.selvario.kou.exo.broadcast.ERROR") ;
      filter.addCategory (Intent.CATEGORY_DEFAULT) ;
      audioServiceReceiver = new AudioServiceReceiver() ;
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter) ;
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter ("com.selvario.kou.exo.SetRingtoneService.RINGTONE_SET") ;
      filter.addAction ("com.selvario.kou.exo.SetRingtoneService.ERROR") ;
      filter.addCategory (Intent.CATEGORY_DEFAULT) ;
      setRingtoneReceiver = new SetRingtoneReceiver() ;
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver (setRingtoneReceiver, filter) ;
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter plManagerFilter = new IntentFilter ("com.selvario.kou.exo.Audio624010.PlaylistManager.broadcast.PLAYLIST_LOADED") ;
      plManagerFilter.addAction ("com.selvario.kou.exo.Audio624010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED") ;
      plManagerFilter.addAction ("com.selvario.kou.exo.Audio624010.PlaylistManager.broadcast.PLAYLIST_SAVED") ;
      plManagerFilter.addAction ("com.selvario.kou.exo.Audio624010.PlaylistManager.broadcast.PLAYLIST_EXPANDED") ;
      plManagerFilter.addAction ("com.selvario.kou.exo.Audio624010.PlaylistManager.broadcast.ERROR") ;
      plManagerFilter.addCategory (Intent.CATEGORY_DEFAULT) ;
      playlistManagerReceiver = new PlaylistManagerReceiver() ;
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver (playlistManagerReceiver, plManagerFilter) ;
      }
    }
    updatePlaybackUi() ;
  }

  /**
   * On return to the screen, an expandable playlist is expanded again if the manager's saved
   * status is EXPANDED, or reloaded with a one-day age limit if it is SAVED.
   */
  @Override
  protected void onRestart() {
    super.onRestart() ;
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Audio624010_PlaylistManager.loadStatus (this) ;
      if (PlaylistStatus.EXPANDED == status) {
        expandPlaylist();
      } else if (PlaylistStatus.SAVED == status) {
        requestPlaylistLoad(1000L * 60L * 60L * 24L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState (Bundle savedInstanceState) {
    super.onRestoreInstanceState (savedInstanceState) ;
  }

  @Override
  public void onResume() {
    super.onResume() ;
  }

  @Override
  public void onPause() {
    super.onPause();
    saveListState() ;
    retainingInstance = false ;
  }

  /**
   * Saves the playlist unless the manager is already saving or expanding, and cancels the cache
   * task. It unbinds whenever a bind was requested, even before the callback came, and unregisters
   * the receivers. The cached title view and seek bar are dropped so the next start looks them up
   * again.
   */
  @Override
  public void onStop () {
    super.onStop() ;
    if (playlistExpandable && !Audio624010_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist() ;
    }
    if (trackCacheTask != null) {
      trackCacheTask.cancel(true);
      trackCacheTask = null;
    }
    if (serviceBound || serviceBindRequested) {
      unbindService (playbackConnection);
      serviceBound = false ;
      serviceBindRequested = false ;
    }
    if (cacheServiceBound || cacheBindRequested) {
      unbindService (cacheConnection) ;
      cacheServiceBound = false ;
      cacheBindRequested = false ;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver) ;
      audioServiceReceiver = null ;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver) ;
      setRingtoneReceiver = null ;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null ;
    }
    titleView = null ;
    seekBar = null;
    if (titleBlinker != null) titleBlinker.stop();
    stopRefreshSpinner();
  }

  @Override
  public void onDestroy() {
    // The lookup task is cancelled so its result does not reach a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true) ;
      trackInfoTask = null ;
    }
    pendingTrackItem = null ;
    audioService = null ;
    super.onDestroy();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad() ;
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout)) ;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio624010_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed() ;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected boolean isParentReachable() {
    return parentResolver.isReachable (this, "material") ;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray (R.array.activity_000_classes) ;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false ;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true ;
  }

  /**
   * A background color of -1 leaves the controls' background as it is; the accent argument hides
   * the field of the same name and is passed on, with -1 again meaning "derive it".
   */
  @Override
  protected void onToolbarSwatchReady (int bgColor, int accentColor) {
    if (bgColor != -1) {
      toolbarColor = bgColor;
      LinearLayout musicControlsLayout = (LinearLayout) findViewById (R.id.music_controls) ;
      if (musicControlsLayout != null) {
        musicControlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(accentColor) ;
  }

  /**
   * Play hands this screen's playlist to the service and starts at its current index, or 0 without
   * a playlist. Previous and next go to the service only while it plays this playlist; otherwise
   * they just move the local current index and redraw the rows. Repeat cycles OFF, then ONE_TRACK,
   * then ALL_TRACKS, then OFF.
   */
  @Override
  public void onClick (View view) {
    if (view == null) return ;
    int id = view.getId() ;
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist (playlist) ;
        audioService.startIndex = 0 ;
        Intent serviceIntent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass()) ;
        serviceIntent.putExtra ("com.selvario.kou.exo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0) ;
        serviceIntent.putExtra ("com.selvario.kou.exo.extra.PLAYER_TYPE", 0) ;
        startService (serviceIntent) ;
        buildAnalyticsEventName() ;
        getActivityTitleForAnalytics() ;
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService (new Intent (audioService.getPauseAction(), null, this, audioService.getClass())) ;
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService (new Intent (audioService.getStopAction(), null, this, audioService.getClass())) ;
      }
    } else if (id == R.id.prev) {
      if (isPlayingPlaylist()) {
        startService (new Intent (audioService.getPrevAction(), null, this, audioService.getClass())) ;
      } else if (playlist != null) {
        playlist.previous() ;
        RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
        if (adapter != null) adapter.notifyDataSetChanged() ;
      } else {
        Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show() ;
      }
    } else if (id == R.id.next) {
      if (isPlayingPlaylist()) {
        startService (new Intent (audioService.getNextAction(), null, this, audioService.getClass())) ;
      } else if (playlist != null) {
        playlist.advance (Playlist.AdvanceReason.MANUAL) ;
        RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
        if (adapter != null) adapter.notifyDataSetChanged() ;
      } else {
        Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show() ;
      }
    } else if (id == R.id.indicator_shuffle) {
      if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode (Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on)) ;
      } else {
        setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off)) ;
      }
    } else if (id == R.id.indicator_repeat) {
      switch (getRepeatModeOrDefault()) {
        case OFF:
          setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song)) ;
          break ;
        case ONE_TRACK:
          setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs)) ;
          break ;
        case ALL_TRACKS:
          setRepeatMode (Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off)) ;
          break ;
        default:
          break ;
      }
    }
  }

  /**
   * Creates the managed dialogs. Cancelling the progress dialog cancels the lookup and clears the
   * pending item. Both closing paths of the info dialog clear showingTrackInfo, so a rotation does
   * not reopen it.
   */
  @Override
  protected Dialog onCreateDialog (int dialogId) {
    Dialog dialog = null ;
    switch (dialogId) {
      case DIALOG_GETTING_TRACK_INFO :
        ProgressDialog progressDialog = new ProgressDialog (this) ;
        progressDialog.setMessage(getString (R.string.getting_track_info)) ;
        progressDialog.setIndeterminate(true) ;
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel (DialogInterface dialog ) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true) ;
              trackInfoTask = null ;
              pendingTrackItem = null ;
              removeDialog (DIALOG_GETTING_TRACK_INFO) ;
            }
          }
        }) ;
        dialog = progressDialog ;
        break ;
      case DIALOG_TRACK_INFO :
        trackInfoView = LayoutInflater.from (this).inflate(R.layout.audio_track_info, null) ;
        Dialog dialogToShow = new android.support.v7.app.AlertDialog.Builder (this)
            .setTitle (R.string.track_info_dialog_title)
            .setView (trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick (DialogInterface dialog, int whichButton) {
                showingTrackInfo = false ;
              }
            })
            .setOnCancelListener (new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel (DialogInterface dialog) {
                showingTrackInfo = false ;
              }
            })
            .create () ;
        dialog = dialogToShow ;
        break ;
      default:
        dialog = super.onCreateDialog (dialogId) ;
        break ;
    }
    return dialog ;
  }

  /**
   * Runs on each showDialog. For the info dialog it fills the title and shows each of the artist,
   * album, year, stream and description sections only when its text is non-empty. For the progress
   * dialog it starts the lookup: metadata for live streams, asset info for bundled assets, and
   * artwork for other urls.
   */
  @Override
  protected void onPrepareDialog (int dialogId, Dialog dialog) {
    super.onPrepareDialog (dialogId, dialog) ;
    switch (dialogId) {
      case DIALOG_TRACK_INFO :
        if (this.showingTrackInfo && trackInfoView != null) {
          TextView title = (TextView) trackInfoView.findViewById (R.id.title_text) ;
          if (title != null) title.setText (infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title)) ;

          View header = trackInfoView.findViewById  (R.id.artist_heading) ;
          View divider = trackInfoView.findViewById (R.id.artist_line) ;
          TextView text = (TextView) trackInfoView.findViewById (R.id.artist_text) ;
          if (infoArtist != null && infoArtist.length() > 0) {
            if (header != null) header.setVisibility (View.VISIBLE) ;
            if (divider != null) divider.setVisibility (View.VISIBLE) ;
            if (text != null) {
              text.setText (infoArtist) ;
              text.setVisibility (View.VISIBLE) ;
            }
          } else {
            if (header != null) header.setVisibility (View.GONE) ;
            if (divider != null) divider.setVisibility (View.GONE) ;
            if (text != null) text.setVisibility (View.GONE) ;
          }

          header = trackInfoView.findViewById (R.id.album_heading) ;
          divider = trackInfoView.findViewById (R.id.album_line) ;
          text = (TextView) trackInfoView.findViewById (R.id.album_text) ;
          if (infoAlbum != null && infoAlbum.length() > 0) {
            if (header != null) header.setVisibility (View.VISIBLE) ;
            if (divider != null) divider.setVisibility (View.VISIBLE) ;
            if (text != null) {
              text.setText (infoAlbum) ;
              text.setVisibility (View.VISIBLE) ;
            }
          } else {
            if (header != null) header.setVisibility (View.GONE) ;
            if (divider != null) divider.setVisibility (View.GONE) ;
            if (text != null) text.setVisibility (View.GONE) ;
          }

          header = trackInfoView.findViewById (R.id.year_heading) ;
          divider = trackInfoView.findViewById (R.id.year_line) ;
          text = (TextView) trackInfoView.findViewById (R.id.year_text) ;
          if (infoYear != null && infoYear.length() >0) {
            if (header != null) header.setVisibility (View.VISIBLE) ;
            if (divider != null) divider.setVisibility (View.VISIBLE) ;
            if (text != null) {
              text.setText (infoYear) ;
              text.setVisibility (View.VISIBLE) ;
            }
          } else {
            if (header != null) header.setVisibility (View.GONE) ;
            if (divider != null) divider.setVisibility (View.GONE) ;
            if (text != null) text.setVisibility (View.GONE) ;
          }

          header = trackInfoView.findViewById (R.id.shoutcast_heading) ;
          divider = trackInfoView.findViewById (R.id.shoutcast_line) ;
          text = (TextView) trackInfoView.findViewById (R.id.shoutcast_text) ;
          if (infoShoutcast != null && infoShoutcast.length() > 0) {
            if (header != null) header.setVisibility (View.VISIBLE) ;
            if (divider != null) divider.setVisibility (View.VISIBLE) ;
            if (text != null) {
              text.setText (infoShoutcast) ;
              text.setVisibility (View.VISIBLE) ;
            }
          } else {
            if (header != null) header.setVisibility (View.GONE) ;
            if (divider != null) divider.setVisibility (View.GONE) ;
            if (text != null) text.setVisibility (View.GONE) ;
          }

          header = trackInfoView.findViewById (R.id.description_heading) ;
          divider = trackInfoView.findViewById (R.id.description_line) ;
          text = (TextView) trackInfoView.findViewById (R.id.description_text) ;
          if (infoDescription != null && infoDescription.length() > 0) {
            if (header != null) header.setVisibility (View.VISIBLE) ;
            if (divider != null) divider.setVisibility (View.VISIBLE) ;
            if (text != null) {
              text.setText (infoDescription) ;
              text.setVisibility (View.VISIBLE) ;

              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById (R.id.scrollview);
              if (scrollView != null) {
                scrollView.post (new Runnable() {
                  @Override
                  public final void run() {
                    // The scroll is posted so it runs after layout, when the description's height
                    // is known.
                    scrollView.scrollTo (0, trackInfoScrollY);
                  }
                }) ;
              }            
            }
          } else {
            if (header != null) header.setVisibility (View.GONE) ;
            if (divider != null) divider.setVisibility (View.GONE) ;
            if (text != null) text.setVisibility (View.GONE) ;
          }
        }
        break ;
      case DIALOG_GETTING_TRACK_INFO :
        final AudioItem trackItem = pendingTrackItem ;
        if (trackItem != null) {
          if (trackItem.source.isLive()) {
            // A live url that failed before skips the network and shows the empty result, which
            // leaves the stream section blank.
            if (isNewFailedHtml(trackItem.url)) {
              pendingTrackItem = trackItem ;
              MetadataLoadTask.Listener listener = new MetadataLoadTask.Listener() {
                @Override
                public final void onResult (LoadResult loadResult) {
                  showTrackInfo(trackItem, loadResult) ;
                }
              }  ;
              trackInfoTask = new MetadataFetchTask (listener) ;
              trackInfoTask.execute (new String[]{trackItem.url}) ;
            } else {
              showTrackInfo(trackItem, LoadResult.empty()) ;
            }
          } else {
            pendingTrackItem = trackItem ;
            MetadataLoadTask.Listener listener = new MetadataLoadTask.Listener() {
              @Override
              public final void onResult (LoadResult loadResult) {
                showTrackInfo(trackItem, loadResult) ;
              }
            } ;
            if (trackItem.isAsset()) {
              AssetInfoTask task = new AssetInfoTask (listener) ;
              trackInfoTask = task;
              try {
                String uri = trackItem.url ;
                String folder = playlist != null ? playlist.folder : null ;
                // For example, folder "tracks" and url "a.mp3" open "tracks/a.mp3"; a null or
                // empty folder opens "a.mp3".
                String filename = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri ;
                task.execute(getAssets().openFd(filename)) ;
              } catch (IOException e) {
                e.printStackTrace();

                // If the asset cannot be opened, the request is cleared and the info dialog still
                // opens with only the item's own title and description.
                trackInfoTask = null;
                pendingTrackItem = null;
                if (mainHandler != null) {
                  mainHandler.post(new Runnable() {
                    @Override
                    public final void run () {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                      infoTitle = trackItem.title;
                      infoDescription = trackItem.description;
                      infoShoutcast = infoArtist = infoAlbum = infoYear = "";
                      showingTrackInfo = true;
                      showDialog(DIALOG_TRACK_INFO);
                    }
                  });
                }
              }
            } else {
              ArtworkLoadTask task = new ArtworkLoadTask (listener) ;
              trackInfoTask = task ;
              task.execute (trackItem.url) ;
            }
          }
        } else {
          // With no pending item there is nothing to look up, so the progress dialog is removed
          // and an error toast shows.
          if (mainHandler != null) {
            mainHandler.post(new Runnable() {
              @Override
              public final void run () {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                Toast.makeText (Audio624010.this, Audio624010.this.getString (R.string.error_unable_to_obtain_track_info), Toast.LENGTH_LONG).show();
              }
            });
          }
        }
        break ;
    }
  }

  /**
   * Checks the submenu entries that match the current shuffle and repeat modes; any unmatched
   * repeat mode falls back to the "off" entry.
   */
  @Override
  public boolean onPrepareOptionsMenu (Menu menu) {
    MenuItem subMenuItem = menu.findItem (R.id.shuffle_mode) ;
    if (subMenuItem != null) {
      SubMenu subMenu = subMenuItem.getSubMenu() ;
      if (subMenu != null) {
        boolean isSequential = getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL ;
        subMenuItem = subMenu.findItem (isSequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on) ;
        if (subMenuItem != null) subMenuItem.setChecked(true) ;
      }
    }
    subMenuItem = menu.findItem (R.id.repeat_mode) ;
    if (subMenuItem != null) {
      SubMenu subMenu = subMenuItem.getSubMenu() ;
      if (subMenu != null) {
        int id = R.id.repeat_mode_off ;
        Playlist.RepeatMode repeatMode = getRepeatModeOrDefault() ;
        switch (repeatMode) {
          case OFF:
            id = R.id.repeat_mode_off ;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }
        subMenuItem = subMenu.findItem(id) ;
        if (subMenuItem != null) subMenuItem.setChecked(true) ;
      }
    }
    return super.onPrepareOptionsMenu(menu) ;
  }

  /**
   * The share item is shown as an action when enabled. The refresh item is kept only when
   * refreshNeeded is set, and it is remembered so a spinner request made before the menu existed
   * can start now.
   */
  @Override
  public boolean onCreateOptionsMenu (Menu menu) {
    MenuInflater inflater = getMenuInflater() ;
    inflater.inflate(R.menu.audio_list_options_menu, menu) ;
    if (shareActionEnabled) {
      MenuItem share = menu.findItem (R.id.share) ;
      if (share != null) {
        share.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS) ;
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS) ;
          share.setIcon (R.drawable.ic_share_black_24dp) ;
        }
      }
    } else {
      menu.removeItem (R.id.share);
    }
    if (refreshNeeded) {
      MenuItem refreshMenu = menu.findItem (R.id.refresh) ;
      refreshMenuItem = refreshMenu ;
      if (refreshSpinnerActive) startRefreshSpinner() ;
    } else {
      refreshMenuItem = null ;
      menu.removeItem (R.id.refresh) ;
    }
    return (super.onCreateOptionsMenu(inflater, menu, false)) ;
  }

  /**
   * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) and the
   * item id carries the track index, which onContextItemSelected decodes. The ringtone entry
   * appears only on devices with telephony.
   */
  @Override
  public final void onCreateTrackContextMenu (ContextMenu menu, int elementIndex) {
    if (playlist != null && playlist.isValidIndex(elementIndex)) {
      AudioItem item = playlist.getItem(elementIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, elementIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title) ;
      }
      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(1, elementIndex, 0, R.string.audio_context_menu_ringtone) ;
      }
      if (notificationMenuEnabled) {
        menu.add(2, elementIndex, 0, R.string.audio_context_menu_notification_sound) ;
      }
      if (alarmMenuEnabled) {
        menu.add(3, elementIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, elementIndex, 0, R.string.audio_context_menu_share) ;
      }
    }
  }

  /**
   * Share text is chosen in this order: the service's track title plus its url for remote items,
   * then the playlist's current item, then the app name. The shuffle cases leave handled false, so
   * the superclass also sees them.
   */
  @Override
  public boolean onOptionsItemSelected (MenuItem item) {
    boolean handled = false ;
    switch (item.getItemId()) {
      case R.id.share:
        String listeningTo = "" ;
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getTrackTitle() ;
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            listeningTo = getString (R.string.listening_to, title) ;
          }
          AudioItem currentItem = audioService.getCurrentItem() ;
          if (currentItem != null && currentItem.isRemote()) {
            if (listeningTo.length() > 0) {
              listeningTo += " " ;
            }
            listeningTo += currentItem.url ;
          }
        } else if (playlist != null) {
          int currentIndex = playlist.getCurrentIndex() ;
          if (currentIndex != -1) {
            AudioItem currentItem = playlist.getCurrentItem() ;
            listeningTo = buildListeningText(currentItem) ;
          }
        }
        if (listeningTo.length() == 0) {
          listeningTo = getString (R.string.listening_to, AppInfo.getAppName (this, fallbackTitleResId)) ;
        }
        Intent shareIntent = new Intent (Intent.ACTION_SEND);
        shareIntent.setType ("text/plain");
        shareIntent.putExtra (Intent.EXTRA_TEXT, listeningTo) ;
        startActivity (shareIntent) ;
        handled = true ;
        break ;
      case R.id.goto_current_track:
        Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show() ;
        handled = true ;
        break ;
      case R.id.refresh:
        saveListState () ;
        expandPlaylist () ;
        buildAnalyticsEventName() ;
        getActivityTitleForAnalytics() ;
        handled = true ;
        break ;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null) ;
        break ;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null) ;
        break ;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          handled = true ;
          setRepeatMode (Playlist.RepeatMode.OFF, null) ;
        }
        break ;
      case R.id.repeat_mode_single :
        if (playlist != null) {
          handled = true ;
          setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null) ;
        }
        break ;
      case R.id.repeat_mode_all :
        if (playlist != null) {
          handled = true ;
          setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null) ;
        }
        break ;
      case R.id.stop:
        handled = true ;
        if (audioService != null) {
          Intent serviceIntent = new Intent (audioService.getStopAction(), null, this, audioService.getClass()) ;
          startService (serviceIntent) ;
        }
        break;
      default :
        break ;
    }
    return (handled || super.onOptionsItemSelected (item)) ;
  }

  /**
   * The group id chooses the action and the item id is the track index. Ringtone-type actions
   * first pass the write-settings check and then the storage check. The download, pause, stop and
   * reset actions apply only under their own conditions, and some of them fire an analytics event
   * at the end.
   */
  @Override
  public boolean onContextItemSelected (MenuItem item) {
    int itemId = item.getItemId() ;
    if (itemId != -1) {
      boolean logEvent = false ;
      switch (item.getGroupId()) {
        case 1 :
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              ensureStorageAccess(1, itemId);
            } else {
              requestWriteSettingsPermission(1, itemId) ;
            }
          }
          break;
        case 2 :
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              ensureStorageAccess(2, itemId);
            } else {
              requestWriteSettingsPermission(2, itemId);
            }
          }
          break;
        case 3 :
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              ensureStorageAccess(3, itemId);
            } else {
              requestWriteSettingsPermission(3, itemId);
            }
          }
          break;
        case 4 :
          if (shareMenuEnabled) {
            Intent intent = null ;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null) {
                String listeningTo = buildListeningText (audioItem) ;
                if (listeningTo.length() == 0) {
                  listeningTo = getString (R.string.listening_to, AppInfo.getAppName (this, fallbackTitleResId)) ;
                }
                intent = new Intent (Intent.ACTION_SEND);
                intent.setType ("text/plain");
                intent.putExtra (Intent.EXTRA_TEXT, listeningTo) ;
              } else {
                Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity (intent) ;
            }
          }
          break;
        case 6 :
          if (playlist != null) {
            AudioItem trackInfoItem = playlist.getItem(itemId) ;
            if (trackInfoItem != null) {
              pendingTrackItem = trackInfoItem ;
              showDialog (DIALOG_GETTING_TRACK_INFO) ;
            }
          }
          break ;
        case 11 :
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                // Each PendingIntent gets its own request code, so these two are not treated as
                // matching intents and do not replace each other. The play intent carries the
                // track index, playlist id, manager prefix, title and a nested load intent, so the
                // download can start playback later.
                int requestCode = IdGenerator.next();
                Playlist playlist = this.playlist ;
                String trackTitle = audioItem.title ;
                Intent intent = new Intent ("com.selvario.kou.exo.audio.action.PLAY", null, this, AudioService.class) ;
                intent.putExtra ("com.selvario.kou.exo.extra.TRACK_INDEX", itemId) ;
                intent.putExtra ("com.selvario.kou.exo.extra.PLAYER_TYPE", 0) ;
                if (playlist != null) {
                  intent.putExtra ("com.selvario.kou.exo.extra.PLAYLIST_ID", playlist.id) ;
                }
                intent.putExtra ("com.selvario.kou.exo.extra.PLAYLIST_MANAGER_PREFIX", Audio624010_PlaylistManager.getPrefix()) ;
                if (trackTitle != null && !trackTitle.isEmpty()) {
                  intent.putExtra ("com.selvario.kou.exo.extra.TITLE", trackTitle) ;
                }
                Intent playlistLoadIntent = Audio624010_PlaylistManager.createLoadIntent (this, PLAYLIST_FILENAME) ;
                int requestCodeTwo = IdGenerator.next () ;
                PendingIntent pendingIntentTwo = PendingIntent.getService (this, requestCodeTwo, playlistLoadIntent, 0) ;
                intent.putExtra ("com.selvario.kou.exo.extra.PLAYLIST_LOAD_INTENT", pendingIntentTwo) ;
                PendingIntent pendingIntent = PendingIntent.getService (this, requestCode, intent, 0) ;
                if (pendingIntent != null) {
                  logEvent = true ;
                  if (audioCacheService != null) {
                    audioCacheService.startDownload (audioItem.url, false, true, pendingIntent) ;
                    // This break leaves the switch with logEvent already true, skipping the intent
                    // fallback used when the cache service is not bound.
                    break ;
                  }
                  Intent startCacheService = new Intent ("com.selvario.kou.exo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class) ;
                  startCacheService.putExtra ("com.selvario.kou.exo.extra.FROM_URI", audioItem.url) ;
                  startCacheService.putExtra ("com.selvario.kou.exo.extra.AUTOPLAY", true) ;
                  startCacheService.putExtra ("com.selvario.kou.exo.extra.AUTOPLAY_INTENT", pendingIntent) ;
                  startService (startCacheService) ;
                } else {
                  Toast.makeText (this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
              }
            }
          }
          break ;
        case 12 :
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId) ;
            if (audioItem != null) {
              if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                if (audioCacheService != null) {
                  audioCacheService.downloadFile(audioItem.url) ;
                } else {
                  Intent intent = new Intent ("com.selvario.kou.exo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class) ;
                  intent.putExtra ("com.selvario.kou.exo.extra.FROM_URI", audioItem.url) ;
                  intent.putExtra ("com.selvario.kou.exo.extra.AUTOPLAY", false) ;
                  startService (intent) ;
                }
              }
            }
          }
          break ;
        case 13 :
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(itemId) ;
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.url) ;
            }
          }
          break ;
        case 14 :
        case 15 :
          playTrack (itemId) ;
          logEvent = true ;
          break ;
        case 16 :
          // Pause, and stop below, act only when the service plays this playlist and the chosen
          // row is its current track.
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
            audioService.startIndex = 0 ;
            audioService.setAutoResume (false) ;
            Intent serviceIntent = new Intent (audioService.getPauseAction(), null, this, audioService.getClass()) ;
            startService (serviceIntent) ;
          }
          break ;
        case 17 :
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
            audioService.startIndex = 0 ;
            audioService.setAutoResume (false) ;
            Intent serviceIntent = new Intent (audioService.getStopAction(), null, this, audioService.getClass()) ;
            startService (serviceIntent) ;
          }
          break ;
        case 18 :
          if (audioService != null && playlist != null) {
            // A match also rewinds the track; in either case the cached size is reset to 0 when
            // the cache service is there, and only then are the rows redrawn.
            boolean matches = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId) ;
            if (matches) {
              audioService.startIndex = 0 ;
              audioService.setAutoResume(false) ;
              audioService.seekTo(0) ;
            }
            if (matches) {
              if (audioCacheService != null) {
                audioCacheService.setItemSize(playlist.getItemUri(itemId), 0) ;
              }
            } else {
              if (audioCacheService != null) {
                audioCacheService.setItemSize(playlist.getItemUri(itemId), 0) ;
                matches = true ;
              }
            }
            if (matches) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
              if (adapter != null) adapter.notifyDataSetChanged() ;
            }
          }
          break ;
        case 19 :
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId) ;
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteFile (audioItem.url) ;
                break ;
              }
              Intent intent = new Intent ("com.selvario.kou.exo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class) ;
              intent.putExtra ("com.selvario.kou.exo.extra.FROM_URI", audioItem.url) ;
              startService (intent) ;
            }
          }
          break ;
        default :
          return super.onContextItemSelected (item) ;
      }
      if (logEvent) {
        buildAnalyticsEventName() ;
        getActivityTitleForAnalytics() ;
      }
    } else {
      return super.onContextItemSelected (item) ;
    }
    return true ;
  }

  /**
   * The request codes are the ringtone action codes from ensureStorageAccess. The pending index is
   * used only if the grant succeeded, and the pending state is always cleared afterward.
   */
  @Override
  public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem (pendingTrackIndex, RingtoneManager.TYPE_RINGTONE) ;
        }
        break;
      case 2 :
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem (pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION) ;
        }
        break;
      case 3 :
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem (pendingTrackIndex, RingtoneManager.TYPE_ALARM) ;
        }
        break;
      default:
        super.onRequestPermissionsResult (requestCode, permissions, grantResults) ;
        break ;
    }
    pendingPermissionCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public void onActivityResult (int code, int resultCode, Intent data) {
    // Request 50 comes back from the write-settings page. Without the grant the request is
    // dropped; with it the storage step continues, using the saved code and index.
    if (code == 50) {
      if (!canWriteSettings()) {
        pendingPermissionCode = -1 ;
        pendingTrackIndex = -1 ;
      } else if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
        ensureStorageAccess(pendingPermissionCode, pendingTrackIndex) ;
      }
    }
    super.onActivityResult (code, resultCode, data) ;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance () {
    // Marks a configuration change in progress; onPause resets the flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance() ;
  }

  @Override
  public void onSaveInstanceState (Bundle savedInstanceState) {
    super.onSaveInstanceState (savedInstanceState) ;
    if (pendingTrackItem != null) {
      savedInstanceState.putParcelable ("GettingTrackInfo", pendingTrackItem) ;
    }
    savedInstanceState.putString ("LastBad7Html", lastFailedHtml) ;
    savedInstanceState.putBoolean ("ShowingTrackInfo", showingTrackInfo) ;
    // The live scroll offset is read from the open dialog, so the restored dialog returns to the
    // same place.
    if (this.showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById (R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString ("TrackInfoTitle", infoTitle) ;
    savedInstanceState.putString ("TrackInfoAlbum", infoAlbum) ;
    savedInstanceState.putString ("TrackInfoArtist", infoArtist) ;
    savedInstanceState.putString ("TrackInfoYear", infoYear) ;
    savedInstanceState.putString ("TrackInfoShoutcast", infoShoutcast) ;
    savedInstanceState.putString ("TrackInfoDescription", infoDescription) ;
    savedInstanceState.putBoolean ("StartProgressWhenActionReady", refreshSpinnerActive) ;
    savedInstanceState.putBoolean ("NeedRefreshAction", refreshNeeded) ;
    savedInstanceState.putBoolean ("PlaylistIsExpandable", playlistExpandable) ;
    savedInstanceState.putString ("StatusText", statusText) ;
  }

}
