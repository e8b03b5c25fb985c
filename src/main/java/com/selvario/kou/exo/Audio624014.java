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

public class Audio624014 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Turns the audio service's local broadcasts into control updates: play/pause button swap,
     * seek bar position, elapsed time, blinking while paused, and the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action, position and error broadcasts included, is dropped unless the service
            // is playing the playlist this screen shows, so a service busy with another playlist
            // does not repaint these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.selvario.kou.exo.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must hold the name of an AudioService.PlaybackState constant;
                // Enum.valueOf throws on a null or unknown name.
                String stateString = intent.getStringExtra("com.selvario.kou.exo.extra.STATE");
                intent.getIntExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // A new track is loading: take its title from the service, show the pause
                    // button, stop blinking, and zero the bar and clock before the first position
                    // broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // updateSeekBar resets the bar's range from the service and, while playing,
                    // starts the one-second polling done by progressUpdater.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // While paused, the elapsed-time text blinks; stopBlinking in the other states
                    // makes it steady and visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // seekBar is set to null in onStop, so it is looked up again here before
                        // being zeroed.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already shows the no-track text,
                        // which is then left in place.
                        if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows show per-track play state, so the whole list is redrawn after every state
                // change; recyclerView is assumed set up by onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.selvario.kou.exo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same position value feeds both the bar's progress and the formatted
                    // clock text; a missing extra reads as 0.
                    int position = intent.getIntExtra("com.selvario.kou.exo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.selvario.kou.exo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.selvario.kou.exo.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. A non-empty text is
                // blanked when the service is stopped and the title isn't already the no-track
                // string; for example, stopped with the title "Song A" gives "", so stale text is
                // not shown for a stopped player.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.selvario.kou.exo.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.selvario.kou.exo.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title untouched.
                String message = intent.getStringExtra("com.selvario.kou.exo.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the screen's
     * playlist, a missing saved playlist triggers an expansion from resources, and expansion
     * errors stop the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvario.kou.exo.Audio624014.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced below, because it compares the service's
                // playlist against the old one; the new playlist is handed to the service only if
                // the service had none or was on that same list.
                boolean moveService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap, and the loaded playlist's own modes are
                // overwritten with them, so saved preferences win over the file.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist loadedPlaylist = Audio624014_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylistStates may itself give the service this playlist, carrying over
                    // the service's current index and playback state.
                    syncPlaylistStates(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());
                    // Writes the playlist, now carrying the applied modes, back through the
                    // manager's SAVE action.
                    savePlaylist();
                    if (moveService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // After a reload the paused blink is restarted, since replacing the playlist
                    // does not produce a state broadcast.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.selvario.kou.exo.Audio624014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from resources; a
                // PLAYLIST_EXPANDED or ERROR broadcast follows.
                expandPlaylist();
            }
            else if ("com.selvario.kou.exo.Audio624014.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except nothing is saved here: the expand request
                // already asks the manager to save after expanding.
                boolean moveService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist loadedPlaylist = Audio624014_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistStates(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());
                    if (moveService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress stops after any expansion broadcast, even when no playlist
                // came back.
                hideRefreshAction();
            }
            else if ("com.selvario.kou.exo.Audio624014.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.selvario.kou.exo.Audio624014.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.selvario.kou.exo.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the screen, by stopping the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvario.kou.exo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.selvario.kou.exo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Starts reconciling the cache with the playlist once the screen has both
    private void startCacheSync() {
        if ((audioCacheService != null) && (playlist != null)) {
            // cancel(true) marks the old run cancelled; its loop checks isCancelled between items
            // and its onPostExecute skips the redraw, so only the newest run repaints the list.
            if (backgroundTask != null) {
                backgroundTask.cancel(true);
            }
            backgroundTask = new BackgroundCacheTask();
            backgroundTask.activity = this;
            backgroundTask.execute();
        }
    }

    /**
     * Runs the cache reconciliation off the main thread; activity must be set before execute,
     * since doInBackground reads the playlist and both services through it.
     */
    final class BackgroundCacheTask extends AsyncTask {
        Audio624014 activity;

        @Override
        protected final void onPostExecute(Object resultObject) {
            // The result is the Boolean returned by doInBackground; the list is redrawn only when
            // that run changed a cache entry and was not cancelled.
            Boolean result = (Boolean)resultObject;
            if (!isCancelled() && result == true) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] arg) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a settings change takes effect on the
                // next run.
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean downloadAudio = CacheSettings.isDownloadAllowed();
                if (audioService != null) {
                    // When another playlist is playing, AudioItem.empty() is used as the current
                    // item, and the playingPlaylist flag keeps play states from being applied to
                    // this list.
                    boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = (playingPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; (i < count) && (! isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean currentTrack = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                CacheItem.CacheState downloadState;
                                // An entry flagged downloaded loses the flag when caching is off
                                // or its file is no longer on disk.
                                if (cacheItem.downloaded) {
                                    if ((!keepCache) || !Audio624014.cacheFileExists(activity.audioCacheService, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((keepCache) && Audio624014.cacheFileExists(activity.audioCacheService, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                downloadState = cacheItem.state;
                                // Queued entries start downloading here only if downloads are
                                // allowed and the item is downloadable and not live.
                                if (downloadAudio && downloadState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && (!item.source.isLive())) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                }
                                else if (((downloadState == CacheItem.CacheState.PLAYING) || (downloadState == CacheItem.CacheState.STREAMING)) && ((! playingPlaylist) || (! currentTrack))) {
                                    /*
                                     * Audio is marked as playing or streaming, but this has changed.
                                     */
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track of the playing playlist is marked
                            // STREAMING or PLAYING while playing, or PAUSED while paused; a
                            // stopped service leaves the entry's state unchanged.
                            if (playingPlaylist && currentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the downloaded flags are reconciled; no play
                    // states are touched.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && (! isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if ((!keepCache) || !Audio624014.cacheFileExists(activity.audioCacheService, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((keepCache) && Audio624014.cacheFileExists(activity.audioCacheService, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }
    }

    /**
     * The three request codes double as the requestType passed to setSoundWithPermission and as
     * the runtime permission request codes, so onRequestPermissionsResult can tell which sound
     * type was asked for.
     */
    protected static final int REQUEST_ALARM_PERMISSION = 3;
    protected static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    protected static final int REQUEST_RINGTONE_PERMISSION = 1;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    protected static final int WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Dialog ids for showDialog; onCreateDialog builds each dialog and onPrepareDialog fills or
     * starts it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids; each menu item's item id holds the track position, and
     * onContextItemSelected switches on the group to pick the action.
     */
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int AUDIO_CACHE_DOWNLOAD_PLAY_MENU_GROUP = 11;
    private static final int AUDIO_CACHE_DOWNLOAD_MENU_GROUP = 12;
    private static final int AUDIO_CACHE_DETAILS_MENU_GROUP = 13;
    private static final int AUDIO_CACHE_PLAYER_PLAY_MENU_GROUP = 14;
    private static final int AUDIO_CACHE_PLAYER_PLAY_CACHED_MENU_GROUP = 15;
    private static final int AUDIO_CACHE_PLAYER_PAUSE_MENU_GROUP = 16;
    private static final int AUDIO_CACHE_PLAYER_STOP_MENU_GROUP = 17;
    private static final int AUDIO_CACHE_PRELOAD_MENU_GROUP = 18;
    private static final int AUDIO_CACHE_DELETE_MENU_GROUP = 19;

    private static boolean defaultFlag = true;
    /**
     * Created in the static initializer and used by isParentReachable.
     */
    private static ParentChecker themeChecker;

    /**
     * Resolved in onCreate when still -1, then used to name the app in share text.
     */
    int appNameResId = -1;
    /**
     * The text last given to setTrackTitle, kept even when the view is missing; it is compared
     * with the no-track string and saved in instance state.
     */
    private String statusText;
    private int toolbarColor;
    private View trackInfoView;
    /**
     * Contents of the track info dialog, kept in fields and in instance state so the dialog can be
     * refilled after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched; fetch listeners compare against it by identity and
     * drop results for any other item.
     */
    AudioItem pendingItem;
    /**
     * The pending ringtone request and track index while a permission or settings dialog is open;
     * -1 means none.
     */
    private int pendingRequestType;
    private int pendingTrackIndex;
    MetadataLoadTask metadataTask;
    /**
     * Url of the last live stream whose metadata lookup returned null; isNewHtml uses it so that
     * url is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager rather than being built directly from
     * resources.
     */
    private boolean playlistExpandable;
    private boolean playlistRefreshPending;
    /**
     * serviceBound is set on connection, bindRequested as soon as a bind is requested; together
     * they stop onStart and playTrack from binding twice and tell onStop whether to unbind.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private boolean retainingConfig;

    private PlayerType playerType;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private BackgroundCacheTask backgroundTask;
    private Toast toast;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareOptionEnabled;
    private MenuItem refreshMenuItem;

    /**
     * Tint colors overwritten by applyTheme; primary goes to the main controls, secondary to
     * shuffle and repeat in their off state.
     */
    private int primaryTint;
    private int secondaryTint;
    /**
     * Toggled on each blinker run to alternate the elapsed time's visibility.
     */
    private boolean blinkVisible;
    /**
     * Whether the options menu keeps its refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Set when refresh progress is requested before the menu item exists; onCreateOptionsMenu
     * replays it.
     */
    private boolean progressPending;
    /**
     * True while the track info dialog is open; cleared by its OK button and cancel.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Bound to the looper of the thread that creates the activity; metadata results are posted
     * through it before any dialog work.
     */
    private final Handler uiHandler = new Handler();
    private int rotation;
    private AudioCacheApi cachedTrackInfo;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it is played once, after
     * both the playlist and the service are ready, then reset.
     */
    private int autoPlayTrack;

    /**
     * Sets the starting flags and builds the service connections, the blink runnable and the
     * progress poller, which all read and write this activity's fields.
     */
    public Audio624014() {
        serviceBound = false;
        bindRequested = false;
        playerType = PlayerType.STREAM;
        pendingRequestType = -1;
        pendingTrackIndex = -1;
        toast = null;
        primaryTint = -536870913;
        secondaryTint = -536870913;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareOptionEnabled = true;
        blinkVisible = false;
        rotation = -1;
        autoPlayTrack = -1;
        // Called when the audio service binding completes; from here on audioService is available
        // to the rest of the screen.
        serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder carries a reference to the service; if that reference is empty,
                // audioService stays null and every later step that needs it is skipped.
                audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
                serviceBound = true;
                updateSeekBar();
                if (audioService != null && isPlayingCurrentPlaylist()) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // If the service already holds a non-empty playlist that isSameAs this
                    // screen's, the screen adopts the service's instance so row states and the
                    // current index match playback; if the service holds none or an empty one, it
                    // is given this screen's playlist; a different non-empty playlist is left
                    // alone.
                    if (audioPlaylist != null && audioPlaylist.size() != 0) {
                        if (playlist.isSameAs(audioPlaylist)) {
                            playlist = audioPlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioPlaylist);
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                    }
                    // A launch-time autoplay request wins over a pending refresh; either one is
                    // consumed here so it doesn't run again from refreshAdapter.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playlistRefreshPending = false;
                    }
                    else {
                        if (playlistRefreshPending == true) {
                            playTrack(0);
                            playlistRefreshPending = false;
                        }
                    }
                }
                // The indicator fallbacks can read from the service, so they are repainted once it
                // is connected.
                updateShuffleIndicator(getShuffleModeOrDefault());
                updateRepeatIndicator(getRepeatModeOrDefault());
            }  // end of onServiceConnected method

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService keeps its last value until onDestroy.
                serviceBound = false;
            }  // end of onServiceDisconnected method

        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // Sets up the cache service and then starts the first cache reconciliation.
                audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
                cacheBound = true;
                // selectFile and mergeAndDelete run before startCacheSync, so the sync works on
                // the cache after both calls.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio624014_cache.dat");
                startCacheSync();
            }  // end of onServiceConnected method

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                cachedTrackInfo = null;
            }  // end of onServiceDisconnected method

        };
        // Each run flips the elapsed-time view between visible and invisible; how often it runs is
        // up to BlinkController.
        blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = ! blinkVisible;
                }
            }  // end of run method
        });
        // Polls the service position into the bar and clock, and reschedules itself one second
        // later only while the service is playing, so polling ends by itself on pause or stop.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // A position of -1 shows "0:00" on the clock.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        }
                        else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }  // end of run method
        };
    }

    static {
        themeChecker = new ParentChecker();
    } // end of initializer block

    /**
     * False for a null service, a null or empty file name, or a name whose path from the cache
     * service does not exist on disk.
     */
    private static boolean cacheFileExists(AudioCacheService service, String fileName) {
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getItemPath(fileName)).exists();
    }

    /**
     * Records the request, then sets the sound at once if storage write permission is granted;
     * otherwise asks for the permission, first through an explanation dialog when the platform
     * says one should be shown, and onRequestPermissionsResult finishes the job.
     */
    private void setSoundWithPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog1, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestType is the request code, so the result
                                        // comes back to the matching sound type case.
                                        ActivityCompat.requestPermissions(Audio624014.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Declining or dismissing clears the pending request so a
                                        // later permission result does not act on it.
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else {
            // A requestType outside the three codes sets nothing, and the pending values are
            // cleared either way.
            switch (requestType) {
                case REQUEST_RINGTONE_PERMISSION: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_NOTIFICATION_PERMISSION: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_ALARM_PERMISSION: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; maxAge is in
     * milliseconds, and the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAge) {
        Intent loadIntent = new Intent("com.selvario.kou.exo.Audio624014.PlaylistManager.action.LOAD",
                null, this, Audio624014_PlaylistManager.class);
        loadIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", "Audio624014_playlist.json");
        loadIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Fills the track info fields from a metadata result and opens the info dialog on the
     * handler's thread, after closing the progress dialog.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Cleared first so the progress dialog's cancel handler and any late listener see no fetch
        // in progress.
        metadataTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    String eventInfo = "";
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A null or empty result, or a file's tags, shows only the item title, with no
                    // stream statistics.
                    if ((result == null) || (result == LoadResult.empty()) || (! item.source.isLive())) {
                        trackInfoTitle = item.title;
                    } else {
                        // For a live stream with a description, the title becomes the item title,
                        // two line breaks, then the description.
                        String delimiter = System.getProperty("line.separator");
                        if (result.getDescription().length() > 0) {
                            trackInfoTitle = item.title + delimiter + delimiter + result.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines for live streams: online or offline status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, joined
                        // with the platform line separator.
                        eventInfo = new StringBuilder()
                                .append(getString((result.online != 0) ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)).append(delimiter)
                                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(delimiter)
                                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(delimiter)
                                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(delimiter)
                                .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
                    }
                    trackInfoShoutcast = eventInfo;
                    // Artist, album and year are a file's tags, none for a stream
                    trackInfoArtist = (result != null) ? result.getArtist() : "";
                    trackInfoAlbum = (result != null) ? result.getAlbum() : "";
                    trackInfoYear = (result != null) ? result.getYear() : "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top; onSaveInstanceState replaces this
                    // with the live scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A failed lookup marks its url, so it is not fetched again
                    if (result == null) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * SHUFFLE tints the indicator with the primary color and leaves its image as it is; every
     * other mode puts back the shuffle image with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the shuffle mode to the screen's playlist and the service's, repaints the indicator,
     * saves the mode under PLAYLIST_MODE, and shows a toast only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist audioPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when hasSameTracks does not match it to the
                // screen's playlist, or when the screen has no playlist.
                if (playlist != null ? (! audioPlaylist.hasSameTracks(playlist)) : true) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference synchronously, so an immediate
                // getShuffleModeOrDefault sees the new mode.
                editor.commit();
            }
        }
        if (toastMessage == null || toastMessage.length() <= 0) {
            return;
        }
        showToast(toastMessage);
    }

    /**
     * OFF shows the plain repeat image with the secondary tint, ONE_TRACK the repeat-one image and
     * ALL_TRACKS the plain image, both with the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the screen's playlist, repaints the indicator,
     * saves it under REPEAT_MODE, and shows a toast only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage == null || toastMessage.length() <= 0) {
            return;
        }
        showToast(toastMessage);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back-press or touch-outside dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Keeps exactly one of play and pause visible; pause shows only when doPlay is true and the
     * service is on this screen's playlist. Both views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(final boolean doPlay) {
        final boolean playIt = (doPlay && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playIt) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playIt) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds share text as title then any of artist, album and year in parentheses, plus the url
     * for remote items, wrapped in the listening_to string. For example title "Song", artist "A",
     * no album, year "1999" gives "Song (A, 1999)"; with no title the url is used instead, and a
     * null item gives an empty middle part.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        StringBuilder builder;
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            nowPlaying += album;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                nowPlaying += year;
                            }
                        }
                    }
                    nowPlaying += ")";
                }
                else {
                    nowPlaying = title;
                }
                // Remote items append their url after a single space, for example "Song (A, 1999)
                // " followed by the url.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    builder = new StringBuilder();
                    nowPlaying = builder.append(nowPlaying).append(item.url).toString();
                }
            }
            else {
                nowPlaying = item.url;
                if (nowPlaying == null || nowPlaying.length() <= 0) {
                    nowPlaying = "";
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private boolean isNewHtml(String testHtml) {
        // False for null and for the url whose lookup last failed, so a failed stream is not
        // queried again.
        return (testHtml != null) && (! testHtml.equals(lastBadHtml));
    }

    /**
     * One Toast is created and reused, so a new message replaces the visible one instead of
     * queueing behind it.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() <= 0)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Records the request and, after confirmation, opens the system screen that grants this app
     * write-settings access; onActivityResult then continues with the storage permission step.
     */
    private void requestWriteSettings(final int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI names this app's package so the settings screen
                                // opens on this app's switch.
                                intent.setData(Uri.parse("package:com.selvario.kou.exo"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the new playlist to the service, keeping the service's current track where possible.
    private void syncPlaylistStates(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist; a service with no playlist of its own
        // is simply handed the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // Only when the service's playlist differs from the screen's is the current index
                // carried over, and only if the service's list isSameAs the new one; otherwise the
                // method returns without touching the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if its item matches the service's current
                    // item; otherwise the current item is searched for in the new list, first as
                    // an item and then by url.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the playback state so rows and saveScrollPosition reflect what the
                // service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The view is looked up once and cached; without it the call does nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * A primary of -1 means derive the primary tint as the contrast color of the toolbar theme
     * swatch; if that theme attribute is 0, the previous primaryTint stays. The secondary tint
     * equals the primary unless the theme gives a tint color for it.
     */
    private void applyTheme(int primary) {
        int id;
        if (primary == -1) {
            id = ThemeUtils.getToolbarThemeAttr(this, R.attr.toolbar_theme);
            if (id != 0) {
                id = ThemeUtils.getContrastColor(ThemeUtils.getThemeSwatch(this, id));
                primaryTint = id;
            }
        }
        else {
            primaryTint = primary;
        }
        secondaryTint = primaryTint;
        id = ThemeUtils.getToolbarThemeAttr(this, R.attr.toolbar_theme);
        if (id != 0) {
            secondaryTint = ThemeUtils.getTintColor(ThemeUtils.getThemeSwatch(this, id), primaryTint);
        }
        // Primary tint goes to play, pause, previous, next, title and both time views; shuffle and
        // repeat get the secondary tint until their indicator update sets their final color.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid index with an item,
     * not a live stream, and for ringtones a phone radio; then hands the item, the playlist folder
     * and the sound type to SetRingtoneService. Each failed check shows a long toast.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
        else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else if (item.source.isLive()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                        Toast.LENGTH_LONG).show();
            }
            else if (isTelephonyAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.selvario.kou.exo.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.selvario.kou.exo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.selvario.kou.exo.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The view is looked up once and cached; without it the call does nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Moves the playlist to the index, hands it to the service and sends the service's play action
     * with that index; an index the adapter has no item for returns before the service is touched.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.selvario.kou.exo.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Cleared so the next setTrackTitle looks up the title view again.
            titleView = null;
            // Binds with the same play intent when not yet bound; the connection callback then
            // updates the controls, otherwise the seek bar is refreshed now.
            if (! serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resourceId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(resourceId);
    }

    /**
     * statusText is stored even when the view can't be found, since other code compares against it
     * and it is saved in instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Sets a playlist built from the expander as the manager's current playlist, then asks the
     * manager to expand the track resource arrays into it and save the result; progress is shown
     * until an EXPANDED or ERROR broadcast hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.selvario.kou.exo.Audio624014.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio624014_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio624014/playlist_1071550_841869_624014";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModeOrDefault();
        expander.repeatMode = getRepeatModeOrDefault();
        expander.activityClassName = getClass().getName();
        Audio624014_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio624014_track_files);
        expandIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio624014_track_titles);
        expandIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio624014_track_descriptions);
        expandIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio624014_track_types);
        expandIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", "Audio624014_playlist.json");
        expandIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use with this activity as click and context-menu listener,
     * otherwise swaps in the current playlist, then restores the scroll position and starts a
     * cache reconciliation.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio624014));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        startCacheSync();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A pending autoplay only starts a track when the service is stopped, or paused on
                // another playlist, so playback of this list is not interrupted. For example
                // autoPlayTrack 3 while the service plays another list does nothing, and
                // autoPlayTrack is still reset to -1.
                if ((audioService.isStopped())
                    || ((audioService.isPaused())
                        && (! playingCurrentPlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (playlistRefreshPending) {
                boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped())
                    || ((audioService.isPaused())
                        && (! playingCurrentPlaylist))) {
                    playTrack(0);
                }
            }
            else {
                // Returns before clearing the refresh flag when neither autoplay nor refresh is
                // pending.
                return;
            }
            playlistRefreshPending = false;
        }
    }

    /**
     * Holds the shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.selvario.kou.exo.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode returns OFF when no mode was saved, so the fallbacks to the playlist,
     * then the service, then OFF run only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same fallback order as the repeat mode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * The scroll index lives in this activity's own preferences, not in the shared
     * "com.selvario.kou.exo.AudioActivity" file that holds the modes.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // A missing listIndex reads as 0, which scrolls to the top.
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state name and current index when a playlist exists.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * All four are assigned in the constructor; the service connections are reused by bindService
     * and unbindService.
     */
    private BlinkController blinker;
    private Runnable progressUpdater;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;

    /**
     * The shared gate for most UI updates: true only when a service and a playlist exist and the
     * playlist isSameAs the one the service holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean canWrite = false;
        // Below API 23 the write-settings permission needs no runtime check; from 23 on
        // Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT < 23) {
            canWrite = true;
        }
        else {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available; only PHONE_TYPE_NONE counts as no
        // telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records
     * progressPending so onCreateOptionsMenu can do it once the menu is built.
     */
    private void showRefreshAction() {
        boolean pending = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Clears progressPending even when there is no menu item yet, so a later menu build does not
     * show the progress.
     */
    private void hideRefreshAction() {
        MenuItem refreshItem = refreshMenuItem;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Rebuilds the seek bar from the service: looks the bar up anew, and when the service plays
     * this screen's playlist enables it, sets range, position, clocks and title, starts polling
     * while playing and listens for user seeks; otherwise disables and zeroes it and shows the
     * no-track title.
     */
    private void updateSeekBar() {
        String timeText = null;
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service when no title view is cached yet, or
                    // when the title is unset or still the no-track text.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    // A position or duration of -1 shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    }
                    else {
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar1, int progress, boolean fromUser) {
                        // Only user drags act; the service seeks only when it holds this screen's
                        // playlist, but the clock follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // The list is redrawn so no row keeps showing a play state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is set on the manager before the SAVE intent is sent, since the intent itself
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.selvario.kou.exo.Audio624014.PlaylistManager.action.SAVE",
                null, this, Audio624014_PlaylistManager.class);
        saveIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", "Audio624014_playlist.json");
        Audio624014_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Does nothing until the elapsed-time view has been found; afterwards it leaves that view
     * visible.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem ringtoneItem;
        if (playlist != null && playlist.isValidIndex(position)) {
            ringtoneItem = playlist.getItem(position);
            if (ringtoneItem != null) {
                menu.setHeaderTitle(ringtoneItem.title);
                menu.add(TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio as well as being enabled, matching the check
            // in setAsRingtone.
            if (this.ringtoneMenuEnabled && this.isTelephonyAvailable()) {
                menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(NOTIFICATION_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio624014_activity_title);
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
        // Asks the static themeChecker whether the parent screen is reachable for the "material"
        // key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a granted setting resumes the pending request
        // through the storage permission step; a refusal clears it. Other request codes go
        // straight to super.
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION: {
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        // Play hands the screen's playlist to the service and plays its current index, or index 0
        // when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.selvario.kou.exo.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go through the service only when it plays this playlist; otherwise
            // they move the screen's current index and redraw the rows without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Tapping the shuffle indicator flips between SEQUENTIAL and SHUFFLE.
            Playlist.ShuffleMode mode = getShuffleModeOrDefault();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
            // Tapping the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        // The group picks the action and the item id is the track position set when the menu was
        // built.
        int menuId = item.getGroupId();
        switch (menuId) {
            case RINGTONE_MENU_GROUP: {
                if (ringtoneMenuEnabled) {
                    // Setting a sound first needs the write-settings access; when that is missing,
                    // the settings screen is offered and the storage permission step follows on
                    // return.
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_RINGTONE_PERMISSION, id);
                    } else {
                        requestWriteSettings(REQUEST_RINGTONE_PERMISSION, id);
                    }
                }
                break;
            }
            case NOTIFICATION_MENU_GROUP: {
                if(notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_NOTIFICATION_PERMISSION, id);
                    } else {
                        requestWriteSettings(REQUEST_NOTIFICATION_PERMISSION, id);
                    }
                }
                break;
            }
            case ALARM_MENU_GROUP: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_ALARM_PERMISSION, id);
                    } else {
                        requestWriteSettings(REQUEST_ALARM_PERMISSION, id);
                    }
                }
                break;
            }
            case TRACK_INFO_MENU_GROUP: {
                if (playlist != null) {
                    AudioItem info = playlist.getItem(id);
                    if (info != null) {
                        // showDialog calls onPrepareDialog, which starts the fetch for
                        // pendingItem.
                        pendingItem = info;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case SHARE_MENU_GROUP: {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(id);
                        if (shareItem != null) {
                            String message = buildNowPlayingText(shareItem);
                            if (message.length() == 0) message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Downloads the track and plays it afterwards: a PendingIntent for the audio service's
            // play action carries the track index, playlist id, manager prefix and a PendingIntent
            // that reloads the saved playlist, and is handed to the cache service.
            case AUDIO_CACHE_DOWNLOAD_PLAY_MENU_GROUP: {
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(id);
                    if (playItem != null) {
                        if (playItem.isDownloadable() && (! playItem.source.isLive())) {
                            // Each PendingIntent takes a fresh IdGenerator request code so it is
                            // kept apart from earlier ones built from the same kind of intent.
                            int requestCode = IdGenerator.next();
                            Playlist listToPlay = playlist;
                            String title = playItem.title;
                            Intent playIntent = new Intent("com.selvario.kou.exo.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.selvario.kou.exo.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
                            if (listToPlay != null) {
                                playIntent.putExtra("com.selvario.kou.exo.extra.PLAYLIST_ID", listToPlay.id);
                            }
                            playIntent.putExtra("com.selvario.kou.exo.extra.PLAYLIST_MANAGER_PREFIX", Audio624014_PlaylistManager.getPrefix());
                            if ((title != null) && (! title.isEmpty())) {
                                playIntent.putExtra("com.selvario.kou.exo.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio624014_PlaylistManager.createLoadIntent(this, "Audio624014_playlist.json");
                            PendingIntent loadPendingIntent =
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.selvario.kou.exo.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service starts the download directly; otherwise a
                                // DOWNLOAD intent with the autoplay extras starts the cache
                                // service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(playItem.url, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.selvario.kou.exo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.selvario.kou.exo.extra.FROM_URI", playItem.url);
                                    intent.putExtra("com.selvario.kou.exo.extra.AUTOPLAY", true);
                                    intent.putExtra("com.selvario.kou.exo.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(intent);
                                }
                                Audio624014.getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            case AUDIO_CACHE_DOWNLOAD_MENU_GROUP: {
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(id);
                    if (downloadItem != null) {
                        if (downloadItem.isDownloadable() && (! downloadItem.source.isLive())) {
                            // Live or non-downloadable items are skipped; with no bound cache
                            // service the download is requested by intent without autoplay.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(downloadItem.url);
                            }
                            else {
                                Intent intent = new Intent("com.selvario.kou.exo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvario.kou.exo.extra.FROM_URI", downloadItem.url);
                                intent.putExtra("com.selvario.kou.exo.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case AUDIO_CACHE_DETAILS_MENU_GROUP: {
                // This group calls cancelDownload for the item's url and needs a bound cache
                // service.
                if (playlist != null && audioCacheService != null) {
                    AudioItem detailsItem = playlist.getItem(id);
                    if (detailsItem != null) {
                        audioCacheService.cancelDownload(detailsItem.url);
                    }
                }
                break;
            }
            case AUDIO_CACHE_DELETE_MENU_GROUP: {
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(id);
                    if (deleteItem != null) {
                        // Deletes the cached file directly, or by a DELETE intent when the cache
                        // service isn't bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(deleteItem.url);
                        }
                        else {
                            Intent intent = new Intent("com.selvario.kou.exo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selvario.kou.exo.extra.FROM_URI", deleteItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case AUDIO_CACHE_PRELOAD_MENU_GROUP: {
                boolean changed = false;
                if (playlist != null && audioService != null) {
                    // When this row is the current track of the service's playlist, the service
                    // seeks to 0 as well; in both cases the cache item's size is set to 0 and the
                    // list redrawn.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(id), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Both play groups start the track through playTrack.
            case AUDIO_CACHE_PLAYER_PLAY_MENU_GROUP:
            case AUDIO_CACHE_PLAYER_PLAY_CACHED_MENU_GROUP: {
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case AUDIO_CACHE_PLAYER_PAUSE_MENU_GROUP: {
                // Pause and stop act only when the service plays this playlist and the row is its
                // current track.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentTrack(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case AUDIO_CACHE_PLAYER_STOP_MENU_GROUP: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentTrack(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores dialog and title state, then either asks the
        // playlist manager for the playlist or builds it from resources, and finally sets volume
        // keys, ads, rotation and theme.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio624014_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated controls keep the id set in their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // use a linear layout manager
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean pending;
        // pending becomes true when the track info dialog was showing or a metadata fetch was in
        // progress, which makes the playlist load below use a max age of 0.
        if (savedInstanceState != null) {
            pending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = pending;
            // Keys here must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                pending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            pending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay index is applied once playlist and service are both ready, in
            // refreshAdapter or onServiceConnected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playlistRefreshPending = false;
        // While the manager is already loading, no new request is sent; the result arrives as a
        // broadcast once onStart registers the receiver.
        if (Audio624014_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio624014_track_types,
                    R.array.Audio624014_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 when a dialog is being restored, otherwise 24 * 60 * 60 * 1000 =
                // 86,400,000 ms, one day.
                loadPlaylist(showingTrackInfo || pending ? 0 : (24 * 60 * 60) * 1000);
            }
            else {
                // A playlist that cannot be expanded is built from the resource arrays on the
                // spot, with the saved modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio624014/playlist_1071550_841869_624014";
                expander = expander.withResources(this,
                        R.array.Audio624014_track_files,
                        R.array.Audio624014_track_titles,
                        R.array.Audio624014_track_descriptions,
                        R.array.Audio624014_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleModeOrDefault();
                expander.repeatMode = getRepeatModeOrDefault();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio624014_track_types,
                        R.array.Audio624014_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows refresh progress again if an expansion started by an earlier instance is still
            // running.
            if (Audio624014_PlaylistManager.isExpanding(Audio624014.this)) {
                showRefreshAction();
            }
        }
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyTheme to derive the tint from the toolbar theme; onToolbarSwatchReady
        // applies it again with the accent later.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(Audio624014.this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Cancelling the progress dialog cancels the fetch, clears pendingItem so a late
                // result is dropped, and removes the dialog so the next request builds a fresh
                // one.
                ProgressDialog progressDialog = new ProgressDialog(Audio624014.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar when enabled, otherwise removed.
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; progress requested before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            // This item always answers with the no-current-track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.refresh) {
            // The scroll position is saved before re-expanding so refreshAdapter can restore it
            // once the new list arrives.
            saveScrollPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.share) {
            // Share text priority: the prepared service's now-playing text with an optional URL,
            // then the playlist's current item, then the app name.
            String message = "";
            // With a loaded service track, the text is listening_to around the service title,
            // unless that title is empty or the no-track string, followed by the url for remote
            // items; otherwise the playlist's current item is described by buildNowPlayingText.
            if ((audioService != null) && (audioService.hasTrack())) {
                message = audioService.getTrackTitle();
                if ((message != null)
                        && (message.length() > 0)
                        && (! message.equals(getString(R.string.no_track)))) {
                    message = getString(R.string.listening_to, message);
                }
                else {
                    message = "";
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message = message + currentItem.url;
                    }
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem currentItem = playlist.getCurrentItem();
                message = this.buildNowPlayingText(currentItem);
            }
            // Falls back to listening_to with the app name when nothing else produced text.
            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            handled = true;
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            // The repeat menu entries act only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Stop sends the service's stop action and counts as handled even without a
                // service.
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;
        }
        return (handled ? true : super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so it survives leaving the screen.
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog: fills the info dialog from the trackInfo fields, or starts the
        // metadata fetch for pendingItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each section's heading, divider and text are shown only when its value is
                // non-empty and hidden otherwise; the title falls back to the no-title string.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        view.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View headingView = (View)trackInfoView.findViewById(R.id.artist_heading);
                    View dividerView = (View)trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    headingView = (View)trackInfoView.findViewById(R.id.album_heading);
                    dividerView = (View)trackInfoView.findViewById(R.id.album_line);
                    view = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    headingView = (View)trackInfoView.findViewById(R.id.year_heading);
                    dividerView = (View)trackInfoView.findViewById(R.id.year_line);
                    view = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    headingView = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    headingView = (View)trackInfoView.findViewById(R.id.description_heading);
                    dividerView = (View)trackInfoView.findViewById(R.id.description_line);
                    view = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the description text is laid
                                // out, restoring the saved scroll offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio624014.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Picks the fetch by item kind: live streams use MetadataFetchTask unless their
                // url failed last time, assets use AssetInfoTask on the asset's file descriptor,
                // and other items use ArtworkLoadTask.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        if (isNewHtml(item.url)) {
                            pendingItem = item;
                            MetadataLoadTask.Listener listener = new MetadataLoadTask.Listener() {
                                @Override
                                public void onResult(LoadResult result) {
                                    // The identity check drops a result when the fetch was
                                    // cancelled or replaced by another item.
                                    if ((pendingItem != null) && (pendingItem == item)) {
                                        showTrackInfo(pendingItem, result);
                                    }
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.url});
                        }
                        else {
                            // A stream whose lookup failed before goes straight to the dialog with
                            // an empty result.
                            showTrackInfo(item, LoadResult.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        final MetadataLoadTask.Listener listener = new MetadataLoadTask.Listener() {
                            @Override
                            public void onResult(LoadResult result) {
                                if ((pendingItem != null) && (pendingItem == item)) {
                                    showTrackInfo(pendingItem, result);
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            metadataTask = task;
                            try {
                                String audioAsset = item.url;
                                String path = (playlist != null) ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset path; for example
                                // folder "audio" and url "a.mp3" open "audio/a.mp3".
                                if ((path != null) && (! "".equals(path))) {
                                    audioAsset = path + "/" + audioAsset;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(audioAsset)});
                            }
                            catch (IOException iox) {
                                iox.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(item, LoadResult.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            ArtworkLoadTask task = new ArtworkLoadTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                }
                else if (uiHandler != null) {
                    // With no item to fetch the progress dialog is removed right after it shows.
                    uiHandler.post(new Runnable() {
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleModeOrDefault();
                MenuItem selectedItem = shuffleMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatModeOrDefault();
                int selectedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        selectedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        selectedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        selectedId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem selectedItem = repeatMenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A grant calls setAsRingtone with the stored track index; a denial does nothing; the
        // pending request is cleared in every case.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio624014_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind between the request and the connection callback.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.selvario.kou.exo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.selvario.kou.exo.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selvario.kou.exo.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selvario.kou.exo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selvario.kou.exo.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selvario.kou.exo.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selvario.kou.exo.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selvario.kou.exo.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selvario.kou.exo.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selvario.kou.exo.Audio624014.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selvario.kou.exo.Audio624014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selvario.kou.exo.Audio624014.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selvario.kou.exo.Audio624014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selvario.kou.exo.Audio624014.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (! Audio624014_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }
        // Unbind while bound or binding. The bind flags are reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next lookups find them again.
        titleView = null;
        seekBar = null;
        if (blinker != null) {
            blinker.stop();
        }
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(accent);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
