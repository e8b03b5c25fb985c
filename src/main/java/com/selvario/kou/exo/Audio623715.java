/*
 * Runs a playlist screen that lists tracks in a RecyclerView, drives a bound playback service and
 * a bound download-cache service, and lets a track be set as ringtone, notification or alarm
 * sound. onCreate gets the playlist one of two ways: a fixed list is built straight from resource
 * arrays, while an expandable one is loaded or expanded by a playlist manager service that answers
 * with local broadcasts handled by PlaylistManagerReceiver. onStart binds both services and
 * registers the three receivers, and onStop undoes all of it, so bindings and registrations live
 * only between those two calls. The playlist field is shared by the adapter, the playback service
 * and a background CacheSyncTask that reconciles cache states with files on disk. Repeat and
 * shuffle modes persist in a named preferences file, while the scroll position goes to the
 * activity's own preferences.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the transport buttons and as track click and context-menu listener
 * for the PlaylistAdapter, so taps, long presses and menu choices all end in this class's
 * handlers.
 */
public class Audio623715 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Resource id of the app name; -1 means not looked up yet, and onCreate fills it once so share
     * text can name the app.
     */
    int appNameResId = -1;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Carry a sound-setting request across the write-settings screen and the storage permission
     * prompt. pendingRequestCode is 1, 2 or 3 for ringtone, notification or alarm;
     * pendingSoundType holds the list position of the track, whatever its name says. Both are -1
     * when nothing is pending and are set back to -1 after each outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    /**
     * Non-null only while registered: onStart creates and registers each one and onStop
     * unregisters and nulls it, so a second onStart never registers twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set from the cache binder in cacheConnection; while it is null, cache actions fall back to
     * intents sent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * At most one sync runs: startCacheSync cancels the previous task before starting a new one,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private Playlist playlist;
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Root of the track description dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog from the trackInfo fields.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the description text, saved with the instance state and restored by a
     * posted scrollTo; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;

    /**
     * Text for the description dialog; showTrackInfo writes these, onSaveInstanceState stores them
     * and onCreate reads them back so an open dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the matching
     * dialog.
     */
    protected static final int DIALOG_TRACK_DESCRIPTION = 2;
    protected static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Track whose details are being fetched while the progress dialog shows; it is kept in the
     * saved state so a recreated activity can restart the lookup, and is cleared once a result is
     * shown or the dialog is cancelled.
     */
    AudioItem gettingTrackInfoItem;

    /**
     * The running lookup task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    MetadataLoadTask trackInfoTask;
    /**
     * Url of a live track whose lookup gave no result; isNewHtml compares against it so that url
     * is not fetched again and an empty result is shown instead.
     */
    volatile String lastBadHtml;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The first three keys go into the activity's own preferences through saveScrollPosition, and
     * only the list index is read back; the two mode keys go into the named file from getPrefs.
     */
    private static final String STATE_LISTINDEX = "listIndex";
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    private static final String STATE_REPEAT_MODE = "REPEAT_MODE";
    private static final String STATE_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * getEventName lowercases this and appends _event, giving audio_event.
     */
    private static final String EVENT_NAME = "Audio";

    /**
     * Name of the shared preferences file that holds the repeat and shuffle modes, so they outlive
     * the activity.
     */
    private static final String PREFERENCE_NAME = "com.selvario.kou.exo.AudioActivity";

    /**
     * Last text put in the track title view; setTrackTitle keeps it in step, and it is saved and
     * restored so the title survives recreation.
     */
    private String statusText;

    /**
     * Primary toolbar swatch from onToolbarSwatchReady, also painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * True when the track resource arrays must be expanded by the playlist manager instead of
     * being used as they stand; it decides whether the playlist is loaded, saved on stop and
     * refreshable from the menu.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner must show before the options menu exists; onCreateOptionsMenu
     * reads it and expands the refresh item then.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu item is kept; it follows playlistExpandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the description dialog is up; its OK button and its cancel both clear it.
     */
    boolean showingTrackInfo;

    private AudioService audioService;
    /**
     * serviceBinding is set by bindService and reset in onStop. serviceBound lasts from
     * onServiceConnected until a disconnect or onStop.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;

    /**
     * Switches for the context menu entries and the share action; each is checked when the menu is
     * built and again when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private AudioCacheApi cacheHelper;
    private boolean cacheBound;
    private boolean cacheBinding;

    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Icon and text colours for the controls; applyTheme recomputes both, and tintColor is used
     * for the shuffle and repeat indicators in their off state.
     */
    private int normalColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * One reusable toast, so a new message replaces the text of the one already showing.
     */
    private Toast toast = null;

    /**
     * Flipped on each tick of progressBlinker to alternate the elapsed-time view between visible
     * and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is used once,
     * by refreshList or by the service connection, whichever can play it first.
     */
    private int autoPlayTrack = -1;
    /**
     * Rotation of the default display, read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    @Override
    public void onTrackClick(int position) {
        // Negative positions come from rows that have no adapter position and are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem track = playlist.getItem(position);

                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    // Track info is offered only when the item exists; a null item still gets the
                    // sound and share entries under a generic header.
                    menu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Ringtone needs a phone radio, and hasTelephony is false only for
                // PHONE_TYPE_NONE.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio623715_activity_title);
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
        // Delegates to the shared static checker with the key material; the result decides whether
        // the parent screen can be navigated to.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen opened by
        // requestWriteSettingsPermission. If writing is now allowed and a request is pending, the
        // flow goes on to the storage permission step; otherwise the pending request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingSoundType != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingSoundType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
                break;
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
        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // Hands this screen's playlist to the service before playing, so play acts on the
                // list shown here; the start index is the playlist cursor, or 0 without a
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.selvario.kou.exo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                audioIntent.putExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
                startService(audioIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this list, the service moves to the previous track; otherwise
            // only the local cursor moves and the list is redrawn to show it. Next works the same
            // way.
            if (isPlayingCurrentPlaylist()) {
                Intent audioIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(audioIntent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(audioIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF on each tap, with a toast
            // for each.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position and the group id the action, as set up in
        // onCreateTrackContextMenu; groups 11 to 19 are not added there but are handled here as
        // well. An id of -1 goes to the base class.
        int i = item.getItemId();

        if (i != -1) {
            int type = item.getGroupId();

            switch (type) {
                // Ringtone
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            // For groups 1 to 3 the group number doubles as the permission request
                            // code and the position travels as pendingSoundType. Without
                            // WRITE_SETTINGS the user is first sent to the system settings screen.
                            setSoundWithPermission(1, i);
                        } else {
                            requestWriteSettingsPermission(1, i);
                        }
                    }
                    break;
                }

                // Notification sound
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, i);
                        } else {
                            requestWriteSettingsPermission(2, i);
                        }
                    }
                    break;
                }

                // Alarm sound
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, i);
                        } else {
                            requestWriteSettingsPermission(3, i);
                        }
                    }
                    break;
                }

                // Share
                case 4: {
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(i);

                            if (track != null) {
                                // Example: a local track titled Song with artist A gives the
                                // listening_to text built around Song (A).
                                String trackInfo = formatTrackLabel(track);

                                if (trackInfo.length() == 0) {
                                    trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Track info
                case 6: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(i);

                        if (track != null) {
                            gettingTrackInfoItem = track;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Download and play
                case 11: {
                    // Download and play: queues a download whose completion fires a PendingIntent
                    // that starts this track, so playback can begin after the download finishes.
                    // Live streams and tracks that are not downloadable are skipped.
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(i);

                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct; two with the same request code and equal intents would
                            // resolve to the same PendingIntent.
                            int requestCode = IdGenerator.next();

                            Playlist playlist = this.playlist;
                            String trackTitle = track.title;

                            Intent playIntent =
                                    new Intent("com.selvario.kou.exo.audio.action.PLAY", null, this, AudioService.class);
                            // The extras let the service find the track later: the index, the
                            // playlist id, the playlist manager's action prefix, the title when
                            // non-empty, and a PendingIntent that reloads the saved playlist file.
                            playIntent.putExtra("com.selvario.kou.exo.extra.TRACK_INDEX", i);
                            playIntent.putExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                playIntent.putExtra("com.selvario.kou.exo.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.selvario.kou.exo.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio623715_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.selvario.kou.exo.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Audio623715_PlaylistManager.createLoadIntent(this, "Audio623715_playlist.json");
                            playIntent.putExtra("com.selvario.kou.exo.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent playPendingIntent =
                                    PendingIntent.getService(this, requestCode, playIntent, 0);

                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent to
                            // AudioCacheService.
                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(track.url, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent =
                                            new Intent("com.selvario.kou.exo.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.selvario.kou.exo.extra.FROM_URI", track.url);
                                    downloadIntent.putExtra("com.selvario.kou.exo.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.selvario.kou.exo.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Queue download
                case 12: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(i);

                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            // Queue download: the same path as above without autoplay, using the
                            // bound service when there is one.
                            if (cacheService == null) {
                                Intent service = new Intent("com.selvario.kou.exo.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.selvario.kou.exo.extra.FROM_URI", track.url);
                                service.putExtra("com.selvario.kou.exo.extra.AUTOPLAY", false);
                                startService(service);
                            } else {
                                cacheService.downloadFile(track.url);
                            }
                        }
                    }
                    break;
                }

                // Cancel download
                case 13: {
                    // Cancelling needs the bound cache service; with no binding nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(i);

                        if (track != null) {
                            cacheService.cancelDownload(track.url);
                        }
                    }
                    break;
                }

                // Play
                case 14:
                // Groups 14 and 15 both play the chosen row.
                case 15: {
                    playTrack(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause
                case 16: {
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service is on this same playlist and
                        // the row is its current track, so the entry on any other row does
                        // nothing.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(i)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);

                            Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(audioIntent);

                        }
                    }
                    break;
                }

                // Stop
                case 17: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(i)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);

                            Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(audioIntent);
                        }
                    }
                    break;
                }

                // Rewind to start
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean refreshList = false;

                        // Rewind: for the current track the service seeks to 0; in both branches a
                        // bound cache has the item's stored size reset to 0 and the list is
                        // redrawn. Without a bound cache a non-current row changes nothing.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(i)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);

                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(i), 0);
                            }

                            refreshList = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(i), 0);
                                refreshList = true;
                            }
                        }

                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Delete download
                case 19: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(i);

                        if (track != null) {
                            // Delete download: uses the bound cache when present, else sends a
                            // DELETE intent to the cache service.
                            if (cacheService == null) {
                                Intent service = new Intent("com.selvario.kou.exo.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.selvario.kou.exo.extra.FROM_URI", track.url);
                                startService(service);
                            } else {
                                cacheService.deleteFile(track.url);
                            }
                        }
                    }
                    break;
                }

                default: {
                    // Unknown groups go to the base class; every handled group returns true.
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set when the saved state holds a track whose lookup was in progress; below it only
        // forces a playlist load with a maximum age of 0.
        boolean mustRestartTrackInfoTask = false;
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio623715_activity_title);

        // The controls stub is inflated into the layout, and setInflatedId(NO_ID) lets the
        // inflated view keep its own id so the findViewById calls below find the buttons inside
        // it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View view = stub.inflate();

            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and cached; updatePlayPauseButtons uses the same cached
        // fields.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the recycler that item changes do not change its own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Restores track-info and refresh-spinner state written by onSaveInstanceState; the keys
        // must match the ones used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            mustRestartTrackInfoTask = gettingTrackInfoItem != null;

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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // AutoPlayTrack picks a row to start on its own once both the playlist and the service
            // are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the playlist manager is not already loading or expanding, the playlist is requested
        // now. An expandable list is loaded from its saved file with a maximum age of one day
        // (86400000 ms), or 0 when track info was showing or being fetched; a fixed list is built
        // from the resource arrays and shown at once.
        if (!Audio623715_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio623715_track_types,
                    R.array.Audio623715_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillisec = showingTrackInfo || mustRestartTrackInfoTask ? 0 : 86400000;
                loadPlaylist(maxAgeMillisec);
            } else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio623715/playlist_1071550_841869_623715";
                expander =
                        expander.withResources(this,
                                R.array.Audio623715_track_files,
                                R.array.Audio623715_track_titles,
                                R.array.Audio623715_track_descriptions,
                                R.array.Audio623715_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;

                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh start still works out whether the list is
            // expandable, whereas a recreated activity keeps its restored flags; an expansion in
            // progress shows the refresh spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio623715_track_types,
                        R.array.Audio623715_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio623715_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyTheme take colours from the toolbar theme until onToolbarSwatchReady
        // supplies a swatch.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_DESCRIPTION: {
                // The description dialog is built empty here and filled by onPrepareDialog each
                // time it is shown; OK and cancel both clear showingTrackInfo so it is not
                // reopened after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            case DIALOG_GET_TRACK_INFO: {
                // Indeterminate progress shown while a lookup runs. Cancelling it cancels the
                // task, forgets the item and removes the dialog, so the next showDialog builds a
                // new one.
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            removeDialog(DIALOG_GET_TRACK_INFO);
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

        // Share is pinned to the action bar when enabled and removed from the menu otherwise.
        if (shareActionEnabled) {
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

        // The refresh item stays only for an expandable playlist; a spinner requested earlier by
        // expandRefreshAction is started now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                expandRefreshAction();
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

    @Override
    public void onDestroy() {
        // Cancels the lookup so its result is not posted to a destroyed activity, and drops the
        // service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This entry only reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // Refresh saves the scroll position first so the rebuilt list can return to it,
                // then asks the manager to expand the playlist again.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Repeat choices need a loaded playlist; the shuffle choices below apply to whichever
            // playlists exist and still pass the item to the base handler.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.share: {
                // Share text prefers what the service plays: its title unless it is the no-track
                // text, plus the url of a remote item; otherwise the playlist's current item;
                // otherwise a listening line naming the app.
                String trackInfo = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    // Example: title text T and remote url U give T, a space and U; with no title
                    // text the url stands alone.
                    if (currentItem != null && currentItem.isRemote()) {
                        trackInfo = trackInfo.length() > 0 ? trackInfo + " " + currentItem.url : currentItem.url;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();

                    if (index != -1) {
                        trackInfo = formatTrackLabel(playlist.getCurrentItem());
                    }
                }

                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            // Stop goes through startService, so the service receives it as a command even when
            // not bound.
            case R.id.stop: {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }

                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scroll position and playback cursor are saved on every pause so a later refreshList can
        // restore the list position.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For the progress dialog a lookup is started for gettingTrackInfoItem; for the
        // description dialog the views are filled from the trackInfo fields.
        if (id != DIALOG_TRACK_DESCRIPTION) {
            if (id == DIALOG_GET_TRACK_INFO) {
                final AudioItem track = gettingTrackInfoItem;
                if (track != null) {
                    // Live tracks get details from MetadataFetchTask with their url, unless that
                    // same url failed before, in which case an empty result is shown straight
                    // away.
                    if (track.source.isLive()) {
                        if (isNewHtml(track.url)) {
                            gettingTrackInfoItem = track;

                            final MetadataFetchTask fetchTask =
                                    new MetadataFetchTask(new MetadataLoadTask.Listener() {
                                        @Override
                                        public void onResult(LoadResult result) {
                                            showTrackInfo(track, result);
                                        }
                                    });

                            trackInfoTask = fetchTask;
                            fetchTask.execute(track.url);
                        } else {
                            showTrackInfo(track, LoadResult.empty());
                        }
                    } else {
                        gettingTrackInfoItem = track;

                        MetadataLoadTask.Listener listener = new MetadataLoadTask.Listener() {
                            public void onResult(LoadResult result) {
                                showTrackInfo(track, result);
                            }
                        };

                        // Asset tracks are read through a file descriptor; the path is the
                        // playlist folder plus the url when a folder is set, so folder songs and
                        // url a.mp3 give songs/a.mp3.
                        if (track.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;

                            try {
                                String url = track.url;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ?
                                        folder + "/" + url : url;
                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException ex) {
                                // When the asset cannot be opened, the lookup state is cleared and
                                // the progress dialog is swapped for a description built from an
                                // empty result, posted so it runs after onPrepareDialog returns.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            showTrackInfo(track, LoadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Every other track goes through ArtworkLoadTask with its url.
                            ArtworkLoadTask artTask = new ArtworkLoadTask(listener);
                            trackInfoTask = artTask;
                            artTask.execute(track.url);
                        }
                    }
                } else if (handler != null) {
                    // With no item to look up, the progress dialog is removed on a later turn of
                    // the message loop instead of inside onPrepareDialog.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        } else if (showingTrackInfo && trackInfoView != null) {
            // Each section below shows only when its text is non-empty, and its heading, divider
            // and text share the same visibility; an empty title shows a placeholder instead.
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The saved offset is applied in a posted runnable, after the new text has
                    // been laid out, so the scroll has content to move through.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleModeMenu = shuffleItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                shuffleItem =
                        shuffleModeMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatModeMenu = repeatItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int repeatModeItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF: {
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK: {
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    }
                }

                repeatItem = repeatModeMenu.findItem(repeatModeItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 come from setSoundWithPermission and map to ringtone,
        // notification and alarm; on a grant, pendingSoundType supplies the track position.
        // Pending state is cleared at the end whether or not the code was handled or granted.
        boolean handled = false;

        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                handled = true;

                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                handled = true;

                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                handled = true;

                break;
            }
        }

        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on return: an EXPANDED status is expanded again
        // and a SAVED one is reloaded with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio623715_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisec = 86400000; // 1 day
                loadPlaylist(maxAgeMillisec);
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
        // retainingInstance is true from a configuration-change retain until the next onPause.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The lookup item and dialog text are saved so onCreate can reopen the description dialog
        // or restart the lookup; the scroll offset is read from the live view only while the
        // dialog shows.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Player type is read again from preferences on each start.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // A bind starts only if neither bound nor already in progress; serviceBinding marks the
        // request so a repeated onStart does not bind twice and onStop knows to unbind.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent audioIntent = new Intent("com.selvario.kou.exo.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way with its own pair of flags.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent("com.selvario.kou.exo.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts cover state, now-playing text, position, track change and errors.
        // All three receivers use LocalBroadcastManager, so they see only broadcasts sent inside
        // this app.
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

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selvario.kou.exo.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selvario.kou.exo.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selvario.kou.exo.Audio623715.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selvario.kou.exo.Audio623715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selvario.kou.exo.Audio623715.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selvario.kou.exo.Audio623715.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selvario.kou.exo.Audio623715.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Brings the seek bar and buttons up to date with the service; before the service connects
        // this shows the idle state.
        updateSeekBarState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio623715_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that has not connected yet, since bindService was already
        // called; both flags are then reset so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling seekBar ends progressUpdater, which returns early when it is null; the title
        // view is looked up again on next use.
        trackTitleView = null;
        seekBar = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
        }

        collapseRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int dark) {
        // -1 means no primary swatch; otherwise it is stored and painted behind the controls. The
        // dark swatch goes to applyTheme as the icon and text colour.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(dark);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Second step of setting a sound, after WRITE_SETTINGS: it needs WRITE_EXTERNAL_STORAGE. With
     * it, setAsSound runs at once and pending state is cleared; without it, a rationale dialog or
     * a direct request follows, and onRequestPermissionsResult finishes using the stored pending
     * values.
     */
    private void setSoundWithPermission(int requestCode, int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // The rationale's OK requests the permission with the stored request code; the
            // negative button, back or an outside tap drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio623715.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // requestCode picks the RingtoneManager type, and soundType is passed through as the
            // track position.
            switch (requestCode) {
                case 1:
                    setAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(soundType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMillisec as the
     * maximum age; PlaylistManagerReceiver handles the answer, and PLAYLIST_NOT_LOADED leads to an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillisec) {
        Intent loadIntent = new Intent("com.selvario.kou.exo.Audio623715.PlaylistManager.action.LOAD",
                null, this, Audio623715_PlaylistManager.class);
        loadIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", "Audio623715_playlist.json");
        loadIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisec);
        startService(loadIntent);
    }

    /**
     * Finishes a lookup: task and item are cleared at once, and the dialog swap runs on the
     * handler so it happens on the UI thread even when called from a task callback. result is null
     * for a failed lookup and LoadResult.empty() for a skipped one.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String shoutcast = "";

                    // Compared by identity with LoadResult.empty(), so an empty result must be
                    // that same instance to take the title-only path. Only a live track has a
                    // stream status.
                    if (result != null && result != LoadResult.empty() && item.source.isLive()) {
                        String nl = System.getProperty("line.separator");

                        String description = result.getDescription();

                        // Example: title Radio with description D gives Radio, two line
                        // separators, then D; an empty description leaves just the title.
                        trackInfoTitle = description.length() > 0 ?
                                item.title + nl + nl + result.getDescription() : item.title;

                        // Stream status, one per line: online or offline, current and unique
                        // listeners, peak, maximum and bitrate.
                        shoutcast =
                                getString(result.online != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year come from this result only, so values from an
                    // earlier track never show.
                    trackInfoArtist = result != null ? result.getArtist() : "";
                    trackInfoAlbum = result != null ? result.getAlbum() : "";
                    trackInfoYear = result != null ? result.getYear() : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_DESCRIPTION);

                    // A failed lookup marks its url, so it is not fetched again
                    if (result == null) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * True for a non-null url that differs from the last one that failed.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Updates the bar and elapsed time, then reschedules itself one second later while the service
     * is playing; once playback stops, or seekBar or the service is gone, the chain ends. A
     * position of -1 shows 0:00.
     */
    private final Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();

            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Builds share text: the title with whichever of artist, album and year exist in parentheses,
     * then the url for a remote track; with no title, the url alone. The result is wrapped in the
     * listening_to string. Example: title Song, artist A and year 1999 give Song (A, 1999); only
     * album B gives Song (B).
     */
    private String formatTrackLabel(AudioItem track) {
        String trackInfo = "";

        if (track != null) {
            String title = track.title;

            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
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

                // Remote tracks append their url after a space.
                trackInfo = track.isRemote() ? (title.length() > 0 ? title + " " : title) + track.url : title;
            } else {
                String urlTitle = track.url;
                if (urlTitle != null && urlTitle.length() > 0) {
                    trackInfo = track.url;
                }
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * SEQUENTIAL resets the plain shuffle icon and uses tintColor; SHUFFLE keeps the current image
     * and uses normalColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                }

                case SHUFFLE: {
                    color = normalColor;
                    break;
                }

                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist. Ours is shuffled
     * directly, and the service list is shuffled only when ours is absent or holds different
     * tracks. The mode is stored with commit, and a toast shows only for a non-empty message, so
     * menu choices that pass null stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATE_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain icon in tintColor; ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the plain icon, both finishing in normalColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            int color;

            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                }

                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                }

                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;
                }

                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service, then on the local playlist, then updates the icon and persists
     * the enum name in the preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATE_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which; the cancel listener covers
     * back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the result is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Starts at true, so an unavailable manager or an unlisted phone type counts as telephony;
     * only PHONE_TYPE_NONE makes it false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony = true;

        if (telephonyManager != null) {
            switch (telephonyManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_GSM:
                    // Fall through

                case TelephonyManager.PHONE_TYPE_CDMA:
                    // Fall through

                case TelephonyManager.PHONE_TYPE_SIP:
                    hasTelephony = true;
                    break;

                case TelephonyManager.PHONE_TYPE_NONE:
                    hasTelephony = false;
                    break;
            }
        }

        return hasTelephony;
    }

    /**
     * Final step: checks that storage is mounted, the position is valid, the track is not a live
     * stream and, for ringtones, that the device has telephony, then hands track, folder and type
     * to SetRingtoneService. Each failed check shows a toast instead.
     */
    private void setAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (track != null) {
                    if (track.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony()) {
                        if (soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.selvario.kou.exo.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.selvario.kou.exo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.selvario.kou.exo.SetRingtoneService.RINGTONE_TYPE", soundType);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * First step when WRITE_SETTINGS is missing: stores the request, asks for confirmation, then
     * opens the system screen for this package with request code 50, which onActivityResult
     * handles.
     */
    private void requestWriteSettingsPermission(int requestCode, final int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.selvario.kou.exo"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        });
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers pass only the three types used here.
     */
    private String getSoundTypeName(int ringtoneType) {
        int descriptionId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                descriptionId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                descriptionId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                descriptionId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(descriptionId);
    }

    private static String getEventName() {
        return EVENT_NAME.toLowerCase() + "_event";
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored mode; the playlist, service and OFF fallbacks apply only when getPrefs
     * gives null, since loadRepeatMode otherwise returns at least the OFF default. getShuffleMode
     * follows the same pattern with SEQUENTIAL.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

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

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // A stored name must match a RepeatMode constant, as valueOf throws for any other
            // string; setRepeatMode writes only enum names.
            repeatMode =
                    Playlist.RepeatMode.valueOf(preferences.getString(STATE_REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(preferences.getString(STATE_PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the index saved by saveScrollPosition, or to the top when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(STATE_LISTINDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state and current index, in the activity's own preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstView = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = firstView != -1 ? firstView : 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(STATE_LISTINDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(STATE_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
     * The manager's current playlist is first set to a template carrying the key, source, modes
     * and activity name; the result arrives as PLAYLIST_EXPANDED, and the spinner starts at once.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.selvario.kou.exo.Audio623715.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio623715_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio623715/playlist_1071550_841869_623715";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio623715_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio623715_track_files);
        expandIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio623715_track_titles);
        expandIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio623715_track_descriptions);
        expandIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio623715_track_types);
        expandIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", "Audio623715_playlist.json");
        expandIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        expandRefreshAction();
    }

    /**
     * Shows the current playlist: the adapter is created once and later only receives the new
     * playlist. Then the scroll is restored, a cache sync starts and, if both playlist and service
     * exist, autoplay is tried.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio623715));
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
                boolean isNewPlaylist =
                        !playlist.isSameAs(audioService.getPlaylist());
                // The intent's track plays only when the service is stopped, or paused on another
                // playlist, so a paused track of this list is not restarted; the request is
                // dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && isNewPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isNewPlaylist =
                        !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isNewPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * True when the service is connected and plays the same playlist as this screen; most UI
     * updates depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stops the blinking and leaves the elapsed time visible.
     */
    private void showStatusText() {
        if (progressBlinker != null) {
            if (currentTimeView != null) {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Shows the refresh spinner in the menu item; when the menu does not exist yet,
     * progressWhenReady defers it to onCreateOptionsMenu.
     */
    private void expandRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call. Without a service, or while another playlist
     * plays, everything resets to zero with the no-track title. Otherwise the bar's maximum is the
     * duration, position and times come from the service, the title is replaced only if none is
     * shown, and progressUpdater starts one second later when playing.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showStatusText();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                boolean hasTrack = audioService.hasTrack();

                if (hasTrack) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    String currentTime = "0:00";

                    if (position != -1) {
                        currentTime = TimeFormatter.format(position);
                        seekBar.setProgress(position);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(currentTime);

                    int duration = audioService.getDuration();
                    String totalTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(totalTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; setProgress calls from
                        // code arrive with fromUser false and are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while this screen's playlist is
     * playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrent = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each tick shows or hides the elapsed time in turn, started while paused; showStatusText
     * stops it and makes the time visible again.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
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
     * Sets the playlist as the manager's current one before the SAVE intent, so the manager saves
     * this object to the playlist file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.selvario.kou.exo.Audio623715.PlaylistManager.action.SAVE",
                null, this, Audio623715_PlaylistManager.class);
        saveIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", "Audio623715_playlist.json");

        Audio623715_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    private void showToast(String message) {
        if (message == null || message.length() == 0) {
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
     * swatch -1 takes the contrast colour of the toolbar theme as normalColor; any other value is
     * used directly. tintColor starts equal to normalColor and is adjusted from the theme swatch
     * when a toolbar theme exists. Transport buttons and times use normalColor, the shuffle and
     * repeat indicators tintColor.
     */
    private void applyTheme(int swatch) {
        if (swatch == -1) {
            int theme = ThemeUtils.getToolbarThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int textColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeSwatch(this, theme));

                normalColor = textColor;
            }
        } else {
            normalColor = swatch;
        }

        tintColor = normalColor;
        int theme = ThemeUtils.getToolbarThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int tint =
                    ThemeUtils.getTintColor(ThemeUtils.getThemeSwatch(this, theme), normalColor);

            tintColor = tint;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    /**
     * Moves the cursor, takes the track from the adapter and, if the service is known, hands it
     * the playlist and starts the play action at that position. If the service is not bound yet it
     * is bound with the same intent, so the UI updates when it connects; otherwise the seek bar is
     * refreshed now.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selvario.kou.exo.extra.TRACK_INDEX", position);
            startService(intent);

            // The title view is looked up again on next use.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already holds a list that differs from ours but is the same playlist as
        // the new one, its current index is carried over; if that index is -1 or names another
        // item than the service's current one, the item is looked up in the new list, first by
        // item and then by url. The service's playback state is copied across before the new list
        // is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.sync();

                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentIndex = currentPlaylist.getCurrentIndex();

                    if (currentIndex == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            if ((currentIndex = newPlaylist.indexOf(serviceItem)) == -1) {
                                currentIndex = newPlaylist.indexOfUrl(serviceItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * On connect: store the service, refresh the UI, blink if paused on this list, then reconcile
     * playlists. An empty service gets ours; a service on the same playlist lends its own object
     * to this screen and the adapter so both share one cursor. A pending autoplay runs last, then
     * the icons show the stored modes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            updateSeekBarState();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);

                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, calls selectFile and mergeAndDelete with the two file names, then starts a sync;
     * the sync also needs the playlist, so whichever of this and refreshList comes last runs it
     * with both.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio623715_cache.dat");
            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    // Starts reconciling the cache with the playlist once the screen has both
    private void startCacheSync() {
        // A running task is cancelled first, so only the newest sync can redraw the list.
        if (cacheService != null && playlist != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Drops every broadcast unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.selvario.kou.exo.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.selvario.kou.exo.extra.STATE");

                intent.getIntExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlaybackState name, as valueOf throws otherwise.
                // Preparing resets time and progress and shows pause; Stopped resets and blanks
                // the title unless it reads no track; Playing refreshes everything; Paused shows
                // play and blinks the time. The list is redrawn after each.
                switch (AudioService.PlaybackState.valueOf(playerState)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        showStatusText();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showStatusText();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        showStatusText();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selvario.kou.exo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.selvario.kou.exo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.selvario.kou.exo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track string; non-empty text is blanked while stopped
                // if a real title is already shown.
                String text = intent.getStringExtra("com.selvario.kou.exo.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.selvario.kou.exo.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.selvario.kou.exo.broadcast.ERROR".equals(action)) {
                // An error replaces the title with its message.
                String text = intent.getStringExtra("com.selvario.kou.exo.extra.ERROR_MESSAGE");

                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selvario.kou.exo.Audio623715.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service is on our old playlist is worked out before playlist is
                // replaced, since the test compares against it. The loaded list takes the stored
                // modes, is synced to the service, shown and saved; a service that had this list
                // or none is given the new object.
                boolean isCurrentPlaylist =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio623715_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBarState();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.selvario.kou.exo.Audio623715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is expanded from resources instead.
                expandPlaylist();
            } else if ("com.selvario.kou.exo.Audio623715.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as LOADED but without saving, since expandPlaylist asked the manager to
                // save after expanding; the spinner is collapsed either way.
                boolean isCurrentPlaylist =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio623715_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                collapseRefreshAction();
            } else if ("com.selvario.kou.exo.Audio623715.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.selvario.kou.exo.Audio623715.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.selvario.kou.exo.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING has an
                    // effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            collapseRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selvario.kou.exo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.selvario.kou.exo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles cache entries with files on disk and with what the service plays. doInBackground
     * returns Boolean true when any entry changed, and onPostExecute then redraws the list unless
     * the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio623715 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean refreshList = false;
            {
                if (playlist != null && activity.cacheService != null) {
                    boolean cacheEnabled = CacheSettings.isCacheEnabled();
                    boolean autoDownload = CacheSettings.isDownloadAllowed();
                    AudioService service = activity.audioService;

                    if (service != null) {
                        // When the service plays another list the current track is
                        // AudioItem.empty(), and the status branch below also requires
                        // isCurrentPlaylist.
                        boolean isCurrentPlaylist =
                                playlist.isSameAs(service.getPlaylist());
                        AudioItem currentTrack =
                                isCurrentPlaylist ? service.getCurrentItem() : AudioItem.empty();

                        // The loop checks isCancelled so a newer sync or onStop can end it early.
                        for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
                            AudioItem track = playlist.getItem(i);
                            if (track != null) {
                                String url = track.url;
                                boolean trackIsCurrent = track.matches(currentTrack);

                                if (activity.cacheService.hasItem(url)) {
                                    CacheItem item = activity.cacheService.getCacheItem(url);

                                    // A downloaded entry whose file is missing, or any downloaded
                                    // entry while caching is disabled, loses its downloaded flag.
                                    if (item.downloaded) {
                                        boolean exists =
                                                cacheEnabled && activity.cacheService != null &&
                                                        item.fileName != null && item.fileName.length() > 0 &&
                                                        new File(activity.cacheService.getItemPath(item.fileName)).exists();

                                        if (!exists) {
                                            activity.cacheService.setItemDownloaded(url, false);
                                            refreshList = true;
                                        }
                                    } else {
                                        // An entry in state DOWNLOADED without the flag gets the
                                        // flag when its file exists and is reset to NONE
                                        // otherwise.
                                        if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                            boolean exists =
                                                    cacheEnabled && activity.cacheService != null &&
                                                            item.fileName != null && item.fileName.length() > 0 &&
                                                            new File(activity.cacheService.getItemPath(item.fileName)).exists();

                                            if (exists) {
                                                activity.cacheService.setItemDownloaded(url, true);
                                            } else {
                                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                            }
                                            refreshList = true;
                                        }
                                    }

                                    CacheItem.CacheState state = item.state;

                                    // With auto-download allowed, a queued downloadable non-live
                                    // track starts downloading; a PLAYING or STREAMING entry that
                                    // is not the service's current track becomes STOPPED.
                                    if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                        if (track.isDownloadable() && !track.source.isLive()) {
                                            activity.cacheService.downloadFile(track.url);
                                        }
                                    } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!isCurrentPlaylist || !trackIsCurrent) {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                            refreshList = true;
                                        }
                                    }
                                }

                                // The current track's entry mirrors the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused.
                                if (isCurrentPlaylist && trackIsCurrent) {
                                    if (service.isPlaying()) {
                                        if (service.isStreaming()) {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                            refreshList = true;
                                        } else {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                            refreshList = true;
                                        }
                                    } else if (service.isPaused()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                        refreshList = true;
                                    }
                                }

                            }
                        }
                    } else {
                        // Without a service only the file checks run.
                        for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
                            AudioItem track = playlist.getItem(i);
                            if (track != null) {
                                String url = track.url;

                                if (activity.cacheService.hasItem(url)) {
                                    CacheItem item = activity.cacheService.getCacheItem(url);

                                    if (item.downloaded) {
                                        boolean exists =
                                                cacheEnabled && activity.cacheService != null &&
                                                        item.fileName != null && item.fileName.length() > 0 &&
                                                        new File(activity.cacheService.getItemPath(item.fileName)).exists();

                                        if (!exists) {
                                            activity.cacheService.setItemDownloaded(url, false);
                                            refreshList = true;
                                        }
                                    } else {
                                        if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                            boolean exists =
                                                    cacheEnabled && activity.cacheService != null &&
                                                            item.fileName != null && item.fileName.length() > 0 &&
                                                            new File(activity.cacheService.getItemPath(item.fileName)).exists();

                                            if (exists) {
                                                activity.cacheService.setItemDownloaded(url, true);
                                            } else {
                                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                            }
                                            refreshList = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }

            return refreshList;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object results) {
            Boolean refreshList = (Boolean) results;

            // The redraw is skipped for a cancelled task, leaving it to the newer sync.
            if (!isCancelled() && refreshList) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
