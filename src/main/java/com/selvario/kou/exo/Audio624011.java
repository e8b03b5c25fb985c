/*
 * Drives an audio playlist screen: it gets a playlist, binds to a playback service and a cache
 * service, and keeps the seek bar, time labels, title and play/pause buttons in step with what the
 * playback service reports. onStart binds both services and registers three local broadcast
 * receivers, and onStop undoes that. Playlist loads and expansions go through a separate manager
 * service and come back as broadcasts, which swap in the new playlist, hand it to the playback
 * service and refresh the list adapter. Shuffle and repeat choices are stored in shared
 * preferences, and getShuffleMode and getRepeatMode read them back before any other source.
 * Context menu entries and two managed dialogs cover setting tones, sharing, track info lookups
 * and cache downloads.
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
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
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

import com.selvario.kou.exo.AudioService.PlaybackState;
import com.selvario.kou.exo.CacheItem.CacheState;
import com.selvario.kou.exo.Playlist.AdvanceReason;
import com.selvario.kou.exo.Playlist.PlaylistSource;
import com.selvario.kou.exo.Playlist.RepeatMode;
import com.selvario.kou.exo.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener for the transport buttons and the shuffle and repeat indicators,
 * which onCreate wires to this object, and the adapter's track click and context menu callbacks,
 * which refreshAdapter passes in when it builds the PlaylistAdapter.
 */
public class Audio624011 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {

