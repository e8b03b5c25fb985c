/*
 * Runs an audio playlist screen. It binds to a playback service and a cache service in onStart,
 * releases both in onStop, and mirrors the service's state into a seek bar, play and pause
 * buttons, a title line and a RecyclerView list. The playlist is either built at once from
 * resource arrays or loaded and expanded by a separate playlist manager service, whose local
 * broadcasts replace the playlist field and push it into the playback service. Playback broadcasts
 * change the screen only while the service holds this same playlist. A background task reconciles
 * each track's cache entry with files on disk, and context-menu actions set sounds, share text,
 * show track metadata and control downloads.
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
 * The activity is its own click listener for the player buttons and also receives the list
 * adapter's track-click and context-menu callbacks, so every user action on this screen arrives in
 * onClick, onTrackClick, onCreateTrackContextMenu or onContextItemSelected.
 */
public class Audio624012 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent kind.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
    /**
     * Created with the activity on the main thread, so every Runnable posted to it by
     * showTrackInfo and onPrepareDialog runs on the UI thread, even when the code that posts it is
     * called from a task callback.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    /**
     * Stays -1 until onCreate asks AppInfo for the id; it is then passed to AppInfo.getAppName for
     * the fallback share text.
     */
    int appNameResId = -1;
    /**
     * Last caption handed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to tell whether a real title is showing.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheApi playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The pending sound request, as type (1 ringtone, 2 notification, 3 alarm) and track index,
     * kept across the permission dialogs and the system settings screen; -1 means nothing is
     * pending. The type also serves as the runtime-permission request code, which is how
     * onRequestPermissionsResult maps a grant back to a sound type.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting colors until applyThemeColors replaces both. The accent paints play, pause, skip
     * buttons and the time and title texts; the tint paints the shuffle and repeat indicators and
     * their off state.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * A binding flag is set when bindService is called and the bound flag when the connection
     * reports in. onStart binds only while both are false, and onStop unbinds when either is true,
     * so a bind still in flight is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound = false;
    private boolean cacheServiceBinding = false;
    /**
     * Each switch gates one context-menu entry and its handler; shareAsAction decides whether the
     * options-menu share item is pinned to the toolbar or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    /**
     * Content view inflated when onCreateDialog builds the track-info dialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog, written by setStreamInfo or the metadata callback before
     * showDialog, saved in the instance state so a recreated dialog shows the same text. Empty or
     * null fields make onPrepareDialog hide their section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up. Set before the progress dialog is shown, read by
     * onPrepareDialog to start the lookup, and cleared when the result arrives, on cancel and on
     * destroy; a saved non-null value makes onCreate redo the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataLoadTask infoTask;
    /**
     * URI of the last live stream whose lookup returned null; hasNewHtml uses it to skip fetching
     * that URI again.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes from the playlist manager service rather than being built
     * directly; it decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the bound service exist; whichever of
     * onServiceConnected and refreshList sees both first consumes it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar refresh item whose action view shows progress; null while the menu has not been
     * created or when onCreateOptionsMenu removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshMenu runs before the menu exists, so onCreateOptionsMenu expands the
     * item once it does; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate only sets it for an expandable
     * playlist.
     */
    private boolean refreshNeeded;
    /**
     * True from showDialog(DIALOG_TRACK_INFO) until the dialog's OK or cancel. onPrepareDialog
     * fills nothing while it is false, and a saved true value makes onCreate load the playlist
     * with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. Comparing it with the service's playlist through isSameAs
     * decides whether broadcasts, the seek bar and the skip buttons apply to it.
     */
    private Playlist playlist;
    /**
     * Blink phase of the current-time view, flipped on each tick of progressTicker.
     */
    private boolean titleVisible = false;
    private LocalBroadcastManager localBroadcastManager;
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. Played once, by
     * onServiceConnected or refreshList, and then reset to -1.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * On connect, adopts the service's playlist when it is the same one, hands this playlist to a
     * service whose playlist is missing or empty, leaves a different playing playlist alone, and
     * then starts any requested autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the checks below still allow
            // audioService to be null after this line.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Redraws the controls now that the service can report position, duration and title.
            updateSeekBar();
            // A paused session of this same playlist restarts the blink, so the time flashes just
            // as it does after a Paused broadcast.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // Only a non-empty service playlist that is the same as this one is adopted; a
                // different non-empty one is kept by the service untouched.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        // The field switches to the service's instance, so the list and the
                        // service share one Playlist object with its live index and state.
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // An idle service takes this screen's playlist, starting from index 0 with
                    // auto-resume off.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // A track index from the launching intent wins over a plain autoplay request. Both
                // are consumed here, so a later refreshList does not start them a second time.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Redrawn last because getShuffleMode and getRepeatMode can fall back to the service's
            // modes when preferences are unavailable.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Both calls run before startCacheSync, so the first sync works on the cache file they
            // select and merge.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio624012_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Dropped along with the connection so nothing uses it against an unbound service.
            playlistLoader = null;
        }
    };
    // Blinks the current time while playback is paused
    private BlinkController progressTicker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Visibility comes from the old phase before the phase flips, so the view
                // alternates between shown and hidden on each tick.
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Copies the service's position into the seek bar and time text. It reposts itself after one
     * second only while the service is playing, so a pause or stop ends the loop and updateSeekBar
     * starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int currentPosition = audioService.getPosition();
            // A position of -1 means none is known; the bar is still given -1, which ProgressBar
            // clamps to its minimum of 0, and the text shows 0:00.
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Reconciles the cache entry of every track in the playlist with the disk, the settings and the
     * player, off the main thread. activity must be assigned before execute. onStop cancels the
     * task, and both loops check isCancelled between tracks.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Filled on the main thread in onPreExecute, so doInBackground walks a fixed array of
         * items even if the playlist changes during the run.
         */
        Audio624012 activity;
        Playlist sourcePlaylist;
        AudioItem[] items;

        @Override
        protected final void onPreExecute() {
            // Runs on the main thread before doInBackground. With a null playlist items stays
            // null, and doInBackground does no work because sourcePlaylist is also null.
            sourcePlaylist = activity.playlist;
            if (sourcePlaylist != null) {
                items = new AudioItem[sourcePlaylist.size()];
                for (int n = 0; n < items.length; n++) {
                    items[n] = sourcePlaylist.getItem(n);
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Boolean doInBackground(Void... voids) {
            Playlist playlist = sourcePlaylist;
            // The service reference is read once. With no service the second loop runs, which only
            // corrects downloaded flags and never writes playback states.
            AudioService audioService = activity.audioService;
            boolean shouldNotify = false;
            // Without a cache service nothing is checked and false is returned, so onPostExecute
            // does not redraw the list.
            if (playlist != null && activity.audioCacheService != null) {
                // Both flags are read once per run, so a settings change midway through the loop is
                // only seen on the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloadAllowed();
                if (audioService != null) {
                    // The state writes further down require this flag, so entries of this playlist
                    // are marked playing, streaming or paused only while the service plays this
                    // same playlist.
                    boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem cAudioItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = items.length;
                    shouldNotify = false;
                    int i = 0;
                    while (i < playlistCount && !isCancelled()) {
                        AudioItem audioItem = items[i];
                        if (audioItem != null) {
                            String itemUri = audioItem.url;
                            // Compared against AudioItem.empty() when the service plays another
                            // playlist, so the result then comes from matches() on that empty
                            // item.
                            boolean isCurrentItem = audioItem.matches(cAudioItem);
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                // Downloaded entries are marked not downloaded when caching is off
                                // or when their file is gone; unlike the others they are not reset
                                // to NONE.
                                if (cacheItem.downloaded) {
                                    // Example: an entry flagged downloaded whose file was deleted
                                    // passes hasItem, has downloaded true and fails isFileCached,
                                    // so it is unflagged and the list is redrawn.
                                    if (!cacheEnabled || !activity.isFileCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(itemUri, false);
                                        shouldNotify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isFileCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    shouldNotify = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads start here only when downloads are allowed,
                                // and never for live streams or items that cannot be cached.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.downloadFile(audioItem.url);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming marker left on any entry that is not
                                    // the service's current item of this playlist is turned into
                                    // STOPPED.
                                    if (!isPlayingPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        shouldNotify = true;
                                    }
                                }
                            }
                            // This block does not depend on hasItem, so the current track's state
                            // is written whether or not it already had a cache entry.
                            if (isPlayingPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    shouldNotify = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    shouldNotify = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Same downloaded-flag corrections as the first loop, without any
                    // playback-state writes because no service is known.
                    int playlistCount = items.length;
                    shouldNotify = false;
                    int i = 0;
                    while (i < playlistCount && !isCancelled()) {
                        AudioItem audioItem = items[i];
                        if (audioItem != null) {
                            String itemUri = audioItem.url;
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.downloaded) {
                                    if (!cacheEnabled || !activity.isFileCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(itemUri, false);
                                        shouldNotify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isFileCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    shouldNotify = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            return shouldNotify;
        }


        @Override
        protected final void onPostExecute(Boolean itemUpdated) {
            // The adapter is redrawn in full, and only when some entry changed and the task was
            // not cancelled.
            if (!isCancelled() && itemUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheUpdateTask cacheUpdateTask;

    // Starts reconciling the cache with the playlist once the screen has both
    private void startCacheSync() {
        if (audioCacheService != null && playlist != null) {
            // Any earlier run is cancelled first, so at most one task is tracked; the old one
            // stops at its next isCancelled check.
            if (cacheUpdateTask != null) {
                cacheUpdateTask.cancel(true);
            }
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = this;
            cacheUpdateTask.execute();
        }
    }

    /**
     * Returns "audio_event": "Audio" lowercased plus the suffix.
     */
    private static String getEventName() {
        String activityName = "Audio".toLowerCase();
        return activityName + "_event";
    }

    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        String event = getEventName();
        String label = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Stores the request first so the permission callbacks can finish it. Without storage write
     * permission it shows a rationale dialog or requests the permission directly, passing type as
     * the request code; with the permission already granted it sets the sound at once and clears
     * the pending pair.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK requests the permission with the stored type as request code; cancel
                        // and any other button clear the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio624012.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Request types 1, 2 and 3 map to the ringtone, notification and alarm sound types
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds as its maximum age; PlaylistManagerReceiver handles the load outcomes among the
     * broadcasts it listens for.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.selvario.kou.exo.Audio624012.PlaylistManager.action.LOAD", null, this, Audio624012_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", "Audio624012_playlist.json");
        intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio624012_activity_title);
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
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Fills the track-info fields for a live stream. result is compared by reference with what
     * LoadResult.empty() returns, so only that exact instance counts as no data. Artist,
     * album and year are blanked so onPrepareDialog hides those sections.
     */
    private void setStreamInfo(AudioItem item, LoadResult result) {
        String infoTxt;
        // LoadResult.empty() counts as no data only when the same instance comes back, as the
        // comparison is by reference.
        if (result != null && result != LoadResult.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (result.getDescription().length() > 0) {
                // With a description the title becomes the track title, two line separators and
                // the description; e.g. title "Radio" and description "News" give "Radio", a blank
                // line, then "News".
                trackInfoTitle = item.title + lineSep + lineSep + result.getDescription();
            } else {
                trackInfoTitle = item.title;
            }
            // Five status lines joined by the platform line separator: online or offline from
            // result.online being non-zero, current and unique listeners, peak, maximum and
            // bitrate, each formatted by its string resource.
            infoTxt = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            infoTxt = "";
        }
        trackInfoShoutcast = infoTxt;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, then posts the dialog work to handler so it runs
     * on the main thread whatever thread delivers the result.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog
                    // builds it again through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setStreamInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A failed lookup marks its URI, so it is not fetched again
                    if (result == null) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * False for a null URI or for the URI in lastBadHtml. Example: after a null result for stream
     * u, asking for u's info again shows the empty info without fetching.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it.
     */
    private boolean isFileCached(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * SEQUENTIAL resets the icon and uses the tint, SHUFFLE keeps the current icon in the accent
     * color, and any other value gets the default icon and tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the tint, ONE_TRACK the repeat-one icon in the accent,
     * ALL_TRACKS the plain icon in the accent; any other value gets the default icon and tint and
     * returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, persists it and shows
     * message when non-empty. The service's copy is reshuffled only when it holds different
     * tracks, so a shared or identical playlist is shuffled once instead of twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioSvcPlaylist = audioService == null ? null : audioService.getPlaylist();
        if (audioSvcPlaylist != null) {
            audioSvcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioSvcPlaylist.hasSameTracks(playlist))) {
                audioSvcPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit returns after the write, so the next getShuffleMode call reads this mode.
                editor.putString(PREF_KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and on this playlist, persists it so getRepeatMode returns it
     * from then on, and shows message when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The write-settings grant only exists from Android 6.0 (API 23), so on older versions it
     * always counts as given.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument; back or an
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * OK opens the system screen where write-settings access is granted for this package, with
     * request code 50, which onActivityResult checks; cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.selvario.kou.exo"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Carries the service's current track and playback state over to newPlaylist before handing it
     * to the service. When the service's playlist is not equal to the playlist field but is the
     * same playlist as newPlaylist, the index comes from the service's list. A service holding
     * another playlist keeps it, and nothing happens without a service or new playlist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.sync();
                if (!activePlaylist.isEqualTo(playlist)) {
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service's list says index 3 but its playing item is elsewhere,
                    // so indexOf looks the item up in newPlaylist, then indexOfUrl by URL; if both
                    // give -1 the new list keeps its own index.
                    int trackIndex = activePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSameTrack(activePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copied even when the index step was skipped, so the list shows the service's
                // play state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached with no service playlist too, in which case newPlaylist is handed over
            // unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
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
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                // Hands this playlist to the service and plays its current index, or 0 with no
                // playlist, using player type 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.selvario.kou.exo.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String event = getEventName();
                    String label = getActivityTitleForAnalytics();
                    return;
                }
                return;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                return;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                return;
            case R.id.prev:
                // While the service holds this playlist the skip goes to the service; otherwise
                // only this list's current index moves and the list redraws, with nothing played.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                } else if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter == null) {
                        return;
                    }
                    adapter.notifyDataSetChanged();
                    return;
                }
            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                } else if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter == null) {
                        return;
                    }
                    adapter.notifyDataSetChanged();
                    return;
                }
            case R.id.indicator_shuffle:
                // Toggles between the two shuffle modes and shows a toast naming the new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each click steps repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * type is a sound type (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM), as
     * getSoundTypeName requires.
     * The checks run in this order, each ending with a toast: storage, playlist, valid item, not
     * live, phone radio for ringtones.
     */
    private void setAsSound(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        } else if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The item and the playlist folder go to SetRingtoneService; SetRingtoneReceiver is
        // registered for its RINGTONE_SET and ERROR broadcasts.
        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("com.selvario.kou.exo.SetRingtoneService.AUDIO_ITEM", item);
        i.putExtra("com.selvario.kou.exo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        i.putExtra("com.selvario.kou.exo.SetRingtoneService.RINGTONE_TYPE", type);
        startService(i);
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Only records the item and shows the progress dialog; onPrepareDialog for that dialog
        // starts the actual lookup.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            // Each sound action needs write-settings access first. With it, setSoundWithPermission
            // goes on to the storage check; without it, the system settings screen is requested
            // and onActivityResult resumes the request.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                // Shares plain text with any app that handles ACTION_SEND; a missing playlist or
                // item shows an error toast instead.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = buildListeningText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                break;
            // Streams the track while caching it. A PendingIntent that plays this track from this
            // playlist is handed to the cache service, directly when bound or inside a DOWNLOAD
            // intent with AUTOPLAY set, and only downloadable non-live items qualify.
            case 11:
                // Stream the track while caching it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Each PendingIntent gets a new request code from IdGenerator, so it is
                        // not matched to an earlier one whose intent differs only in extras.
                        int requestCode = IdGenerator.next();
                        Playlist playlistToPlay = playlist;
                        String trackTitle = audioItem.title;
                        Intent intent = new Intent("com.selvario.kou.exo.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.selvario.kou.exo.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
                        if (playlistToPlay != null) {
                            intent.putExtra("com.selvario.kou.exo.extra.PLAYLIST_ID", playlistToPlay.id);
                        }
                        intent.putExtra("com.selvario.kou.exo.extra.PLAYLIST_MANAGER_PREFIX", Audio624012_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.selvario.kou.exo.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio624012_PlaylistManager.buildLoadIntent(this, "Audio624012_playlist.json");
                        // A PendingIntent that loads the playlist file is attached as an extra of
                        // the play intent.
                        intent.putExtra("com.selvario.kou.exo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.selvario.kou.exo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.selvario.kou.exo.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.selvario.kou.exo.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.selvario.kou.exo.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            String event = getEventName();
                            String label = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // With the cache service unbound the request goes out as a started-service
                        // intent instead of a direct call, with autoplay off.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.selvario.kou.exo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selvario.kou.exo.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.selvario.kou.exo.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.url);
                        }
                    }
                }
                break;
            case 13:
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Both groups simply play the chosen track.
            case 14:
            case 15:
                playTrack(itemId);
                String event = getEventName();
                String label = getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause the current track
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop the current track
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Reset the track position
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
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
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // With the cache service unbound the delete request goes out as a
                        // started-service DELETE intent.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.selvario.kou.exo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selvario.kou.exo.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFile(audioItem.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio624012_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated root keeps the id given in its layout file.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that content changes never change the RecyclerView's own size, so it can skip
        // relayout of itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 is the field's initial value, so this test holds on the first create and the id is
        // taken from AppInfo instead.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean fetchAudioMetadata = false;
        // Restores what onSaveInstanceState wrote; a saved pending item means a track-info lookup
        // was running and has to be redone.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            fetchAudioMetadata = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            pendingAutoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is still loading or expanding no new request is sent; a fresh create
        // only derives the flags, and an expansion in progress shows the refresh progress.
        if (Audio624012_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio624012_track_types, R.array.Audio624012_track_files);
            }
            if (Audio624012_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio624012_track_types, R.array.Audio624012_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000; an open or pending
                // info dialog forces 0 instead.
                long expiryInterval = 24L * 60L * 60L * 1000L;
                if (showingTrackInfo) {
                    expiryInterval = 0L;
                }
                if (fetchAudioMetadata) {
                    expiryInterval = 0L;
                }
                loadPlaylist(expiryInterval);
            } else {
                // Not expandable, so the playlist is built synchronously from the resource arrays
                // with the stored shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses the same key, so both paths identify the same playlist.
                expander.playlistKey = "Audio624012/playlist_1071550_841869_624012";
                expander = expander.withResources(this, R.array.Audio624012_track_files, R.array.Audio624012_track_titles, R.array.Audio624012_track_descriptions, R.array.Audio624012_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = this.getClass().getName();
                playlist = expander.build();
                // No load is requested on this path, so the list is populated at once.
                refreshList();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means no toolbar swatch yet, so the colors come from the theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running lookup and forgets the
                        // item, so a recreated activity does not retry it.
                        if (infoTask == null) {
                            return;
                        }
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
                return pd;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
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
                showRefreshMenu();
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
        // The banner is requested again once the base activity signals a delayed ad load.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // available marks items fully handled here; others, the two shuffle items and the repeat
        // items without a playlist, also go to the base class.
        boolean available = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows the no_current_track message, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                available = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                String event = getEventName();
                String label = getActivityTitleForAnalytics();
                available = true;
                break;
            case R.id.share:
                // Uses the service's title, skipping the no_track caption, plus the URL of a
                // remote current item; without a track in the service it uses this playlist's
                // current item; an empty result becomes the app-name listening text. Example:
                // title "Song" on a remote item at u gives listening_to("Song") followed by a
                // space and u.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getTrackTitle();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, titleText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = buildListeningText(currentItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                available = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    available = true;
                } else {
                    available = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    available = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    available = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    available = true;
                    break;
                }
                break;
        }

        return available ? true : super.onOptionsItemSelected(item);
    }

    /**
     * The PREFS_NAME file holds the shuffle and repeat modes; list position and player state go to
     * the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // A missing key yields OFF; a stored name that is not a RepeatMode constant makes
            // valueOf throw IllegalArgumentException.
            String name = preferences.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(name);
        } else {
            return null;
        }
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // A missing key yields SEQUENTIAL; a stored name that is not a ShuffleMode constant
            // makes valueOf throw IllegalArgumentException.
            String name = preferences.getString(PREF_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(name);
        } else {
            return null;
        }
    }

    private void restoreListPosition() {
        // Scrolls to the saved first visible row, 0 when nothing was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row, using 0 when no row is fully visible, along with
            // the playlist's playback state name and current index.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisible);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs every time the screen leaves the foreground, so the position is stored before a
        // refresh or recreation.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled while the dialog is not meant to be showing or before its view has
            // been built.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String title;
                // A null or empty title shows the track_has_no_title string.
                if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                    title = getString(R.string.track_has_no_title);
                } else {
                    title = trackInfoTitle;
                }
                titleText.setText(title);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView scText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (scHeading != null) {
                    scHeading.setVisibility(View.VISIBLE);
                }
                if (scLine != null) {
                    scLine.setVisibility(View.VISIBLE);
                }
                if (scText != null) {
                    scText.setText(trackInfoShoutcast);
                    scText.setVisibility(View.VISIBLE);
                }
            } else {
                if (scHeading != null) {
                    scHeading.setVisibility(View.GONE);
                }
                if (scLine != null) {
                    scLine.setVisibility(View.GONE);
                }
                if (scText != null) {
                    scText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The saved offset is applied in a posted Runnable, after the ScrollView
                        // has laid out its new text, since scrolling earlier has no content to
                        // scroll.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = this.pendingItem;
            // Without an item there is nothing to fetch; the progress dialog is removed in a
            // posted Runnable rather than while it is still being prepared.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            }
            // Live streams get listener and bitrate data through showTrackInfo; a URI that failed
            // before shows the empty result without a fetch.
            if (item.source.isLive()) {
                if (hasNewHtml(item.url)) {
                    this.pendingItem = item;
                    MetadataFetchTask shoutcastTask = new MetadataFetchTask(new MetadataLoadTask.Listener() {
                        @Override
                        public final void onResult(LoadResult result) {
                            showTrackInfo(item, result);
                        }
                    });
                    infoTask = shoutcastTask;
                    shoutcastTask.execute(new String[]{item.url});
                    return;
                }
                showTrackInfo(item, LoadResult.empty());
                return;
            }
            this.pendingItem = item;
            MetadataLoadTask.Listener trackInfoCallback = new MetadataLoadTask.Listener() {
                @Override
                public final void onResult(LoadResult result) {
                    infoTask = null;
                    pendingItem = null;
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A null result is read as empty tags, and an empty tag title falls back to
                    // the item's own title.
                    LoadResult tags = result != null ? result : LoadResult.empty();
                    String title = tags.getTitle();
                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                    trackInfoAlbum = tags.getAlbum();
                    trackInfoArtist = tags.getArtist();
                    trackInfoYear = tags.getYear();
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            };
            if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                infoTask = assetTask;
                try {
                    String assetFilename = item.url;
                    String folder = playlist != null ? playlist.folder : null;
                    // Assets sit under the playlist folder when one is set; e.g. folder "music"
                    // and file "a.mp3" open "music/a.mp3".
                    String rawFilename = folder != null && !"".equals(folder) ? folder + "/" + assetFilename : assetFilename;
                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(rawFilename)});
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    infoTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }
            }
            // Every other item is read from its URL.
            ArtworkLoadTask streamTask = new ArtworkLoadTask(trackInfoCallback);
            infoTask = streamTask;
            streamTask.execute(new String[]{item.url});
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleMenuId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMenuId = R.id.shuffle_mode_off;
                } else {
                    shuffleMenuId = R.id.shuffle_mode_on;
                }
                MenuItem checkedShuffleItem = shuffleMenu.findItem(shuffleMenuId);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatMenuId = R.id.repeat_mode_off;
                }
                MenuItem checkedRepeatItem = repeatMenu.findItem(repeatMenuId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio624012_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long expiryInterval = 24L * 60L * 60L * 1000L;
                loadPlaylist(expiryInterval);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
            // travel with the bind intent.
            Intent intent = new Intent("com.selvario.kou.exo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            bindService(new Intent("com.selvario.kou.exo.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter stateChangedFilter = new IntentFilter("com.selvario.kou.exo.broadcast.STATE_CHANGED");
            stateChangedFilter.addAction("com.selvario.kou.exo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateChangedFilter.addAction("com.selvario.kou.exo.broadcast.POSITION_CHANGED");
            stateChangedFilter.addAction("com.selvario.kou.exo.broadcast.TRACK_CHANGED");
            stateChangedFilter.addAction("com.selvario.kou.exo.broadcast.ERROR");
            stateChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateChangedFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.selvario.kou.exo.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.selvario.kou.exo.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.selvario.kou.exo.Audio624012.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.selvario.kou.exo.Audio624012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.selvario.kou.exo.Audio624012.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.selvario.kou.exo.Audio624012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.selvario.kou.exo.Audio624012.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // audioService may still be null on a first start, in which case the idle state shows
        // until onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    /**
     * Hands the manager a freshly built playlist through setCurrentPlaylist together with the
     * resource array ids, asking it to expand and then save to the playlist file. The refresh
     * progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selvario.kou.exo.Audio624012.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio624012_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio624012/playlist_1071550_841869_624012";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio624012_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio624012_track_files);
        intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio624012_track_titles);
        intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio624012_track_descriptions);
        intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio624012_track_types);
        intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", "Audio624012_playlist.json");
        intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio624012_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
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
        // Cleared so the next updateSeekBar or setTrackTitle looks the views up again.
        trackTitleView = null;
        seekBar = null;
        if (progressTicker != null) {
            progressTicker.stop();
        }
        hideRefreshMenu();
    }

    /**
     * The playlist travels through the manager's static current playlist, which is set before the
     * service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selvario.kou.exo.Audio624012.PlaylistManager.action.SAVE", null, this, Audio624012_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", "Audio624012_playlist.json");
        Audio624012_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Without a menu item yet, remember to show the progress once the menu is created
    private void showRefreshMenu() {
        // Without a menu item yet, progressWhenReady defers the expansion to onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Renders either the idle state, when there is no service or the service holds another
     * playlist, or this playlist's position, duration and title. It restarts the once-a-second
     * progressRunnable while playing and installs a listener that seeks on user drags.
     */
    private void updateSeekBar() {
        int currentPosition;
        String positionText;
        int total;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetProgressTicker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter == null) {
                    return;
                }
                adapter.notifyDataSetChanged();
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's title is used only when no title view is cached yet or the caption
                // is null or no_track, so a newer broadcast caption is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String title = audioService.getTrackTitle();
                    setTrackTitle(title);
                }
                currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    positionText = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);
                total = audioService.getDuration();
                if (total != -1) {
                    positionText = TimeFormatter.format(total);
                } else {
                    positionText = "0:00";
                }
                setTotalTimeText(positionText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service plays this playlist; the
                    // time text follows the thumb in either case.
                    if (!fromUser || audioService == null) {
                        return;
                    }
                    if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    String timeText = TimeFormatter.format(progress);
                    setCurrentTimeText(timeText);
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {}
            });
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Reuses the cached seek bar and looks it up only when onStop has cleared it.
     */
    private void resetPosition() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing and the service holds this playlist, play otherwise, so
        // with both buttons found exactly one is visible.
        boolean showPause = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        if (progressTicker != null) {
            progressTicker.start();
        }
    }

    /**
     * Stops the blink and makes the time visible, since the ticker may have stopped in its hidden
     * phase.
     */
    private void resetProgressTicker() {
        if (progressTicker != null && currentTimeView != null) {
            progressTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int textColor, int bgColor) {
        if (textColor != -1) {
            toolbarColor = textColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bgColor);
    }

    /**
     * With bgColor -1 the accent becomes the contrast color of the toolbar theme's swatch;
     * otherwise bgColor itself. The tint starts equal to the accent and is replaced by the theme's
     * tint for that accent when a toolbar theme exists.
     */
    private void applyThemeColors(int bgColor) {
        if (bgColor == -1) {
            int toolbarTheme = ThemeUtils.getToolbarThemeAttr(this, R.attr.toolbar_theme);
            // 0 means no toolbar theme, which leaves the accent at its previous value.
            if (toolbarTheme != 0) {
                bgColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeSwatch(this, toolbarTheme));
                accentColor = bgColor;
            }
        } else {
            accentColor = bgColor;
        }
        tintColor = accentColor;
        int cToolbarTheme = ThemeUtils.getToolbarThemeAttr(this, R.attr.toolbar_theme);
        if (cToolbarTheme != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeSwatch(this, cToolbarTheme), accentColor);
        }
        // Play, pause, skip and the three texts take the accent; shuffle and repeat take the tint.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(accentColor);
        }
        TextView currTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currTimeTextView != null) {
            currTimeTextView.setTextColor(accentColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, then restores the
     * scroll position, restarts the cache sync and runs any pending autoplay if the service is
     * bound. Without a service the autoplay stays pending for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio624012));
        } else {
            PlaylistAdapter ad = (PlaylistAdapter) recyclerView.getAdapter();
            if (ad != null) {
                ad.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        startCacheSync();

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // Starts only when the service is stopped, or paused on another playlist; a
                // paused copy of this playlist is not restarted. The requested index is dropped
                // either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" on a remote item at u gives
     * listening_to("Song (A, 1999) u"). With no title the URL alone is used, and a null item or
     * one with neither title nor URL yields listening_to("").
     */
    private String buildListeningText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String path = audioItem.url;
                if (path != null && path.length() > 0) {
                    nowPlaying = audioItem.url;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }
                nowPlaying = title;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount does not.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Preferences decide first, with OFF as their default when unset; the playlist, then the
     * service, then OFF are consulted only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as both the stored default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Records caption in statusText even when the view is missing, so it is saved and can be shown
     * later.
     */
    private void setTrackTitle(String caption) {
        statusText = caption;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(caption);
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks index current in this playlist and resolves the item through the adapter, returning if
     * there is none. With a service it hands over the playlist and sends a play intent for that
     * index; nothing plays before the service is known. A dropped connection is rebound with the
     * same intent, otherwise the seek bar refreshes at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(index);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selvario.kou.exo.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so updateSeekBar takes the new track's title from the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private String getSoundTypeName(int type) {
        // Read the nested ternary from the outside in: the alarm, notification and ringtone types
        // give their names. Anything else, including 3, leaves -1 and throws below.
        int typeResId = type != RingtoneManager.TYPE_ALARM ? type != RingtoneManager.TYPE_NOTIFICATION ? type != RingtoneManager.TYPE_RINGTONE ? -1 : R.string.ringtone : R.string.notification_sound : R.string.alarm_sound;
        if (typeResId == -1) {
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(typeResId);
    }

    /**
     * True whenever the service holds the same playlist as this screen, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service holds another playlist. STATE_CHANGED maps the
     * state to button, blink and title updates and redraws the list; POSITION_CHANGED moves the
     * bar; NOW_PLAYING_TEXT_CHANGED sets the caption; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.selvario.kou.exo.broadcast.STATE_CHANGED".equals(action)) {
                String playbackType = intent.getStringExtra("com.selvario.kou.exo.extra.STATE");
                intent.getIntExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
                // A state name that is not a PlaybackState constant makes valueOf throw
                // IllegalArgumentException, and a missing one a NullPointerException.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackType);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetProgressTicker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetPosition();
                        updatePlayPauseButtons(false);
                        resetProgressTicker();
                        // A stop clears a real title but leaves the no_track caption in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetProgressTicker();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.selvario.kou.exo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.selvario.kou.exo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
                return;
            }
            if ("com.selvario.kou.exo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String caption = intent.getStringExtra("com.selvario.kou.exo.extra.NOW_PLAYING_TEXT");
                // An empty or missing caption becomes no_track; a non-empty one is blanked while
                // the service is stopped and a real title is showing.
                if (caption != null && caption.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        caption = "";
                    }
                } else {
                    caption = getString(R.string.no_track);
                }
                setTrackTitle(caption);
                return;
            }
            // Of TRACK_CHANGED and ERROR, only ERROR changes anything, and only when it carries a
            // message.
            if (!"com.selvario.kou.exo.broadcast.TRACK_CHANGED".equals(action)
                    && "com.selvario.kou.exo.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.selvario.kou.exo.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED replace the playlist field with the manager's current playlist, apply
     * the stored modes, sync it with the service and refresh the list; LOADED also saves it and
     * redraws the controls. NOT_LOADED starts an expansion, and an ERROR whose status is
     * ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.selvario.kou.exo.Audio624012.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated against the old playlist: the service is updated only when bound and
                // holding no playlist or the same one, so a service playing another playlist keeps
                // it.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // Read before the field changes, so the loaded playlist takes the persisted modes
                // rather than the ones it arrived with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio624012_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.selvario.kou.exo.Audio624012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Unlike LOADED, the expanded playlist is not saved here, since expandPlaylist asked
            // the manager to save after expanding.
            if ("com.selvario.kou.exo.Audio624012.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio624012_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshMenu();
                return;
            }
            if (!"com.selvario.kou.exo.Audio624012.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.selvario.kou.exo.Audio624012.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.selvario.kou.exo.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // A status string that is not a PlaylistStatus constant makes valueOf throw
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.selvario.kou.exo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selvario.kou.exo.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Ids of the managed dialogs used by showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Preferences file and keys for the shuffle and repeat modes, read by loadShuffleModePref and
     * loadRepeatModePref.
     */
    private static final String PREFS_NAME = "com.selvario.kou.exo.AudioActivity";
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in the activity's own preferences, written by saveListPosition; restoreListPosition
     * reads the list index.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; each value is written and read under
     * the same key.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Intent extra with the track to start at launch; onCreate reads -1 when it is absent.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
}
