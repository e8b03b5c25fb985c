/*
 * Runs an audio playlist screen: it builds or loads a playlist, lists it in a RecyclerView, and
 * turns button, menu and list actions into intents for a bound AudioService. onStart binds the
 * audio service and an AudioCacheService and registers local receivers for player state, ringtone
 * results and playlist-manager results. onStop saves an expandable playlist, cancels the cache
 * task, unbinds both services and unregisters the receivers. A playlist is either built at once
 * from resource arrays in onCreate or arrives later through Audio624059_PlaylistManager
 * broadcasts; adoptPlaylist and refreshPlaylistAdapter then reconcile it with the service's
 * playlist. Context-menu actions set sounds behind write-settings and storage permission steps,
 * share text, fill a track-info dialog from background metadata tasks and manage cached downloads,
 * while CacheSyncTask keeps cache states in line with files on disk and with the playing track.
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

import com.selvario.kou.exo.AudioService.PlaybackState;
import com.selvario.kou.exo.CacheItem.CacheState;
import com.selvario.kou.exo.Playlist.RepeatMode;
import com.selvario.kou.exo.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio624059
    extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    // App info:
    int appNameResId = -1;

    // Static booleans for guiding various behaviour:
    private static boolean logEnabled = true;

    // Stuff for halting execution to wait for the user to decide on allowing system settings modification:
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Request code of a pending sound request: 1 ringtone, 2 notification, 3 alarm, and -1 when
     * nothing is pending. It is set before any permission step starts and cleared on denial,
     * cancel or completion, so onActivityResult can resume the request after the system settings
     * screen.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index that the pending sound request applies to, or -1. It is kept here because
     * neither the permission callback nor the settings result carries the track index.
     */
    private int permissionTrackIndex = -1;

    /**
     * Comes from the cache binder in cacheConnection and is null until then. Several context
     * actions fall back to starting AudioCacheService with an intent while this is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Filled by playerConnection and set to null in onDestroy. Nearly every caller checks it for
     * null first, because a bind can still be pending when the user acts.
     */
    private AudioService audioService;

    /**
     * Registered in onStart and unregistered and set to null in onStop; being non-null means it is
     * currently registered, which keeps onStart from registering it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Created in onCreate. saveScrollPosition reads the first fully visible row from it, and
     * restoreScrollPosition scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Found and given a layout manager in onCreate; refreshPlaylistAdapter creates its
     * PlaylistAdapter the first time and later only swaps the playlist.
     */
    protected RecyclerView recyclerView;

    /**
     * Same lifecycle as audioServiceReceiver: registered in onStart and set to null after it is
     * unregistered in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    // Track info stuff for the dialog:
    private View trackInfoView;

    // Track info stuff for saving the state of the dialog:
    String trackInfoTitle;
    /**
     * These fields, together with trackInfoTitle, hold the text of dialog 2. They are written by
     * showTrackInfo, saved and restored with the instance state, and onPrepareDialog hides any
     * section whose string is null or empty.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical scroll of the track-info dialog. It is read from the live view in
     * onSaveInstanceState, restored in onCreate and re-applied in onPrepareDialog; showTrackInfo
     * resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is showing; its OK button and cancel listener clear it. If it is true
     * when the activity is recreated, onCreate loads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    // Pending item and metadata task stuff:
    AudioItem pendingItem;

    /**
     * The background load behind progress dialog 3. It is cancelled when that dialog is cancelled
     * or the activity is destroyed, and showTrackInfo clears it once a result is shown.
     */
    MetadataLoadTask metadataTask;
    /**
     * URL of the last live stream whose metadata query returned null. isNewUrl compares against it
     * so the same stream is not queried again, and it survives recreation through the saved
     * instance state.
     */
    volatile String lastFailedUrl;

    /**
     * Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts;
     * registered in onStart and removed in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * On connect this stores the service, refreshes the controls, resumes blinking if this
     * playlist is paused, then links the playlists. If the service has no tracks it receives ours;
     * if it holds the same playlist, its instance replaces ours so both share one object. Last,
     * any pending auto-play request is run.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder. audioService can still come out null here, and
            // the checks below allow for that.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // The controls are refreshed before the playlists are linked, so the seek bar and
            // title show the service's state even when no playlist is loaded yet.
            updateControls();

            if ((audioService != null) && isPlayingThisPlaylist() &&
                (audioService.getPlaybackState() == PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service playlist is replaced outright, and auto-resume is turned off so
                // the service does not start playback by itself.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Using the service's object keeps the current index and playback state
                    // shared; the adapter is pointed at it as well, so row highlights follow the
                    // service.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track index from the launching intent wins over a pending load-and-play of
                // track 0. Both requests are cleared once used, so a later reconnect does not
                // start playback again.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    playlistLoadPending = false;
                } else if (playlistLoadPending) {
                    playTrack(0);
                    playlistLoadPending = false;
                }
            }

            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value, so code after a
            // disconnect must not rely on audioService being null.
            serviceBound = false;
        }
    };

    // Audio cache service stuff:
    private boolean cacheBound;
    /**
     * True from bindService until onStop unbinds. Together with cacheBound it keeps onStart from
     * binding twice, and onStop unbinds when either flag is set.
     */
    private boolean cacheBinding;
    private AudioCacheApi cacheSession;

    /**
     * Looked up again in each updateControls call and set to null in onStop; progressUpdater and
     * the position broadcast both do nothing while it is null.
     */
    private SeekBar seekBar;

    // Cache sync background task:
    private CacheSyncTask cacheTask;

    /**
     * Obtained in onCreate, before onStart, which needs it to register the three receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Track to start from the launching intent's AutoPlayTrack extra, or -1. It is used once, by
     * whichever of onServiceConnected or refreshPlaylistAdapter first has both a playlist and the
     * service.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * When true, track 0 is played as soon as a playlist and the service are both present.
     * onCreate resets it to false.
     */
    private boolean playlistLoadPending;
    /**
     * The playlist shown in the list. It is replaced by manager broadcasts, or by the service's
     * own instance when the two are the same playlist.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that needs expanding. It decides whether
     * the playlist goes through the manager, is saved on stop and is reloaded on restart; it is
     * kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * On connect this selects the cache data file, passes the screen's own cache file to
     * mergeAndDelete and only then starts a cache sync, so the sync reads entries after the merge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio624059_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The session handle belongs to this binding and is dropped together with it.
            cacheSession = null;
        }
    };
    /**
     * Each run copies the service position into the seek bar and time label. It reposts itself one
     * second later only while the service is playing, so it stops on its own after a pause or
     * stop, and it stops at once when onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();

            // A position of -1 means the service has none, and the label then shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // Posting through the seek bar schedules the next run on the UI thread, where view
                // updates must happen.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * The three text views are looked up lazily by their setters; titleView is set to null in
     * playTrack and onStop so the next setter finds it again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * serviceBound is true once connected; serviceBinding marks a bindService call in progress.
     * onStart checks both before binding, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Holds the refresh action only while refreshNeeded is true; it is null otherwise, and the
     * indicator methods then only record the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-indicator request made before the options menu existed;
     * onCreateOptionsMenu replays it, and it is kept across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh action in the options menu; it is true for expandable playlists and kept
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * These flags start true; each one gates both adding a context or share item and handling it
     * when selected.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Created once in the static block and shared by all instances; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker themeChecker;
    /**
     * Flipped on every blink tick; it sets the visibility of the current-time label, not of the
     * title.
     */
    private boolean titleVisible = false;
    /**
     * Last text passed to setTitleText, even when no view was found. It is compared with the
     * no_track string to decide whether the title may be replaced, and it is kept across
     * recreation.
     */
    private String statusText;
    /**
     * Created with the thread that constructs the activity, the main thread, so posting through it
     * brings dialog changes from task callbacks back to the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick swaps the current-time label between visible and invisible. Blinking starts when
     * this playlist is paused and stops on play, stop or onStop.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                    titleVisible = !titleVisible;
                }
            }
        });
    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;

    /**
     * A single Toast is reused so quick messages replace each other instead of queueing.
     */
    private Toast toast = null;

    // Shuffle button colors:
    private int activeColor = 0xDFFFFFFF;
    /**
     * Both colors are recomputed by applyToolbarTheme: activeColor is the toolbar foreground, and
     * inactiveColor is a tint of it when a toolbar theme is found.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Background color taken from the toolbar drawable and applied to the music controls bar.
     */
    private int toolbarColor;

    static {
        // The checker is created once per process, in the static initializer.
        themeChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Builds share text from the item's fields. For title "Song", artist "A", empty album and year
     * "1999" the text is "Song (A, 1999)"; a remote item also gets its URL after a space. An item
     * with no title gives only its URL. The result, empty for a null item, is always placed into
     * the listening_to string.
     */
    private String describeNowPlaying(AudioItem item) {
        String msg = "";

        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String artist = item.artist;
            String album = item.album;
            String detail = item.year;

            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasDetail = (detail != null) && (detail.length() > 0);

            msg = item.title;

            // The parentheses are added only when at least one of artist, album or year is
            // present, and the fields are joined with ", " in that order.
            if (hasArtist || hasAlbum || hasDetail) {
                msg += " (";

                if (hasArtist) {
                    msg += artist;

                    if (hasAlbum) {
                        msg += (", " + album);
                    }

                    if (hasDetail) {
                        msg += (", " + detail);
                    }
                } else if (hasAlbum) {
                    msg += album;

                    if (hasDetail) {
                        msg += (", " + detail);
                    }
                } else if (hasDetail) {
                    msg += detail;
                }

                msg += ")";
            }

            // Remote items also carry their URL, so the receiver of a share gets a link as well as
            // a name.
            if (item.isRemote()) {
                if (msg.length() > 0) {
                    msg += " ";
                }

                msg += item.url;
            }
        } else if ((item != null) && (item.url != null) && (item.url.length() > 0)) {
            msg = item.url;
        }

        return getString(R.string.listening_to, msg);
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime approval, so true is returned;
     * from M on, the system's per-app grant decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A playlist
     * description with key, source, modes and activity name is published through
     * setCurrentPlaylist, the EXPAND intent carries the array ids and file name, and the result
     * comes back as a PLAYLIST_EXPANDED broadcast. The refresh indicator stays up until then.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.selvario.kou.exo.Audio624059.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio624059_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.playlistKey = "Audio624059/playlist_1071550_841869_624059";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();

        playlistExpander.activityClassName = getClass().getName();

        // The description is published before the intent is started, so it is already in place
        // when the manager handles EXPAND.
        Audio624059_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        serviceIntent.putExtra(
                "com.selvario.kou.exo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio624059_track_files);
        serviceIntent.putExtra(
                "com.selvario.kou.exo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio624059_track_titles);
        serviceIntent.putExtra(
                "com.selvario.kou.exo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio624059_track_descriptions);
        serviceIntent.putExtra(
                "com.selvario.kou.exo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio624059_track_types);
        serviceIntent.putExtra(
                "com.selvario.kou.exo.PlaylistManager.extra.FILENAME", "Audio624059_playlist.json");
        // Asks the manager to write the expanded playlist to the JSON file, which later LOAD
        // requests read.
        serviceIntent.putExtra(
                "com.selvario.kou.exo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        showRefreshIndicator();
    }

    /**
     * Asks the manager to read the saved playlist file no older than maxAgeMillisecs. Callers pass
     * 86400000, which is 24 hours, or 0 when onCreate finds a track-info dialog open or pending. A
     * PLAYLIST_NOT_LOADED reply makes the receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent serviceIntent = new Intent("com.selvario.kou.exo.Audio624059.PlaylistManager.action.LOAD", null,
                Audio624059.this, Audio624059_PlaylistManager.class);

        serviceIntent.putExtra(
                "com.selvario.kou.exo.PlaylistManager.extra.FILENAME", "Audio624059_playlist.json");
        serviceIntent.putExtra(
                "com.selvario.kou.exo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(serviceIntent);
    }

    /**
     * setAsSound refuses to run unless shared external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A null URL gives false, so it is never queried. With lastFailedUrl "u1", the URL "u1" gives
     * false and "u2" gives true.
     */
    private boolean isNewUrl(String url) {
        if (url != null) {
            return !url.equals(lastFailedUrl);
        }

        return false;
    }

    /**
     * Needs a bound cache service and a non-empty path; the path is turned into a file location by
     * the cache service, and the file's existence on disk decides the result.
     */
    private boolean isCachedFilePresent(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
            && new File(audioCacheService.getItemPath(path)).exists();
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Tests only whether the service's playlist is the same playlist as the one shown, not whether
     * anything is playing.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null) {
            return false;
        } else if (playlist == null) {
            return false;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        return playlist.isSameAs(servicePlaylist);
    }

    // Hands the given playlist to the audio service, keeping its current track where possible.
    private void adoptPlaylist(Playlist adoptedPlaylist) {
        // Without a service, or with nothing to adopt, nothing changes.
        if ((audioService == null) || (adoptedPlaylist == null)) {
            return;
        }

        // A service with no playlist simply receives the new one, with no index or state carried
        // over.
        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            Playlist.sync();

            // When the service holds something equal to our current playlist, only the playback
            // state below is copied. Otherwise the playlist must be the same as the adopted one; a
            // different playlist is left in the service untouched, and the method returns before
            // setPlaylist.
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.isSameAs(adoptedPlaylist)) {
                    return;
                }

                // The current index is recovered. If the service's index is -1, or its slot does
                // not hold the track the service is actually playing, the playing item is looked
                // up in the adopted playlist, first as an item and then by URL. For example, the
                // service index 3 holds B while C plays, and C is at 5 in the adopted playlist, so
                // the index becomes 5.
                int index = servicePlaylist.getCurrentIndex();

                if ((index == -1)
                    || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        index = adoptedPlaylist.indexOf(currentItem);

                        if (index == -1) {
                            index = adoptedPlaylist.indexOfUrl(currentItem.url);
                        }
                    } else {
                        index = -1;
                    }
                }

                // An index of -1 from a failed lookup leaves the adopted playlist's own current
                // index as it was.
                if (adoptedPlaylist.isValidIndex(index)) {
                    adoptedPlaylist.setCurrentIndex(index);
                }
            }

            // The adopted playlist takes the service's state, so the list shows paused or playing
            // rows correctly.
            adoptedPlaylist.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(adoptedPlaylist);
        // The service then starts from index 0 of its own bookkeeping, as after every playlist
        // hand-over in this screen.
        audioService.startIndex = 0;
    }

    /**
     * Sets the current index, takes the item from the adapter and returns without playing if there
     * is none. It then hands the playlist to the service and starts its play action with
     * TRACK_INDEX. If the service is not bound yet, the same intent is used to bind; otherwise the
     * controls are refreshed at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index changes even when the method returns below for lack of an item or service.
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, so the index must also be valid for the adapter's list.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? ((AudioItem) adapter.getItem(trackIndex)) : null;

        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        // Auto-resume is turned off so the explicit play request decides what plays.
        audioService.setAutoResume(false);

        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());

        serviceIntent.putExtra("com.selvario.kou.exo.extra.TRACK_INDEX", trackIndex);
        startService(serviceIntent);

        // Cleared so the next setTitleText finds the title view again.
        titleView = null;

        if (serviceBound == false) {
            serviceBinding = true;
            // serviceBinding is set first so onStart does not bind a second time while this bind
            // is pending.
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateControls();
        }
    }

    /**
     * Creates the adapter the first time, or points the existing one at the current playlist. It
     * then restores the scroll position, restarts the cache sync and runs any pending auto-play
     * request.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            // The activity serves as context, track-click listener and context-menu listener for
            // the rows.
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio624059);

            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;

            playlistAdapter.setPlaylist(playlist);
        }

        // The scroll position is restored only after the adapter holds rows to scroll to.
        restoreScrollPosition();
        startCacheSync();

        if ((playlist != null) && (audioService != null)) {
            // A pending auto-play only starts if the service is stopped, or is paused on a
            // different playlist. A pause on this same playlist is left alone. The request is
            // dropped either way.
            if (pendingAutoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                // For example, a service paused on another playlist gives isSame false and
                // shouldPlay true, so the request replaces that playback.
                boolean shouldPlay = (audioService.isStopped() ||
                                      (audioService.isPaused() && (isSame == false)));

                if (shouldPlay) {
                    playTrack(pendingAutoPlayTrack);
                }

                pendingAutoPlayTrack = -1;
            } else if (playlistLoadPending) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                boolean shouldPlay = (audioService.isStopped() ||
                                      (audioService.isPaused() && (isSame == false)));

                if (shouldPlay) {
                    playTrack(0);
                }
            } else {
                // Neither kind of request is pending, so nothing needs clearing.
                return;
            }

            // Reached only after one of the two branches ran, so a handled load request is never
            // repeated.
            playlistLoadPending = false;
        }
    }

    /**
     * Rebuilds the player controls from the service. Nothing happens if the layout has no seek
     * bar. When the service is playing this playlist, the range, position, times and listener are
     * set; otherwise everything is reset to zero with the no_track title, blinking stops and the
     * list is redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        boolean active = false;

        if ((audioService != null) && isPlayingThisPlaylist()) {
            active = true;
        }

        if (active) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                // The seek bar range is the track duration, so its progress values are positions
                // in the same units the service reports.
                seekBar.setMax(audioService.getDuration());

                // The service title is written unless a title view is cached and statusText holds
                // something other than no_track. An error or stream text set earlier therefore
                // survives, while the no_track placeholder is replaced.
                if (!((titleView != null) && (statusText != null) &&
                      !statusText.equals(getString(R.string.no_track)))) {
                    setTitleText(audioService.getTrackTitle());
                }

                // -1 means no position yet, shown as 0:00.
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();

                // An unknown duration of -1 is shown as 0:00 instead of a formatted negative
                // value.
                setTotalTimeText(
                    (duration != -1) ? TimeFormatter.format(duration) : "0:00");

                // Starts the progress loop, which then keeps reposting itself while playback
                // lasts.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only drags by the user cause a seek, and only while the service still plays this
            // playlist; the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(
                    SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService == null) {
                            return;
                        }

                        if (isPlayingThisPlaylist() == true) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                }
            });

            // The buttons follow the service's real playing state, not just whether this playlist
            // is active.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlinking();

            // Redrawing lets the rows drop any playing or paused markers.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The pause button shows only when playback is active on this playlist; in every other case
     * the play button shows. Both buttons are looked up lazily and skipped if absent.
     */
    private void updatePlayPauseButtons(boolean active) {
        boolean playing = (active && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stores the first fully visible row (0 if there is none), the playback state name and the
     * current index in the activity's private preferences, committed synchronously.
     * restoreScrollPosition reads back listIndex.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = 0;
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstItem != RecyclerView.NO_POSITION) {
                listIndex = firstItem;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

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
     * Defaults to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Gives "audio_event": "Audio" lowercased with "_event" appended.
     */
    private static String getAnalyticsEventName() {
        String eventName = "Audio";

        eventName = eventName.toLowerCase() + "_event";

        return eventName;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio624059_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * If the refresh action exists, its action view is expanded; otherwise the request is kept in
     * progressWhenReady for onCreateOptionsMenu to replay.
     */
    private void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Always clears the pending flag, so a hidden indicator does not come back when the menu is
     * rebuilt.
     */
    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is stored even when no view is found, so the text can still be saved and
     * restored.
     */
    private void setTitleText(String titleText) {
        statusText = titleText;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Acts only once the time label has been looked up, and leaves it visible so it does not stay
     * hidden halfway through a blink.
     */
    private void stopBlinking() {
        if ((blinkTask != null) && (currentTimeView != null)) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both buttons share one listener that tells them apart by which; back or touching outside
     * goes to cancelListener.
     */
    private void showConfirmDialog(
        String message, final DialogInterface.OnClickListener yesNoListener,
        final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, yesNoListener).setNegativeButton(android.R.string.cancel, yesNoListener).setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Explains why write-settings access is needed. OK opens the system screen for this package
     * under REQUEST_WRITE_SETTINGS, whose outcome arrives in onActivityResult; cancel or dismissal
     * drops the pending sound request.
     */
    private void requestRingtonePermission(int trackIndex) {
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE :
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.selvario.kou.exo"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE :
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    default :
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * When no rationale is to be shown, the permission is requested at once and the answer arrives
     * in onRequestPermissionsResult under requestCode. Otherwise the pending request is stored and
     * an explanation dialog comes first; OK then asks for the storage permission with the stored
     * code.
     */
    private void requestPermission(String permission, int requestCode, int trackIndex) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
            ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);

            return;
        }

        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE :
                        ActivityCompat.requestPermissions(
                            Audio624059.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            permissionRequestCode);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE :
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    default :
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Only PHONE_TYPE_NONE gives false. Without a TelephonyManager the type defaults to CDMA, so
     * such a device counts as having phone service. Ringtone options depend on the result.
     */
    private boolean hasPhoneService() {
        int phoneType;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            phoneType = tm.getPhoneType();
        } else {
            phoneType = TelephonyManager.PHONE_TYPE_CDMA;
        }

        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Clears the task state, then on the UI thread removes progress dialog 2's predecessor, dialog
     * 3, fills the trackInfo fields and shows dialog 2. For a live source with real data, the
     * description follows the title after a blank line, and a block lists status, listeners, peak,
     * maximum and bitrate.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult info) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastString = "";

                    // A result that is the same object as LoadResult.empty() counts as no data, so
                    // the title stands alone and the listener block is left empty.
                    if ((info != null) && (info != LoadResult.empty()) && item.source.isLive()) {
                        String separator = System.getProperty("line.separator");

                        if (info.getDescription().length() > 0) {
                            trackInfoTitle = item.title + separator + separator
                                + info.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String status;

                        // A non-zero online value shows the online status string.
                        if (info.online != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }

                        shoutcastString = status + separator
                            + getString(
                                R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) + separator
                            + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + separator
                            + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + separator
                            + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastString;
                    // Artist, album and year come from a file's tags; a stream has none, so
                    // those sections stay hidden in the info dialog.
                    trackInfoArtist = (info != null) ? info.getArtist() : "";
                    trackInfoAlbum = (info != null) ? info.getAlbum() : "";
                    trackInfoYear = (info != null) ? info.getYear() : "";
                    // The description always comes from the playlist item, not from the loaded
                    // metadata.
                    trackInfoDescription = item.description;
                    // New content starts at the top of the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.url);
                }
            });
    }

    /**
     * A foregroundColor of -1 means the color is taken as the contrast color of the toolbar theme
     * swatch; if no theme is set, activeColor keeps its previous value. inactiveColor is then a
     * tint of activeColor. Playback buttons and time labels take the active color, while shuffle
     * and repeat start inactive until their update methods recolor them.
     */
    private void applyToolbarTheme(int foregroundColor) {
        if (foregroundColor == -1) {
            int themeResId = ThemeUtils.getToolbarThemeAttr(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                foregroundColor = ThemeUtils.getContrastColor(
                    ThemeUtils.getThemeSwatch(this, themeResId));
                activeColor = foregroundColor;
            }
        } else {
            activeColor = foregroundColor;
        }

        inactiveColor = activeColor;

        int themeResId = ThemeUtils.getToolbarThemeAttr(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getTintColor(
                ThemeUtils.getThemeSwatch(this, themeResId), activeColor);
        }

        ImageView playHeaderBtn = (ImageView) findViewById(R.id.play);

        if (playHeaderBtn != null) {
            playHeaderBtn
                .setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseHeaderBtn = (ImageView) findViewById(R.id.pause);

        if (pauseHeaderBtn != null) {
            pauseHeaderBtn
                .setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView headerTitleText = (TextView) findViewById(R.id.track_title);

        if (headerTitleText != null) {
            headerTitleText.setTextColor(activeColor);
        }

        TextView headerCurrentTime = (TextView) findViewById(R.id.time_current);

        if (headerCurrentTime != null) {
            headerCurrentTime.setTextColor(activeColor);
        }

        ImageView prevBtn = (ImageView) findViewById(R.id.prev);

        if (prevBtn != null) {
            prevBtn.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextBtn = (ImageView) findViewById(R.id.next);

        if (nextBtn != null) {
            nextBtn.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleHeaderBtn = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleHeaderBtn != null) {
            shuffleHeaderBtn
                .setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatHeaderBtn = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatHeaderBtn != null) {
            repeatHeaderBtn
                .setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView headerTotalTime = (TextView) findViewById(R.id.time_total);

        if (headerTotalTime != null) {
            headerTotalTime.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int colorFromDrawable, int colorFromTheme) {
        // -1 means the drawable gave no color, so the controls bar keeps its background.
        if (colorFromDrawable != -1) {
            toolbarColor = colorFromDrawable;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // colorFromTheme may also be -1, in which case applyToolbarTheme derives the color itself.
        applyToolbarTheme(colorFromTheme);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Dialog 2 wraps the inflated track-info view, kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its children. Dialog 3 is an indeterminate progress dialog
     * shown while metadata loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret = null;

        switch (id) {
            case 2 :
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder trackInfoViewDialogue = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title);

                trackInfoViewDialogue.setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                ret = trackInfoViewDialogue.create();
                break;
            case 3 :
                ret = new ProgressDialog(this);
                ((ProgressDialog) ret).setMessage(
                    getString(R.string.getting_track_info));
                ((ProgressDialog) ret).setIndeterminate(true);
                ((ProgressDialog) ret).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait cancels the task and removes dialog 3, so the next
                        // showDialog(3) builds a fresh dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default :
                ret = super.onCreateDialog(id);
                break;
        }

        return ret;
    }

    /**
     * Runs before every showing. For dialog 2 it copies the saved strings into the view; for
     * dialog 3 it starts the metadata load for pendingItem, whose result ends in showTrackInfo or
     * the removal of dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView titleView;
        TextView textView;
        View headingView;
        View lineView;

        switch (id) {
            case 2 :
                // Nothing is filled in unless the dialog is meant to be showing and its view
                // exists.
                if ((showingTrackInfo == false) || (trackInfoView == null)) {
                    break;
                }

                titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    titleView.setText((trackInfoTitle != null)
                        && (trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Each of the five sections follows the same pattern: heading, divider and text
                // are hidden together when the string is null or empty, and otherwise shown with
                // the text.
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the scroll view knows
                        // its content height.
                        final ScrollView trackInfoScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (trackInfoScrollView != null) {
                            trackInfoScrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    trackInfoScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                break;
            case 3 :
                // With no item to load, for example after recreation without one, the removal is
                // posted so it happens after this preparation finishes.
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }

                    return;
                }

                final AudioItem item = pendingItem;

                // For a live stream, only a URL that has not failed before is queried; a known
                // failure shows empty info at once. A null result records the URL in lastFailedUrl
                // and then shows empty info.
                if (item.source.isLive() == true) {
                    boolean isNewUrl = isNewUrl(item.url);

                    if (isNewUrl) {
                        pendingItem = item;

                        MetadataLoadTask.Listener taskListener = new MetadataLoadTask.Listener() {
                            @Override
                            public void onResult(LoadResult result) {
                                if (result != null) {
                                    showTrackInfo(item, result);
                                    return;
                                }
                                // Remembered so that the same stream is not queried again.
                                lastFailedUrl = item.url;
                                showTrackInfo(item, LoadResult.empty());
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(taskListener);

                        metadataTask = task;
                        task.execute(item.url);
                    } else {
                        LoadResult result = LoadResult.empty();

                        showTrackInfo(item, result);
                    }

                    return;
                }

                // For other sources, a null result shows no info dialog; the task state is cleared
                // and the progress dialog is removed.
                pendingItem = item;

                MetadataLoadTask.Listener taskListener = new MetadataLoadTask.Listener() {
                    @Override
                    public void onResult(LoadResult result) {
                        if (result != null) {
                            showTrackInfo(item, result);
                            return;
                        }
                        metadataTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                };

                // Asset files are opened from the app's assets, under the playlist folder when one
                // is set: folder "audio" and url "a.mp3" give "audio/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(taskListener);

                    metadataTask = task;

                    try {
                        String fileNameInAssets = item.url;
                        String audioFolderInAssets = (playlist != null) ? playlist.folder : null;

                        if ((audioFolderInAssets != null) && !"".equals(audioFolderInAssets)) {
                            fileNameInAssets = audioFolderInAssets + "/" + fileNameInAssets;
                        }

                        task.execute(getAssets().openFd(fileNameInAssets));
                    } catch (IOException e) {
                        // If the file cannot be opened, empty info is shown instead, so the
                        // progress dialog does not stay up.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, LoadResult.empty());
                                }
                            });
                        }
                    }
                } else {
                    // All other sources go to ArtworkLoadTask with the item URL.
                    ArtworkLoadTask task = new ArtworkLoadTask(taskListener);

                    metadataTask = task;

                    task.execute(item.url);
                }

                break;
            default :
                break;
        }
    }

    /**
     * Checks the radio items for the current modes: any shuffle mode other than SEQUENTIAL checks
     * "on", and a repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null) {
                MenuItem checkedItem = null;
                ShuffleMode mode = getShuffleMode();

                if (mode == ShuffleMode.SEQUENTIAL) {
                    checkedItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    checkedItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null) {
                MenuItem checkedItem = null;
                RepeatMode mode = getRepeatMode();
                int htmlRes = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK :
                        htmlRes = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS :
                        htmlRes = R.id.repeat_mode_all;
                        break;
                    default :
                        break;
                }

                checkedItem = repeatMenu.findItem(htmlRes);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows share as an action with its icon, or removes it. The refresh item is kept and stored
     * only when refreshNeeded is set, and a deferred indicator request is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshIndicator();
            }
        } else {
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

    /**
     * save marks items handled here; only other items reach the base class. The result is true
     * whenever save is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean save = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track :
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                save = true;
                break;
            case R.id.share :
                String url;
                String tag = "";

                // The share text prefers the service's track title, unless it is no_track, plus
                // the URL of a remote item. Next comes a description of the playlist's current
                // item, and last the app-name text when both are empty.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String desc = audioService.getTrackTitle();

                    if ((desc != null) && (desc.length() > 0)
                        && !desc.equals(getString(R.string.no_track))) {
                        tag = getString(R.string.listening_to, desc);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (tag.length() > 0) {
                            tag += " ";
                        }

                        tag += currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    tag = describeNowPlaying(playlist.getCurrentItem());
                }

                url = tag;
                if (url.length() == 0) {
                    url = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                android.content.Intent appIntent = new android.content.Intent(
                    android.content.Intent.ACTION_SEND);

                appIntent.setType("text/plain");
                appIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);

                startActivity(appIntent);

                save = true;
                break;
            case R.id.refresh :
                // The scroll position is saved first because the expanded playlist will replace
                // the adapter contents.
                saveScrollPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                save = true;
                break;
            // The shuffle choices do not set save, so the item is also passed to the base class
            // and its result is returned.
            case R.id.shuffle_mode_on :
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off :
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all :
                // Repeat choices apply only once a playlist exists.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    save = true;
                }

                break;
            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    save = true;
                }

                break;
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    save = true;
                }

                break;
            case R.id.stop :
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            Audio624059.this, audioService.getClass());

                    startService(serviceIntent);
                }

                save = true;
                break;
            default :
                break;
        }

        boolean parentResult = true;

        if (!save) {
            parentResult = super.onOptionsItemSelected(item);
        }

        return (save || parentResult);
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
     * not a live stream, and a ringtone has phone service; each failure shows a toast and returns.
     * The work itself is done by SetRingtoneService with the item, folder and RingtoneManager
     * type.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted() == false) {
            String soundTypeName = getSoundTypeName(type);

            Toast.makeText(Audio624059.this,
                           getString(R.string.unable_to_set_no_external_storage, soundTypeName),
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Audio624059.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();

            return;
        }

        AudioItem ringtone = null;

        if (playlist.isValidIndex(trackIndex)) {
            ringtone = playlist.getItem(trackIndex);
        }

        if (ringtone == null) {
            Toast.makeText(Audio624059.this, R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();

            return;
        }

        if (ringtone.source.isLive()) {
            String soundTypeName = getSoundTypeName(type);

            Toast.makeText(Audio624059.this,
                           getString(R.string.unable_to_set_live_stream, soundTypeName),
                           Toast.LENGTH_LONG).show();
            return;
        }

        if ((hasPhoneService() == false) && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(Audio624059.this, R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
            return;
        }

        Intent localIntent =
            new Intent(Audio624059.this, SetRingtoneService.class);

        localIntent.putExtra("com.selvario.kou.exo.SetRingtoneService.AUDIO_ITEM", ringtone);
        localIntent.putExtra(
            "com.selvario.kou.exo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        localIntent.putExtra("com.selvario.kou.exo.SetRingtoneService.RINGTONE_TYPE", type);

        startService(localIntent);
    }

    /**
     * SHUFFLE only tints the button with the active color. SEQUENTIAL and any other mode reset the
     * shuffle icon and tint it inactive.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleHeaderBtn = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleHeaderBtn != null) {
            switch (mode) {
                case SHUFFLE :
                    shuffleHeaderBtn.setColorFilter(activeColor,
                                                    android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL :
                    shuffleHeaderBtn.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleHeaderBtn.setColorFilter(inactiveColor,
                                                    android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default :
                    shuffleHeaderBtn.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleHeaderBtn.setColorFilter(inactiveColor,
                                                    android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates our playlist and the service's playlist, reshuffling on SHUFFLE. The service's list
     * is not reshuffled when it has the same tracks as ours, so a shared instance is not shuffled
     * twice. The mode is then stored under PLAYLIST_MODE, and a non-empty tag is shown as a toast.
     */
    private void setShuffleMode(ShuffleMode mode, String tag) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                boolean isSame = ((playlist != null) ? servicePlaylist.hasSameTracks(playlist) : false);

                if (isSame == false) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((tag != null) && (tag.length() > 0)) {
            showToast(tag);
        }
    }

    /**
     * Chooses the repeat or repeat-one icon. The color set at the end applies to ALL_TRACKS,
     * ONE_TRACK and OFF; any other mode returns early with the inactive tint.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatHeaderBtn = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatHeaderBtn != null) {
            int color = inactiveColor;

            switch (mode) {
                case ALL_TRACKS :
                    repeatHeaderBtn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatHeaderBtn.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case ONE_TRACK :
                    repeatHeaderBtn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case OFF :
                    repeatHeaderBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                default :
                    repeatHeaderBtn.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatHeaderBtn.setColorFilter(inactiveColor,
                                                   android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatHeaderBtn.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service, the shown playlist, the indicator and the REPEAT_MODE preference all receive
     * the mode, so they agree whichever one is read next.
     */
    private void setRepeatMode(RepeatMode mode, String tag) {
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

        if ((tag != null) && (tag.length() > 0)) {
            showToast(tag);
        }
    }

    /**
     * Empty messages are ignored; otherwise the shared toast's text is replaced and shown again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The stored preference wins. Since a missing key reads as OFF, the playlist, service and OFF
     * fallbacks are used only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatModePref();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default read when no mode is stored.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShuffleModePref();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private ShuffleMode loadShuffleModePref() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String mode_str = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());

            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // constant name.
            mode = ShuffleMode.valueOf(mode_str);
        }

        return mode;
    }

    private RepeatMode loadRepeatModePref() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String mode_str = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());

            // As with shuffle, a stored name that is not a RepeatMode constant makes valueOf
            // throw.
            mode = RepeatMode.valueOf(mode_str);
        }

        return mode;
    }

    /**
     * One named preferences file holds the shuffle and repeat modes, separate from the activity's
     * own preferences used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        final String PLAYER_PREFS = "com.selvario.kou.exo.AudioActivity";

        return this.getSharedPreferences(PLAYER_PREFS, MODE_PRIVATE);
    }

    /**
     * The playlist is published through setCurrentPlaylist before the SAVE intent is started, so
     * the manager writes this instance to the JSON file.
     */
    private void savePlaylist() {
        Intent serviceIntent =
            new Intent("com.selvario.kou.exo.Audio624059.PlaylistManager.action.SAVE", null,
                Audio624059.this, Audio624059_PlaylistManager.class);

        serviceIntent.putExtra(
            "com.selvario.kou.exo.PlaylistManager.extra.FILENAME", "Audio624059_playlist.json");
        Audio624059_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * The menu item id carries the track index and the group id the action; an id of -1 goes to
     * the base class. Some cases only prepare an intent, which is started after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1 :
                // Ringtone
                if (showRingtoneMenu == false) {
                    break;
                }

                // Writing a system sound needs write-settings access first; once granted, the flow
                // continues with the storage permission.
                if (canWriteSettings()) {
                    saveSoundWithPermission(1, trackIndex);
                } else {
                    requestWriteSettingsPermission(1, trackIndex);
                }

                break;
            case 2 :
                // Notification sound
                if (showNotificationMenu == false) {
                    break;
                }

                if (canWriteSettings()) {
                    saveSoundWithPermission(2, trackIndex);
                } else {
                    requestWriteSettingsPermission(2, trackIndex);
                }

                break;
            case 3 :
                // Alarm sound
                if (showAlarmMenu == false) {
                    break;
                }

                if (canWriteSettings()) {
                    saveSoundWithPermission(3, trackIndex);
                } else {
                    requestWriteSettingsPermission(3, trackIndex);
                }

                break;
            case 4 :
                // Share
                if (showShareMenu == false) {
                    break;
                }

                // Either a share intent is built or a message id is chosen; the two outcomes
                // exclude each other.
                android.content.Intent appIntent = null;
                int messageId = 0;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        String url = describeNowPlaying(audioItem);

                        if (url.length() == 0) {
                            url = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));
                        }

                        appIntent = new android.content.Intent(
                            android.content.Intent.ACTION_SEND);

                        appIntent.setType("text/plain");
                        appIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
                    } else {
                        messageId = R.string.error_could_not_get_selected_item;
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                }

                if (messageId != 0) {
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }

                if (appIntent != null) {
                    startActivity(appIntent);
                }

                break;
            case 6 :
                // Track info
                if (playlist != null) {
                    AudioItem info = playlist.getItem(trackIndex);

                    if (info != null) {
                        // pendingItem is set before showDialog(3), because onPrepareDialog reads
                        // it to choose and start the metadata task.
                        pendingItem = info;
                        showDialog(3);
                    }
                }

                break;
            case 11 : // Download and play
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem == null) {
                        break;
                    }

                    // The play request is wrapped in a PendingIntent and handed to the download,
                    // so playback of the track starts after the file arrives. A second
                    // PendingIntent lets the service reload the playlist file. Each PendingIntent
                    // gets a fresh IdGenerator request code so one does not replace the other.
                    if (audioItem.isDownloadable() && (audioItem.source.isLive() == false)) {
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String playerTag = audioItem.title;
                        Intent playIntent = new Intent("com.selvario.kou.exo.audio.action.PLAY", null,
                                Audio624059.this, AudioService.class);

                        playIntent.putExtra("com.selvario.kou.exo.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.selvario.kou.exo.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.selvario.kou.exo.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio624059_PlaylistManager.getActionPrefix());

                        if ((playerTag != null) && !playerTag.isEmpty()) {
                            playIntent.putExtra("com.selvario.kou.exo.extra.TITLE", playerTag);
                        }

                        Intent loadPlaylistIntent =
                            Audio624059_PlaylistManager.createLoadIntent(this, "Audio624059_playlist.json");

                        int loadRequestId = IdGenerator.next();

                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this,
                                loadRequestId, loadPlaylistIntent, 0);

                        playIntent.putExtra("com.selvario.kou.exo.extra.PLAYLIST_LOAD_INTENT",
                                loadPlaylistPendingIntent);

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId,
                                playIntent, 0);

                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts it with the same autoplay request.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url,
                                        false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.selvario.kou.exo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.selvario.kou.exo.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.selvario.kou.exo.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                    "com.selvario.kou.exo.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }
            case 12 : // Download
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem == null) {
                        break;
                    }

                    // Only downloadable non-live items are fetched; without a bound cache service
                    // the intent is started after the switch.
                    if (audioItem.isDownloadable() && (audioItem.source.isLive() == false)) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.url);
                        } else {
                            intent = new Intent("com.selvario.kou.exo.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selvario.kou.exo.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.selvario.kou.exo.extra.AUTOPLAY", false);
                        }
                    }
                }

                break;
            }
            case 13 : // Cancel download
            {
                // Cancelling needs the bound cache service, since no intent form is built here.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }

                break;
            }
            case 14 :
            case 15 :
                playTrack(trackIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            case 16 : // Pause
            {
                if (audioService == null) {
                    break;
                }

                if (playlist == null) {
                    break;
                }

                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Pause and stop only apply when the service is playing this playlist and the
                // track is its current one. The intent is started at the end of the method.
                if (isSamePlaylist && playlist.isCurrentTrack(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            Audio624059.this, audioService.getClass());
                }

                break;
            }
            case 17 : // Stop
            {
                if (audioService == null) {
                    break;
                }

                if (playlist == null) {
                    break;
                }

                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (isSamePlaylist && playlist.isCurrentTrack(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            Audio624059.this, audioService.getClass());
                }

                break;
            }
            case 18 :
            {
                if (audioService == null) {
                    break;
                }

                if (playlist == null) {
                    break;
                }

                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean update = false;

                // For the current track of this playlist, playback is rewound to 0 and the cached
                // size is reset. For any other track, only the cached size is reset, and only with
                // a bound cache service. The list is redrawn after either change.
                if (isSamePlaylist && playlist.isCurrentTrack(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                    }

                    update = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                    update = true;
                }

                if (update) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                break;
            }
            case 19 : // Delete
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem == null) {
                        break;
                    }

                    // Without a bound cache service a DELETE intent is prepared and started after
                    // the switch; with one, the file is deleted directly.
                    if (audioCacheService == null) {
                        intent = new Intent("com.selvario.kou.exo.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.selvario.kou.exo.extra.FROM_URI", audioItem.url);
                    } else {
                        audioCacheService.deleteFile(audioItem.url);
                    }
                }

                break;
            }
            default :
                return super.onContextItemSelected(item);
        }

        if (intent != null) {
            startService(intent);
        }

        return true;
    }

    /**
     * Records the pending request, then checks the storage permission. If it is missing, the
     * permission flow takes over and finishes in onRequestPermissionsResult. If it is granted,
     * code 1, 2 or 3 becomes ringtone, notification or alarm, and the pending state is cleared.
     */
    private void saveSoundWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int hasPermission =
            ContextCompat.checkSelfPermission(this, permission);

        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            requestPermission(permission, requestCode, trackIndex);
        } else {
            switch (requestCode) {
                case 1 :
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2 :
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3 :
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default :
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * The pending request is stored before the dialog appears, so onActivityResult can resume it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        requestRingtonePermission(trackIndex);
    }

    /**
     * Only the alarm, notification and ringtone types are named; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int res;

        switch (type) {
            case RingtoneManager.TYPE_ALARM :
                res = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE :
                res = R.string.ringtone;
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(res);
    }

    /**
     * Handles the result of the storage permission request for setting a sound.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match those set in saveSoundWithPermission. The stored track index is used
        // because the system result does not carry one, and an empty result array, meaning the
        // request was cancelled, does nothing.
        switch (requestCode) {
            case 1 :
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2 :
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3 :
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending state is cleared whatever the answer, so a later request starts clean.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        // Back from the system settings screen, the grant is checked again. If it was given and a
        // request is pending, the storage step follows; otherwise the request is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS :
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
                        saveSoundWithPermission(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }

                break;
            default :
                break;
        }

        super.onActivityResult(requestCode, result, data);
    }

    /**
     * Called when a track in the list is selected.
     * @param trackIndex index of the selected track
     */
    @Override
    public void onTrackClick(int trackIndex) {
        // Negative indexes from the adapter are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();

    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Items are added only for a valid index. Each item's id is the track index, which
        // onContextItemSelected reads back, and its group id names the action. The ringtone item
        // also needs phone service.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio624059_activity_title);

        // The controls layout is inflated into the stub; an inflated id of -1 lets the inflated
        // view keep its own id. If nothing is inflated, the stub is hidden.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);

            View appearedView = stub.inflate();

            if (appearedView == null) {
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

        ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);

        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }

        ImageButton nextBtn = (ImageButton) findViewById(R.id.next);

        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }

        ImageButton shuffleHeaderBtn = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleHeaderBtn != null) {
            shuffleHeaderBtn.setOnClickListener(this);
        }

        ImageButton repeatHeaderBtn = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatHeaderBtn != null) {
            repeatHeaderBtn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Set when a track info dialog was open, so the playlist is reloaded without age limit.
        boolean needRefreshPlaylist = false;

        // Dialog text, the last failed URL, an item still waiting for metadata, the status text
        // and the refresh flags are restored from the bundle.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needRefreshPlaylist = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));

            if (pendingItem != null) {
                needRefreshPlaylist = true;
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
                setTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 means no track should start by itself.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        playlistLoadPending = false;

        // If the manager is not loading or expanding a playlist, an expandable playlist is loaded
        // from its saved file. A fixed one is built here from the resource arrays straight away.
        if (!Audio624059_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio624059_track_types,
                    R.array.Audio624059_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // The saved playlist may be up to 86400000 ms, that is 24 hours, old; with a
                // track-info dialog open or pending, the limit is 0.
                loadPlaylist(((showingTrackInfo == false) && (needRefreshPlaylist == false)) ? 86400000L
                        : 0L);
            } else {
                // A playlist that needs no expanding is built at once from the resource arrays,
                // with the stored shuffle and repeat modes, and shown straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.playlistKey = "Audio624059/playlist_1071550_841869_624059";

                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                    R.array.Audio624059_track_files, R.array.Audio624059_track_titles,
                    R.array.Audio624059_track_descriptions, R.array.Audio624059_track_types);

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();

                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, expandability is computed only on a fresh start, since
            // after recreation it comes from the bundle. The refresh indicator shows if expanding
            // is under way.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio624059_track_types,
                        R.array.Audio624059_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio624059_PlaylistManager.isExpanding(Audio624059.this)) {
                showRefreshIndicator();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, adContentLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to derive the foreground from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // The item still waiting for metadata is saved, so onCreate can flag a reload and dialog 3
        // can pick it up again.
        if (pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedState.putString("LastBad7Html", lastFailedUrl);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set just before the base class retains the instance and is cleared again in
        // onPause.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 0; the two flags prevent a second bind while
        // one is pending or active.
        if ((serviceBound == false) && (serviceBinding == false)) {
            serviceBinding = true;

            Intent intent = new Intent("com.selvario.kou.exo.audio.action.START", null,
                    Audio624059.this, AudioService.class);

            intent.putExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent("com.selvario.kou.exo.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if it is not already registered, which
        // onStop marks by setting the field to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvario.kou.exo.broadcast.STATE_CHANGED");

            filter.addAction("com.selvario.kou.exo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selvario.kou.exo.broadcast.POSITION_CHANGED");
            filter.addAction("com.selvario.kou.exo.broadcast.TRACK_CHANGED");
            filter.addAction("com.selvario.kou.exo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvario.kou.exo.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.selvario.kou.exo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selvario.kou.exo.Audio624059.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.selvario.kou.exo.Audio624059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selvario.kou.exo.Audio624059.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selvario.kou.exo.Audio624059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selvario.kou.exo.Audio624059.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls are refreshed at once, although the service connection may arrive later and
        // refresh them again.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved when the activity stops, unless the manager is already
        // saving or expanding it.
        if (playlistExpandable && (Audio624059_PlaylistManager.isSavingOrExpanding(this) == false)) {
            savePlaylist();
        }

        // The running cache sync is cancelled before the cache service is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending must also be released, which is why either flag triggers the
        // unbind.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so progressUpdater stops, and the next start finds them
        // again.
        titleView = null;
        seekBar = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
        hideRefreshIndicator();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For expandable playlists a restart follows the manager's last status: EXPANDED starts a new
     * expansion, SAVED reloads the file with a 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio624059_PlaylistManager.loadStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so refreshPlaylistAdapter can restore it
        // later.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // The metadata task is cancelled so its listener does not act on a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Handles the music control buttons.
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands our playlist to the service and starts from its current index, or 0
                // without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra(
                        "com.selvario.kou.exo.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);

                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // While the service plays this playlist, prev is sent to it; otherwise only the shown
            // playlist's index moves back and the list is redrawn.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPrevAction(), null, this, audioService.getClass());

                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.next) {
            // Same split as prev: the service's next action, or a manual advance of the shown
            // playlist.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF :
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK :
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS :
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default :
                    break;
            }
        }
    }

    // Starts reconciling the cache with the playlist once the screen has both
    private void startCacheSync() {
        // A running sync is cancelled before a new one starts. The items are copied into an array
        // so the background loop does not walk the live playlist.
        if ((audioCacheService != null) && (playlist != null)) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.items = new AudioItem[playlist.size()];
            for (int i = 0; i < cacheTask.items.length; i++) {
                cacheTask.items[i] = playlist.getItem(i);
            }
            cacheTask.execute();
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        Audio624059 activity;
        AudioItem[] items;

        /**
         * Reconciles every item's cache entry: a downloaded flag without a file, or with caching
         * off, is cleared; a DOWNLOADED state gets the flag or drops to NONE; queued entries
         * download when allowed. With a service, stale PLAYING or STREAMING marks become STOPPED
         * and the current track takes the service's state. The result tells onPostExecute whether
         * to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;

            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloadAllowed();

                if (audioService != null) {
                    boolean isCurrent = playlist
                        .isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // and isCurrentTrack only counts together with isCurrent.
                    AudioItem currentItem = isCurrent
                        ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = items.length;

                    for (int i = 0; (i < count) && !this.isCancelled(); i++) {
                        AudioItem audioItem = items[i];

                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.url;
                        boolean isCurrentTrack = audioItem.matches(currentItem);

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(url);

                            if (item.downloaded) {
                                // A downloaded entry stays only if caching is enabled and its file
                                // still exists on disk.
                                if (!(cacheEnabled && activity.isCachedFilePresent(item.fileName))) {
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFilePresent(item.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheState.NONE);
                                }

                                changed = true;
                            }

                            // status comes from the entry fetched above, read before the changes
                            // just made.
                            CacheState status = item.state;

                            // Queued entries are downloaded again when autoDownload is set, but only
                            // for non-live streams.
                            if (autoDownload && (status == CacheState.QUEUED)) {
                                if (audioItem.isDownloadable() && (audioItem.source.isLive() == false)) {
                                    activity.audioCacheService.downloadFile(audioItem.url);
                                }
                            } else if (((status == CacheState.PLAYING)
                                        || (status == CacheState.STREAMING))
                                       && ((isCurrent == false) || (isCurrentTrack == false))) {
                                activity.audioCacheService.setItemStatus(url, CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        if (isCurrent && isCurrentTrack) {
                            CacheState newStatus;

                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    newStatus = CacheState.STREAMING;
                                } else {
                                    newStatus = CacheState.PLAYING;
                                }
                            } else {
                                // A current track that is neither playing nor paused keeps its
                                // cache state.
                                if (!audioService.isPaused()) {
                                    continue;
                                }

                                newStatus = CacheState.PAUSED;
                            }

                            activity.audioCacheService.setItemStatus(url, newStatus);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled; playback marks
                    // are left alone.
                    int count = items.length;

                    for (int i = 0; (i < count) && !this.isCancelled(); i++) {
                        AudioItem audioItem = items[i];

                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.url;

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(url);

                            if (item.downloaded) {
                                if (cacheEnabled && activity.isCachedFilePresent(item.fileName)) {
                                    continue;
                                }

                                activity.audioCacheService.setItemDownloaded(url, false);
                            } else {
                                if (item.state != CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (cacheEnabled && activity.isCachedFilePresent(item.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changed) {
            // The list is redrawn only if the task was not cancelled and something changed.
            if (!this.isCancelled() && ((Boolean) changed).booleanValue()
                && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's playlist with the stored modes,
     * adopt it into the service and refresh the list; a load also saves it and refreshes the
     * controls. PLAYLIST_NOT_LOADED falls back to expanding, and an ERROR_EXPANDING status hides
     * the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Audio624059 activity = Audio624059.this;

            if ("com.selvario.kou.exo.Audio624059.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action) == true) {
                boolean playlistMatches = false;

                if (activity.audioService != null) {
                    Playlist currentPlaylist = activity.audioService
                        .getPlaylist();

                    // The match is tested against the old playlist, before it is replaced below; a
                    // service with no playlist counts as a match.
                    if ((currentPlaylist == null)
                        || currentPlaylist.isSameAs(activity.playlist)) {
                        playlistMatches = true;
                    }
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio624059_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    activity.playlist = loadedPlaylist;

                    // The stored modes override whatever modes the loaded file carried.
                    activity.playlist.repeatMode = repeatMode;
                    activity.playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(activity.playlist);
                    refreshPlaylistAdapter();
                    updateIndicators();
                    savePlaylist();

                    // A matching service receives the new instance directly, so service and screen
                    // share it.
                    if (playlistMatches) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.startIndex = 0;
                    }

                    updateControls();

                    // Blinking resumes if the service is paused on this playlist.
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                        (audioService.getPlaybackState() == PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.selvario.kou.exo.Audio624059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action) == true) {
                expandPlaylist();
            } else if ("com.selvario.kou.exo.Audio624059.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action) == true) {
                boolean playlistMatches = false;

                if (activity.audioService != null) {
                    Playlist servicePlaylist = activity.audioService
                        .getPlaylist();

                    if ((servicePlaylist == null)
                        || servicePlaylist.isSameAs(activity.playlist)) {
                        playlistMatches = true;
                    }
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio624059_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    activity.playlist = loadedPlaylist;

                    activity.playlist.repeatMode = repeatMode;
                    activity.playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(activity.playlist);
                    refreshPlaylistAdapter();
                    updateIndicators();

                    if (playlistMatches) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.startIndex = 0;
                    }
                }

                // The indicator is hidden even when no playlist was returned.
                hideRefreshIndicator();
            } else if ("com.selvario.kou.exo.Audio624059.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action) == true) {
            } else if ("com.selvario.kou.exo.Audio624059.PlaylistManager.broadcast.ERROR"
                .equals(action) == true) {
                String status = intent.getStringExtra("com.selvario.kou.exo.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING :
                            hideRefreshIndicator();
                            break;
                        default :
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

            if ("com.selvario.kou.exo.SetRingtoneService.RINGTONE_SET".equals(action) == true) {
            } else if ("com.selvario.kou.exo.SetRingtoneService.ERROR".equals(action) == true) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist. STATE_CHANGED
     * updates the buttons, seek bar, title and blinking for each state and redraws the list; the
     * position, text and error broadcasts each update one part of the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist() == false) {
                return;
            }

            if ("com.selvario.kou.exo.broadcast.STATE_CHANGED".equals(action) == true) {
                String state_str = intent.getStringExtra("com.selvario.kou.exo.extra.STATE");

                intent.getIntExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                PlaybackState state = PlaybackState.valueOf(state_str);

                switch (state) {
                    case Preparing :
                        if (audioService != null) {
                            setTitleText(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped :
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop the title is blanked unless it already shows the no_track
                        // placeholder.
                        if ((statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }

                        break;
                    case Playing :
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused :
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default :
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selvario.kou.exo.broadcast.POSITION_CHANGED".equals(action) == true) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                        "com.selvario.kou.exo.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.selvario.kou.exo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true) {
                String titleString = intent.getStringExtra(
                    "com.selvario.kou.exo.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; real text is blanked while the service is stopped
                // and the title holds something other than no_track.
                if ((titleString == null) || (titleString.length() == 0)) {
                    titleString = getString(R.string.no_track);
                } else if ((audioService != null)
                           && (audioService.getPlaybackState() == PlaybackState.Stopped)
                           && (statusText != null)
                           && !statusText.equals(getString(R.string.no_track))) {
                    titleString = "";
                }

                setTitleText(titleString);
            } else if ("com.selvario.kou.exo.broadcast.TRACK_CHANGED".equals(action) == true) {
            } else if ("com.selvario.kou.exo.broadcast.ERROR".equals(action) == true) {
                String errorMessage = intent.getStringExtra(
                    "com.selvario.kou.exo.extra.ERROR_MESSAGE");

                // An error message replaces the title only when one is supplied.
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }
}