  private static boolean enabledFlag = true;
  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen can be reached,
   * using the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Taken from the binder in playerConnection and set back to null only in onDestroy, so it keeps
   * its value after onStop unbinds.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Reconciliation task started by startCacheSync; onStop cancels it, and each new start cancels
   * the previous one.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Root view of the track info dialog, inflated in onCreateDialog and searched by onPrepareDialog
   * and onSaveInstanceState.
   */
  private View trackInfoView;
  /**
   * Text for the track info dialog: showTrackInfo fills these, onPrepareDialog shows each
   * non-empty one in its own section, and onSaveInstanceState and onCreate carry them across
   * recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being loaded for dialog 3; saved as "GettingTrackInfo" so a recreated
   * screen can restart the lookup, and cleared once a result arrives or the progress dialog is
   * cancelled.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Running metadata task, if any; cancelled from the progress dialog's cancel listener and from
   * onDestroy.
   */
  MetadataLoadTask pendingTask;
  /**
   * Url of the last live stream whose lookup gave a null result; isNewHtml compares against it so
   * that url is not fetched again, and it is kept across recreation.
   */
  volatile String lastBadHtml;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 until onCreate resolves the app name resource; share text falls back to that name when
   * there is nothing else to say.
   */
  int defaultListeningTextRes = -1;
  /**
   * A tone request kept while a permission dialog, the system permission prompt or the write
   * settings screen is open: type 1, 2 or 3 and the track index, or -1 for none.
   */
  private int pendingStorageRequestType = -1;
  private int pendingStorageRequestTrack = -1;
  /**
   * Replaced in onStart with the value from PodcastPreferences.
   */
  private PlayerType playlistMode = PlayerType.STREAM;
  /**
   * Created lazily by showToast, which then sets new text on the same Toast for each message.
   */
  private Toast toast = null;
  /**
   * Both are recomputed by applyToolbarColors: the accent tints the transport controls and an
   * active shuffle or repeat indicator, the dim colour tints an indicator whose mode is off.
   */
  private int accentColor = 0xDFFFFFFF;
  private int dimColor = 0xDFFFFFFF;
  /**
   * serviceBound is set in onServiceConnected and cleared on disconnect or unbind; playTrack binds
   * again whenever it is false.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * All start true; onCreateTrackContextMenu and onContextItemSelected check the first four,
   * onCreateOptionsMenu the last.
   */
  private boolean showRingtoneMenu = true;
  private boolean showNotificationMenu = true;
  private boolean showAlarmMenu = true;
  private boolean showShareMenu = true;
  private boolean showShareAction = true;
  /**
   * True while the track info dialog should be open; OK or cancel clears it, and onPrepareDialog
   * fills the dialog only when it is set.
   */
  boolean showingTrackInfo;
  /**
   * Blink phase for progressAnimator's runnable, flipped on every tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created on the thread that builds the activity; showTrackInfo and onPrepareDialog post their
   * dialog changes through it.
   */
  private final Handler handler = new Handler();
  private Playlist playlist;
  private AudioCacheApi audioCacheConnectionTask;
  /**
   * Display rotation read in onCreate.
   */
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; played once, by
   * refreshAdapter or on service connection, then reset.
   */
  private int autoPlayTrack = -1;
  private AudioCacheService audioCacheService;
  /**
   * Same pairing as serviceBound and bindRequested, for the cache service.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;
  /**
   * On connection: give the service this playlist or adopt the service's copy, refresh the
   * controls, and run any autoplay that was waiting for the service.
   */
  private ServiceConnection playerConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
          ServiceBinder sb = (ServiceBinder) service;
          audioService = (AudioService) sb.serviceRef.get();
          serviceBound = true;
          // Runs first so the seek bar and title reflect the service before the playlist hand-over
          // below.
          updateSeekBarAndTitle();
          // A service already paused on this playlist restarts the blinking time label, so the
          // paused time blinks as soon as the screen reconnects.
          if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
              if (progressAnimator != null) {
                progressAnimator.start();
              }
            }
          }
          // Three outcomes: a service with no tracks gets this playlist; a service on the same
          // playlist keeps its own instance, which this screen and its adapter then share so
          // current index and state agree; a service on another playlist is left alone.
          if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
              audioService.setPlaylist(playlist);
              audioService.startIndex = 0;
              audioService.setAutoResume(false);
            } else if (playlist.isSameAs(servicePlaylist)) {
              playlist = servicePlaylist;
              audioService.startIndex = 0;
              audioService.setAutoResume(false);
              PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(servicePlaylist);
              }
            }
            // An explicit track from the launch intent wins over the pending start from track 0;
            // each is consumed here so a later reconnect does not replay it.
            if (autoPlayTrack >= 0) {
              playTrack(autoPlayTrack);
              autoPlayTrack = -1;
              autoPlayPending = false;
            } else if (autoPlayPending) {
              playTrack(0);
              autoPlayPending = false;
            }
          }
          // Refreshed after the hand-over because getShuffleMode and getRepeatMode can fall back
          // to the service.
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
          serviceBound = false;
        }
      };
  /**
   * Once bound: selects the cache file, passes this screen's own cache file name to
   * mergeAndDelete, then starts a cache sync, which needs both this service and a playlist.
   */
  private ServiceConnection cacheConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
          ServiceBinder sb = (ServiceBinder) service;
          audioCacheService = (AudioCacheService) sb.serviceRef.get();
          cacheBound = true;
          audioCacheService.selectFile("audio_cache.dat");
          audioCacheService.mergeAndDelete("Audio624011_cache.dat");
          startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
          cacheBound = false;
          // Drops the connection task along with the bound flag; audioCacheService itself keeps
          // its last value.
          audioCacheConnectionTask = null;
        }
      };
  // Blinks the current time while playback is paused
  private BlinkController progressAnimator =
      new BlinkController(
          new Runnable() {
            // Alternates the label between VISIBLE (0) and INVISIBLE (4); INVISIBLE keeps the
            // label's space, so the controls row does not shift while it blinks.
            @Override
            public final void run() {
              if (currentTimeView != null) {
                int i;
                TextView textView = currentTimeView;
                if (blinkVisible) {
                  i = 0;
                } else {
                  i = 4;
                }
                textView.setVisibility(i);
                blinkVisible = !blinkVisible;
              }
            }
          });
  private boolean autoPlayPending;
  /**
   * Polls the service once a second while it plays: each run reads the position, updates bar and
   * label, and reposts itself only if the service is still playing, so a pause or stop ends the
   * loop.
   */
  private Runnable progressUpdater =
      new Runnable() {
        @Override
        public final void run() {
          int position;
          if (audioService != null && seekBar != null) {
            position = audioService.getPosition();
            // -1 means the service has no position; the bar is given that value as is and the
            // label shows 0:00.
            if (position != -1) {
              seekBar.setProgress(position);
              setCurrentTimeText(TimeFormatter.format(position));
            } else {
              seekBar.setProgress(position);
              setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
              seekBar.postDelayed(progressUpdater, 1000L);
            }
          }
        }
      };
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingInstance;
  /**
   * Whether the track arrays describe a playlist that the manager service must load or expand; it
   * picks the manager path over building in place in onCreate, and enables saving in onStop and
   * reloading in onRestart.
   */
  private boolean playlistIsExpandable;
  private int toolbarSwatchColor;
  /**
   * Refresh action whose expanded action view marks a load or expansion in progress; null when the
   * menu is not built or the refresh entry was removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a request to show refresh progress made before the menu existed; onCreateOptionsMenu
   * honours it.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh entry in the options menu; set for expandable playlists and saved across
   * recreation.
   */
  private boolean needRefreshAction;
  /**
   * Scroll offset of the track info text, saved before recreation and reapplied when the dialog is
   * prepared; showTrackInfo resets it to 0 for a new track.
   */
  int trackInfoScrollY;
  /**
   * Last text given to setTrackTitle, kept even while the view is missing; compared with the
   * no_track string to decide whether a title may be replaced or blanked.
   */
  private String statusText;

  // Builds the "listening to" text from the title, details and, for remote items, the address
  private String getListeningToText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Details follow the title in parentheses, comma separated, in artist, album, year order
        // with missing parts skipped. Example: title "Song", artist "Band", no album, year "1999"
        // gives "Song (Band, 1999)".
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasAlbum) {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasYear) {
            details = details + year;
          }
          title = details + ")";
        }
        // Remote items also get their url appended after a space.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.url : title;
      } else {
        String path = item.url;
        if (path != null && path.length() > 0) {
          text = item.url;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * True for a non-null url that differs from the last failed lookup. Example: after a stream's
   * lookup returned null, the same url gives false and onPrepareDialog skips the fetch.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  // True when the cache service has the file stored on disk
  private boolean isCachedFilePresent(String fileName) {
    return audioCacheService != null
        && fileName != null
        && fileName.length() > 0
        && new File(audioCacheService.getItemPath(fileName)).exists();
  }

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Turns a RingtoneManager type into the label used in the error toasts of setAsRingtone.
   */
  private String getTypeName(int ringtoneType) {
    int resId;
    // Only the ringtone, notification and alarm types are accepted, and any other value throws.
    // This also happens on the error paths of setAsRingtone.
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
    }
    return getString(resId);
  }

  /**
   * Records the text first so statusText is current even before the view exists; the view is
   * looked up lazily because onStop and playTrack drop the cached reference.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Asks the playlist manager service to load the saved playlist file, passing the given age under
   * MAX_AGE_MILLISECS; callers pass one day (86,400,000 ms) or 0. The outcome arrives at
   * PlaylistManagerReceiver, for example as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void refreshPlaylist(long refreshAgeMilliseconds) {
    Intent audioIntent =
        new Intent(
            "com.selvario.kou.exo.Audio624011.PlaylistManager.action.LOAD",
            null,
            this,
            Audio624011_PlaylistManager.class);
    audioIntent.putExtra(
        "com.selvario.kou.exo.PlaylistManager.extra.FILENAME", "Audio624011_playlist.json");
    audioIntent.putExtra(
        "com.selvario.kou.exo.PlaylistManager.extra.MAX_AGE_MILLISECS",
        refreshAgeMilliseconds);
    startService(audioIntent);
  }

  /**
   * Second step of setting a tone: remember the request, then ask for storage write permission if
   * it is missing (0 is PERMISSION_GRANTED). The request type doubles as the permission request
   * code so onRequestPermissionsResult can finish the job; when permission is already held, the
   * tone is set right away.
   */
  private void handleStoragePermission(
      final int requestType, final int requestTrack) {
    pendingStorageRequestType = requestType;
    pendingStorageRequestTrack = requestTrack;
    if (ContextCompat.checkSelfPermission(this,
            "android.permission.WRITE_EXTERNAL_STORAGE")
        != 0) {
      // When the system says a rationale should be shown, a dialog explains first and the request
      // is made only after the user accepts; otherwise the request is made directly.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                  // -1 is BUTTON_POSITIVE and -2 BUTTON_NEGATIVE; declining clears the pending
                  // request so nothing is left waiting.
                  case -1:
                    ActivityCompat.requestPermissions(Audio624011.this,
                        new String[] {
                            "android.permission.WRITE_EXTERNAL_STORAGE"
                        }, pendingStorageRequestType);
                    break;
                  case -2:
                  default:
                    pendingStorageRequestType = -1;
                    pendingStorageRequestTrack = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingStorageRequestType = -1;
                pendingStorageRequestTrack = -1;
              }
            });
        return;
      }
      ActivityCompat.requestPermissions(this,
          new String[] {
              "android.permission.WRITE_EXTERNAL_STORAGE"
          }, requestType);
      return;
    }
    // Request types 1, 2 and 3 map to the ringtone, notification and alarm types used by
    // getTypeName.
    switch (requestType) {
      case 1:
        setAsRingtone(requestTrack, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsRingtone(requestTrack, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsRingtone(requestTrack, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    // Cleared after the immediate path too, so each request is used only once.
    pendingStorageRequestType = -1;
    pendingStorageRequestTrack = -1;
  }

  /**
   * Delivers a metadata result, or null for a failed lookup, to the track info dialog. The pending
   * task and item are cleared at once, so the progress dialog's cancel listener finds nothing to
   * cancel; the dialog swap itself is posted through the handler.
   */
  private void showTrackInfo(final AudioItem item, final LoadResult result) {
    pendingTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(
          new Runnable() {
            @Override
            public final void run() {
              // Dialog 3 is the progress dialog; it is removed, not just dismissed, so the next
              // lookup creates it again through onCreateDialog.
              removeDialog(3);
              String shoutcast = "";
              // Metadata lines are built only for a live stream's non-null result that is not the
              // object returned by LoadResult.empty(), compared by reference. Example: the title, a
              // blank line, then the description when the description is not empty.
              if (result != null && result != LoadResult.empty() && item.source.isLive()) {
                String properties = System.getProperty("line.separator");
                if (result.getDescription().length() > 0) {
                  trackInfoTitle = item.title + properties + properties + result.getDescription();
                } else {
                  trackInfoTitle = item.title;
                }
                // Five lines joined by the platform line separator: online or offline status,
                // current and unique listeners, peak listeners, maximum listeners and bitrate.
                StringBuilder append = new StringBuilder()
                    .append(getString(result.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(properties)
                    .append(getString(R.string.metadata_current_listeners,
                        Integer.valueOf(result.currentListeners),
                        Integer.valueOf(result.uniqueListeners)))
                    .append(properties)
                    .append(getString(R.string.metadata_peak_listeners,
                        Integer.valueOf(result.peakListeners)))
                    .append(properties)
                    .append(getString(R.string.metadata_max_listeners,
                        Integer.valueOf(result.maxListeners)))
                    .append(properties)
                    .append(
                        getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)));
                shoutcast = append.toString();
              } else {
                trackInfoTitle = item.title;
              }
              trackInfoShoutcast = shoutcast;
              // Artist, album and year are a file's tags; a stream has none, and without a result
              // they are cleared, so that onPrepareDialog hides those sections for this track.
              trackInfoArtist = result != null ? result.getArtist() : "";
              trackInfoAlbum = result != null ? result.getAlbum() : "";
              trackInfoYear = result != null ? result.getYear() : "";
              trackInfoDescription = item.description;
              // A new track starts at the top; onPrepareDialog scrolls to this offset.
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(2);
              // A failed lookup marks its url, so it is not fetched again
              if (result == null) {
                lastBadHtml = item.url;
              }
            }
          });
    }
  }

  /**
   * SHUFFLE only recolours the existing icon with the accent; every other mode resets the shuffle
   * icon and dims it.
   */
  private void updateShuffleIndicator(ShuffleMode shuffleMode) {
    Drawable drawable;
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
          indicator.setImageDrawable(drawable);
          indicator.setColorFilter(dimColor, Mode.SRC_IN);
          return;
        case SHUFFLE:
          indicator.setColorFilter(accentColor, Mode.SRC_IN);
          return;
        default:
          drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
          indicator.setImageDrawable(drawable);
          indicator.setColorFilter(dimColor, Mode.SRC_IN);
          return;
      }
    }
  }

  /**
   * Applies the mode to both this screen's playlist and the service's, stores it under
   * PLAYLIST_MODE and may toast. The local list is shuffled whenever shuffle is chosen; the
   * service list only when there is no local playlist or hasSameTracks reports the two as
   * different.
   */
  private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE
          && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    // getShuffleMode reads this stored value first, so from here on the indicator, the menu and
    // newly loaded playlists use the saved mode.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      Editor e = prefs.edit();
      if (e != null) {
        e.putString("PLAYLIST_MODE", shuffleMode.name());
        e.commit();
      }
    }
    // Menu choices pass null and stay silent; the indicator button passes a message.
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS uses the plain icon in the accent; OFF and
   * anything else use the plain icon dimmed.
   */
  private void updateRepeatIndicator(RepeatMode repeatMode) {
    Drawable drawable;
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      switch (repeatMode) {
        case OFF:
          drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
          indicator.setImageDrawable(drawable);
          indicator.setColorFilter(dimColor, Mode.SRC_IN);
          return;
        case ONE_TRACK:
          drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
          indicator.setImageDrawable(drawable);
          indicator.setColorFilter(accentColor, Mode.SRC_IN);
          return;
        case ALL_TRACKS:
          drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
          indicator.setImageDrawable(drawable);
          indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
          indicator.setColorFilter(accentColor, Mode.SRC_IN);
          return;
        default:
          drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
          indicator.setImageDrawable(drawable);
          indicator.setColorFilter(dimColor, Mode.SRC_IN);
          return;
      }
    }
  }

  /**
   * Pushes the mode to the service and the local playlist, redraws the indicator and stores it
   * under REPEAT_MODE, which getRepeatMode reads first.
   */
  private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      Editor e = prefs.edit();
      if (e != null) {
        e.putString("REPEAT_MODE", repeatMode.name());
        e.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by its which argument; the
   * cancel listener covers back presses and touches outside.
   */
  private void showPermissionDialog(
      String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Pause shows only while the service plays this screen's playlist, play otherwise, so exactly
   * one of the two is visible. Example: the service playing another playlist leaves play visible
   * here even though audio is playing.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean hidePlayButton;
    if (isPlaying && isPlayingThisPlaylist()) {
      hidePlayButton = true;
    } else {
      hidePlayButton = false;
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (hidePlayButton) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (hidePlayButton) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * First step on API 23 and later when this app may not write system settings: after the user
   * agrees, the system write settings screen opens for this package with request code 50, and
   * onActivityResult picks the request up again.
   */
  private void handleWriteSettingsPermission(
      final int requestType, final int requestTrack) {
    pendingStorageRequestType = requestType;
    pendingStorageRequestTrack = requestTrack;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
              case -1:
                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                settingsIntent.setData(Uri.parse("package:com.selvario.kou.exo"));
                startActivityForResult(settingsIntent, 50);
                break;
              case -2:
              default:
                pendingStorageRequestType = -1;
                pendingStorageRequestTrack = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingStorageRequestType = -1;
            pendingStorageRequestTrack = -1;
          }
        });
  }

  // Moves the playing position over to the reloaded playlist and hands it to the service
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Nothing happens without a service or a new playlist; a service without a playlist simply
    // receives the new one.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.sync();
        // A service still on the previous local playlist takes the new one directly; a service on
        // an unrelated playlist is left playing it.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // Finds the playing track in the new list: the service's index is kept when it still
          // points at the current item, else the new list is searched by item and then by url.
          // Example: index 3 while the playing track now sits at 5 in the reloaded list gives 5;
          // no current item gives -1.
          int savedServiceTrackIndex = servicePlaylist.getCurrentIndex();
          if (savedServiceTrackIndex == -1
              || !AudioItem.isSameTrack(
                  servicePlaylist.getItem(savedServiceTrackIndex),
                  audioService.getCurrentItem())) {
            AudioItem currentServiceTrack = audioService.getCurrentItem();
            if (currentServiceTrack != null) {
              savedServiceTrackIndex = newPlaylist.indexOf(currentServiceTrack);
              if (savedServiceTrackIndex == -1) {
                savedServiceTrackIndex = newPlaylist.indexOfUrl(currentServiceTrack.url);
              }
            } else {
              savedServiceTrackIndex = -1;
            }
          }
          // -1 or any other out-of-range index leaves the new playlist's own current index.
          if (newPlaylist.isValidIndex(savedServiceTrackIndex)) {
            newPlaylist.setCurrentIndex(savedServiceTrackIndex);
          }
        }
        // Carries the service's playback state onto the new list before handing it over.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Empty or null messages are ignored; one Toast is created lazily and then reused with new text.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Colours the control bar. A swatchColor of -1 means none was given: the accent is then derived
   * from the toolbar theme's swatch, or kept as it was when no theme is set. The dim colour starts
   * equal to the accent and becomes a tint of it when a toolbar theme exists.
   */
  private void applyToolbarColors(int swatchColor) {
    if (swatchColor == -1) {
      int toolbarThemeRes = ThemeUtils.getToolbarThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarThemeRes != 0) {
        swatchColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeSwatch(this, toolbarThemeRes));
        accentColor = swatchColor;
      }
    } else {
      accentColor = swatchColor;
    }
    dimColor = accentColor;
    int toolbarThemeRes = ThemeUtils.getToolbarThemeAttr(this, R.attr.toolbar_theme);
    if (toolbarThemeRes != 0) {
      dimColor = ThemeUtils.getTintColor(ThemeUtils.getThemeSwatch(this, toolbarThemeRes), accentColor);
    }
    // Accent goes on play, pause, previous, next, the title and both time labels; the shuffle and
    // repeat indicators get the dim colour until their update methods recolour them.
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(dimColor, Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(dimColor, Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
  }

  /**
   * Request code 50 returns from the write settings screen. If writing is now allowed and a
   * request is still pending, the storage permission step runs; otherwise the request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingStorageRequestType != -1 && pendingStorageRequestTrack != -1) {
          handleStoragePermission(pendingStorageRequestType, pendingStorageRequestTrack);
        }
      } else {
        pendingStorageRequestType = -1;
        pendingStorageRequestTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  private void setAsRingtone(int trackIndex, int ringtoneType) {
    // Checks run in this order: storage mounted, playlist present, index valid, not a stream, and
    // a phone radio for the ringtone type only.
    if (isExternalStorageMounted()) {
      if (playlist == null) {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item == null) {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (item.source.isLive()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
              getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
          // SetRingtoneService does the work with the item, its playlist folder and the type; its
          // RINGTONE_SET and ERROR broadcasts reach setRingtoneReceiver.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.selvario.kou.exo.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.selvario.kou.exo.SetRingtoneService.AUDIO_FOLDER",
              playlist.folder);
          intent.putExtra("com.selvario.kou.exo.SetRingtoneService.RINGTONE_TYPE",
              ringtoneType);
          startService(intent);
        }
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Plays one track of this playlist: moves the local current index, hands the whole playlist to
   * the service with auto-resume off, and sends a play intent carrying the index. The item is
   * looked up through the adapter, so without an adapter or service nothing is sent.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoResume(false);
      Intent queueIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      queueIntent.putExtra("com.selvario.kou.exo.extra.TRACK_INDEX", trackIndex);
      startService(queueIntent);
      // Drops the cached title view so the next setTrackTitle finds it again.
      trackTitleView = null;
      // audioService survives onStop and onServiceDisconnected, so it can be set while unbound.
      // Binding with BIND_AUTO_CREATE then refreshes the screen through playerConnection
      // instead of the call below.
      if (!serviceBound) {
        bindRequested = true;
        bindService(queueIntent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateSeekBarAndTitle();
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Rebuilds the playlist from the track resource arrays through the manager service. The expander
   * carries the key, modes and class name and is stored as the manager's last playlist before the
   * EXPAND intent goes out with the four array ids and the file to save to. Refresh progress shows
   * until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives.
   */
  private void expandPlaylist() {
    Intent intent =
        new Intent(
            "com.selvario.kou.exo.Audio624011.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio624011_PlaylistManager.class);
    Playlist.PlaylistExpander playlistExpander =
        new Playlist.PlaylistExpander(this);
    playlistExpander.playlistKey = "Audio624011/playlist_1071550_841869_624011";
    playlistExpander.source = PlaylistSource.AUTOMATIC;
    playlistExpander.shuffleMode = getShuffleMode();
    playlistExpander.repeatMode = getRepeatMode();
    playlistExpander.activityClassName = getClass().getName();
    Audio624011_PlaylistManager.setLastPlaylist(playlistExpander.build());
    intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio624011_track_files);
    intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio624011_track_titles);
    intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio624011_track_descriptions);
    intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio624011_track_types);
    intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", "Audio624011_playlist.json");
    intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshMenu();
  }

  /**
   * Shows the current playlist: builds the adapter the first time, with this activity as click and
   * context listener, otherwise swaps the playlist into it; then restores the scroll position,
   * restarts cache sync and runs any pending autoplay.
   */
  private void refreshAdapter() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(
            new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_audio624011));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      restoreListIndex();
      startCacheSync();
      boolean samePlaylist;
      if (playlist != null && audioService != null) {
        // Autoplay starts only when the service is stopped, or when it is paused on a different
        // playlist. A paused service on this same playlist is left paused.
        if (autoPlayTrack >= 0) {
          samePlaylist = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
            playTrack(autoPlayTrack);
          }
          // Cleared whether or not playback started, so the launch request is acted on at most
          // once.
          autoPlayTrack = -1;
        } else if (autoPlayPending) {
          samePlaylist = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
            playTrack(0);
          }
        } else {
          // With no autoplay requested, autoPlayPending is left as it is.
          return;
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * Shuffle and repeat modes live in this named file; list position and player state go to
   * getPreferences in saveListState.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.selvario.kou.exo.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Stored preference first, then the playlist, then the service, then SEQUENTIAL. loadShuffleMode
   * already defaults to SEQUENTIAL when nothing is stored, so the later steps apply only when no
   * preferences object is returned.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = loadShuffleMode();
    if (shuffleMode != null) {
      return shuffleMode;
    }
    if (playlist != null) {
      return playlist.shuffleMode;
    }
    if (audioService != null) {
      return audioService.getShuffleMode();
    }
    return ShuffleMode.SEQUENTIAL;
  }

  /**
   * Same order as getShuffleMode, ending with OFF, which loadRepeatMode also uses as its default.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeatMode = loadRepeatMode();
    if (repeatMode != null) {
      return repeatMode;
    }
    if (playlist != null) {
      return playlist.repeatMode;
    }
    if (audioService != null) {
      return audioService.getRepeatMode();
    }
    return RepeatMode.OFF;
  }

  /**
   * A stored name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
   */
  private RepeatMode loadRepeatMode() {
    SharedPreferences sp = getPrefs();
    return sp != null
        ? RepeatMode.valueOf(sp.getString("REPEAT_MODE", RepeatMode.OFF.name()))
        : null;
  }

  /**
   * Same as loadRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the default.
   */
  private ShuffleMode loadShuffleMode() {
    SharedPreferences sp = getPrefs();
    return sp != null
        ? ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()))
        : null;
  }

  /**
   * Before API 23 writing system settings needs no runtime grant, so this returns true there.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * False only on devices reporting PHONE_TYPE_NONE; there the ringtone menu entry is hidden and
   * the ringtone type is refused.
   */
  private boolean hasPhoneService() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager still counts as having phone service.
    if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      return false;
    }
    return true;
  }

  /**
   * Scrolls back to the first fully visible row saved by saveListState; 0 when nothing was saved.
   */
  private void restoreListIndex() {
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * "mounted" is the value of Environment.MEDIA_MOUNTED.
   */
  private static boolean isExternalStorageMounted() {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Runs in onPause and before a refresh: stores the first fully visible row (-1, meaning none,
   * becomes 0) and, with a playlist, its playback state name and current index, in this activity's
   * own preferences.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int newIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (newIndex == -1) {
        newIndex = 0;
      }
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
        Editor e = prefs.edit();
        if (e != null) {
          e.putInt("listIndex", newIndex);
          if (playlist != null) {
            e.putString("playerState", playlist.playbackState.name());
            e.putInt("currentTrack", playlist.getCurrentIndex());
          }
          e.commit();
        }
      }
    }
  }

  /**
   * True when the service's playlist is this screen's playlist; next, previous, the seek bar and
   * the service broadcast handler act on the service only then.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * With the menu built, expands the refresh action view at once; otherwise sets
   * startProgressWhenReady for onCreateOptionsMenu.
   */
  private void showRefreshMenu() {
    boolean startLater;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startLater = false;
    } else {
      startLater = true;
    }
    startProgressWhenReady = startLater;
  }

  /**
   * Collapses the refresh action view if there is one and forgets any deferred request.
   */
  private void hideRefreshMenu() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Syncs seek bar, times, title and buttons with the service. When the service plays this
   * playlist and has a track, the bar spans the duration, times come from position and duration
   * (-1 shows 0:00), the once-a-second updater starts if playing, and a seek listener is
   * installed. Otherwise everything resets to 0:00 and no_track, blinking stops and the list
   * redraws.
   */
  private void updateSeekBarAndTitle() {
    // Looked up on each call because onStop clears the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The service's title replaces the shown text only when the title view is not cached, no
          // text is recorded, or the text is no_track, so a now-playing text from the service
          // broadcast is kept.
          if (trackTitleView == null
              || statusText == null
              || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getTrackTitle());
          }
          int currentProgress = audioService.getPosition();
          String currentText;
          if (currentProgress != -1) {
            seekBar.setProgress(currentProgress);
            currentText = TimeFormatter.format(currentProgress);
          } else {
            seekBar.setProgress(0);
            currentText = "0:00";
          }
          setCurrentTimeText(currentText);
          int maxProgress = audioService.getDuration();
          String totalText;
          if (maxProgress != -1) {
            totalText = TimeFormatter.format(maxProgress);
          } else {
            totalText = "0:00";
          }
          setTotalTimeText(totalText);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
              @Override
              public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only on this screen's playlist; the label follows the
                // thumb either way.
                if (fromUser && audioService != null) {
                  if (isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                  }
                  setCurrentTimeText(TimeFormatter.format(progress));
                }
              }

              @Override
              public final void onStartTrackingTouch(SeekBar seekBar) {
              }

              @Override
              public final void onStopTrackingTouch(SeekBar seekBar) {
              }
            });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      // Reached when the service is missing or plays another playlist.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      hideProgressIndicator();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Hands the current playlist to the manager through setLastPlaylist, then asks it to save to the
   * playlist file; PLAYLIST_SAVED comes back to PlaylistManagerReceiver.
   */
  private void savePlaylist() {
    Intent intent =
        new Intent(
            "com.selvario.kou.exo.Audio624011.PlaylistManager.action.SAVE",
            null,
            this,
            Audio624011_PlaylistManager.class);
    intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", "Audio624011_playlist.json");
    Audio624011_PlaylistManager.setLastPlaylist(playlist);
    startService(intent);
  }

  /**
   * The blink may have left the label INVISIBLE, so it is made visible after stopping.
   */
  private void hideProgressIndicator() {
    if (progressAnimator != null && currentTimeView != null) {
      progressAnimator.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public final void onTrackClick(int trackIndex) {
    // Negative indexes are ignored.
    if (trackIndex < 0) {
      return;
    }
    playTrack(trackIndex);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Group ids tell onContextItemSelected what to do and the item id carries the track index: 6
   * track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. Track info needs a
   * non-null item; the ringtone entry also needs a phone radio.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        contextMenu.setHeaderTitle(item.title);
        contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.showRingtoneMenu && hasPhoneService()) {
        contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (showNotificationMenu) {
        contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmMenu) {
        contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareMenu) {
        contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio624011_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request codes 1, 2 and 3 are the ringtone, notification and alarm requests from
   * handleStoragePermission; a grantResults[0] of 0 is PERMISSION_GRANTED. An empty result, as for
   * an interrupted request, sets nothing. The pending request is cleared in every case, including
   * codes passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length <= 0 || grantResults[0] != 0) {
          break;
        } else {
          setAsRingtone(pendingStorageRequestTrack, RingtoneManager.TYPE_RINGTONE);
          break;
        }
      case 2:
        if (grantResults.length <= 0 || grantResults[0] != 0) {
          break;
        } else {
          setAsRingtone(pendingStorageRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
      case 3:
        if (grantResults.length <= 0 || grantResults[0] != 0) {
          break;
        } else {
          setAsRingtone(pendingStorageRequestTrack, RingtoneManager.TYPE_ALARM);
          break;
        }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingStorageRequestType = -1;
    pendingStorageRequestTrack = -1;
  }

  /**
   * Only expandable playlists are refreshed on return: a manager that last expanded expands again,
   * one that last saved reloads with a one-day maximum age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistIsExpandable) {
      AdManager.resume();
      PlaylistStatus status = Audio624011_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        refreshPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * A swatch of -1 leaves the controls background unchanged; the contrast colour goes to
   * applyToolbarColors, where -1 falls back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int contrastColor) {
    LinearLayout layout;
    if (swatchColor != -1) {
      toolbarSwatchColor = swatchColor;
      layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarSwatchColor);
      }
    }
    applyToolbarColors(contrastColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
   * back to OFF. Next and previous go to the service when it plays this playlist, and otherwise
   * only move the local current track and redraw the list. Play hands this playlist to the service
   * and starts it at the current index.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      switch (view.getId()) {
        case R.id.indicator_shuffle:
          if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
            setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
          } else {
            setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            return;
          }
        case R.id.indicator_repeat:
          RepeatMode repeatMode = getRepeatMode();
          switch (repeatMode) {
            case OFF:
              setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              return;
            case ONE_TRACK:
              setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              return;
            case ALL_TRACKS:
              setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
              return;
            default:
              return;
          }
        case R.id.next: {
          if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            return;
          } else if (playlist != null) {
            playlist.advance(AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return;
            }
            return;
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
          }
        }
        case R.id.pause:
          if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            return;
          }
          return;
        case R.id.play:
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent queueIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Index 0 is sent when there is no playlist.
            queueIntent.putExtra("com.selvario.kou.exo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            queueIntent.putExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
            startService(queueIntent);
            getEventName();
            getActivityTitleForAnalytics();
            return;
          }
          return;
        case R.id.prev: {
          if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            return;
          } else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return;
            }
            return;
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
          }
        }
        case R.id.stop:
          if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            return;
          }
          return;
        default:
          return;
      }
    }
  }

  /**
   * The item id is the track index; -1 goes to the superclass. Groups 1 to 3 start the tone chain:
   * write-settings permission first where needed, then storage permission, then setAsRingtone.
   * Group 4 shares, 6 opens the progress dialog whose preparation starts the lookup, and 11 to 19
   * drive downloading, playback and cache entries for one track. Each handled group returns true
   * even when its checks fail.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId != -1) {
      boolean updateList = false;
      switch (item.getGroupId()) {
        case 1:
          if (showRingtoneMenu) {
            if (canWriteSettings()) {
              handleStoragePermission(1, itemId);
            } else {
              handleWriteSettingsPermission(1, itemId);
            }
          }
          return true;
        case 2:
          if (showNotificationMenu) {
            if (canWriteSettings()) {
              handleStoragePermission(2, itemId);
            } else {
              handleWriteSettingsPermission(2, itemId);
            }
          }
          return true;
        case 3:
          if (showAlarmMenu) {
            if (canWriteSettings()) {
              handleStoragePermission(3, itemId);
            } else {
              handleWriteSettingsPermission(3, itemId);
            }
          }
          return true;
        case 4:
          if (showShareMenu) {
            Intent intent = null;
            if (this.playlist != null) {
              AudioItem shareItem = this.playlist.getItem(itemId);
              if (shareItem != null) {
                String shareText = getListeningToText(shareItem);
                // An empty text falls back to the app name inside the listening_to string.
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to,
                      AppInfo.getAppName(this, defaultListeningTextRes));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          return true;
        case 6:
          if (this.playlist != null) {
            AudioItem trackInfoItem = this.playlist.getItem(itemId);
            if (trackInfoItem != null) {
              pendingTrackInfoItem = trackInfoItem;
              showDialog(3);
            }
          }
          return true;
        case 11:
          if (this.playlist != null) {
            AudioItem cacheItem = this.playlist.getItem(itemId);
            if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.source.isLive()) {
              // Fresh request codes keep these PendingIntents apart from earlier ones, since
              // PendingIntents that match in intent and request code are shared.
              int autoPlayId = IdGenerator.next();
              Playlist itemPlaylist = this.playlist;
              String itemTitle = cacheItem.title;
              // Download then play: the play intent names the track, playlist id, manager prefix
              // and title, and carries a PendingIntent that reloads the playlist file; the play
              // PendingIntent itself is handed to the cache service as the autoplay action.
              Intent playIntent = new Intent("com.selvario.kou.exo.audio.action.PLAY",
                  null, this, AudioService.class);
              playIntent.putExtra("com.selvario.kou.exo.extra.TRACK_INDEX", itemId);
              playIntent.putExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
              if (itemPlaylist != null) {
                playIntent.putExtra("com.selvario.kou.exo.extra.PLAYLIST_ID", itemPlaylist.id);
              }
              playIntent.putExtra("com.selvario.kou.exo.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio624011_PlaylistManager.getPackagePrefix());
              if (itemTitle != null && !itemTitle.isEmpty()) {
                playIntent.putExtra("com.selvario.kou.exo.extra.TITLE", itemTitle);
              }
              Intent loadPlaylistIntent = Audio624011_PlaylistManager.createLoadIntent(this, "Audio624011_playlist.json");
              playIntent.putExtra("com.selvario.kou.exo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
              PendingIntent playPendingIntent = PendingIntent.getService(this, autoPlayId, playIntent, 0);
              if (playPendingIntent != null) {
                // A bound cache service is called directly; otherwise the same request goes out as
                // a DOWNLOAD intent with the autoplay extras.
                if (audioCacheService != null) {
                  audioCacheService.startDownload(cacheItem.url, false, true, playPendingIntent);
                } else {
                  Intent cacheIntent = new Intent("com.selvario.kou.exo.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.selvario.kou.exo.extra.FROM_URI", cacheItem.url);
                  cacheIntent.putExtra("com.selvario.kou.exo.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("com.selvario.kou.exo.extra.AUTOPLAY_INTENT", playPendingIntent);
                  startService(cacheIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          return true;
        case 12:
          if (this.playlist != null) {
            AudioItem downloadItem = this.playlist.getItem(itemId);
            // Download only, for downloadable items that are not live streams; AUTOPLAY is false.
            if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.source.isLive()) {
              if (audioCacheService != null) {
                audioCacheService.downloadFile(downloadItem.url);
                return true;
              }
              Intent downloadIntent = new Intent("com.selvario.kou.exo.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.selvario.kou.exo.extra.FROM_URI", downloadItem.url);
              downloadIntent.putExtra("com.selvario.kou.exo.extra.AUTOPLAY", false);
              startService(downloadIntent);
              return true;
            }
          }
          return true;
        case 13:
          // Cancelling needs the bound cache service; there is no intent route for it.
          if (!(this.playlist == null || this.audioCacheService == null)) {
            AudioItem cancelItem = this.playlist.getItem(itemId);
            if (cancelItem != null) {
              this.audioCacheService.cancelDownload(cancelItem.url);
            }
          }
          return true;
        case 14:
        case 15:
          playTrack(itemId);
          getEventName();
          getActivityTitleForAnalytics();
          return true;
        case 16:
          if (this.audioService != null && this.playlist != null) {
            // Pause (16) and stop (17) act only when the chosen track is the current track of the
            // playlist the service is playing.
            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
              this.audioService.startIndex = 0;
              this.audioService.setAutoResume(false);
              startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
          }
          return true;
        case 17:
          if (this.audioService != null && this.playlist != null) {
            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
              this.audioService.startIndex = 0;
              this.audioService.setAutoResume(false);
              startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
          }
          return true;
        case 18:
          // Group 18 seeks the current track to 0 and sets the cached size of the track's uri to
          // 0; for any other track only the size is reset, and only with the cache service bound.
          // The list redraws when anything changed.
          if (!(this.audioService == null || this.playlist == null)) {
            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
              this.audioService.startIndex = 0;
              this.audioService.setAutoResume(false);
              this.audioService.seekTo(0);
              if (this.audioCacheService != null) {
                this.audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
              }
              updateList = true;
            } else if (this.audioCacheService != null) {
              this.audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
              updateList = true;
            }
            if (updateList) {
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          return true;
        case 19:
          if (this.playlist != null) {
            AudioItem deleteItem = this.playlist.getItem(itemId);
            if (deleteItem != null) {
              // Delete goes through the bound service when present, otherwise as a DELETE intent.
              if (this.audioCacheService == null) {
                Intent deleteIntent = new Intent("com.selvario.kou.exo.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.selvario.kou.exo.extra.FROM_URI", deleteItem.url);
                startService(deleteIntent);
              } else {
                this.audioCacheService.deleteFile(deleteItem.url);
              }
            }
          }
          return true;
        default:
          return super.onContextItemSelected(item);
      }
    } else {
      return super.onContextItemSelected(item);
    }
  }

  /**
   * Builds the screen: inflates the control bar, wires buttons, sets up the list, restores dialog
   * and refresh state, reads the autoplay request, then gets a playlist either from the manager
   * service or directly from the track arrays.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    boolean restoreState = false;
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio624011_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated layout keeps the id it declares.
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    // Previous, next and both indicators are wired too; onClick switches on the view id.
    ImageButton target = (ImageButton) findViewById(R.id.prev);
    if (target != null) {
      target.setOnClickListener(this);
    }
    target = (ImageButton) findViewById(R.id.next);
    if (target != null) {
      target.setOnClickListener(this);
    }
    target = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (target != null) {
      target.setOnClickListener(this);
    }
    target = (ImageButton) findViewById(R.id.indicator_repeat);
    if (target != null) {
      target.setOnClickListener(this);
    }
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.defaultListeningTextRes == -1) {
      this.defaultListeningTextRes = AppInfo.getAppNameResId(this);
    }
    if (savedInstanceState != null) {
      // restoreState is true when the info dialog was showing or a lookup was in progress; it
      // makes the playlist load below use a maximum age of 0.
      restoreState = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoreState;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.pendingTrackInfoItem != null) {
        restoreState = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      // Read once per creation; refreshAdapter or the service connection consumes it.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    // A load or expansion already running is not started again; expandability is computed only on
    // a fresh start, and refresh progress shows while expanding.
    if (Audio624011_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio624011_track_types, R.array.Audio624011_track_files);
        this.needRefreshAction = this.playlistIsExpandable;
      }
      if (Audio624011_PlaylistManager.isExpanding(this)) {
        showRefreshMenu();
      }
    } else {
      // Expandable playlists load through the manager, normally with a one-day maximum age; others
      // are built right here from the resource arrays and shown at once.
      this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio624011_track_types, R.array.Audio624011_track_files);
      if (this.playlistIsExpandable) {
        this.needRefreshAction = true;
        refreshPlaylist(!this.showingTrackInfo && !restoreState ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistKey = "Audio624011/playlist_1071550_841869_624011";
        Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Audio624011_track_files,
            R.array.Audio624011_track_titles, R.array.Audio624011_track_descriptions,
            R.array.Audio624011_track_types);
        resourceExpander.source = PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.activityClassName = getClass().getName();
        this.playlist = resourceExpander.build();
        refreshAdapter();
      }
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.lastRotation = display.getRotation();
    }
    // -1 derives colours from the toolbar theme until onToolbarSwatchReady supplies a contrast
    // colour.
    applyToolbarColors(-1);
  }

  /**
   * Two managed dialogs: 2 shows track info in the inflated view kept in trackInfoView and clears
   * showingTrackInfo on OK or cancel; 3 is an indeterminate progress dialog whose cancel stops the
   * lookup.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                // Acts only while a task is running; removeDialog discards this instance so the
                // next lookup gets a new one.
                if (pendingTask != null) {
                  pendingTask.cancel(true);
                  pendingTask = null;
                  pendingTrackInfoItem = null;
                  removeDialog(3);
                }
              }
            });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * The share entry becomes an always-visible action; the refresh entry stays only when
   * needRefreshAction is set and resumes any progress requested before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        showRefreshMenu();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * A running lookup is cancelled first; then even a bind that has not connected yet is unbound
   * and the service reference dropped.
   */
  @Override
  public void onDestroy() {
    if (this.pendingTask != null) {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }
    this.pendingTrackInfoItem = null;
    if (this.serviceBound || this.bindRequested) {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        saveListState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share: {
        String message = "";
        // Share text: the service's title unless empty or no_track, then the url of a remote item;
        // without a service track, the local current item's listening text; with neither, the app
        // name.
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getTrackTitle();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, trackTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (message.length() > 0) {
              message = message + " ";
            }
            message = message + currentItem.url;
          }
        } else if (this.playlist != null && playlist.getCurrentIndex() != -1) {
          message = getListeningToText(playlist.getCurrentItem());
        }
        String shareText = message.length() == 0
            ? getString(R.string.listening_to, AppInfo.getAppName(this, defaultListeningTextRes))
            : message;
        Intent sendIntent = new Intent("android.intent.action.SEND");
        sendIntent.setType("text/plain");
        sendIntent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(sendIntent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Saves the list position every time the screen leaves the foreground.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListState();
    this.retainingInstance = false;
  }

  /**
   * Dialog 2: the artist, album, year, stream statistics and description sections each show, with
   * heading and divider, only when their text is non-empty, and the title falls back to
   * track_has_no_title. Dialog 3: starts the lookup for pendingTrackInfoItem, or removes the
   * dialog when there is none.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    TextView textView;
    View divider;
    if (id == 2) {
      if (this.showingTrackInfo && this.trackInfoView != null) {
        textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          textView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        divider = this.trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(this.trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        divider = this.trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(this.trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        divider = this.trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(this.trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(this.trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        divider = this.trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(this.trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // Posted so the saved offset applies after the text has been laid out.
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                    @Override
                    public final void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
            }
            return;
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      final AudioItem trackItem = this.pendingTrackInfoItem;
      if (trackItem != null) {
        // Live streams are queried over the network by url, unless that url failed last time, in
        // which case the fetch is skipped and the dialog shows without stream statistics.
        if (trackItem.source.isLive()) {
          if (isNewHtml(trackItem.url)) {
            this.pendingTrackInfoItem = trackItem;
            MetadataLoadTask.Listener streamInfoListener = new MetadataLoadTask.Listener() {
                  public void onResult(LoadResult result) {
                    showTrackInfo(trackItem, result);
                  }
                };
            MetadataFetchTask fetchTask = new MetadataFetchTask(streamInfoListener);
            this.pendingTask = fetchTask;
            fetchTask.execute(new String[] {trackItem.url});
            return;
          }
          showTrackInfo(trackItem, LoadResult.empty());
          return;
        }
        // Files: assets are read through an opened asset file descriptor, other urls by
        // ArtworkLoadTask; both report to showTrackInfo.
        this.pendingTrackInfoItem = trackItem;
        MetadataLoadTask.Listener fileInfoListener = new MetadataLoadTask.Listener() {
              public void onResult(LoadResult result) {
                showTrackInfo(trackItem, result);
              }
            };
        if (trackItem.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(fileInfoListener);
          this.pendingTask = assetTask;
          try {
            String assetPath = trackItem.url;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // Asset paths are relative to the playlist folder when there is one. Example: folder
            // "audio" and path "a.mp3" open "audio/a.mp3". Without a playlist the path is used as is.
            String fullPath = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fullPath)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            this.pendingTask = null;
            this.pendingTrackInfoItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      removeDialog(3);
                      showTrackInfo(trackItem, LoadResult.empty());
                    }
                  });
            }
            return;
          }
        }
        ArtworkLoadTask loadTask = new ArtworkLoadTask(fileInfoListener);
        this.pendingTask = loadTask;
        loadTask.execute(new String[] {trackItem.url});
        return;
      }
      // No item to look up, so the progress dialog is removed.
      if (this.handler != null) {
        this.handler.post(new Runnable() {
              @Override
              public final void run() {
                removeDialog(3);
              }
            });
      }
    }
  }

  /**
   * Checks the submenu entries that match the current shuffle and repeat modes; anything but
   * ONE_TRACK and ALL_TRACKS checks repeat off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        boolean sequential;
        if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
          sequential = true;
        } else {
          sequential = false;
        }
        MenuItem shuffleItem = subMenu.findItem(sequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        int i;
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case ONE_TRACK:
            i = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            i = R.id.repeat_mode_all;
            break;
          default:
            i = R.id.repeat_mode_off;
            break;
        }
        MenuItem repeatItem = subMenu.findItem(i);
        if (repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The scroll offset is read from the dialog only while it shows; otherwise no offset is written.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (this.pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds the playback and cache services, registers receivers for playback state, ringtone
   * results and playlist manager results, and refreshes the controls. Each receiver is created
   * only when null, so a second onStart does not register it twice.
   */
  @Override
  public void onStart() {
    super.onStart();
    this.playlistMode = PodcastPreferences.getPlayerType(this);
    // bindRequested stops a second bind while the first connection is still pending. Both flags
    // are cleared where the service is unbound, in onStop or onDestroy.
    if (!(this.serviceBound || this.bindRequested)) {
      this.bindRequested = true;
      // START action with player type 0; BIND_AUTO_CREATE creates the service if it is not
      // running.
      Intent intent = new Intent("com.selvario.kou.exo.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
      bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!(this.cacheBound || this.cacheBindRequested)) {
      this.cacheBindRequested = true;
      bindService(new Intent("com.selvario.kou.exo.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.selvario.kou.exo.broadcast.STATE_CHANGED");
      filter.addAction("com.selvario.kou.exo.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.selvario.kou.exo.broadcast.POSITION_CHANGED");
      filter.addAction("com.selvario.kou.exo.broadcast.TRACK_CHANGED");
      filter.addAction("com.selvario.kou.exo.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.selvario.kou.exo.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.selvario.kou.exo.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }
    if (this.playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.selvario.kou.exo.Audio624011.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.selvario.kou.exo.Audio624011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.selvario.kou.exo.Audio624011.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.selvario.kou.exo.Audio624011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.selvario.kou.exo.Audio624011.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
    // If the service is not connected yet this shows the idle state; onServiceConnected refreshes
    // again once it is.
    updateSeekBarAndTitle();
  }

  /**
   * Undoes onStart: saves an expandable playlist unless the manager is busy saving or expanding,
   * cancels cache sync, unbinds, unregisters receivers, drops cached views, stops blinking and
   * hides refresh progress.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (this.playlistIsExpandable && !Audio624011_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // Only a completed player connection is unbound here; onDestroy also unbinds a bind that is
    // still pending.
    if (this.serviceBound) {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    if (this.cacheBound || this.cacheBindRequested) {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
      this.cacheBindRequested = false;
    }
    if (this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    this.trackTitleView = null;
    this.seekBar = null;
    if (this.progressAnimator != null) {
      this.progressAnimator.stop();
    }
    hideRefreshMenu();
  }

  // Starts reconciling the cache with the playlist once the screen has both
  private void startCacheSync() {
    if (this.audioCacheService != null && this.playlist != null) {
      // A previous run is cancelled so only the latest snapshot updates the list.
      if (this.cacheSyncTask != null) {
        this.cacheSyncTask.cancel(true);
      }
      this.cacheSyncTask = new CacheSyncTask();
      this.cacheSyncTask.activity = this;
      this.cacheSyncTask.execute();
    }
  }

  // Brings the cache states of the playlist items in line with the files and the player
  final class CacheSyncTask extends AsyncTask {

    /**
     * Set by startCacheSync before execute; the task reaches the playlist and services only
     * through it.
     */
    Audio624011 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      // Runs on a worker thread and reads the playlist and playback service from the activity
      // once, at the start.
      Playlist playlist = activity.playlist;
      AudioService service = activity.audioService;
      boolean updateList = false;
      if (playlist != null && activity.audioCacheService != null) {
        boolean keepCache = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isDownloadAllowed();
        // With a service: reconcile each item's downloaded flag and state, start queued downloads
        // when allowed, stop stale playing states, and mark the service's current track with its
        // live state.
        if (service != null) {
          boolean isPlaylistSame = playlist.isSameAs(service.getPlaylist());
          AudioItem currentTrack = isPlaylistSame ? service.getCurrentItem() : AudioItem.empty();
          int playlistSize = playlist.size();
          for (int i = 0; i < playlistSize && !isCancelled(); i++) {
            AudioItem trackItem = playlist.getItem(i);
            if (trackItem != null) {
              String trackPath = trackItem.url;
              boolean isCurrentTrack = trackItem.matches(currentTrack);
              if (activity.audioCacheService.hasItem(trackPath)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackPath);
                // Flag set but caching off or the file gone: the flag is cleared. Flag clear but
                // state DOWNLOADED: the flag is set when the file is kept, else the state becomes
                // NONE.
                if (cacheItem.downloaded) {
                  if (!(keepCache && activity.isCachedFilePresent(cacheItem.fileName))) {
                    activity.audioCacheService.setItemDownloaded(trackPath, false);
                    updateList = true;
                  }
                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                  if (keepCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                    activity.audioCacheService.setItemDownloaded(trackPath, true);
                  } else {
                    activity.audioCacheService.setItemStatus(trackPath, CacheState.NONE);
                  }
                  updateList = true;
                }
                CacheState cacheState = cacheItem.state;
                // QUEUED items download only when downloads are allowed and the item is
                // downloadable and not live; PLAYING or STREAMING on an item that is not the
                // service's current track becomes STOPPED.
                if (autoDownload && cacheState == CacheState.QUEUED) {
                  if (trackItem.isDownloadable() && !trackItem.source.isLive()) {
                    activity.audioCacheService.downloadFile(trackItem.url);
                  }
                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                    && (!isPlaylistSame || !isCurrentTrack)) {
                  activity.audioCacheService.setItemStatus(trackPath, CacheState.STOPPED);
                  updateList = true;
                }
              }
              // The current track gets STREAMING or PLAYING while the service plays, PAUSED while
              // it is paused, and keeps its state when the service is stopped.
              if (isPlaylistSame && isCurrentTrack) {
                CacheState playingState;
                if (service.isPlaying()) {
                  if (service.isStreaming()) {
                    playingState = CacheState.STREAMING;
                  } else {
                    playingState = CacheState.PLAYING;
                  }
                } else {
                  if (!service.isPaused()) {
                    continue;
                  }
                  playingState = CacheState.PAUSED;
                }
                activity.audioCacheService.setItemStatus(trackPath, playingState);
                updateList = true;
              }
            }
          }
        } else {
          // Without a service only the downloaded flag and the DOWNLOADED state are reconciled, by
          // the same rules.
          int playlistSize = playlist.size();
          for (int i = 0; i < playlistSize && !isCancelled(); i++) {
            AudioItem trackItem = playlist.getItem(i);
            if (trackItem != null) {
              String trackPath = trackItem.url;
              if (activity.audioCacheService.hasItem(trackPath)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackPath);
                if (cacheItem.downloaded) {
                  if (keepCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemDownloaded(trackPath, false);
                } else {
                  if (cacheItem.state != CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (keepCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                    activity.audioCacheService.setItemDownloaded(trackPath, true);
                  } else {
                    activity.audioCacheService.setItemStatus(trackPath, CacheState.NONE);
                  }
                }
                updateList = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService audioCacheService = activity.audioCacheService;
      }
      return updateList;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // Runs on the main thread; redraws only when not cancelled and something changed.
      Boolean update = (Boolean) result;
      if (!isCancelled() && update && this.activity.recyclerView != null) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.selvario.kou.exo.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.selvario.kou.exo.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles the manager's broadcasts: LOADED and EXPANDED install the new playlist, NOT_LOADED
   * falls back to expanding from resources, and an ERROR with status ERROR_EXPANDING hides refresh
   * progress; SAVED changes nothing.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean synchPlaylist = true;
      if ("com.selvario.kou.exo.Audio624011.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // The service is handed the new playlist below only when it exists and either has no
        // playlist or is on this screen's playlist.
        if (audioService == null
            || (audioService.getPlaylist() != null
                && !audioService.getPlaylist().isSameAs(playlist))) {
          synchPlaylist = false;
        }
        // Modes are read before the swap, so any fallback to the playlist uses the old one; the
        // new playlist then keeps those modes.
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio624011_PlaylistManager.getLastPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // A loaded playlist is saved straight back through the manager.
          savePlaylist();
          // synchPlaylist is true only when audioService was non-null at the check above.
          if (synchPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBarAndTitle();
          // A service already paused on the new playlist restarts the blinking time label.
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getPlaybackState() == PlaybackState.Paused) {
            if (progressAnimator != null) {
              progressAnimator.start();
            }
          }
        }
        return;
      }
      if ("com.selvario.kou.exo.Audio624011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }
      if ("com.selvario.kou.exo.Audio624011.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null
            || (audioService.getPlaylist() != null
                && !audioService.getPlaylist().isSameAs(playlist))) {
          synchPlaylist = false;
        }
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio624011_PlaylistManager.getLastPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (synchPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshMenu();
        return;
      }
      if (!"com.selvario.kou.exo.Audio624011.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.selvario.kou.exo.Audio624011.PlaylistManager.broadcast.ERROR".equals(action)) {
        // A status that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
        String status = intent.getStringExtra("com.selvario.kou.exo.PlaylistManager.extra.STATUS");
        if (status != null) {
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_EXPANDING:
              hideRefreshMenu();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Applies playback broadcasts to the controls, ignoring every broadcast while the service plays
   * another playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingThisPlaylist()) {
        String message;
        if ("com.selvario.kou.exo.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.selvario.kou.exo.extra.STATE");
          intent.getIntExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
          // A missing STATE extra makes valueOf throw NullPointerException, and an unknown name
          // throws IllegalArgumentException.
          switch (PlaybackState.valueOf(state)) {
            // Preparing shows the new title and the pause button and puts bar and time back to 0.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getTrackTitle());
              }
              updatePlayPauseButtons(true);
              hideProgressIndicator();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              hideProgressIndicator();
              // A real title is blanked on stop, while no_track is kept.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            case Playing:
              updateSeekBarAndTitle();
              updatePlayPauseButtons(true);
              hideProgressIndicator();
              break;
            case Paused:
              updatePlayPauseButtons(false);
              if (progressAnimator != null) {
                progressAnimator.start();
              }
              break;
            default:
              break;
          }
          // Every state change redraws the list so the row states follow.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
            return;
          }
          return;
        } else if ("com.selvario.kou.exo.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // SEEK_POSITION defaults to 0 when missing.
            int position = intent.getIntExtra("com.selvario.kou.exo.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
            return;
          }
          return;
        } else if ("com.selvario.kou.exo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          message = intent.getStringExtra("com.selvario.kou.exo.extra.NOW_PLAYING_TEXT");
          // Empty text shows no_track. Example: while stopped with a real title shown, a new
          // non-empty text blanks the title instead.
          if (message == null || message.length() == 0) {
            message = getString(R.string.no_track);
          } else if (audioService != null) {
            if (audioService.getPlaybackState() == PlaybackState.Stopped) {
              if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                message = "";
              }
            }
          }
          setTrackTitle(message);
          return;
        } else if (!"com.selvario.kou.exo.broadcast.TRACK_CHANGED".equals(action)) {
          if ("com.selvario.kou.exo.broadcast.ERROR".equals(action)) {
            message = intent.getStringExtra("com.selvario.kou.exo.extra.ERROR_MESSAGE");
            if (message != null) {
              setTrackTitle(message);
            }
          }
        }
      }
    }
  }
}
