/*
 * Drives an audio playlist screen: it shows the playlist in a RecyclerView, sends play, pause,
 * stop and skip requests to AudioService, keeps per-track cache state in step through
 * AudioCacheService, and sets a track as ringtone, notification or alarm sound once the needed
 * permissions are granted. The playlist is either built straight from resource arrays in onCreate
 * or arrives from Audio624058_PlaylistManager through local broadcasts after a load or expand
 * request. onStart binds both services and registers three receivers, and onStop saves the
 * playlist, cancels the cache task and undoes every binding and registration. The fields playlist,
 * audioService and audioCacheService are the state all handlers share, and any of them may still
 * be null when a click or broadcast arrives.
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

/**
 * Acts as the click listener for the control bar buttons and as the adapter's track click and
 * context menu listener, so row taps come back through onTrackClick and onCreateTrackContextMenu.
 */
public class Audio624058 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
  //
  // Statics
  //

  private static boolean defaultFlag = true;

  /**
   * Shared by all instances; isParentReachable passes this activity and the "material" argument to
   * it.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  //
  // Members
  //

  private int toolbarColor;
  /**
   * Last text given to setTrackTitle; it is saved in the instance state and compared with the
   * no_track string to tell whether a real title is showing.
   */
  private String statusText;
  /**
   * Taken from the binder in playerConnection and cleared in onDestroy; the play, pause, stop and
   * seek paths read their action strings from it and do nothing while it is null.
   */
  private AudioService audioService;
  /**
   * Non-null exactly while registered: onStart creates and registers it, onStop unregisters and
   * clears it, so a repeated onStart does not register a second receiver.
   */
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Set when the cache connection arrives; together with cacheServiceBinding it keeps onStart from
   * binding twice.
   */
  private boolean cacheServiceBound;
  /**
   * Set as soon as bindService is called, before the connection arrives; onStop unbinds if either
   * flag is set and then resets both.
   */
  private boolean cacheServiceBinding;
  /**
   * Taken from the binder in cacheConnection; when null, the download and delete actions fall back
   * to sending intents that start AudioCacheService.
   */
  private AudioCacheService audioCacheService;
  /**
   * Registered in onStart and unregistered in onStop, following the same non-null-while-registered
   * rule as audioServiceReceiver.
   */
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Obtained in onCreate, which runs before onStart and onStop, the two places that register and
   * unregister receivers with it.
   */
  private LocalBroadcastManager localBroadcastManager;
  /**
   * At most one task runs at a time: startCacheSync cancels the previous one before starting a new
   * one, and onStop cancels it.
   */
  private CacheUpdateTask cacheUpdateTask;

  /**
   * Inflated in onCreateDialog for dialog 2 and refilled from the trackInfo fields by
   * onPrepareDialog each time that dialog appears.
   */
  private View trackInfoView; // currently displayed track info
  /**
   * Scroll offset of the track info dialog, saved in onSaveInstanceState and reset to 0 whenever
   * postTrackInfo shows new info.
   */
  int trackInfoScrollY; // currently displayed track info
  /**
   * The six trackInfo strings are filled by fillTrackInfo and saved across recreation;
   * onPrepareDialog hides the heading, line and text of any section other than the title whose
   * value is null or empty.
   */
  String trackInfoTitle; // currently displayed track info
  String trackInfoAlbum; // currently displayed track info
  String trackInfoArtist; // currently displayed track info
  String trackInfoYear; // currently displayed track info
  String trackInfoShoutcast; // currently displayed track info
  String trackInfoDescription; // currently displayed track info

  /**
   * Track whose info is being looked up for dialog 3; set by the track info context item, cleared
   * when the result is posted, the busy dialog is cancelled or the activity is destroyed, and
   * saved as a Parcelable in the instance state.
   */
  AudioItem pendingTrackItem;
  /**
   * The single running lookup; cancelling the busy dialog and onDestroy cancel it, and
   * postTrackInfo clears it.
   */
  MetadataLoadTask metadataTask;
  /**
   * Url of the last item whose lookup posted a null result; isDifferentFromLastHtml makes a live
   * stream with that same url skip the fetch and show only the item's own info.
   */
  volatile String lastBadHtml;

  /**
   * Result of Playlist.isExpandable for the resource arrays; it switches on the manager-based
   * load, save-on-stop and restart paths.
   */
  private boolean playlistExpandable;
  private boolean autoPlayPending;
  private boolean retainingConfiguration;
  protected RecyclerView listView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh action item, or null when the menu has none yet or removed it;
   * startRefreshAnimation then only records the request in refreshAnimating.
   */
  private MenuItem refreshMenuItem;
  /**
   * True when an expansion has started but the refresh item did not exist; onCreateOptionsMenu
   * then starts the animation, and the flag is saved across recreation.
   */
  private boolean refreshAnimating;
  /**
   * Read by onCreateOptionsMenu to keep or remove the refresh item; it is set only when the
   * playlist can be expanded.
   */
  private boolean needRefreshAction;

  /**
   * True while dialog 2 is up; its OK button and cancel clear it, and onCreate passes a maximum
   * age of 0 to refreshPlaylist when it was saved as true.
   */
  boolean showingTrackInfo; // currently displayed track info

  /**
   * The displayed playlist; onServiceConnected may replace it with the service's object when
   * isSameAs matches, and the manager receiver replaces it on PLAYLIST_LOADED and
   * PLAYLIST_EXPANDED.
   */
  private Playlist playlist;
  private AudioCacheApi cacheStatusRequest;

  // Views that get updated dynamically
  private SeekBar seekBar;
  /**
   * Found lazily on first use by setCurrentTimeText and setTotalTimeText and then reused.
   */
  private TextView currentTimeView, totalTimeView;
  /**
   * Found lazily by setTrackTitle; onStop and playTrackAt clear it so the next call looks it up
   * again, and updateSeekBar treats a null here as a reason to reload the title from the service.
   */
  private TextView titleView;
  /**
   * Play and pause are shown one at a time: updatePlayPauseButtons shows pause while this playlist
   * is playing and play otherwise.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * -1 means not resolved yet. onCreate fills in the app name string resource id.
   */
  int appNameResId = -1;
  /**
   * Ringtone request kept while a permission screen or dialog is open: 1 for ringtone, 2 for
   * notification sound and 3 for alarm sound, and -1 when nothing is pending.
   */
  private int pendingRequestCode = -1;
  /**
   * Playlist position for that request; onActivityResult retries only when both this and
   * pendingRequestCode are not -1.
   */
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Reused by showToast, which changes its text and shows it again rather than creating a new
   * toast per message.
   */
  private Toast toast = null;
  /**
   * Tint for active controls; applyThemeColors overwrites this starting value when a toolbar text
   * color or theme swatch is available.
   */
  private int activeTintColor = -536870913; // resolved in applyThemeColors()
  /**
   * Tint for the shuffle and repeat indicators when off, derived from activeTintColor in
   * applyThemeColors.
   */
  private int inactiveTintColor = -536870913; // resolved in applyThemeColors()
  /**
   * Same bound and binding pair as for the cache service; playTrackAt also sets serviceBinding and
   * binds when the service is not bound.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * onCreateTrackContextMenu adds an entry only when its flag is set, and onContextItemSelected
   * checks the flag again before acting on the entry.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shuffleMenuEnabled = true;

  /**
   * Holds the visibility the next blink tick will apply to the current time view; each tick
   * applies it and then flips it.
   */
  private boolean titleVisible = false;
  /**
   * Created during construction on the main thread, so runnables posted to it, such as the dialog
   * changes after a lookup, run there.
   */
  private final Handler handler = new Handler();

  private int displayRotation = -1;

  /**
   * Track index from the AutoPlayTrack intent extra, -1 for none; whichever of onServiceConnected
   * and refreshPlaylistAdapter first has both a playlist and the service uses it and resets it to
   * -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Connection to AudioService; its connect callback is where the screen first learns the
   * service's playlist and playback state.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // The binder carries the service through serviceRef. The code below allows for get()
      // yielding null, and then skips all playlist work.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;

      // Refreshes the seek bar, times, title and buttons now that the service can be queried.
      updateSeekBar();

      // If the player is paused on a track from this playlist, make the current time blink.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
      {
        if (titleBlinker != null)
          titleBlinker.start();
      }

      if (playlist != null && audioService != null)
      {
        // A service playlist that isSameAs ours wins and is adopted by the screen; a service with
        // no playlist or an empty one is given ours; a different non-empty service playlist is
        // left untouched.
        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          // The service has a playlist.  See if it is really the same playlist.
          if (playlist.isSameAs(servicePlaylist))
          {
            // Use the service's version of the playlist.
            playlist = servicePlaylist;
            // Every hand-over of a playlist to the service resets startIndex to 0 and clears a
            // pending start. Other hand-overs in this class follow the same pattern.
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            // The cast holds because refreshPlaylistAdapter only ever installs a PlaylistAdapter.
            PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          // Service does not have a playlist of its own.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoResume(false);
        }

        if (autoPlayTrack >= 0)
        {
          // Auto play the requested track. This case always wins.
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          // Auto play the first track.
          playTrackAt(0);
          autoPlayPending = false;
        }
      }

      // The icons show the modes from preferences, which getShuffleMode and getRepeatMode consult
      // before the playlist or service.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    // Only the bound flag changes here; audioService keeps its reference until onDestroy clears
    // it.
    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      serviceBound = false;
    }
  };

  /**
   * Connection to AudioCacheService; once connected it picks the cache file and starts a cache
   * sync.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheServiceBound = true;
      // The file is chosen and mergeAndDelete is called with this screen's own file name before
      // startCacheSync, so the sync task runs after both calls.
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio624058_cache.dat");
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      cacheServiceBound = false;
      cacheStatusRequest = null;
    }
  };

  // Starts reconciling the cache with the playlist once the screen has both
  private void startCacheSync()
  {
    // Needs both the cache service and a playlist; it is called from the cache connection and from
    // refreshPlaylistAdapter, so whichever of the two becomes ready second actually starts the
    // task.
    if (audioCacheService != null && playlist != null)
    {
      // cancel(true) on the old task makes its loop end at the next isCancelled check, and its
      // onPostExecute skips the redraw.
      if (cacheUpdateTask != null)
        cacheUpdateTask.cancel(true);
      cacheUpdateTask = new CacheUpdateTask();
      // The task reads the activity's fields through owner, so owner must be set before execute.
      cacheUpdateTask.owner = this;
      cacheUpdateTask.execute();
    }
  }

  /**
   * Flashes the current time view while playback of this playlist is paused; the runnable handed
   * to BlinkController swaps the view between visible and invisible on each run.
   */
  private BlinkController titleBlinker = new BlinkController(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
        titleVisible = !titleVisible;
      }
    }
  });

  /**
   * Polls the service position while playing; it reschedules itself on the seek bar one second
   * later only while isPlaying is true, so pause or stop ends the loop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService == null)
        return;

      if (seekBar != null)
      {
        int position = audioService.getPosition();
        // A position of -1 means none is known, and the time text then shows 0:00.
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000L);
      }
    }
  };

  // <editor-fold defaultstate="collapsed" desc="Overrides and helpers">

  // AndromoActivity

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * A backgroundColor of -1 means no toolbar color was supplied, so only the text color is
   * applied; applyThemeColors falls back to the toolbar theme when textColor is -1 as well.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;

      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null)
        layout.setBackgroundColor(toolbarColor);
    }

    applyThemeColors(textColor);
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio624058_activity_title);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Builds the screen and decides how the playlist is obtained: restore the saved UI state, then
   * ask the playlist manager to load a stored list, build one directly from the resource arrays,
   * or wait for a manager job already running. Services are bound later, in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Must be set here because onStart registers the receivers through it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio624058_activity_title);

    // Inflate the stub
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    // The stub is replaced by the music_controls layout; if inflation returns nothing, the stub is
    // hidden.
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }

    // Every control button sends its clicks to this activity's onClick, which dispatches by view
    // id.
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton prev = (ImageButton)findViewById(R.id.prev);
    if (prev != null)
      prev.setOnClickListener(this);

    ImageButton next = (ImageButton)findViewById(R.id.next);
    if (next != null)
      next.setOnClickListener(this);

    ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null)
      indicatorShuffle.setOnClickListener(this);

    ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null)
      indicatorRepeat.setOnClickListener(this);

    // The recycler is used without a null check here and in later list refreshes, so audio_main
    // must contain it.
    listView = (RecyclerView)findViewById(R.id.recycler);
    listView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    listView.setLayoutManager(layoutManager);

    // Resolved once; the share paths use the app name as fallback text.
    if (appNameResId == -1)
      appNameResId = AppInfo.getAppNameResId(this);

    // Local copy, so a lookup in progress counts as showing track info for the refresh decision
    // below without setting the showingTrackInfo field.
    boolean showingTrackInfoLocal;

    if (savedInstanceState != null)
    {
      showingTrackInfoLocal = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = showingTrackInfoLocal;
      // Read under the same key that onSaveInstanceState writes.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null)
        showingTrackInfoLocal = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Restores the title that was shown before recreation.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);

      // These keys match the ones written in onSaveInstanceState; a key that does not match
      // restores false.
      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
      showingTrackInfoLocal = false;

    Intent intent = getIntent();
    if (intent != null)
    {
      // -1 when the extra is missing; a value of 0 or more asks for that track to be played once
      // both the playlist and the service exist.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // Load the playlist, unless the playlist manager is already loading or expanding it.
    // In that case the activity receives PLAYLIST_LOADED when the manager is done.
    if (!Audio624058_PlaylistManager.isLoadingOrExpanding(this))
    {
      // Determine if the playlist can be expanded further.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio624058_track_types, R.array.Audio624058_track_files);

      // Expandable playlists come from the manager service as a PLAYLIST_LOADED broadcast; others
      // are built right here.
      if (playlistExpandable)
      {
        // The refresh action item is set up to expand the playlist.
        needRefreshAction = true;

        // Reload a stored playlist that is up to 24 hours old, or refresh right away
        // when track info is being shown.
        refreshPlaylist(!showingTrackInfo && !showingTrackInfoLocal ? 86400000L : 0L);
      }
      else
      {
        // Create playlist from Arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This key and class name below must match the ones expandPlaylist() uses, or lists built
        // on the two paths do not count as the same.
        expander.playlistKey = "Audio624058/playlist_1071550_841869_624058";
        // Built from the same four resource arrays that expandPlaylist passes to the manager, with
        // the modes taken from preferences.
        Playlist.PlaylistExpander tracks = expander.withResources(this,
                           R.array.Audio624058_track_files,
                           R.array.Audio624058_track_titles,
                           R.array.Audio624058_track_descriptions,
                           R.array.Audio624058_track_types);
        tracks.source = Playlist.PlaylistSource.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.activityClassName = getClass().getName();
        // No manager broadcast follows on this path, so the adapter is filled straight away.
        playlist = tracks.build();

        refreshPlaylistAdapter();
      }
    }
    else
    {
      // Only a fresh start recomputes expandability here; after recreation the saved
      // PlaylistIsExpandable value stays.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio624058_track_types, R.array.Audio624058_track_files);
        needRefreshAction = playlistExpandable;
      }

      // An expansion already running gets its refresh animation started, or recorded until the
      // menu exists.
      if (Audio624058_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }

    // The hardware volume keys then change the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();

    // -1 makes applyThemeColors take the contrast color of the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * Refreshes dialog 2 from the trackInfo fields every time it opens, and for dialog 3 starts the
   * lookup that will fill those fields; other ids are left to the base class.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dlg)
  {
    super.onPrepareDialog(id, dlg);

    if (id == 2) // track info
    {
      // Every time the dialog is shown, make sure it shows the current track info.
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView textView;
        View view;

        // An empty title falls back to track_has_no_title instead of being hidden like the other
        // sections.
        textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null)
          textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                             trackInfoTitle :
                             getString(R.string.track_has_no_title));

        // Each section has a heading, a divider line and a text view that are shown or hidden
        // together; album, year, server status and description repeat the same pattern.
        view = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (view != null)
            view.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (view != null)
            view.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        view = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (view != null)
            view.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (view != null)
            view.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        view = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (view != null)
            view.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (view != null)
            view.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        view = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (view != null)
            view.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (view != null)
            view.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        view = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (view != null)
            view.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the new text has been laid out.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (view != null)
            view.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3) // getting track info
    {
      // With no pending item, as after the busy dialog was cancelled, the dialog is removed
      // through a posted runnable instead of during preparation.
      final AudioItem audioItem = pendingTrackItem;
      if (audioItem != null)
      {
        // The lookup is chosen by source: live streams use MetadataFetchTask on the url, asset
        // items use AssetInfoTask on an opened file descriptor, and the rest use ArtworkLoadTask
        // on the url; each reports through postTrackInfo.
        if (audioItem.source.isLive())
        {
          // Live stream: get its info online, unless the last attempt already failed for it.
          if (isDifferentFromLastHtml(audioItem.url))
          {
            pendingTrackItem = audioItem;
            MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataLoadTask.Listener()
            {
              @Override
              public void onResult(LoadResult result)
              {
                postTrackInfo(audioItem, result);
              }
            });
            metadataTask = fetchTask;
            fetchTask.execute(new String[]{ audioItem.url });
            return;
          }
          // This url failed before, so the item's own title and description are shown without
          // another fetch.
          postTrackInfo(audioItem, LoadResult.empty());
          return;
        }

        pendingTrackItem = audioItem;
        MetadataLoadTask.Listener listener = new MetadataLoadTask.Listener()
        {
          @Override
          public void onResult(LoadResult result)
          {
            postTrackInfo(audioItem, result);
          }
        };

        if (audioItem.isAsset())
        {
          // The asset path needs playlist.folder, so without a playlist an empty result is posted.
          if (playlist == null)
          {
            postTrackInfo(audioItem, LoadResult.empty());
            return;
          }
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          metadataTask = assetTask;
          try
          {
            String url = audioItem.url;
            String folder = playlist.folder;
            // Example: folder "audio" and url "a.mp3" open "audio/a.mp3"; a null or empty folder
            // opens the url unchanged.
            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // openFd failed, so no task is running; the task fields are cleared and an empty
            // result is posted, which closes the busy dialog and shows the item's own info.
            e.printStackTrace();
            metadataTask = null;
            pendingTrackItem = null;
            if (handler != null)
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  postTrackInfo(audioItem, LoadResult.empty());
                }
              });
            return;
          }
        }

        ArtworkLoadTask remoteTask = new ArtworkLoadTask(listener);
        metadataTask = remoteTask;
        remoteTask.execute(new String[]{ audioItem.url });
        return;
      }

      // Removal is posted so it happens after this preparation call returns.
      if (handler != null)
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
    }
  }

  /**
   * Dialog 2 gets a freshly inflated trackInfoView and dialog 3 is an indeterminate progress
   * dialog; managed dialogs are kept until removeDialog, so onPrepareDialog keeps reusing the same
   * trackInfoView.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dlg;

    switch (id)
    {
      case 2: // track info
      {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dlg = new android.support.v7.app.AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                 @Override
                 public final void onClick(DialogInterface dialog, int whichButton)
                 {
                   // OK and cancel both clear showingTrackInfo, so the saved state no longer marks
                   // the dialog as showing.
                   showingTrackInfo = false;
                 }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                 @Override
                 public final void onCancel(DialogInterface dialog)
                 {
                   showingTrackInfo = false;
                 }
               })
               .create();
        break;
      }

      case 3: // getting track info
      {
        // Shown until the track info has been received.
        ProgressDialog busyDialog = new ProgressDialog(this);
        dlg = busyDialog;
        busyDialog.setMessage(getString(R.string.getting_track_info));
        busyDialog.setIndeterminate(true);
        // Cancelling stops the running lookup, drops the pending item and removes the dialog; with
        // no task running, the cancel does nothing further.
        busyDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            if (metadataTask != null)
            {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }

      default:
      {
        dlg = super.onCreateDialog(id);
        break;
      }
    }

    return dlg;
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any lookup still running and drops the item and service references; unbinding already
   * happened in onStop.
   */
  @Override
  public void onDestroy()
  {
    if (metadataTask != null)
    {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Binding is guarded by both flags, so a start after a stop binds again while a second start
    // during a pending bind does not.
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      Intent svcintent = new Intent("com.selvario.kou.exo.audio.action.START", null, this, AudioService.class);
      svcintent.putExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
      bindService(svcintent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound && !cacheServiceBinding)
    {
      cacheServiceBinding = true;
      bindService(new Intent("com.selvario.kou.exo.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Service Receiver
    if (audioServiceReceiver == null)
    {
      // These broadcasts go through LocalBroadcastManager, so only senders in this app's process
      // reach the receivers.
      IntentFilter filter = new IntentFilter("com.selvario.kou.exo.broadcast.STATE_CHANGED");
      filter.addAction("com.selvario.kou.exo.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.selvario.kou.exo.broadcast.POSITION_CHANGED");
      filter.addAction("com.selvario.kou.exo.broadcast.TRACK_CHANGED");
      filter.addAction("com.selvario.kou.exo.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    // Ringtone Service Receiver
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.selvario.kou.exo.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.selvario.kou.exo.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }

    // Playlist Manager Receiver
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.selvario.kou.exo.Audio624058.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.selvario.kou.exo.Audio624058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.selvario.kou.exo.Audio624058.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.selvario.kou.exo.Audio624058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.selvario.kou.exo.Audio624058.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }

    // Refreshes the controls with the service reference held now; onServiceConnected repeats this
    // once the new binding arrives.
    updateSeekBar();
  }

  @Override
  public void onStop()
  {
    super.onStop();

    // Save the playlist unless the manager is busy with it.
    if (playlistExpandable && !Audio624058_PlaylistManager.isSavingOrExpanding(this))
      savePlaylistToFile();

    // The sync task is cancelled here, and the next cache connection starts a fresh one through
    // startCacheSync.
    if (cacheUpdateTask != null)
    {
      cacheUpdateTask.cancel(true);
      cacheUpdateTask = null;
    }

    // Audio Service
    if (serviceBound || serviceBinding)
    {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheServiceBound || cacheServiceBinding)
    {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheServiceBinding = false;
    }

    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Dropping titleView makes the next setTrackTitle look the view up again.
    titleView = null;
    seekBar = null; // on configuration change this view gets destroyed so don't try to use it
    if (titleBlinker != null)
      titleBlinker.stop();

    // Collapses the refresh action and clears refreshAnimating; onCreate starts it again if the
    // manager is still expanding.
    stopRefreshAnimation();
  }

  /**
   * Writes every key that onCreate reads back; the track info strings are saved even when no
   * dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    // Saved only while a lookup is in progress; onCreate then treats track info as showing.
    if (pendingTrackItem != null)
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read only from a live dialog; otherwise no offset is written and
    // onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null)
    {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null)
      {
        trackInfoScrollY = view.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      AdManager.resume();

      // Continue an expansion that has been started, or reload a saved playlist
      // that is up to 24 hours old.
      PlaylistStatus status = Audio624058_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      // 86400000 ms is 24 × 60 × 60 × 1000, so a stored playlist up to one day old is loaded
      // again.
      if (status == PlaylistStatus.SAVED)
        refreshPlaylist(86400000L);
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * Saves the first fully visible row so restoreListPosition can scroll back to it when the
   * adapter is next filled.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListPosition();
    retainingConfiguration = false;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingConfiguration = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Checks the submenu entries that match the saved modes each time the menu opens, so they follow
   * changes made with the indicator buttons.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null)
    {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null)
      {
        // Any mode other than SEQUENTIAL checks the shuffle-on entry.
        int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem checked = subMenu.findItem(id);
        if (checked != null)
          checked.setChecked(true);
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null)
    {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null)
      {
        int id;
        // Modes not listed fall through to the repeat-off entry.
        switch (getRepeatMode())
        {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          case OFF:
          default:
            id = R.id.repeat_mode_off;
            break;
        }
        MenuItem checked = subMenu.findItem(id);
        if (checked != null)
          checked.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shuffleMenuEnabled)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      // Remove menu item for the option "Share" (song/now playing).
      menu.removeItem(R.id.share);
    }

    // Keep the "Refresh" action only when the playlist can be expanded.
    if (needRefreshAction)
    {
      // Kept so startRefreshAnimation and stopRefreshAnimation can expand or collapse it; a start
      // that was requested before the menu existed is replayed here through refreshAnimating.
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshAnimating)
        startRefreshAnimation();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Items handled here return true; unhandled items fall through to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;

    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        // This item answers with the no_current_track toast in every case and does not scroll the
        // list.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:
        // The row position is saved before the expansion replaces the playlist, so
        // refreshPlaylistAdapter can scroll back to it.
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      // Repeat Modes Sub-Menu

      case R.id.repeat_mode_all:
        // The repeat entries need a playlist; without one they return unhandled to the base class.
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;

      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;

      case R.id.share:
      {
        // Share text comes from the service's current title plus the url for a remote item;
        // failing that, from the displayed playlist's current item; failing that, from
        // listening_to with the app name. Example: title "Song" on a remote item gives
        // listening_to("Song"), a space and the url.
        String text = "";
        if (audioService != null && audioService.hasTrack())
        {
          String title = audioService.getTrackTitle();
          // The no_track placeholder is not shared as if it were a title.
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
          {
            text = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote())
          {
            if (text.length() > 0)
              text = text + " ";
            text = text + currentItem.url;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          text = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (text.length() == 0)
          text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);

        startActivity(intent);
        handled = true;
        break;
      }

      // Shuffle Modes Sub-Menu

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.stop:
        // Stop is sent as a service intent using the service's own action string and class.
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        handled = true;
        break;

      default:
        handled = false;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Each entry carries the playlist position as its item id and the action as its group id (6
   * info, 1 ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected decodes them the
   * same way.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem audioItem = playlist.getItem(position);

      if (audioItem != null)
      {
        // Only a non-null item gets the track info entry; a null item keeps just the generic
        // header.
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      // Options to set an audio track as the ringtone, the notification sound, or the alarm sound.
      if (ringtoneMenuEnabled && hasTelephony())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

      if (notificationMenuEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

      if (alarmMenuEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

      if (shareMenuEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Reads the position from the item id and the action from the group id; groups 11 to 19 cover
   * cache and playback actions, an unknown group goes to the base class, and every handled group
   * returns true even when it changed nothing.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int position = menuItem.getItemId();

    // An item id of -1 carries no position and goes to the base class unhandled.
    if (position == -1)
      return super.onContextItemSelected(menuItem);

    int group = menuItem.getGroupId();

    if (group == 6) // track info
    {
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
          // Stores the item and opens dialog 3, whose onPrepareDialog starts the lookup.
          pendingTrackItem = audioItem;
          showDialog(3);
        }
      }
    }
    else if (group == 1) // ringtone
    {
      if (ringtoneMenuEnabled)
      {
        // From Android 6 on, changing system sound settings needs a user grant;
        // requestWriteSettingsPermission keeps the type code and position so onActivityResult can
        // retry.
        if (canWriteSettings())
          startSetRingtone(1, position);
        else
          requestWriteSettingsPermission(1, position);
      }
    }
    else if (group == 2) // notification sound
    {
      if (notificationMenuEnabled)
      {
        if (canWriteSettings())
          startSetRingtone(2, position);
        else
          requestWriteSettingsPermission(2, position);
      }
    }
    else if (group == 3) // alarm sound
    {
      if (alarmMenuEnabled)
      {
        if (canWriteSettings())
          startSetRingtone(3, position);
        else
          requestWriteSettingsPermission(3, position);
      }
    }
    else if (group == 4) // share
    {
      if (shareMenuEnabled)
      {
        Intent intent = null;

        if (playlist != null)
        {
          AudioItem item = playlist.getItem(position);
          if (item != null)
          {
            // Uses the tapped row's item, unlike the share menu option, which prefers the
            // service's current track.
            String text = buildNowPlayingText(item);

            if (text.length() == 0)
              text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
          }
          else
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        if (intent != null)
          startActivity(intent);
      }
    }
    else if (group == 11) // download to the cache and play when done
    {
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(position);
        if (item != null && item.isDownloadable() && !item.source.isLive())
        {
          // The play intent is not sent now: it is wrapped in a PendingIntent and handed to the
          // cache service with the download, either by a direct call or in the DOWNLOAD intent's
          // AUTOPLAY_INTENT extra. A fresh request code from IdGenerator keeps this PendingIntent
          // apart from earlier ones, since equal intents with the same code would share one.
          int requestId = IdGenerator.next();
          Playlist currentPlaylist = playlist;
          String title = item.title;

          Intent intent = new Intent("com.selvario.kou.exo.audio.action.PLAY", null, this, AudioService.class);
          intent.putExtra("com.selvario.kou.exo.extra.TRACK_INDEX", position);
          intent.putExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null)
            intent.putExtra("com.selvario.kou.exo.extra.PLAYLIST_ID", currentPlaylist.id);
          intent.putExtra("com.selvario.kou.exo.extra.PLAYLIST_MANAGER_PREFIX", Audio624058_PlaylistManager.getActionPrefix());
          if (title != null && !title.isEmpty())
            intent.putExtra("com.selvario.kou.exo.extra.TITLE", title);

          // The audio service might need to re-load the playlist.
          Intent managerIntent = Audio624058_PlaylistManager.createLoadIntent(this, "Audio624058_playlist.json");
          intent.putExtra("com.selvario.kou.exo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));

          // PendingIntent.getService can return null; the toast below then reports that the audio
          // service could not be started.
          PendingIntent op = PendingIntent.getService(this, requestId, intent, 0);
          if (op != null)
          {
            // A bound cache service is called directly; otherwise the same request goes out as a
            // DOWNLOAD intent that starts it.
            if (audioCacheService != null)
              audioCacheService.startDownload(item.url, false, true, op);
            else
            {
              Intent downloadIntent = new Intent("com.selvario.kou.exo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.selvario.kou.exo.extra.FROM_URI", item.url);
              downloadIntent.putExtra("com.selvario.kou.exo.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.selvario.kou.exo.extra.AUTOPLAY_INTENT", op);
              startService(downloadIntent);
            }

            getEventName();
            getActivityTitleForAnalytics();
          }
          else
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (group == 12) // download to the cache
    {
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(position);
        if (item != null && item.isDownloadable() && !item.source.isLive())
        {
          if (audioCacheService == null)
          {
            Intent intent = new Intent("com.selvario.kou.exo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.selvario.kou.exo.extra.FROM_URI", item.url);
            intent.putExtra("com.selvario.kou.exo.extra.AUTOPLAY", false);
            startService(intent);
          }
          else
            audioCacheService.downloadFile(item.url);
        }
      }
    }
    else if (group == 13) // cancel download
    {
      // Cancelling a download needs the bound cache service; without it nothing happens.
      if (playlist != null && audioCacheService != null)
      {
        AudioItem item = playlist.getItem(position);
        if (item != null)
          audioCacheService.cancelDownload(item.url);
      }
    }
    else if (group == 14 || group == 15) // play
    {
      // Groups 14 and 15 both play the tapped position.
      playTrackAt(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
    else if (group == 16) // pause
    {
      // Pause and stop act only when the service plays this playlist and the tapped row is its
      // current track, so a row elsewhere leaves unrelated playback alone.
      if (audioService != null && playlist != null
          && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position))
      {
        audioService.startIndex = 0;
        audioService.setAutoResume(false);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (group == 17) // stop
    {
      if (audioService != null && playlist != null
          && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position))
      {
        audioService.startIndex = 0;
        audioService.setAutoResume(false);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (group == 18) // rewind to the beginning
    {
      if (audioService != null && playlist != null)
      {
        // Rewind seeks to 0 only for the current track of this playlist; for other rows it just
        // sets the cache item size to 0, and either change redraws the list.
        boolean changed = false;
        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position))
        {
          audioService.startIndex = 0;
          audioService.setAutoResume(false);
          audioService.seekTo(0);
          if (audioCacheService != null)
            audioCacheService.setItemSize(playlist.getItemUri(position), 0);
          changed = true;
        }
        else if (audioCacheService != null)
        {
          audioCacheService.setItemSize(playlist.getItemUri(position), 0);
          changed = true;
        }

        if (changed)
        {
          RecyclerView.Adapter adapter = listView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }
    else if (group == 19) // delete from the cache
    {
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
          if (audioCacheService == null)
          {
            Intent intent = new Intent("com.selvario.kou.exo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.selvario.kou.exo.extra.FROM_URI", item.url);
            startService(intent);
          }
          else
            audioCacheService.deleteFile(item.url);
        }
      }
    }
    else
      return super.onContextItemSelected(menuItem);

    return true;
  }

  /**
   * Request codes 1, 2 and 3 are the ringtone type codes that startSetRingtone passes to
   * requestPermissions; a grant retries setAsRingtone with the saved position, and the pending
   * pair is cleared for every request code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        // An empty grantResults, as when the request is interrupted, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * 50 is the request code used by requestWriteSettingsPermission; resultCode is not used, and
   * canWriteSettings is checked instead.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50) // write settings
    {
      if (canWriteSettings())
      {
        // startSetRingtone may then also ask for storage permission, keeping the same pending
        // pair.
        if (pendingRequestCode != -1 && pendingTrackIndex != -1)
          startSetRingtone(pendingRequestCode, pendingTrackIndex);
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  // View.OnClickListener

  @Override
  public void onClick(View view)
  {
    // Dispatches by view id for the control bar buttons registered in onCreate.
    if (view == null)
      return;

    int id = view.getId();

    if (id == R.id.play)
    {
      if (audioService != null)
      {
        // Play first hands the displayed playlist to the service, so the request targets this
        // screen's list, at its current index or at 0 without a playlist.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.selvario.kou.exo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
        startService(intent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
    else if (id == R.id.prev)
    {
      // While this playlist plays, prev and next go to the service; otherwise they only move the
      // displayed playlist's current index and redraw, without starting playback.
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = listView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = listView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
      switch (getRepeatMode())
      {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;

        default:
          break;
      }
    }
  }

  /**
   * Negative positions are ignored; any other position is played and then logged.
   */
  @Override
  public final void onTrackClick(int position)
  {
    if (position < 0)
      return;

    playTrackAt(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="Receivers">

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.selvario.kou.exo.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.selvario.kou.exo.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles the playlist manager's answers: a loaded or expanded list replaces the displayed one,
   * a missing stored list starts an expansion, and an ERROR carrying ERROR_EXPANDING stops the
   * refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.selvario.kou.exo.Audio624058.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Hand the playlist to the service only if it has none or the same one.
        boolean sendToService = true;
        // Decided before the playlist field is replaced, so the service is compared with the old
        // displayed list: a service with no playlist or the same one is given the new list.
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
          sendToService = false;

        // Modes are read before the swap and copied onto the manager's list, so the list from the
        // file takes the user's current modes.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist managerPlaylist = Audio624058_PlaylistManager.getCurrentPlaylist();
        if (managerPlaylist != null)
        {
          playlist = managerPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // syncWithServicePlaylist may already hand the new list to the service, carrying over
          // its current index and playback state.
          syncWithServicePlaylist(playlist);

          refreshPlaylistAdapter();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // After a load the list is written back through the manager; the expanded branch skips
          // this because expandPlaylist asked the manager to save after expanding.
          savePlaylistToFile();

          if (sendToService)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updateSeekBar();

          // If the player is paused on a track from this playlist, make the current time blink.
          if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
          {
            if (titleBlinker != null)
              titleBlinker.start();
          }
        }
        return;
      }

      if ("com.selvario.kou.exo.Audio624058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No stored playlist was found, so start expanding it.
        expandPlaylist();
        return;
      }

      if ("com.selvario.kou.exo.Audio624058.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean sendToService = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
          sendToService = false;

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist managerPlaylist = Audio624058_PlaylistManager.getCurrentPlaylist();
        if (managerPlaylist != null)
        {
          playlist = managerPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncWithServicePlaylist(playlist);

          refreshPlaylistAdapter();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (sendToService)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // The expansion counts as finished whether or not the manager supplied a playlist.
        stopRefreshAnimation();
        return;
      }

      // PLAYLIST_SAVED needs no action; for ERROR the STATUS extra must be a PlaylistStatus name,
      // since valueOf throws IllegalArgumentException on any other text.
      if (!"com.selvario.kou.exo.Audio624058.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.selvario.kou.exo.Audio624058.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String s = intent.getStringExtra("com.selvario.kou.exo.PlaylistManager.extra.STATUS");
        if (s != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(s);
          switch (status)
          {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Updates the control bar from the service's broadcasts; every broadcast is ignored unless the
   * service's playlist isSameAs the displayed one.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Ignore broadcasts about a different playlist.
      if (!isPlayingThisPlaylist())
        return;

      if ("com.selvario.kou.exo.broadcast.STATE_CHANGED".equals(action))
      {
        String newState = intent.getStringExtra("com.selvario.kou.exo.extra.STATE");
        intent.getIntExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);

        // The STATE extra must name a PlaybackState; valueOf throws on a missing or unknown value.
        switch (AudioService.PlaybackState.valueOf(newState))
        {
          // Preparing resets the bar to 0:00 and shows pause because playback is starting; Stopped
          // does the same but shows play and clears a real title.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getTrackTitle());
            updatePlayPauseButtons(true);
            stopTitleBlink();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;

          case Stopped:
            // onStop may have cleared seekBar, so it is looked up again before the reset.
            if (seekBar == null)
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopTitleBlink();

            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;

          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;

          // Paused leaves the position as it is and starts blinking the current time.
          case Paused:
            updatePlayPauseButtons(false);
            if (titleBlinker != null)
              titleBlinker.start();
            break;

          default:
            break;
        }

        // Every state change redraws the list so the rows can show the new state.
        RecyclerView.Adapter adapter = listView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }

      if ("com.selvario.kou.exo.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // SEEK_POSITION defaults to 0 when the extra is missing.
          int position = intent.getIntExtra("com.selvario.kou.exo.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }

      if ("com.selvario.kou.exo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.selvario.kou.exo.extra.NOW_PLAYING_TEXT");
        if (text != null && text.length() != 0)
        {
          // Don't overwrite a good title while stopped.
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track)))
            text = "";
        }
        else
        {
          // A missing or empty text shows the no_track string.
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }

      // TRACK_CHANGED needs no handling here; only ERROR puts its message into the title.
      if (!"com.selvario.kou.exo.broadcast.TRACK_CHANGED".equals(action)
          && "com.selvario.kou.exo.broadcast.ERROR".equals(action))
      {
        String message = intent.getStringExtra("com.selvario.kou.exo.extra.ERROR_MESSAGE");
        if (message != null)
          setTrackTitle(message);
      }
    }
  }

  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="Menu, Activity and Button Helpers">

  private void updatePlayPauseButtons(boolean playing)
  {
    // Playing AND playlist is the same as the playlist that is being displayed.
    boolean playingThis = playing && isPlayingThisPlaylist();

    // The lookup is repeated only while the field is still null.
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
    {
      if (playingThis)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (playingThis)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  void stopTitleBlink()
  {
    // Acts only when the time view exists, and then leaves it visible so a blink never ends with
    // it hidden.
    if (titleBlinker != null && currentTimeView != null)
    {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Expands the refresh action view if the item exists; otherwise sets refreshAnimating so
   * onCreateOptionsMenu starts it later. Example: called from onCreate while the manager is
   * expanding, before the menu is built, it sets refreshAnimating to true.
   */
  private void startRefreshAnimation()
  {
    boolean delayAnimationStart;

    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      delayAnimationStart = false;
    }
    else
      delayAnimationStart = true;

    // True only when the start still has to happen.
    refreshAnimating = delayAnimationStart;
  }

  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

    refreshAnimating = false;
  }

  // The "now playing" text is the title, followed by "(artist, album, year)" for the details
  // it has, and the url if the item has a link. Without a title the url is used.
  private String buildNowPlayingText(AudioItem audioItem)
  {
    String text = "";
    if (audioItem != null)
    {
      String title = audioItem.title;
      if (title != null && title.length() > 0)
      {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;

        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; title
        // "Song" with only album "B" gives "Song (B)"; with no details the title is left as is.
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
              details = details + ", " + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (!hasAlbum)
          {
            if (hasYear)
              details = details + year;
          }
          else
          {
            details = details + album;
            if (hasYear)
              details = details + ", " + year;
          }
          title = details + ")";
        }

        // Remote items get a space and the url after the title; the result is wrapped in
        // listening_to in every case, including a null item or one with neither title nor url.
        text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.url : title;
      }
      else if (audioItem.url != null && audioItem.url.length() > 0)
        text = audioItem.url;
    }

    return getString(R.string.listening_to, text);
  }

  /**
   * Records the text in statusText even when the view is missing, so it is saved and restored with
   * the instance state.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;

    if (titleView == null)
      titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setText(title);
  }

  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }

  /**
   * Null or empty messages are dropped.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * from is a text color or -1. With -1 the active tint becomes the contrast color of the toolbar
   * theme's swatch and is left unchanged if no theme is set; the inactive tint is then derived
   * from it with getTintColor, or equals it when there is no theme.
   */
  private void applyThemeColors(int from)
  {
    if (from == -1)
    {
      // Take the text color of the toolbar theme.
      int themeId = ThemeUtils.getToolbarThemeAttr(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        from = ThemeUtils.getContrastColor(ThemeUtils.getThemeSwatch(this, themeId));
        activeTintColor = from;
      }
    }
    else
      activeTintColor = from;

    // Inactive indicators use a color blended towards the toolbar background.
    inactiveTintColor = activeTintColor;
    int themeId = ThemeUtils.getToolbarThemeAttr(this, R.attr.toolbar_theme);
    if (themeId != 0)
      inactiveTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeSwatch(this, themeId), activeTintColor);

    // Play, pause, prev, next and the title and time texts take the active tint; shuffle and
    // repeat start with the inactive tint until updateShuffleIcon and updateRepeatIcon set them by
    // mode.
    ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null)
      play.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
    ImageView pause = (ImageView)findViewById(R.id.pause);
    if (pause != null)
      pause.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null)
      trackTitle.setTextColor(activeTintColor);
    TextView curTime = (TextView)findViewById(R.id.time_current);
    if (curTime != null)
      curTime.setTextColor(activeTintColor);
    ImageView prev = (ImageView)findViewById(R.id.prev);
    if (prev != null)
      prev.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
    ImageView next = (ImageView)findViewById(R.id.next);
    if (next != null)
      next.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
    ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null)
      indicatorShuffle.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
    ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null)
      indicatorRepeat.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
    TextView totTime = (TextView)findViewById(R.id.time_total);
    if (totTime != null)
      totTime.setTextColor(activeTintColor);
  }

  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="Playlist Manager Service">

  // Is the audio service playing the playlist that we are displaying?
  private boolean isPlayingThisPlaylist()
  {
    // Decided by isSameAs rather than by reference, so the service may hold a different object for
    // the same playlist.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Asks the manager to load the stored playlist file no older than the given age; the receiver
   * adopts the list on PLAYLIST_LOADED and starts an expansion on PLAYLIST_NOT_LOADED.
   */
  private void refreshPlaylist(long maxAgeInMilliseconds)
  {
    Intent svcIntent = new Intent("com.selvario.kou.exo.Audio624058.PlaylistManager.action.LOAD", null, this, Audio624058_PlaylistManager.class);
    svcIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", "Audio624058_playlist.json");
    svcIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
    startService(svcIntent);
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
   * scroll position and restarts the cache sync.
   */
  private void refreshPlaylistAdapter()
  {
    if (listView == null)
      return;

    if (listView.getAdapter() == null)
      listView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio624058));
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    restoreListPosition();
    startCacheSync();

    // Auto play waits until both a playlist and a service exist. It then starts only if the
    // service is stopped, or if it is paused on a different playlist. autoPlayTrack is cleared
    // either way, so the request is used at most once.
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());
        // Example: service paused on another playlist and autoPlayTrack 3 calls playTrackAt(3); a
        // service that is playing gets no play request, but the request is still dropped.
        if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame))
          playTrackAt(autoPlayTrack);
        autoPlayTrack = -1;
      }
      else
      {
        if (!autoPlayPending)
          return;

        boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame))
          playTrackAt(0);
      }
      autoPlayPending = false;
    }
  }

  /**
   * The playlist is handed over through the static setCurrentPlaylist before the SAVE request is
   * sent, so the manager has it when the request is handled.
   */
  private void savePlaylistToFile()
  {
    Intent svcIntent = new Intent("com.selvario.kou.exo.Audio624058.PlaylistManager.action.SAVE", null, this, Audio624058_PlaylistManager.class);
    svcIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", "Audio624058_playlist.json");

    Audio624058_PlaylistManager.setCurrentPlaylist(playlist);

    startService(svcIntent);
  }

  /**
   * The receiver's PLAYLIST_EXPANDED branch adopts the result and stops the animation started at
   * the end; the application context is used for the service intent.
   */
  private void expandPlaylist()
  {
    Intent svcIntent = new Intent("com.selvario.kou.exo.Audio624058.PlaylistManager.action.EXPAND",
                                  null,
                                  getApplicationContext(),
                                  Audio624058_PlaylistManager.class);

    // Seeds the manager with an empty playlist with the same key and class name as the one built
    // in onCreate. The manager fills it from the resource arrays passed below.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.playlistKey = "Audio624058/playlist_1071550_841869_624058";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.activityClassName = getClass().getName();
    Audio624058_PlaylistManager.setCurrentPlaylist(expander.build());

    svcIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio624058_track_files);
    svcIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio624058_track_titles);
    svcIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio624058_track_descriptions);
    svcIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio624058_track_types);
    svcIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", "Audio624058_playlist.json");
    svcIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(svcIntent);
    // The animation runs until PLAYLIST_EXPANDED arrives, an ERROR with ERROR_EXPANDING arrives,
    // or onStop collapses it.
    startRefreshAnimation();
  }

  // Carries the current track position and playback state over from the service's
  // playlist and hands the new playlist to the service.
  private void syncWithServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.sync();
        // When the service's list isEqualTo the displayed one the index search is skipped and only
        // the playback state is copied; a service list that is neither equal to it nor isSameAs
        // the new one returns early, leaving the service untouched.
        if (!servicePlaylist.isEqualTo(playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist))
            return;

          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is kept while its item is still the track the service is on;
          // otherwise the new list is searched by item, then by url. Example: if indexOf fails but
          // the service track's url is at row 5, the current index becomes 5.
          if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            // Locate the item that the service is now on (if any).
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUrl(currentItem.url);
            }
            else
              index = -1;
          }

          // An index of -1 or out of range leaves the new list's current index unchanged.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      // Reached whenever the service and the new list exist and the early return did not fire,
      // including when the service had no playlist.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * The type code and position are stored before the dialog opens because the answer arrives
   * later, in a separate callback.
   */
  private void requestWriteSettingsPermission(int requestCode, int position)
  {
    // If the user agrees, onActivityResult() retries the operation.
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;

    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            return;

          case DialogInterface.BUTTON_POSITIVE:
          {
            // Opens the system screen for this app's modify-system-settings grant; its result
            // returns to onActivityResult under request code 50.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.selvario.kou.exo"));
            startActivityForResult(intent, 50);
            return;
          }

          // Any other button clears the pending request, the same as cancel.
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * OK and Cancel share one callback, which tells them apart by the which argument; cancelling the
   * dialog goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener listener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(listener).create().show();
  }

  /**
   * A missing TelephonyManager counts as telephony present; only a phone type of NONE, as on a
   * device without a phone radio, returns false.
   */
  private boolean hasTelephony()
  {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="Audio Settings">

  private static String getEventName()
  {
    // Returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Holds the saved shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE, apart from the
   * activity-private preferences used for the list position.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.selvario.kou.exo.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getSavedShuffleMode()
  {
    SharedPreferences prefs = getPrefs();
    // A missing key yields SEQUENTIAL, so the result is null only when prefs is null; a stored
    // text that is not a ShuffleMode name makes valueOf throw.
    return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  private Playlist.RepeatMode getSavedRepeatMode()
  {
    SharedPreferences prefs = getPrefs();
    // A missing key yields OFF; the result is null only when prefs is null.
    return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  /**
   * Preferences win over the playlist and the service; the fallbacks below apply only when
   * getPrefs returns null.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = getSavedShuffleMode();
    if (mode == null)
    {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL; // default
    }
    return mode;
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = getSavedRepeatMode();
    if (mode == null)
    {
      if (playlist != null)
        mode = playlist.repeatMode;
      else if (audioService != null)
        mode = audioService.getRepeatMode();
      else
        mode = Playlist.RepeatMode.OFF; // default
    }
    return mode;
  }

  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null)
    {
      int tint_color;

      // SHUFFLE keeps the current drawable and only changes the tint to active; the other cases
      // set the plain shuffle icon with the inactive tint.
      switch (mode)
      {
        case SEQUENTIAL:
          indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          tint_color = this.inactiveTintColor;
          break;

        case SHUFFLE:
          tint_color = this.activeTintColor;
          break;

        default:
          indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorShuffle.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicatorShuffle.setColorFilter(tint_color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the mode on the displayed playlist, shuffling it when turned on, then on the service's
   * playlist, stores the mode and updates the icon; turning shuffle off only sets the mode field
   * and reorders nothing here.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    Playlist sp;
    if (audioService != null)
      sp = audioService.getPlaylist();
    else
      sp = null;
    if (sp != null)
    {
      sp.shuffleMode = mode;

      // Shuffle the service's playlist only when it does not match ours.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !sp.hasSameTracks(playlist)))
        sp.shuffle();
    }

    updateShuffleIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the mode is stored before the method returns.
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0)
      showToast(toastMessage);
  }

  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null)
    {
      int tint_color;

      // ONE_TRACK switches to the repeat-one icon, while OFF and ALL_TRACKS use the plain repeat
      // icon and differ in the final tint.
      switch (mode)
      {
        case OFF:
          indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          tint_color = this.inactiveTintColor;
          break;

        case ONE_TRACK:
          indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          tint_color = this.activeTintColor;
          break;

        case ALL_TRACKS:
          indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorRepeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
          tint_color = this.activeTintColor;
          break;

        default:
          indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorRepeat.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicatorRepeat.setColorFilter(tint_color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The service is told through its own setRepeatMode call, and the displayed playlist and
   * preferences are updated as well.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
  {
    if (audioService != null)
      audioService.setRepeatMode(mode);

    if (playlist != null)
      playlist.repeatMode = mode;

    updateRepeatIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0)
      showToast(toastMessage);
  }

  private void restoreListPosition()
  {
    // Scroll back to the item that was at the top when saveListPosition() ran.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      // Uses the activity-private preferences written by saveListPosition and defaults to row 0
      // when nothing was saved.
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
  }

  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      // NO_POSITION, as with an empty list or no row fully on screen, stores 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION)
        listIndex = 0;

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean canWriteSettings()
  {
    // Before Android 6 no runtime grant exists for writing system settings, so true is returned.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Maps the three RingtoneManager types to display names used in the toasts; any other value
   * throws IllegalArgumentException naming the value.
   */
  private String getRingtoneTypeName(int type)
  {
    int resId;
    switch (type)
    {
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;

      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
    }

    return getString(resId);
  }

  private static boolean isExternalStorageMounted()
  {
    // MEDIA_MOUNTED means mounted for reading and writing; a read-only mount returns false.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  // Checks that the track can be used as the given ringtone type and starts
  // SetRingtoneService to set it.
  private void setAsRingtone(int index, int type)
  {
    // Checks run in order: storage mounted, playlist present, valid item, not a live stream, and
    // telephony for the ringtone type; each failure shows its own toast and no service is started.
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        // An invalid index yields null and leads to the could-not-get-item toast.
        AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (audioItem != null)
        {
          if (audioItem.source.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          // Notification and alarm sounds are allowed without telephony; only the ringtone type is
          // refused.
          if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.selvario.kou.exo.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.selvario.kou.exo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.selvario.kou.exo.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
  }

  /**
   * Type codes 1, 2 and 3 mean ringtone, notification sound and alarm sound; the code doubles as
   * the permission request code so onRequestPermissionsResult knows which type to set.
   */
  private void startSetRingtone(int typeCode, int position)
  {
    pendingRequestCode = typeCode;
    pendingTrackIndex = position;

    // SetRingtoneService needs permission to write external storage.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // When a rationale should be shown, the request waits for OK in a confirm dialog; otherwise
      // it is made at once. Either way the pending pair stays set until the result arrives.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                return;

              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio624058.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                return;

              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }

      ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, typeCode);
      return;
    }

    // Storage permission is already granted here, so the type is set now and the pending pair is
    // cleared; an unknown code sets nothing.
    switch (typeCode)
    {
      case 1:
        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
        break;

      default:
        break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  // Fills the track info fields from the item and, for a stream, the server status, or for a
  // file, its tags.
  private void fillTrackInfo(AudioItem audioItem, LoadResult loadResult)
  {
    String info;
    // A null result, or one that is the same object as LoadResult.empty(), shows only the item's
    // title and description. A file's result holds no server status, only its tags.
    if (audioItem.source.isLive() && loadResult != null && loadResult != LoadResult.empty())
    {
      // Example: title "Radio" with description "Jazz" gives "Radio", two line separators, then
      // "Jazz"; an empty description leaves just "Radio".
      String nl = System.getProperty("line.separator");
      trackInfoTitle = loadResult.getDescription().length() > 0 ?
                         audioItem.title + nl + nl + loadResult.getDescription() :
                         audioItem.title;
      // One status line each: online or offline by the online flag, current and unique listeners,
      // peak listeners, maximum listeners and bitrate.
      info = new StringBuilder()
               .append(getString(loadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl)
               .append(getString(R.string.metadata_current_listeners, Integer.valueOf(loadResult.currentListeners), Integer.valueOf(loadResult.uniqueListeners))).append(nl)
               .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(loadResult.peakListeners))).append(nl)
               .append(getString(R.string.metadata_max_listeners, Integer.valueOf(loadResult.maxListeners))).append(nl)
               .append(getString(R.string.metadata_bitrate, Integer.valueOf(loadResult.bitrate)))
               .toString();
    }
    else
    {
      trackInfoTitle = audioItem.title;
      info = "";
    }

    trackInfoShoutcast = info;
    // Artist, album and year come from the result for any source; a null result gives empty
    // strings.
    trackInfoArtist = loadResult != null ? loadResult.getArtist() : "";
    trackInfoAlbum = loadResult != null ? loadResult.getAlbum() : "";
    trackInfoYear = loadResult != null ? loadResult.getYear() : "";
    trackInfoDescription = audioItem.description;
  }

  /**
   * Called from the lookup listeners and directly from onPrepareDialog; the task fields are
   * cleared at once, and the switch from busy dialog 3 to filled dialog 2 is posted so it runs
   * after the current callback returns.
   */
  private void postTrackInfo(final AudioItem audioItem, final LoadResult loadResult)
  {
    metadataTask = null;
    pendingTrackItem = null;

    if (handler != null)
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          fillTrackInfo(audioItem, loadResult);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          // A failed lookup marks its url, so it is not fetched again
          if (loadResult == null)
            lastBadHtml = audioItem.url;
        }
      });
  }

  private boolean isDifferentFromLastHtml(String url)
  {
    // True for a non-null url that differs from the last failed one; a null url returns false, so
    // no fetch is made for it.
    return url != null && !url.equals(lastBadHtml);
  }

  private boolean isCachedFileOnDisk(String path)
  {
    // Checks the file path the cache service gives for the name; a missing service or an empty
    // name counts as not on disk.
    return audioCacheService != null && path != null && path.length() > 0
           && new File(audioCacheService.getItemPath(path)).exists();
  }

  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="Actions">

  private void playTrackAt(int position)
  {
    // Sets the playlist's current index, then hands the whole playlist to the service and sends a
    // play intent for the position; nothing is sent when the adapter has no item there or the
    // service reference is null.
    if (playlist != null)
      playlist.setCurrentIndex(position);

    PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
    // The item is fetched through the adapter, so the position must index the adapter's list.
    AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;

    if (audioItem != null && audioService != null)
    {
      // Give the playlist to the audio service each time the user clicks on an item.
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoResume(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.selvario.kou.exo.extra.TRACK_INDEX", position);
      startService(intent);

      titleView = null;

      // If the binding was lost, the play intent doubles as the bind intent; onServiceConnected
      // then refreshes the seek bar, so that step is skipped here.
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }

      updateSeekBar();
    }
  }

  private void updateSeekBar()
  {
    // Looked up every time because onStop clears the field when the layout is torn down.
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null)
    {
      // When the service is not playing this playlist, the whole bar resets: disabled, 0:00 times,
      // the no_track title, the play button and a redrawn list.
      if (audioService == null || !isPlayingThisPlaylist())
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);

        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");

        setTrackTitle(getString(R.string.no_track));

        stopTitleBlink();

        RecyclerView.Adapter adapter = listView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();

        return;
      }

      seekBar.setEnabled(true);
      if (audioService.hasTrack())
      {
        seekBar.setMax(audioService.getDuration());

        // The title is replaced only when none is known or it is the placeholder, so a now-playing
        // text already shown is kept.
        if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
          setTrackTitle(audioService.getTrackTitle());

        int position = audioService.getPosition();
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }

        int duration = audioService.getDuration();
        setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

        // Starts the one-second progressUpdater loop for a track that is playing.
        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000L);
      }
      else
      {
        seekBar.setProgress(0);
      }

      // Change track position when the user drags the seek bar.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
        {
          if (fromUser && audioService != null)
          {
            // Dragging moves the playback position only for this playlist, but the time text
            // follows the thumb in either case.
            if (isPlayingThisPlaylist())
              audioService.seekTo(progress);

            setCurrentTimeText(TimeFormatter.format(progress));
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar bar)
        {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar bar)
        {
        }
      });

      // Buttons follow isPlaying, combined inside updatePlayPauseButtons with the same-playlist
      // test.
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="Inner classes">

  // Brings the cache state of the playlist items up to date.
  final class CacheUpdateTask extends AsyncTask
  {
    /**
     * Set by startCacheSync before execute; doInBackground reaches the playlist, both services and
     * isCachedFileOnDisk through it.
     */
    Audio624058 owner;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      // The playlist and player service are read once into locals, so a list swapped during the
      // run is only seen by the next task; owner.audioCacheService is read anew on each use.
      Playlist ownerPlaylist = owner.playlist;
      AudioService ownerService = owner.audioService;
      boolean needAdapterRefresh = false;

      if (ownerPlaylist != null && owner.audioCacheService != null)
      {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isDownloadAllowed();

        if (ownerService != null)
        {
          boolean thisPlaylistIsPlaying = ownerPlaylist.isSameAs(ownerService.getPlaylist());
          // When another playlist is playing, rows are compared against AudioItem.empty() instead
          // of the service's current item.
          AudioItem currentItem = thisPlaylistIsPlaying ? ownerService.getCurrentItem() : AudioItem.empty();
          int count = ownerPlaylist.size();
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem audioItem = ownerPlaylist.getItem(i);
            if (audioItem == null)
              continue;

            String uri = audioItem.url;
            boolean isCurrentItem = audioItem.matches(currentItem);

            if (owner.audioCacheService.hasItem(uri))
            {
              CacheItem ci = owner.audioCacheService.getCacheItem(uri);
              // A row flagged as downloaded is unflagged when caching is off or its file is gone.
              if (ci.downloaded)
              {
                if (!(cacheEnabled && owner.isCachedFileOnDisk(ci.fileName)))
                {
                  owner.audioCacheService.setItemDownloaded(uri, false);
                  needAdapterRefresh = true;
                }
              }
              else if (ci.state == CacheItem.CacheState.DOWNLOADED)
              {
                // Keep the file as saved if allowed and present, otherwise forget it.
                if (cacheEnabled && owner.isCachedFileOnDisk(ci.fileName))
                  owner.audioCacheService.setItemDownloaded(uri, true);
                else
                  owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                needAdapterRefresh = true;
              }

              CacheItem.CacheState state = ci.state;
              // Queued rows are downloaded when auto download is allowed and the item is
              // downloadable and not live; rows still marked PLAYING or STREAMING that are not the
              // service's current track go back to STOPPED.
              if (autoDownload && state == CacheItem.CacheState.QUEUED)
              {
                if (audioItem.isDownloadable() && !audioItem.source.isLive())
                  owner.audioCacheService.downloadFile(audioItem.url);
              }
              else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                       && (!thisPlaylistIsPlaying || !isCurrentItem))
              {
                owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                needAdapterRefresh = true;
              }
            }

            // The current track of this playlist gets STREAMING, PLAYING or PAUSED from the
            // service; a service in none of those states leaves the row as it is and does not set
            // the refresh flag.
            if (thisPlaylistIsPlaying && isCurrentItem)
            {
              if (ownerService.isPlaying())
              {
                if (ownerService.isStreaming())
                  owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                else
                  owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
              }
              else
              {
                if (!ownerService.isPaused())
                  continue;
                owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
              }
              needAdapterRefresh = true;
            }
          }
        }
        else
        {
          // Without the player service only the downloaded flags are reconciled; playback states
          // are left alone.
          int count = ownerPlaylist.size();
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem audioItem = ownerPlaylist.getItem(i);
            if (audioItem == null)
              continue;

            String uri = audioItem.url;
            if (owner.audioCacheService.hasItem(uri))
            {
              CacheItem ci = owner.audioCacheService.getCacheItem(uri);
              if (ci.downloaded)
              {
                if (cacheEnabled && owner.isCachedFileOnDisk(ci.fileName))
                  continue;
                owner.audioCacheService.setItemDownloaded(uri, false);
              }
              else
              {
                if (ci.state != CacheItem.CacheState.DOWNLOADED)
                  continue;
                if (cacheEnabled && owner.isCachedFileOnDisk(ci.fileName))
                  owner.audioCacheService.setItemDownloaded(uri, true);
                else
                  owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
              }
              needAdapterRefresh = true;
            }
          }
        }
      }

      // The boolean result tells onPostExecute whether any row changed and the list must be
      // redrawn.
      return needAdapterRefresh;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object o)
    {
      // onPostExecute runs on the main thread; a cancelled task or an unchanged cache skips the
      // redraw.
      Boolean refresh = (Boolean)o;
      if (!isCancelled() && refresh && owner.listView != null)
      {
        RecyclerView.Adapter adapter = owner.listView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  // </editor-fold>
}
