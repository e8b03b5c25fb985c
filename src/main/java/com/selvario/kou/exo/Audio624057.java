/*
 * Shows an audio playlist with a control bar and drives playback by sending intents to a bound
 * audio service, while a bound cache service tracks downloads. The playlist is built at once from
 * resource arrays in onCreate, or, when those arrays call for expansion, requested from a playlist
 * manager service whose local broadcasts PlaylistManagerReceiver turns into a new playlist, a sync
 * with the audio service and a list refresh. onStart binds both services and registers three local
 * receivers, and onStop saves, unbinds and unregisters, so playlist, audioService and
 * audioCacheService are shared state that the methods check for null before use. Track details
 * pass from a context menu entry through a progress dialog whose onPrepareDialog starts a metadata
 * task, then to showTrackInfo and the info dialog. Setting a ringtone passes through
 * write-settings and storage permission steps that keep their target in pendingRequestCode and
 * pendingTrackIndex.
 */
package com.selvario.kou.exo;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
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

public class Audio624057 extends AndromoActivity
      implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener  {
   // ===========================================================
   // Constants
   // ===========================================================

   private final static String ANDROID_SETTINGS_ACTION_MANAGE_WRITE_SETTINGS =
         "android.settings.action.MANAGE_WRITE_SETTINGS";

   /**
    * Group id of the track-info context menu entry; onCreateTrackContextMenu adds it and
    * onContextItemSelected switches on it, while the other menu actions use bare group numbers.
    */
   private final static int GROUP_METADATA = 6;

   /**
    * Ids for the managed dialogs: showDialog triggers onCreateDialog once and onPrepareDialog on
    * each show, and the framework re-creates a showing managed dialog after the activity is
    * re-created.
    */
   private final static int DIALOG_TRACK_INFO = 2;
   private final static int DIALOG_PROGRESS = 3;
   
   /**
    * Name of the saved playlist file, passed to the playlist manager for load, save and expand,
    * and for the load intent handed to the audio service in the download-and-play action.
    */
   private final static String PLAYLIST_FILE_NAME = "Audio624057_playlist.json";

   // ===========================================================
   // Fields
   // ===========================================================
   
   // Persistent parent checker object:
   private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
   
   /** Saved toolbar background color. */
   private int toolbarColor;
   
   /**
    * -1 means the app name resource has not been looked up yet; onCreate fills it from AppInfo
    * once and the share actions use it for their fallback text.
    */
   int appNameResId = -1;
   
   /**
    * True when the track resources require the playlist manager to build the playlist; it is saved
    * across re-creation and gates saving in onStop, reloading in onRestart and the refresh menu
    * action.
    */
   private boolean playlistExpandable;
   /**
    * When true, refreshList or onServiceConnected plays the first track once the service is known;
    * onCreate resets it to false.
    */
   private boolean autoPlayPending;
   
   private boolean retainingInstance;
   
   /**
    * At most one sync is kept here: startCacheSync cancels the previous one before starting
    * another, and onStop cancels it before the cache service is unbound.
    */
   private CacheSyncTask cacheSyncTask;
   
   /** Are we currently (attempting to) bind to the Audio Service? */
   private boolean serviceBindRequested = false;
   
   /** Current TrackInfo state for orientation changes. */
   boolean showingTrackInfo;
   
   /** Current TrackInfo state for orientation changes. */
   String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
   
   /** Current TrackInfo scroll position for orientation changes. */
   int trackInfoScrollY;
   
   /**
    * Bundle keys: every value onSaveInstanceState writes under one of these keys is read back by
    * onCreate under the same key, so a renamed key silently drops that piece of state.
    */
   private final static String STATE_START_PROGRESS = "StartProgressWhenActionReady";
   
   private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private final static String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
   private final static String STATE_LAST_BAD_HTML = "LastBad7Html";
   
   private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
   private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
   private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
   private final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private final static String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
   
   private final static String STATE_STATUS_TEXT = "StatusText";
   
   /**
    * Restored flags: needRefreshAction decides whether the refresh menu item exists and
    * playlistExpandable must survive so onStop and onRestart keep treating the playlist as
    * manager-built.
    */
   private final static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
   private final static String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
   
   /** Current TrackInfo state for orientation changes. */
   volatile String lastBadHtml;
   
   /** Track whose info is being fetched; kept for orientation changes. */
   AudioItem pendingItem;
   
   /**
    * Request code for the system write-settings screen, answered in onActivityResult.
    */
   private final static int REQUEST_WRITE_SETTINGS = 50;
   /**
    * These three codes serve both as runtime permission request codes and as the values of
    * pendingRequestCode; the code picks which sound type setRingtoneOfType applies once permission
    * arrives.
    */
   private final static int REQUEST_RINGTONE_PERMISSION = 1;
   private final static int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
   private final static int REQUEST_ALARM_SOUND_PERMISSION = 3;
   
   /**
    * Remember which sound type and which track a permission flow is for, across confirmation
    * dialogs and system callbacks; -1 in either means no flow is pending.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   
   /**
    * The list view and its layout manager; saveScrollPosition and restoreScrollPosition use the
    * manager to keep the first visible row across refreshes.
    */
   protected RecyclerView recycler;
   protected LinearLayoutManager layoutManager;
   /**
    * The playlist shown in the list; it can be replaced by the one the manager loads or expands,
    * or by the audio service's own instance when both describe the same playlist.
    */
   private Playlist playlist;
   
   private AudioCacheApi pendingServiceRef;
   
   /**
    * Null until audioServiceConnection connects and again after onDestroy; every control path
    * checks it before sending an intent to the service.
    */
   private AudioService audioService;
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * cacheBindRequested is set when bindService is called, so onStart does not bind twice and
    * onStop unbinds even if the connection has not come up yet; cacheBound becomes true on
    * connect.
    */
   private boolean cacheBound;
   private boolean cacheBindRequested;
   private AudioCacheService audioCacheService;
   /**
    * The running lookup for the track info dialog; cancelled when the progress dialog is cancelled
    * or the activity is destroyed, and cleared by showTrackInfo when a result arrives.
    */
   MetadataLoadTask metadataTask;
   /**
    * Receivers are created and registered in onStart and unregistered and nulled in onStop, so a
    * null field means that receiver is not registered.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * A single toast is reused so a quick series of mode changes replaces the message instead of
    * queuing several toasts.
    */
   private Toast toast = null;
   
   /**
    * Default colors until applyThemeColors runs; primary tints the active controls and secondary
    * the shuffle and repeat indicators in their off state.
    */
   private int primaryColor = 0xDFFFFFFF;
   private int secondaryColor = 0xDFFFFFFF;
   
   /**
    * True only between onServiceConnected and a disconnect or onStop; playTrackAt binds again when
    * it is false.
    */
   private boolean serviceBound = false;
   
   /**
    * Views cached after their first lookup; onStop nulls titleView and seekBar so the next update
    * looks them up again.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView titleView;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private SeekBar seekBar;
   
   /**
    * Last text given to setTrackTitle; it is saved across re-creation and compared with the
    * no_track placeholder to decide whether a new service title may overwrite it.
    */
   private String statusText;
   /**
    * Content view of the track info dialog, created in onCreateDialog; onPrepareDialog fills it
    * and onSaveInstanceState reads its scroll position.
    */
   private View trackInfoView;
   
   /** Track to start playing, as requested by the launching Intent. */
   private int autoPlayTrack = -1;
   
   // User settings to choose which options to include in the context menu (set them only once):
   private boolean showRingtoneOption = true;
   /**
    * All five flags start true and no code in this class changes them; the context menu and its
    * handlers check them before offering or running each action.
    */
   private boolean showNotificationOption = true;
   private boolean showAlarmOption = true;
   private boolean showShareOption = true;
   private boolean showShareAction = true;

   /**
    * Set only when onCreateOptionsMenu keeps the refresh item; the spinner helpers expand or
    * collapse its action view.
    */
   private MenuItem refreshMenuItem;
   /**
    * Records a spinner request made while the menu item did not exist yet; onCreateOptionsMenu
    * replays it, and it is saved across re-creation.
    */
   private boolean refreshSpinning;
   /**
    * True when the refresh action should appear; it follows playlistExpandable in onCreate and is
    * saved across re-creation.
    */
   private boolean needRefreshAction;
   
   /**
    * Current phase of the blink on the elapsed-time text; the blink runnable flips it on each
    * tick.
    */
   private boolean blinkVisible = false;
   /**
    * Created with the activity on the main thread, so runnables posted here run on the main
    * thread, which is where dialogs must be shown.
    */
   private final Handler uiHandler = new Handler();
   
   private int displayRotation = -1;
   
   // ===========================================================
   // Constructors
   // ===========================================================
   
   public Audio624057() {
      super();
   }
   
   // ===========================================================
   // Methods for/from SuperClass/Interfaces
   // ===========================================================

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Needed before onStart, which registers the three receivers through this manager.
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio624057_activity_title);

      // The control bar is inflated from a stub; NO_ID as the inflated id keeps the id set in the
      // music_controls layout, and the stub is hidden if inflation yields nothing.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // The activity is the click listener for all six control buttons, and onClick dispatches on
      // the view id; a missing button is skipped rather than failing.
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
      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }
      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      // The recycler is used without a null check here and in several handlers, so the layout must
      // contain it.
      recycler = (RecyclerView) findViewById(R.id.recycler);
      recycler.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recycler.setLayoutManager(layoutManager);

      if (appNameResId == -1) {
         appNameResId = AppInfo.getAppNameResId(this);
      }

      // True when the info dialog was showing or a lookup was running when state was saved; it
      // makes the playlist reload below use a zero age limit.
      boolean trackInfoPending;
      if (savedInstanceState != null) {
         trackInfoPending = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
         showingTrackInfo = trackInfoPending;
         lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
         // A parcelled item means a lookup was interrupted; the framework restores the progress
         // dialog, and onPrepareDialog starts the lookup again from pendingItem.
         pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
         if (pendingItem != null) {
            trackInfoPending = true;
         }
         trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
         statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
         // Puts the last status text back into the control bar before the service reconnects.
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         // Restored so onCreateOptionsMenu can restart a spinner that was turning when the
         // activity was re-created.
         refreshSpinning = savedInstanceState.getBoolean(STATE_START_PROGRESS);
         needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
         playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
      } else {
         trackInfoPending = false;
      }

      Intent launchIntent = getIntent();
      if (launchIntent != null) {
         // Track index requested by the launching intent, -1 when none; refreshList or
         // onServiceConnected plays it once both the playlist and the service exist.
         autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
         launchIntent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;

      // Unless the manager is loading or expanding, one is built here. Expandable track resources
      // go through the playlist manager service. The others are built at once from the resource
      // arrays.
      if (!Audio624057_PlaylistManager.isLoadingOrExpanding(this)) {
         // With the manager idle the expandable flag is recomputed from the resource arrays on
         // every create, overriding the restored value.
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio624057_track_types,
               R.array.Audio624057_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            // 86400000 ms is 24 hours: a saved playlist younger than a day is reused, while with
            // track info showing or pending the limit is 0, so any saved copy counts as too old.
            loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
         } else {
            // A non-expandable playlist is built synchronously, with the same key as
            // expandPlaylist so the service sees both kinds as the same playlist.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            // This key must match the one in expandPlaylist, so both paths build playlists with
            // the same key.
            builder.playlistKey = "Audio624057/playlist_1071550_841869_624057";
            Playlist.PlaylistExpander filledBuilder = builder.withResources(this,
                  R.array.Audio624057_track_files,
                  R.array.Audio624057_track_titles,
                  R.array.Audio624057_track_descriptions,
                  R.array.Audio624057_track_types);
            // Shuffle and repeat come from getShuffleMode and getRepeatMode, which prefer the
            // values stored in preferences.
            filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            filledBuilder.shuffleMode = getShuffleMode();
            filledBuilder.repeatMode = getRepeatMode();
            filledBuilder.activityClassName = getClass().getName();
            playlist = filledBuilder.build();
            // audioService is still null on a fresh create, because binding starts in onStart, so
            // refreshList only attaches the adapter here and onServiceConnected handles auto-play.
            refreshList();
         }
      } else {
         // While the manager is busy its broadcast will deliver the playlist; the flags are only
         // recomputed on a fresh start, since saved state already restored them.
         if (savedInstanceState == null) {
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                  R.array.Audio624057_track_types, R.array.Audio624057_track_files);
         }
         // Before the menu exists this only sets refreshSpinning, and onCreateOptionsMenu turns
         // the spinner on later.
         if (Audio624057_PlaylistManager.isExpanding(this)) {
            startRefreshSpinner();
         }
      }

      // Makes the hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (defaultDisplay != null) {
         displayRotation = defaultDisplay.getRotation();
      }
      // -1 tells applyThemeColors to derive the colors from the toolbar theme instead of a palette
      // swatch.
      applyThemeColors(-1);
   }

   @Override
   public void onStart() {
      super.onStart();
      
      playerType = PodcastPreferences.getPlayerType(this);
      // Binding is requested once; serviceBindRequested stops a second bindService if onStart runs
      // again before the connection arrives.
      if (!serviceBound && !serviceBindRequested) {
         // Start the service (if not already running), and bind to it:
         serviceBindRequested = true;
         // BIND_AUTO_CREATE creates the service if it is not running; the connection result
         // arrives in audioServiceConnection.
         final Intent audioServiceIntent = new Intent("com.selvario.kou.exo.audio.action.START", null,
               this, AudioService.class);
         audioServiceIntent.putExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
         bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound && !cacheBindRequested) {
         cacheBindRequested = true;
         // The cache service is bound the same way; cacheServiceConnection keeps its reference and
         // starts a cache sync.
         bindService(new Intent("com.selvario.kou.exo.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }
      
      // Receivers go through the local broadcast manager, so they get only broadcasts sent in this
      // process through that manager; they are created only when the field is null, matching
      // onStop.
      if (audioServiceReceiver == null) {
         // Create a new filter to receive Broadcast Intents from the Service:
         final IntentFilter intentFilter = new IntentFilter("com.selvario.kou.exo.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.selvario.kou.exo.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.selvario.kou.exo.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.selvario.kou.exo.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.selvario.kou.exo.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         // Create a new AudioServiceReceiver:
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
         }
      }
      
      if (setRingtoneReceiver == null) {
         // Create a new filter to receive Broadcast Intents from the Service:
         final IntentFilter intentFilter = new IntentFilter("com.selvario.kou.exo.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.selvario.kou.exo.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         // Create a new SetRingtoneReceiver:
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
         }
      }

      if (playlistManagerReceiver == null) {
         // Create a new filter to receive Broadcast Intents from the Service:
         final IntentFilter intentFilter
               = new IntentFilter("com.selvario.kou.exo.Audio624057.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.selvario.kou.exo.Audio624057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.selvario.kou.exo.Audio624057.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.selvario.kou.exo.Audio624057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.selvario.kou.exo.Audio624057.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         // Create a new PlaylistManagerReceiver:
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
         }
      }

      // Update the UI with up-to-date information:
      updatePlayerUi();
   }
   
   @Override
   public void onStop() {
      super.onStop();
      // An expandable playlist is written out when the activity stops, unless the manager is
      // already saving or expanding it.
      if (playlistExpandable && !Audio624057_PlaylistManager.isSavingOrExpanding(this)) {
         // Playlist state is written before the services are unbound, while the playlist field
         // still holds the current list.
         savePlaylist();
      }
      // The sync reads the cache service, so it is cancelled before that service is unbound below.
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      // Unbinding also covers a bind still in progress, so a connection requested in onStart is
      // always released here.
      if (serviceBound || serviceBindRequested) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }
      if (cacheBound || cacheBindRequested) {
         unbindService(cacheServiceConnection);
         cacheBound = false;
         cacheBindRequested = false;
      }
      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null) {
         broadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      // Dropped so the next updatePlayerUi and setTrackTitle look the views up again.
      titleView = null;
      seekBar = null;
      if (blinkController != null) {
         blinkController.stop();
      }
      // Collapses the action view and clears refreshSpinning; onRestart or a new broadcast starts
      // it again if the manager is still working.
      stopRefreshSpinner();
   }
   
   @Override
   protected void onRestart() {
      super.onRestart();
      // The receivers were unregistered in onStop, so a result the manager posted meanwhile was
      // not seen; its stored status tells what to do: EXPANDED rebuilds through expandPlaylist,
      // SAVED reloads with the 24-hour limit.
      if (playlistExpandable) {
         AdManager.resume();
         PlaylistStatus status = Audio624057_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
         }
      }
   }
   
   @Override
   public void onDestroy() {
      // Cancelled so a late result does not try to show dialogs on a destroyed activity.
      if (metadataTask != null) {
         metadataTask.cancel(true);
         metadataTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }
   
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Written only while a lookup runs; onCreate takes the key's presence as a pending lookup.
      if (pendingItem != null) {
         outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
      }
      outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
      outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
      // The scroll offset is read from the live dialog only while it shows; otherwise the key is
      // absent and onCreate falls back to 0.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
         }
      }
      outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
      outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
      outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
      outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
      outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
      outState.putBoolean(STATE_START_PROGRESS, refreshSpinning);
      outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
      outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
      outState.putString(STATE_STATUS_TEXT, statusText);
   }
   
   @Override
   protected void onRestoreInstanceState(Bundle state) {
      super.onRestoreInstanceState(state);
   }
   
   @Override
   protected void onToolbarSwatchReady(int toolbarSwatchColor, int titleSwatchColor) {
      // -1 means no swatch was found; the control bar keeps its layout background then.
      if (toolbarSwatchColor != -1) {
         toolbarColor = toolbarSwatchColor;
         LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(toolbarColor);
         }
      }
      // A -1 title color makes applyThemeColors fall back to the toolbar theme's contrast color.
      applyThemeColors(titleSwatchColor);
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
   
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }
   
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }
   
   @Override
   protected boolean isParentReachable() {
      return themeHelper.isReachable(this, "material");
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      
      // The share entry is pinned to the action bar with its icon when enabled, otherwise removed
      // from the menu.
      if (showShareAction) {
         MenuItem shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareMenuItem != null) {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      // The refresh item exists only for manager-built playlists; a spinner requested before the
      // menu existed is replayed now.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshSpinning) {
            startRefreshSpinner();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      
      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }
   
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Check the item matching the current shuffle mode:
      final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
      // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
      if (shuffleMenuItem != null) {
         final SubMenu subMenu = shuffleMenuItem.getSubMenu();
         if (subMenu != null) {
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            final int idToFind = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                  ? R.id.shuffle_mode_off
                  : R.id.shuffle_mode_on;
            final MenuItem item = subMenu.findItem(idToFind);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      // Check the item matching the current repeat mode:
      final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
      // OFF and any unlisted repeat value check the "off" entry.
      if (repeatMenuItem != null) {
         final SubMenu subMenu = repeatMenuItem.getSubMenu();
         if (subMenu != null) {
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            int idToFind;
            switch (repeatMode) {
               case ONE_TRACK:
                  idToFind = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  idToFind = R.id.repeat_mode_all;
                  break;
               default:
                  idToFind = R.id.repeat_mode_off;
                  break;
            }
            final MenuItem item = subMenu.findItem(idToFind);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Cases that set handled to false also let the superclass see the item, even after applying
      // a shuffle mode.
      boolean handled = true;
      switch (item.getItemId()) {
         case R.id.stop:
            // Stop the Service:
            if (audioService != null) {
               // Stopping is sent as a start command carrying the service's own stop action.
               startService(
                     new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
            
         case R.id.refresh:
            // Ask the playlist manager to rebuild the playlist:
            saveScrollPosition();
            // The scroll position is saved first so refreshList can return the list to the same
            // row once the manager broadcasts the expanded playlist.
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
            
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
            
         case R.id.shuffle_mode_on:
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            // The mode is applied here; handled stays false so the superclass still receives the
            // selection.
            handled = false;
            break;
         case R.id.shuffle_mode_off:
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
            
         case R.id.repeat_mode_all:
            final Playlist.RepeatMode repeatModeAll;
            // Each repeat entry is applied only when a playlist exists; otherwise it falls through
            // to the superclass.
            if (playlist != null) {
               repeatModeAll = Playlist.RepeatMode.ALL_TRACKS;
               applyRepeatMode(repeatModeAll, null);
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_single:
            final Playlist.RepeatMode repeatModeSingle;
            if (playlist != null) {
               repeatModeSingle = Playlist.RepeatMode.ONE_TRACK;
               applyRepeatMode(repeatModeSingle, null);
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_off:
            final Playlist.RepeatMode repeatModeOff;
            if (playlist != null) {
               repeatModeOff = Playlist.RepeatMode.OFF;
               applyRepeatMode(repeatModeOff, null);
            } else {
               handled = false;
            }
            break;
            
         case R.id.share:
            String shareText = "";
            // With a track in the service, e.g. a remote track "Song" at url u, the text becomes
            // the listening_to string for "Song" followed by a space and u; the placeholder title
            // is not used.
            if (audioService != null && audioService.hasTrack()) {
               final String nowPlaying = audioService.getTrackTitle();
               if (nowPlaying != null && nowPlaying.length() > 0
                     && !nowPlaying.equals(getString(R.string.no_track))) {
                  shareText = getString(R.string.listening_to, nowPlaying);
               }
               final AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null && audioItem.isRemote()) {
                  // Append the track URL to the Share message.
                  final String s = shareText.length() > 0 ? (shareText+" ") : shareText;
                  shareText = s + audioItem.url;
               }
            } else {
               // Without a service track, the label is built from the list's current item, if any.
               if (playlist != null && playlist.getCurrentIndex() != -1) {
                  final AudioItem audioItem = playlist.getCurrentItem();
                  shareText = buildTrackLabel(audioItem);
               }
            }
            // If there is no music playing, create some generic Share message:
            if (shareText.length() == 0) {
               // Empty text falls back to the listening_to string filled with the app name.
               shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }
            
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            break;
            
         default:
            handled = false;
            break;
      }
      // True from this method stops further processing; otherwise the superclass decides.
      return handled || super.onOptionsItemSelected(item);
   }
   
   /**
    * Update the shuffle button to show the given mode.
    * @param shuffleMode One of the possible {@link Playlist.ShuffleMode}s.
    */
   private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
      // SHUFFLE keeps the current drawable and only switches to the primary color; every other
      // mode sets the plain shuffle icon in the secondary color.
      final ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
         int color;
         switch (shuffleMode) {
            case SEQUENTIAL:
               color = secondaryColor;
               imageView.setImageDrawable(getResources().getDrawable(
                     R.drawable.ic_shuffle_black_24dp));
               break;
            case SHUFFLE:
               color = primaryColor;
               break;
            default:
               color = secondaryColor;
               imageView.setImageDrawable(getResources().getDrawable(
                     R.drawable.ic_shuffle_black_24dp));
               break;
         }
         imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }
   
   /**
    * Change the shuffle mode (see {@link Playlist.ShuffleMode}) in both the user interface and
    * the Audio Service, and store the new setting so that it can be restored on next startup.
    */
   private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
      // The UI playlist gets a fresh shuffle order whenever shuffle is switched on.
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // Generate a fresh shuffle order:
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }
      // If the UI and Audio Service share the shuffle order, it does not have to be generated again:
      if (servicePlaylist != null) {
         // The service's playlist is shuffled on its own only when the UI playlist is null or
         // holds different tracks.
         servicePlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
               && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
            servicePlaylist.shuffle();
         }
      }

      // Visualize the change as soon as possible:
      updateShuffleButton(shuffleMode);

      // Stored under PLAYLIST_MODE; getShuffleMode prefers this stored value, so later reads
      // follow the last choice even across restarts.
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            // commit writes synchronously, so the value is on disk before the method returns.
            editor.commit();
         }
      }
      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }
   
   /**
    * Update the repeat button to show the given mode.
    * @param repeatMode One of the possible {@link Playlist.RepeatMode}s.
    */
   private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
      // ONE_TRACK and ALL_TRACKS use the primary color with their own icons; OFF and unknown modes
      // use the plain repeat icon in the secondary color.
      final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         int color;
         switch (repeatMode) {
            case ONE_TRACK:
               color = primaryColor;
               imageView.setImageDrawable(getResources().getDrawable(
                     R.drawable.ic_repeat_one_black_24dp));
               break;
            case ALL_TRACKS:
               color = primaryColor;
               imageView.setImageDrawable(getResources().getDrawable(
                     R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
               break;
            case OFF:
               color = secondaryColor;
               imageView.setImageDrawable(getResources().getDrawable(
                     R.drawable.ic_repeat_black_24dp));
               break;
            default:
               color = secondaryColor;
               imageView.setImageDrawable(getResources().getDrawable(
                     R.drawable.ic_repeat_black_24dp));
               break;
         }
         // This SRC_IN filter is the one left in place for every mode, since it is set last.
         imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }
   
   /**
    * Change the repeat mode (see {@link Playlist.RepeatMode}) in both the user interface and
    * the Audio Service, and store the new setting so that it can be restored on next startup.
    */
   private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
      // The mode goes to the service first so playback follows it, then to the UI playlist, the
      // button and the REPEAT_MODE preference.
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      // Visualize the change as soon as possible:
      updateRepeatButton(repeatMode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }
   
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      boolean handled = false;
      // Menu items carry the track index as their item id and the action as their group id, as set
      // in onCreateTrackContextMenu.
      int index = item.getItemId();
      if (index != -1) {
         handled = true;
         switch (item.getGroupId()) {
            // The lookup is not started here: the item is stored and the progress dialog's
            // onPrepareDialog starts the task that fits the item.
            case GROUP_METADATA:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     pendingItem = audioItem;
                     showDialog(DIALOG_PROGRESS);
                  }
               }
               break;
            // Group 13 asks the bound cache service to cancel this track's download; nothing
            // happens when it is not bound.
            case 13:
               // Cancel the download of this track:
               if (playlist != null && audioCacheService != null) {
                  AudioItem trackItem = playlist.getItem(index);
                  if (trackItem != null) {
                     audioCacheService.cancelDownload(trackItem.url);
                  }
               }
               break;

            case 11:
               // Download this track and let the Audio Service play it as soon as it has been downloaded:
               if (playlist != null) {
                  final AudioItem audioItem = playlist.getItem(index);
                  // Only downloadable, non-live items can be downloaded for playback.
                  if (audioItem != null
                        && audioItem.isDownloadable()
                        && !audioItem.source.isLive()
                  ) {
                     // A fresh request code keeps each PendingIntent distinct, since
                     // PendingIntents whose intents differ only in extras would otherwise be the
                     // same one and carry the first track's extras.
                     final int requestCode = IdGenerator.next();
                     final Playlist storedPlaylist = playlist;
                     final String titleToSet = audioItem.title;
                     
                     // Create an Intent to ask the AudioService to play this audioItem:
                     final Intent audioServiceIntent
                           = new Intent("com.selvario.kou.exo.audio.action.PLAY",
                           null, this, AudioService.class);
                     // The play intent names the track by index and playlist id, plus the manager
                     // prefix and title, so the service can find the track once the download
                     // finishes.
                     audioServiceIntent.putExtra("com.selvario.kou.exo.extra.TRACK_INDEX", index);
                     audioServiceIntent.putExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
                     if (storedPlaylist != null) {
                        audioServiceIntent.putExtra(
                              "com.selvario.kou.exo.extra.PLAYLIST_ID", storedPlaylist.id);
                     }
                     audioServiceIntent.putExtra(
                           "com.selvario.kou.exo.extra.PLAYLIST_MANAGER_PREFIX",
                           Audio624057_PlaylistManager.getPrefix());
                     if (titleToSet != null && !titleToSet.isEmpty()) {
                        audioServiceIntent.putExtra("com.selvario.kou.exo.extra.TITLE", titleToSet);
                     }
                     
                     // Let the AudioService load the playlist before playing:
                     final Intent playlistLoadIntent
                           = Audio624057_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                     // The load intent gets its own fresh request code for the same reason as the
                     // play intent.
                     audioServiceIntent.putExtra(
                           "com.selvario.kou.exo.extra.PLAYLIST_LOAD_INTENT",
                           PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                     
                     // Wrap the Intent into a PendingIntent, 
                     // so that AudioCacheService can send it:
                     final PendingIntent pendingIntent
                           = PendingIntent.getService(
                           this, requestCode, audioServiceIntent, 0);
                     
                     if (pendingIntent != null) {
                        // With the cache service bound the download starts by a direct call;
                        // otherwise a DOWNLOAD intent starts the service with the same autoplay
                        // PendingIntent.
                        if (audioCacheService != null) {
                           final boolean resume = false;
                           audioCacheService.startDownload(
                                 audioItem.url, resume, true, pendingIntent);
                           
                        } else {
                           // Ask the AudioCache Service to download this audioItem
                           // and to send the PendingIntent when the download completes:
                           Intent i = new Intent("com.selvario.kou.exo.AudioCache.action.DOWNLOAD",
                                 null, getApplicationContext(), AudioCacheService.class);
                           i.putExtra("com.selvario.kou.exo.extra.FROM_URI", audioItem.url);
                           i.putExtra("com.selvario.kou.exo.extra.AUTOPLAY", true);
                           i.putExtra("com.selvario.kou.exo.extra.AUTOPLAY_INTENT", pendingIntent);
                           startService(i);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                     } else {
                        Toast.makeText(this,
                              R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
               break;

            // Group 12 downloads a downloadable, non-live track with autoplay off, by direct call
            // or through a DOWNLOAD intent.
            case 12:
               // Download this track without playing it:
               if (playlist != null) {
                  AudioItem trackItem = playlist.getItem(index);
                  if (trackItem != null
                        && trackItem.isDownloadable()
                        && !trackItem.source.isLive()) {
                     if (audioCacheService != null) {
                        audioCacheService.downloadFile(trackItem.url);
                     } else {
                        Intent i = new Intent("com.selvario.kou.exo.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.selvario.kou.exo.extra.FROM_URI", trackItem.url);
                        i.putExtra("com.selvario.kou.exo.extra.AUTOPLAY", false);
                        startService(i);
                     }
                  }
               }
               break;
               
            // Group 19 deletes the cached file for the track, by direct call when bound or through
            // a DELETE intent.
            case 19:
               // Delete the cached audio file associated with this track (if present):
               if (playlist != null) {
                  AudioItem trackItem = playlist.getItem(index);
                  if (trackItem != null) {
                     if (audioCacheService != null) {
                        audioCacheService.deleteFile(trackItem.url);
                     } else {
                        Intent i = new Intent("com.selvario.kou.exo.AudioCache.action.DELETE",
                              null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.selvario.kou.exo.extra.FROM_URI", trackItem.url);
                        startService(i);
                     }
                  }
               }
               break;
               
            // Play:
            case 14:
            // Groups 14 and 15 both play the chosen track through playTrackAt.
            case 15:
               playTrackAt(index);
               getEventName();
               getActivityTitleForAnalytics();
               break;
            // Pause:
            case 16:
               // Pause acts only when the service holds this playlist and the chosen row is its
               // current track; auto-resume is turned off first.
               if (audioService != null && playlist != null) {
                  // Only pause if this track of this playlist is the one being played:
                  if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                     audioService.startIndex = 0;
                     audioService.setAutoResume(false);
                     Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(serviceIntent);
                  }
               }
               break;
            // Stop:
            case 17:
               // Stop follows the same rule as pause: only the current track of the playlist the
               // service holds.
               if (audioService != null && playlist != null) {
                  // Only stop if this track of this playlist is the one being played:
                  if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                     audioService.startIndex = 0;
                     audioService.setAutoResume(false);
                     Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(serviceIntent);
                  }
               }
               break;
            // Reset the playback position:
            case 18:
               // Resetting the current track seeks the player to 0 and zeroes the cache entry; for
               // any other track only the cache entry is zeroed, and only when the cache service
               // is bound.
               if (audioService != null && playlist != null) {
                  boolean doUpdate = false;
                  if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                     audioService.startIndex = 0;
                     audioService.setAutoResume(false);
                     audioService.seekTo(0);
                     if (audioCacheService != null) {
                        final String fromUri = playlist.getItemUri(index);
                        audioCacheService.setItemSize(fromUri, 0);
                     }
                     doUpdate = true;
                  } else if (audioCacheService != null) {
                     // Update the CacheItem without taking Audio Service into account:
                     final String fromUri = playlist.getItemUri(index);
                     audioCacheService.setItemSize(fromUri, 0);
                     doUpdate = true;
                  }
                  if (doUpdate) {
                     // If either component was updated, refresh the UI:
                     RecyclerView.Adapter adapter = recycler.getAdapter();
                     // The adapter redraws the rows so they show the reset position.
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            
            // Set RingTone:
            case 1:
               // Writing system sound settings needs the write-settings grant first; without it
               // the settings screen is opened, and the request code carries the sound type
               // through either path.
               if (showRingtoneOption) {
                  if (canWriteSettings()) {
                     startRingtoneSetup(REQUEST_RINGTONE_PERMISSION, index);
                  } else {
                     startWriteSettingsSetup(REQUEST_RINGTONE_PERMISSION, index);
                  }
               }
               break;
            // Set Notification Sound:
            case 2:
               if (showNotificationOption) {
                  if (canWriteSettings()) {
                     startRingtoneSetup(REQUEST_NOTIFICATION_SOUND_PERMISSION, index);
                  } else {
                     startWriteSettingsSetup(REQUEST_NOTIFICATION_SOUND_PERMISSION, index);
                  }
               }
               break;
            // Set Alarm:
            case 3:
               if (showAlarmOption) {
                  if (canWriteSettings()) {
                     startRingtoneSetup(REQUEST_ALARM_SOUND_PERMISSION, index);
                  } else {
                     startWriteSettingsSetup(REQUEST_ALARM_SOUND_PERMISSION, index);
                  }
               }
               break;
            // Share:
            case 4:
               // Shares the chosen track's label; a missing item or playlist shows an error toast
               // instead.
               if (showShareOption) {
                  Intent intent = null;
                  if (playlist != null) {
                     final AudioItem audioItem = playlist.getItem(index);
                     if (audioItem != null) {
                        String shareText = buildTrackLabel(audioItem);
                        // If there is no track label, generate some generic Share message:
                        if (shareText.length() == 0) {
                           shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                     } else {
                        Toast.makeText(this,
                              R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (intent != null) {
                     startActivity(intent);
                  }
               }
               break;
            default:
               handled = false;
               break;
         }
      }
      return handled || super.onContextItemSelected(item);
   }
   
   /**
    * Implement the interface {@link PlaylistAdapter.OnTrackContextMenuListener}.
    */
   @Override
   public void onCreateTrackContextMenu(ContextMenu menu, int index) {
      if (playlist != null) {
         // An invalid index leaves the menu empty.
         if (playlist.isValidIndex(index)) {

            final AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
               final String title = audioItem.title;
               menu.setHeaderTitle(title);
               final String trackInfoTitle = getString(R.string.audio_context_menu_track_info);
   
               // The item id is the track index so onContextItemSelected can map the choice back
               // to the row; all items use order 0.
               menu.add(GROUP_METADATA, index, 0, trackInfoTitle);

            } else {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Set Ringtone action:
            if (showRingtoneOption && hasPhoneService()) {
               // The ringtone entry is added only on devices that hasPhoneService reports as
               // having telephony.
               final String ringtoneTitle = getString(R.string.audio_context_menu_ringtone);
               menu.add(1, index, 0, ringtoneTitle);
            }
            // Show Notification Sound option:
            if (showNotificationOption) {
               final String notificationTitle =
                     getString(R.string.audio_context_menu_notification_sound);
               menu.add(2, index, 0, notificationTitle);
            }
            // Show Alarm option:
            if (showAlarmOption) {
               final String alarmTitle = getString(R.string.audio_context_menu_alarm_sound);
               menu.add(3, index, 0, alarmTitle);
            }
            // Show Share option:
            if (showShareOption) {
               final String shareTitle = getString(R.string.audio_context_menu_share);
               menu.add(4, index, 0, shareTitle);
            }
         }
      }
   }
   
   @Override
   public void onPause() {
      super.onPause();
      // The scroll position goes to preferences on every pause, so refreshList can restore it
      // later.
      saveScrollPosition();
      retainingInstance = false;
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio624057_activity_title);
   }
   
   @Override
   public void onClick(View v) {
      if (v != null) {
         switch (v.getId()) {
            // Play hands the UI playlist to the service and starts at the list's current index, or
            // 0 without a playlist.
            case R.id.play:
               if (audioService != null) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
                  Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                  // Listen to the current track in this playlist:
                  intent.putExtra("com.selvario.kou.exo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                  intent.putExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
                  startService(intent);
                  getEventName();
                  getActivityTitleForAnalytics();
               }
               break;
            case R.id.pause:
               if (audioService != null) {
                  startService(
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
               }
               break;
            case R.id.stop:
               if (audioService != null) {
                  startService(
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               }
               break;
            case R.id.prev:
               // When the service holds this playlist, prev and next go to the service; otherwise
               // only the list's cursor moves and the rows are redrawn.
               if (isPlayingCurrentPlaylist()) {
                  startService(
                        new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
               } else {
                  if (playlist != null) {
                     playlist.previous();
                     RecyclerView.Adapter adapter = recycler.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  } else {
                     Toast.makeText(this,
                           R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
               }
               break;
            case R.id.next:
               if (isPlayingCurrentPlaylist()) {
                  startService(
                        new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
               } else {
                  if (playlist != null) {
                     playlist.advance(Playlist.AdvanceReason.MANUAL);
                     RecyclerView.Adapter adapter = recycler.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  } else {
                     Toast.makeText(this,
                           R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
               }
               break;
            case R.id.indicator_shuffle:
               // The button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
               // new state.
               if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                  applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
               } else {
                  applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
               }
               break;
            case R.id.indicator_repeat:
               final Playlist.RepeatMode repeatMode = getRepeatMode();
               // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
               // each step.
               switch (repeatMode) {
                  case ALL_TRACKS:
                     applyRepeatMode(Playlist.RepeatMode.OFF,
                           getString(R.string.repeat_is_off));
                     break;
                  case ONE_TRACK:
                     applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                           getString(R.string.repeating_all_songs));
                     break;
                  case OFF:
                     applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                           getString(R.string.repeating_current_song));
                     break;
               }
               break;
         }
      }
   }
   
   /**
    * Implement the interface {@link PlaylistAdapter.OnTrackClickListener}.
    */
   @Override
   public void onTrackClick(int index) {
      // Negative indexes are ignored.
      if (index < 0) {
         return;
      }
      playTrackAt(index);

      // Register the current user event:
      getEventName();
      getActivityTitleForAnalytics();
   }
   
   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }
   
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case DIALOG_TRACK_INFO:
            // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach its
            // children.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface di, int which) {
                        // Both OK and cancel clear showingTrackInfo, so saved state will not
                        // reopen the dialog.
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                     }
                  })
                  .create();
            break;
         case DIALOG_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the lookup and removes the dialog, so the next
            // showDialog builds a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface di) {
                  if (metadataTask != null) {
                     metadataTask.cancel(true);
                     metadataTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_PROGRESS);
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
   
   // ===========================================================
   // Methods
   // ===========================================================
   
   private String buildTrackLabel(final AudioItem item) {
      // Example: title "T", artist "A", no album, year "2001" gives "T (A, 2001)"; a remote item
      // at url u then becomes "T (A, 2001) u".
      String trackLabel = "";
      if (item != null) {
         final String title = item.title;
         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            String divider = ", ";

            // The parentheses appear only when at least one of artist, album or year is present; a
            // title alone is used as is.
            if (hasArtist || hasAlbum || hasYear) {
               trackLabel = title + " (";
               if (hasArtist) {
                  trackLabel += artist;
                  if (hasAlbum) {
                     trackLabel += divider + album;
                  }
                  if (hasYear) {
                     trackLabel += divider + year;
                  }
               } else {
                  if (hasAlbum) {
                     trackLabel += album;
                     if (hasYear) {
                        trackLabel += divider + year;
                     }
                  } else {
                     if (hasYear) {
                        trackLabel += year;
                     }
                  }
               }
               trackLabel += ")";
            } else {
               trackLabel = title;
            }
            // The url is appended only for remote items that have a title.
            if (item.isRemote()) {
               final String url = item.url;
               // Append the track URI to the trackLabel
               final String prefix = trackLabel.length() > 0 ? (trackLabel + " ") : trackLabel;
               trackLabel = prefix + url;
            }
         } else {
            // Without a title the label is the url alone, whether or not the item is remote.
            final String url = item.url;
            if (url != null && url.length() > 0) {
               trackLabel = item.url;
            }
         }
      }
      // The label is wrapped in the listening_to string in every case, even when it is empty.
      trackLabel = getString(R.string.listening_to, trackLabel);
      return trackLabel;
   }
   
   private void startRingtoneSetup(int permissionRequestId, int trackIndex) {
      // Kept in fields because the rationale dialog and onRequestPermissionsResult need them after
      // this method returns.
      pendingRequestCode = permissionRequestId;
      pendingTrackIndex = trackIndex;
      // Check if the app already has permission to write to the external storage.
      if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Show an explanation to the user; request the permission if the user agrees.
            String message = getString(R.string.file_save_permission_request);
            // One listener serves both dialog buttons: the positive button requests the
            // permission, any other button clears the pending flow.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio624057.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingRequestCode);
                        break;
                     default:
                        // Not now:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            };

            // Back or an outside tap cancels the dialog and clears the pending flow through
            // cancelListener.
            showConfirmDialog(message, listener, cancelListener);
         } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(Audio624057.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  permissionRequestId);

            // The response is delivered in onRequestPermissionsResult().
         }
      } else {
         // Permission has already been granted.

         switch (permissionRequestId) {
            // With permission already granted the sound is set at once and the pending flow is
            // cleared.
            case REQUEST_RINGTONE_PERMISSION:
               setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case REQUEST_NOTIFICATION_SOUND_PERMISSION:
               setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case REQUEST_ALARM_SOUND_PERMISSION:
               setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
         }
         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }
   
   private void loadPlaylist(long maxAgeMillisecs) {
      final String fileName = PLAYLIST_FILE_NAME;
      // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
      // PlaylistManagerReceiver.
      Intent loadIntent = new Intent("com.selvario.kou.exo.Audio624057.PlaylistManager.action.LOAD",
            null, this, Audio624057_PlaylistManager.class);
      loadIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", fileName);
      // The playlist is refreshed if it is older than maxAgeMillisecs:
      loadIntent.putExtra(
            "com.selvario.kou.exo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
      startService(loadIntent);
   }
   
   /** Fills in the track info fields from the item and its loaded metadata. */
   private void fillTrackInfo(final AudioItem item, final LoadResult loadResult) {
      String shoutcast;
      // != compares references, so only null or the very object returned by LoadResult.empty()
      // takes the empty branch. A file's result holds no stream status, only its tags.
      if (item.source.isLive() && loadResult != null && loadResult != LoadResult.empty()) {
         // Example: a stream "Radio" whose result has description "Jazz" gets the title "Radio",
         // two line separators, then "Jazz".
         String lineSeparator = System.getProperty("line.separator");
         if (loadResult.getDescription().length() > 0) {
            trackInfoTitle = item.title + lineSeparator + lineSeparator + loadResult.getDescription();
         } else {
            trackInfoTitle = item.title;
         }
         // Five lines: online or offline status, current and unique listeners, peak listeners,
         // maximum listeners and bitrate.
         shoutcast = getString(
               loadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
               + lineSeparator
               + getString(R.string.metadata_current_listeners, loadResult.currentListeners,
               loadResult.uniqueListeners)
               + lineSeparator
               + getString(R.string.metadata_peak_listeners, loadResult.peakListeners)
               + lineSeparator
               + getString(R.string.metadata_max_listeners, loadResult.maxListeners)
               + lineSeparator
               + getString(R.string.metadata_bitrate, loadResult.bitrate);
      } else {
         // Non-live items and empty results keep the plain title and leave the stream block empty,
         // which onPrepareDialog hides.
         trackInfoTitle = item.title;
         shoutcast = "";
      }
      // Artist, album and year come from a file's tags; a stream's result has none, so
      // onPrepareDialog hides those rows.
      trackInfoShoutcast = shoutcast;
      // A null result leaves the tag fields empty, so their rows are hidden.
      trackInfoArtist = loadResult != null ? loadResult.getArtist() : "";
      trackInfoAlbum = loadResult != null ? loadResult.getAlbum() : "";
      trackInfoYear = loadResult != null ? loadResult.getYear() : "";
      trackInfoDescription = item.description;
   }
   
   private void showTrackInfo(final AudioItem item, final LoadResult loadResult) {
      // Cleared before posting, so the activity no longer reports a lookup in progress once the
      // result is in.
      metadataTask = null;
      pendingItem = null;
      if (uiHandler != null) {
         // Posted through uiHandler so the dialog work runs on the main thread, whatever thread
         // the listener calls from.
         uiHandler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_PROGRESS);
               fillTrackInfo(item, loadResult);
               // A new result always opens at the top; only a restored dialog uses a saved scroll
               // position.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               // A failed lookup marks its url, so it is not fetched again
               if (loadResult == null) {
                  lastBadHtml = item.url;
               }
            }
         });
      }
   }
   
   private boolean isNewBadHtml(String html) {
      // True for a non-null url that differs from the last failed one; e.g. after url u fails, u
      // returns false and skips the network lookup.
      boolean result = html != null && !html.equals(lastBadHtml);
      return result;
   }
   
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
      // The same listener handles OK and Cancel, so listeners passed here must switch on the
      // button that was pressed.
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }
   
   private void startWriteSettingsSetup(int permissionRequestId, int trackIndex) {
      pendingRequestCode = permissionRequestId;
      pendingTrackIndex = trackIndex;
      // Show an explanation to the user; open the system settings if the user agrees.
      String message = getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  // Ask user to grant us the android.permission.WRITE_SETTINGS:
                  final Intent intent = new Intent(ANDROID_SETTINGS_ACTION_MANAGE_WRITE_SETTINGS);
                  // The package URI opens this app's page of the write-settings screen; the result
                  // arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
                  intent.setData(Uri.parse("package:com.selvario.kou.exo"));
                  startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                  break;
               default:
                  // Not now:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
            }
         }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      };

      showConfirmDialog(message, listener, cancelListener);
   }
   
   private void expandPlaylist() {
      final Intent intent
            = new Intent("com.selvario.kou.exo.Audio624057.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio624057_PlaylistManager.class);

      // The manager gets an empty playlist with the same key as in onCreate and fills it from the
      // resource ids in the intent.
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      // Must match the key used in onCreate.
      builder.playlistKey = "Audio624057/playlist_1071550_841869_624057";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.activityClassName = getClass().getName();
      Audio624057_PlaylistManager.setCurrentPlaylist(builder.build());
      
      final int filesResId = R.array.Audio624057_track_files;
      intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILES_RES_ID", filesResId);
      final int titlesResId = R.array.Audio624057_track_titles;
      intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
      final int descriptionsResId = R.array.Audio624057_track_descriptions;
      intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
      final int trackTypesResId = R.array.Audio624057_track_types;
      intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
      intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
      
      // Save the playlist as soon as it has been expanded:
      intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      // The manager answers with PLAYLIST_EXPANDED or an ERROR broadcast, and saves the result
      // because of the extra above.
      startService(intent);
      // The spinner runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or ERROR_EXPANDING.
      startRefreshSpinner();
   }
   
   /**
    * Required by orientation change.
    */
   private void refreshList() {
      // Called from broadcasts too, so it returns quietly if the list view was not found.
      if (recycler == null) {
         return;
      }
      // The first call creates the adapter with this activity as click and context-menu listener;
      // later calls only swap its playlist.
      if (recycler.getAdapter() == null) {
         recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio624057));
      } else {
         final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      restoreScrollPosition();
      // A new playlist needs its cache states reconciled, so a sync starts whenever the cache
      // service is bound.
      startCacheSync();
      // autoPlayTrack wins over autoPlayPending; the track plays only if the service is stopped,
      // or paused on a different playlist, and autoPlayTrack is consumed either way.
      if (playlist != null && audioService != null) {
         boolean transferredPlaylist;
         if (autoPlayTrack >= 0) {
            final Playlist otherPlaylist = audioService.getPlaylist();
            transferredPlaylist = playlist.isSameAs(otherPlaylist);
            if (audioService.isStopped()) {
               playTrackAt(autoPlayTrack);
            } else if (audioService.isPaused()) {
               // Switching playlist can be allowed while playback is paused:
               if (!transferredPlaylist) {
                  playTrackAt(autoPlayTrack);
               }
            }
            autoPlayTrack = -1;
         } else if (autoPlayPending) {
            final Playlist otherPlaylist = audioService.getPlaylist();
            transferredPlaylist = playlist.isSameAs(otherPlaylist);
            if (audioService.isStopped()) {
               playTrackAt(0);
            } else if (audioService.isPaused()) {
               // Switching playlist can be allowed while playback is paused:
               if (!transferredPlaylist) {
                  playTrackAt(0);
               }
            }
         } else {
            return;
         }
         // Reached only after one of the auto-play branches ran, so a pending request is consumed
         // once.
         autoPlayPending = false;
      }
   }
   
   private SharedPreferences getPrefs() {
      // A fixed preference name, so stored modes are shared by every instance of this screen.
      return getSharedPreferences("com.selvario.kou.exo.AudioActivity", MODE_PRIVATE);
   }
   
   private Playlist.RepeatMode getRepeatMode() {
      // getSavedRepeatMode yields OFF when nothing is stored, so the playlist and service
      // fallbacks are used only when getPrefs returns null.
      Playlist.RepeatMode result = null;
      result = getSavedRepeatMode();
      if (result == null) {
         if (playlist != null) {
            result = playlist.repeatMode;
         } else {
            if (audioService != null) {
               result = audioService.getRepeatMode();
            } else {
               result = Playlist.RepeatMode.OFF;
            }
         }
      }
      return result;
   }
   
   private Playlist.ShuffleMode getShuffleMode() {
      // As with repeat, the stored value or SEQUENTIAL comes first; the fallbacks apply only
      // without preferences.
      Playlist.ShuffleMode result;
      result = getSavedShuffleMode();
      if (result == null) {
         if (playlist != null) {
            result = playlist.shuffleMode;
         } else {
            if (audioService != null) {
               result = audioService.getShuffleMode();
            } else {
               result = Playlist.ShuffleMode.SEQUENTIAL;
            }
         }
      }
      return result;
   }
   
   private Playlist.RepeatMode getSavedRepeatMode() {
      Playlist.RepeatMode result = null;
      final SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         // A stored name with no matching constant makes valueOf throw.
         result = Playlist.RepeatMode.valueOf(name);
      }
      return result;
   }
   
   private Playlist.ShuffleMode getSavedShuffleMode() {
      Playlist.ShuffleMode result = null;
      final SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         result = Playlist.ShuffleMode.valueOf(name);
      }
      return result;
   }
   
   /**
    * Required by orientation change.
    */
   private void restoreScrollPosition() {
      // Uses the activity's own preference file; without a saved index the list goes to the top.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int savedIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(savedIndex);
         }
      }
   }
   
   private void saveScrollPosition() {
      int listIndex = 0;
      if (layoutManager != null) {
         // -1 means no row is completely visible, e.g. an empty list, and is stored as 0.
         listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1) {
            listIndex = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", listIndex);
               if (playlist != null) {
                  // The playback state and current index are stored next to the scroll index in
                  // the same commit.
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }
   
   @Override
   protected void onUserLeaveHint() {
   
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }
   
   @Override
   public void onBackPressed() {
   
      // Finish this Activity:
      super.onBackPressed();
   }
   
   @Override // Activity
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case DIALOG_TRACK_INFO:
            // The view is filled only while showingTrackInfo is set and the view exists; otherwise
            // the dialog keeps its previous content.
            if (showingTrackInfo && trackInfoView != null) {
               // Set view content:
               int contentVisibility;
               TextView textView;
               View view;

               /* Song Title: */
               textView = (TextView) trackInfoView.findViewById(R.id.title_text);
               // An empty title shows the track_has_no_title text instead.
               if (textView != null) {
                  String titleText;
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                     titleText = trackInfoTitle;
                  } else {
                     titleText = getString(R.string.track_has_no_title);
                  }
                  textView.setText(titleText);
               }

               /* Artist(s): */
               contentVisibility = View.GONE;
               // Each section hides its heading, divider and text together when its value is
               // empty, so no blank heading remains.
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  contentVisibility = View.VISIBLE;
               }
               view = trackInfoView.findViewById(R.id.artist_heading);
               if (view != null) {
                  view.setVisibility(contentVisibility);
               }
               view = trackInfoView.findViewById(R.id.artist_line);
               if (view != null) {
                  view.setVisibility(contentVisibility);
               }
               textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (textView != null) {
                  if (contentVisibility == View.VISIBLE) {
                     textView.setText(trackInfoArtist);
                     textView.setVisibility(contentVisibility);
                  } else {
                     textView.setVisibility(contentVisibility);
                  }
               }

               /* Album(s): */
               contentVisibility = View.GONE;
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  contentVisibility = View.VISIBLE;
               }
               view = trackInfoView.findViewById(R.id.album_heading);
               if (view != null) {
                  view.setVisibility(contentVisibility);
               }
               view = trackInfoView.findViewById(R.id.album_line);
               if (view != null) {
                  view.setVisibility(contentVisibility);
               }
               textView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (textView != null) {
                  if (contentVisibility == View.VISIBLE) {
                     textView.setText(trackInfoAlbum);
                     textView.setVisibility(contentVisibility);
                  } else {
                     textView.setVisibility(contentVisibility);
                  }
               }

               /* Year: */
               contentVisibility = View.GONE;
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  contentVisibility = View.VISIBLE;
               }
               view = trackInfoView.findViewById(R.id.year_heading);
               if (view != null) {
                  view.setVisibility(contentVisibility);
               }
               view = trackInfoView.findViewById(R.id.year_line);
               if (view != null) {
                  view.setVisibility(contentVisibility);
               }
               textView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (textView != null) {
                  if (contentVisibility == View.VISIBLE) {
                     textView.setText(trackInfoYear);
                     textView.setVisibility(contentVisibility);
                  } else {
                     textView.setVisibility(contentVisibility);
                  }
               }

               /* Shoutcast: */
               contentVisibility = View.GONE;
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  contentVisibility = View.VISIBLE;
               }
               view = trackInfoView.findViewById(R.id.shoutcast_heading);
               if (view != null) {
                  view.setVisibility(contentVisibility);
               }
               view = trackInfoView.findViewById(R.id.shoutcast_line);
               if (view != null) {
                  view.setVisibility(contentVisibility);
               }
               textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (textView != null) {
                  if (contentVisibility == View.VISIBLE) {
                     textView.setText(trackInfoShoutcast);
                     textView.setVisibility(contentVisibility);
                  } else {
                     textView.setVisibility(contentVisibility);
                  }
               }

               /* Description: */
               contentVisibility = View.GONE;
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  contentVisibility = View.VISIBLE;
               }
               view = trackInfoView.findViewById(R.id.description_heading);
               if (view != null) {
                  view.setVisibility(contentVisibility);
               }
               view = trackInfoView.findViewById(R.id.description_line);
               if (view != null) {
                  view.setVisibility(contentVisibility);
               }
               textView = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (textView != null) {
                  if (contentVisibility == View.VISIBLE) {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(contentVisibility);
                     // The saved offset is applied after layout by posting to the scroll view,
                     // because scrolling before layout has no effect; this happens only when a
                     // description is shown.
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  } else {
                     textView.setVisibility(contentVisibility);
                  }
               }

            }
            break;
         case DIALOG_PROGRESS: {
            // The lookup started depends on the item: live streams use MetadataFetchTask unless
            // the url last failed, assets use AssetInfoTask, and other items use ArtworkLoadTask.
            final AudioItem item = pendingItem;
            if (item != null) {
               if (item.source.isLive()) {
                  // A url that failed last time goes straight to the info dialog with an empty
                  // result instead of fetching again.
                  if (isNewBadHtml(item.url)) {
                     pendingItem = item;
                     MetadataLoadTask.Listener listener = new MetadataLoadTask.Listener() {
                        @Override
                        public void onResult(LoadResult loadResult) {
                           showTrackInfo(item, loadResult);
                        }
                     };
                     MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
                     metadataTask = metadataFetchTask;
                     metadataFetchTask.execute(item.url);
                  } else {
                     // Skip the metadata loading, and go straight to showing the TrackInfo Dialog:
                     showTrackInfo(item, LoadResult.empty());
                  }
               } else {
                  pendingItem = item;
                  MetadataLoadTask.Listener listener = new MetadataLoadTask.Listener() {
                     @Override
                     public void onResult(LoadResult loadResult) {
                        showTrackInfo(item, loadResult);
                     }
                  };
                  if (item.isAsset()) {
                     final AssetInfoTask task = new AssetInfoTask(listener);
                     metadataTask = task;

                     try {
                        String fileName = item.url;
                        final String audioFolder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and url "a.mp3" open the asset "music/a.mp3"; an
                        // empty folder uses the url as the asset name.
                        if (audioFolder != null && !"".equals(audioFolder)) {
                           fileName = audioFolder + "/" + fileName;
                        }
                        // openFd throws IOException for a missing asset or one stored compressed.
                        AssetFileDescriptor afd = getAssets().openFd(fileName);
                        task.execute(afd);
                     } catch (IOException ioex) {
                        ioex.printStackTrace();
                        // On failure the progress dialog is removed and no info dialog follows.
                        metadataTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                           uiHandler.post(new Runnable() {
                              @Override
                              public void run() {
                                 removeDialog(DIALOG_PROGRESS);
                              }
                           });
                        }
                     }
                  } else {
                     ArtworkLoadTask artworkLoadTask = new ArtworkLoadTask(listener);
                     metadataTask = artworkLoadTask;
                     artworkLoadTask.execute(item.url);
                  }
               }
            } else {
               // Without a pending item, e.g. after the lookup state was lost, the progress dialog
               // is simply removed.
               if (uiHandler != null) {
                  uiHandler.post(new Runnable() {
                     @Override
                     public void run() {
                        removeDialog(DIALOG_PROGRESS);
                     }
                  });
               }
            }
            break;
         }
      }
   }

   private void setRingtoneOfType(int trackIndex, int ringtoneType) {
      // Prerequisite: The external storage must be present:
      if (isExternalStorageMounted()) {
         // Each failure case shows its own toast: no storage, no playlist, invalid index, a live
         // stream, or a ringtone on a device without phone service.
         AudioItem audioItem = null;
         if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
               audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
               if (audioItem.source.isLive()) {
                  String typeName = getSoundTypeName(ringtoneType);
                  String message = getString(R.string.unable_to_set_live_stream, typeName);
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
               } else {
                  // Only the ringtone type needs telephony; notification and alarm sounds go ahead
                  // on such devices.
                  if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  } else {
                     // SetRingtoneService does the work from the item, the playlist folder and the
                     // sound type, and reports through the broadcasts SetRingtoneReceiver listens
                     // to.
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.selvario.kou.exo.SetRingtoneService.AUDIO_ITEM", audioItem);
                     intent.putExtra("com.selvario.kou.exo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.selvario.kou.exo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(intent);
                  }
               }
            } else {
               Toast.makeText(this,
                     R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         String typeName = getSoundTypeName(ringtoneType);
         String message = getString(R.string.unable_to_set_no_external_storage, typeName);
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }
   }

   private void setCurrentTimeText(final String text) {
      // The view is looked up lazily; with no such view the text is dropped.
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   private void setTotalTimeText(final String text) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(text);
      }
   }

   private void playTrackAt(int index) {
      if (playlist != null) {
         // The list's cursor moves first, so the adapter row and a later share reflect the choice
         // even if the service is not ready.
         playlist.setCurrentIndex(index);
      }
      final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
      AudioItem audioItem = null;
      if (adapter != null) {
         audioItem = (AudioItem) adapter.getItem(index);
      }

      // Without an item at that index or without a service nothing is sent.
      if (audioItem != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoResume(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, Audio624057.this, audioService.getClass());
         intent.putExtra("com.selvario.kou.exo.extra.TRACK_INDEX", index);
         startService(intent);
         // Reset titleView so the track title view gets looked up again:
         titleView = null;
         // If not bound, the same intent binds again and onServiceConnected refreshes the UI, so
         // the refresh below is skipped.
         if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         // Refreshes seek bar, times and buttons right away instead of waiting for the service's
         // state broadcast.
         updatePlayerUi();
      }
   }
   
   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }
   
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   private boolean canWriteSettings() {
      boolean result;
      // From API 23 writing system settings needs a separate user grant; earlier versions grant it
      // at install time.
      if (Build.VERSION.SDK_INT >= 23) {
         result = Settings.System.canWrite(this);
      } else {
         result = true;
      }
      return result;
   }

   private String getSoundTypeName(int ringtoneType) {
      String result;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;
         default:
            // Only the three ringtone types have names; any other value throws.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return result;
   }

   private boolean hasPhoneService() {
      boolean result;
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE counts as
      // none.
      result = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      return result;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String[] permissions, int[] grantResults) {
      // The request code picks the sound type; pendingTrackIndex was stored by startRingtoneSetup,
      // and an empty result array means the request was cancelled.
      switch (requestCode) {
         case REQUEST_RINGTONE_PERMISSION:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

               // Permission was granted.
               setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case REQUEST_NOTIFICATION_SOUND_PERMISSION:
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

               // Permission was granted.
               setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case REQUEST_ALARM_SOUND_PERMISSION:
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

               // Permission was granted.
               setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // Cleared after every result, including denials and codes handled by the superclass.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case REQUEST_WRITE_SETTINGS:
            // The result code is not used; the grant is checked directly, and a granted flow
            // restarts at startRingtoneSetup, which then checks the storage permission.
            if (canWriteSettings()) {
               if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                  startRingtoneSetup(pendingRequestCode, pendingTrackIndex);
               }
            } else {
               pendingRequestCode = -1;
               pendingTrackIndex = -1;
            }
            break;
      }
      // Call the superclass:
      super.onActivityResult(requestCode, resultCode, data);
   }

   private static boolean isExternalStorageMounted() {
      // Make sure the SD card is available:
      String state = Environment.getExternalStorageState();
      // Only the MEDIA_MOUNTED state counts; read-only or removed storage fails.
      return Environment.MEDIA_MOUNTED.equals(state);
   }
   
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         // setText on the reused toast replaces the message shown on screen.
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }
   
   private void applyThemeColors(int titleSwatchColor) {
      // With -1 the primary color is the contrast color of the toolbar theme swatch; without a
      // toolbar theme it keeps its previous value.
      if (titleSwatchColor == -1) {
         int toolbarThemeId = ThemeUtils.getToolbarThemeAttr(this, R.attr.toolbar_theme);
         if (toolbarThemeId != 0) {
            Context toolbarContext = ThemeUtils.getThemeSwatch(this, toolbarThemeId);
            titleSwatchColor = ThemeUtils.getContrastColor(toolbarContext);
            this.primaryColor = titleSwatchColor;
         }
      } else {
         this.primaryColor = titleSwatchColor;
      }

      // The secondary color starts as the primary and becomes its tint for the toolbar swatch when
      // a toolbar theme exists.
      this.secondaryColor = this.primaryColor;
      int toolbarThemeId = ThemeUtils.getToolbarThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
         Context toolbarContext = ThemeUtils.getThemeSwatch(this, toolbarThemeId);
         this.secondaryColor = ThemeUtils.getTintColor(toolbarContext, this.primaryColor);
      }

      ImageView view;
      // Play, pause, prev, next and the time and title texts take the primary color; the shuffle
      // and repeat indicators take the secondary one.
      view = (ImageView) findViewById(R.id.play);
      if (view != null) {
         view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView) findViewById(R.id.pause);
      if (view != null) {
         view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView btv;
      btv = (TextView) findViewById(R.id.track_title);
      if (btv != null) {
         btv.setTextColor(this.primaryColor);
      }
      btv = (TextView) findViewById(R.id.time_current);
      if (btv != null) {
         btv.setTextColor(this.primaryColor);
      }
      view = (ImageView) findViewById(R.id.prev);
      if (view != null) {
         view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView) findViewById(R.id.next);
      if (view != null) {
         view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView) findViewById(R.id.indicator_shuffle);
      if (view != null) {
         view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView) findViewById(R.id.indicator_repeat);
      if (view != null) {
         view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      btv = (TextView) findViewById(R.id.time_total);
      if (btv != null) {
         btv.setTextColor(this.primaryColor);
      }
   }

   private void startRefreshSpinner() {
      // refreshSpinning stays true only when the menu item does not exist yet, so
      // onCreateOptionsMenu knows to start it later.
      refreshSpinning = true;
      if (refreshMenuItem != null) {
         refreshSpinning = false;
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      }
   }
   
   /**
    * Clearing refreshSpinning stops a later menu creation from restarting the spinner.
    */
   private void stopRefreshSpinner() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      refreshSpinning = false;
   }

   private void updatePlayerUi() {
      // The seek bar is looked up on every call, since onStop nulls the field.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         // Everything below applies only when the service holds this playlist; otherwise the bar
         // is reset and disabled.
         if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
               // The bar's maximum is the track duration, so progress values are positions in the
               // same unit.
               final int maxPosition = audioService.getDuration();
               seekBar.setMax(maxPosition);
               String trackTitle = "";
               // The service title is taken only when no title view is cached, no status is known
               // or the placeholder shows, so a status text such as an error is kept.
               if (titleView == null || statusText == null
                     || statusText.equals(getString(R.string.no_track))) {
                  trackTitle = audioService.getTrackTitle();
                  setTrackTitle(trackTitle);
               }
               int position = audioService.getPosition();
               // -1 means the position is unknown and is shown as 0:00.
               if (position != -1) {
                  seekBar.setProgress(position);
                  String timeText = TimeFormatter.format(position);
                  setCurrentTimeText(timeText);
               } else {
                  seekBar.setProgress(0);
                  String timeText = "0:00";
                  setCurrentTimeText(timeText);
               }
               int totalTime = audioService.getDuration();
               String totalTimeText = "0:00";
               if (totalTime != -1) {
                  totalTimeText = TimeFormatter.format(totalTime);
               }
               setTotalTimeText(totalTimeText);
               boolean playing = audioService.isPlaying();
               if (playing) {
                  // The progress runnable then updates every second and reschedules itself while
                  // playback continues.
                  seekBar.postDelayed(progressRunnable, 1000L);
               }
            } else {
               seekBar.setProgress(0);
            }
            // A user drag seeks the service only while it still holds this playlist, but the time
            // text follows the drag either way.
            SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int newPosition, boolean changedByUser) {
                  if (changedByUser && audioService != null) {
                     if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(newPosition);
                     }
                     String timeText = TimeFormatter.format(newPosition);
                     setCurrentTimeText(timeText);
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {

               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {

               }
            };
            seekBar.setOnSeekBarChangeListener(listener);
            // The buttons follow the service's playing state.
            updatePlayPauseVisibility(audioService.isPlaying());
         } else {
            // With no service or another playlist playing, the bar is disabled, times and title
            // reset and the rows redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopCurrentTimeBlink();
            // Refresh graphical User Interface of RecyclerView:
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   private void updatePlayPauseVisibility(boolean playing) {
      // Pause shows only when playing and the service holds this playlist; otherwise play shows.
      boolean buttonsShouldBeHidden = playing && isPlayingCurrentPlaylist();

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (buttonsShouldBeHidden) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (buttonsShouldBeHidden) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private boolean isPlayingCurrentPlaylist() {
      // This checks only that the service holds a playlist isSameAs this one, whether or not it is
      // playing.
      boolean result =
            audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
      return result;
   }

   private void setTrackTitle(final String text) {
      // statusText is updated even when no view exists, so it is still saved and restored.
      statusText = text;
      if (titleView == null) {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(text);
      }
   }

   /**
    * Required by orientation change.
    */
   private void savePlaylist() {
      final Intent intent
            = new Intent("com.selvario.kou.exo.Audio624057.PlaylistManager.action.SAVE",
            null, this, Audio624057_PlaylistManager.class);
      intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
      // The playlist is handed to the manager through its static setter before the save command
      // starts.
      Audio624057_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Hands the given playlist to the Audio Service, keeping the current track and
    * player state if the service already plays an equivalent playlist.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Returns early, leaving the service's playlist untouched, when the service's playlist
      // differs from both the UI playlist and the new one.
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.sync();
            // If the service's playlist is the same one in another instance, the current track is
            // carried over: its index, or the index of the playing item found by item and then by
            // url.
            if (!servicePlaylist.isEqualTo(playlist)) {
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                     audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOfUrl(currentItem.url);
                     }
                  } else {
                     index = -1;
                  }
               }
               // An index not found in the new playlist leaves its current index unchanged.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The playback state is copied whenever the service had a playlist, so the rows show
            // the right state.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         // The service gets the new playlist even when it had none before.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   private boolean cachedFileExists(String fileName) {
      // False when the cache service is not bound or the name is null or empty; otherwise the file
      // at the path the cache service reports must exist.
      return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getItemPath(fileName)).exists();
   }

   private void stopCurrentTimeBlink() {
      // After stopping, the time text is made visible so it is not left hidden mid-blink.
      if (blinkController != null) {
         if (currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * Each tick shows or hides the time text and flips blinkVisible; it is started while playback
    * is paused.
    */
   private BlinkController blinkController = new BlinkController(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
            currentTimeView.setVisibility(visibility);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Polls the service position once a second while it plays; it stops rescheduling as soon as
    * isPlaying is false.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  String timeText = TimeFormatter.format(position);
                  setCurrentTimeText(timeText);
               } else {
                  seekBar.setProgress(position);
                  String timeText = "0:00";
                  setCurrentTimeText(timeText);
               }
               boolean stillPlaying = audioService.isPlaying();
               if (stillPlaying) {
                  seekBar.postDelayed(progressRunnable, 1000L);
               }
            }
         }
      }
   };

   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // Cast the binder to a real local class and get the audio service instance to use:
         ServiceBinder binder = (ServiceBinder) service;
         // The binder carries a reference to the service object, which this screen calls directly
         // from then on.
         audioService = (AudioService) binder.serviceRef.get();

         serviceBound = true;
         updatePlayerUi();

         // A paused player blinks the time text as soon as the connection is up.
         if (audioService != null && isPlayingCurrentPlaylist()) {
            final AudioService.PlaybackState playerState = audioService.getPlaybackState();
            if (playerState == AudioService.PlaybackState.Paused) {
               if (blinkController != null) {
                  blinkController.start();
               }
            }
         }

         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // If the service already holds a non-empty, equivalent playlist, this screen adopts
            // that instance so both share its current index and shuffle order; otherwise the
            // service receives this screen's playlist.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               // Use the service playlist if it is the same as this one:
               if (playlist.isSameAs(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoResume(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoResume(false);
            }
            // A requested track is played now and both auto-play flags are cleared.
            if (autoPlayTrack >= 0) {
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               playTrackAt(0);
               autoPlayPending = false;
            }
         }
         
         // The indicators are redrawn now that the service may contribute the modes.
         updateShuffleButton(getShuffleMode());
         updateRepeatButton(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         // This is called when the connection with the service has been unexpectedly disconnected --
         // that is, its process crashed, or it is killed to reclaim resources:
         serviceBound = false;
      }
   };

   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // Cast the binder to a real local class and get the cache service instance to use:
         ServiceBinder binder = (ServiceBinder) service;
         audioCacheService = (AudioCacheService) binder.serviceRef.get();
         cacheBound = true;
            
         // These two calls run before startCacheSync, so the sync reads the cache after its file
         // setup.
         audioCacheService.selectFile("audio_cache.dat");
         audioCacheService.mergeAndDelete("Audio624057_cache.dat");
         // The sync needs both the cache service and a playlist; if the playlist is not there yet,
         // refreshList starts it later.
         startCacheSync();
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         // This is called when the connection with the service has been unexpectedly disconnected
         // -- its process crashed, or it is killed to reclaim resources.
         cacheBound = false;
         pendingServiceRef = null;
      }
   };

   // Starts reconciling the cache with the playlist once the screen has both
   private void startCacheSync() {
      // The previous sync is cancelled, and the activity is set before execute because
      // doInBackground reads it.
      if (audioCacheService != null && playlist != null) {
         if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
         }
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = this;
         cacheSyncTask.execute();
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Ignore broadcasts unless this playlist is the one being played:
         if (!isPlayingCurrentPlaylist()) {
            // Broadcasts are ignored while the service holds another playlist.
            return;
         }
         // The state extra holds a PlaybackState name; a missing or unknown name makes valueOf
         // throw.
         if ("com.selvario.kou.exo.broadcast.STATE_CHANGED".equals(action)) {
            String s = intent.getStringExtra("com.selvario.kou.exo.extra.STATE");
            intent.getIntExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
            switch (state) {
               // Stopped resets the bar and time, shows play and blanks the title unless the
               // placeholder is showing.
               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseVisibility(false);
                  stopCurrentTimeBlink();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               // Preparing already shows the pause button and the new title before audio starts.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getTrackTitle());
                  }
                  updatePlayPauseVisibility(true);
                  stopCurrentTimeBlink();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               case Playing:
                  updatePlayerUi();
                  updatePlayPauseVisibility(true);
                  stopCurrentTimeBlink();
                  break;
               // Paused shows play and starts the blinking time text.
               case Paused:
                  updatePlayPauseVisibility(false);
                  if (blinkController != null) {
                     blinkController.start();
                  }
                  break;
               default:
                  break;
            }
            // Refresh graphical User Interface of RecyclerView:
            RecyclerView.Adapter adapter = recycler.getAdapter();
            // Rows are redrawn after every state change so each row's indicator follows playback.
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.selvario.kou.exo.broadcast.POSITION_CHANGED".equals(action)) {
            // Do nothing, unless there is a seekbar:
            if (seekBar != null) {
               // The position defaults to 0 when the extra is missing.
               int position = intent.getIntExtra("com.selvario.kou.exo.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               String timeText = TimeFormatter.format(position);
               setCurrentTimeText(timeText);
            }
         } else if ("com.selvario.kou.exo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String trackTitle = intent.getStringExtra("com.selvario.kou.exo.extra.NOW_PLAYING_TEXT");
            // Empty text becomes the placeholder; text arriving while the player is stopped is
            // blanked unless the placeholder is already shown.
            if (trackTitle != null && trackTitle.length() != 0) {
               if (audioService != null
                     && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                     && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  trackTitle = "";
               }
            } else {
               trackTitle = getString(R.string.no_track);
            }
            setTrackTitle(trackTitle);
         } else if ("com.selvario.kou.exo.broadcast.TRACK_CHANGED".equals(action)) {
            // Nothing to do.
         } else if ("com.selvario.kou.exo.broadcast.ERROR".equals(action)) {
            // A null error message leaves the title unchanged.
            String failureMessage = intent.getStringExtra("com.selvario.kou.exo.extra.ERROR_MESSAGE");

            if (failureMessage != null) {
               setTrackTitle(failureMessage);
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.selvario.kou.exo.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.selvario.kou.exo.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.selvario.kou.exo.Audio624057.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Does the Audio Service use (or lack) the playlist being replaced?
            boolean serviceUsesPlaylist = true;
            // serviceUsesPlaylist is false without a service or when the service holds a different
            // playlist, and true when the service holds this one or none.
            if (audioService == null
                  || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
               serviceUsesPlaylist = false;
            }
            // The modes are read before the swap, so the loaded playlist takes the user's stored
            // modes rather than its own.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist otherPlaylist = Audio624057_PlaylistManager.getCurrentPlaylist();
            if (otherPlaylist != null) {
               playlist = otherPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // The service's current track carries over into the loaded playlist before the list
               // is redrawn.
               syncServicePlaylist(playlist);
               refreshList();
               updateShuffleButton(getShuffleMode());
               updateRepeatButton(getRepeatMode());
               // The loaded playlist is written back right away through the manager.
               savePlaylist();
               if (serviceUsesPlaylist) {
                  // Reached only when serviceUsesPlaylist is true, which requires a non-null
                  // service.
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               updatePlayerUi();
               if (audioService != null && isPlayingCurrentPlaylist()) {
                  final AudioService.PlaybackState playerState = audioService.getPlaybackState();
                  if (playerState == AudioService.PlaybackState.Paused) {
                     if (blinkController != null) {
                        blinkController.start();
                     }
                  }
               }
            }
         } else if ("com.selvario.kou.exo.Audio624057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Without a usable saved playlist the manager is asked to build one.
            expandPlaylist();
         } else if ("com.selvario.kou.exo.Audio624057.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same flow as for a loaded playlist, without the save, since the expand request
            // already asked the manager to save.
            boolean serviceUsesPlaylist = true;
            if (audioService == null
                  || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
               serviceUsesPlaylist = false;
            }

            final Playlist.RepeatMode repeatMode = getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist otherPlaylist = Audio624057_PlaylistManager.getCurrentPlaylist();
            if (otherPlaylist != null) {
               playlist = otherPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshList();
               updateShuffleButton(getShuffleMode());
               updateRepeatButton(getRepeatMode());
               if (serviceUsesPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            // The spinner stops even when the manager returned no playlist.
            stopRefreshSpinner();

         } else if ("com.selvario.kou.exo.Audio624057.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do.
         } else if ("com.selvario.kou.exo.Audio624057.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String statusString
                  = intent.getStringExtra("com.selvario.kou.exo.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               // Only ERROR_EXPANDING has an effect; the spinner stops so it does not spin
               // forever.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status) {
                  case ERROR_EXPANDING:
                     stopRefreshSpinner();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /** Brings the cache states of the playlist's tracks in line with the files and the Audio Service. */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
      /**
       * Set by startCacheSync before execute; doInBackground reads the activity's playlist,
       * service and cache service through it.
       */
      Audio624057 activity;

      @Override
      protected Boolean doInBackground(Void... params) {
         final Audio624057 activity = this.activity;
         final Playlist playlist = activity.playlist;
         final AudioService audioService = activity.audioService;
         boolean doUpdate = false;
         if (playlist != null && activity.audioCacheService != null) {
            // Cache settings decide whether a downloaded flag can stand and whether queued
            // downloads may start.
            boolean saveAudioAsFiles = CacheSettings.isCacheEnabled();
            boolean cacheDownloadsQueue = CacheSettings.isDownloadAllowed();
            if (audioService != null) {
               final boolean isPlayingCurrentPlaylist
                     = playlist.isSameAs(audioService.getPlaylist());
               // Use an empty Audio Item if another playlist is being played:
               final AudioItem currentItem = isPlayingCurrentPlaylist
                     ? audioService.getCurrentItem()
                     : AudioItem.empty();
               // The loop checks isCancelled on each item, so cancelling stops it between tracks.
               int count = playlist.size();
               for (int index = 0; index < count && !isCancelled(); index++) {
                  AudioItem originalItem = playlist.getItem(index);
                  if (originalItem != null) {
                     String fromUri = originalItem.url;
                     // Matched against an empty item when another playlist plays, so no track
                     // counts as current then.
                     boolean isPlayingCurrentTrack = originalItem.matches(currentItem);
                     if (activity.audioCacheService.hasItem(fromUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                        // A downloaded flag is cleared when caching is off or its file is gone.
                        if (cacheItem.downloaded) {
                           // Forget the download if its file is gone:
                           if (!(saveAudioAsFiles && activity.cachedFileExists(cacheItem.fileName))) {
                              activity.audioCacheService.setItemDownloaded(fromUri, false);
                              doUpdate = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           // A DOWNLOADED state without the flag gains the flag if the file
                           // exists, otherwise it falls back to NONE.
                           if (saveAudioAsFiles && activity.cachedFileExists(cacheItem.fileName)) {
                              activity.audioCacheService.setItemDownloaded(fromUri, true);
                           } else {
                              activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                           }
                           doUpdate = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued downloads start when downloading is allowed and the track is
                        // downloadable and not live.
                        if (cacheDownloadsQueue && cacheState == CacheItem.CacheState.QUEUED) {
                           if (originalItem.isDownloadable() && !originalItem.source.isLive()) {
                              activity.audioCacheService.downloadFile(originalItem.url);
                           }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING
                              || cacheState == CacheItem.CacheState.STREAMING)
                              && (!isPlayingCurrentPlaylist || !isPlayingCurrentTrack)) {
                           // This track is no longer being played:
                           activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                           doUpdate = true;
                        }
                     }
                     // The current track's state follows the service: STREAMING or PLAYING while
                     // it plays, PAUSED while paused; any other state, e.g. stopped, leaves the
                     // entry unchanged.
                     if (isPlayingCurrentPlaylist && isPlayingCurrentTrack) {
                        CacheItem.CacheState newState;
                        if (audioService.isPlaying()) {
                           if (audioService.isStreaming()) {
                              newState = CacheItem.CacheState.STREAMING;
                           } else {
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if (!audioService.isPaused()) {
                              continue;
                           }
                           newState = CacheItem.CacheState.PAUSED;
                        }
                        activity.audioCacheService.setItemStatus(fromUri, newState);
                        doUpdate = true;
                     }
                  }
               }
            } else {
               // Without a service only the downloaded flags and states are reconciled, as above.
               int count = playlist.size();
               for (int index = 0; index < count && !isCancelled(); index++) {
                  AudioItem originalItem = playlist.getItem(index);
                  if (originalItem != null) {
                     String fromUri = originalItem.url;
                     if (activity.audioCacheService.hasItem(fromUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                        if (cacheItem.downloaded) {
                           if (saveAudioAsFiles && activity.cachedFileExists(cacheItem.fileName)) {
                              continue;
                           }
                           activity.audioCacheService.setItemDownloaded(fromUri, false);
                        } else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (saveAudioAsFiles && activity.cachedFileExists(cacheItem.fileName)) {
                              activity.audioCacheService.setItemDownloaded(fromUri, true);
                           } else {
                              activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                           }
                        }
                        doUpdate = true;
                     }
                  }
               }
            }
         }
         // True when any entry changed, so onPostExecute knows to redraw.
         return doUpdate;
      }

      @Override
      protected void onCancelled() {
      }

      @Override
      protected void onPostExecute(Boolean doUpdateObject) {
         // A cancelled sync does not touch the list; otherwise rows are redrawn only if something
         // changed.
         if (!isCancelled()) {
            final boolean doUpdate = doUpdateObject;
            if (doUpdate) {
               if (activity.recycler != null) {
                  RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
         }
      }
   }
}
