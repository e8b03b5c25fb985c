/*
 * Runs a screen that lists a playlist's audio tracks, with a now-playing bar and a context menu
 * for each track. It binds to AudioService for playback and to AudioCacheService for downloads,
 * and it learns about their changes through local broadcasts registered in onStart and removed in
 * onStop. The playlist is built from resource arrays or is loaded, expanded and saved by
 * Audio624015_PlaylistManager. A finished load or expansion arrives as a broadcast and replaces
 * the shared playlist field, which the list adapter, the bound player and a background cache-sync
 * task all read. Context actions can set a track as a ringtone, notification or alarm sound
 * through SetRingtoneService, share it, cache it, or show its metadata in a dialog.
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

public class Audio624015 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Shared by every instance of this screen. Only isParentReachable reads it, passing the key
     * "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means the name resource has not been resolved yet. onCreate fills it from AppInfo, and
     * the share actions use it for the fallback text when there is nothing to say about a track.
     */
    int appNameResId = -1;

    private static boolean startupFlag = true;

    /**
     * Starts as STREAM and is replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Holds a ringtone request while it waits for the write-settings screen or the storage
     * permission dialog. 1 is ringtone, 2 is notification sound, 3 is alarm sound, and -1 means
     * nothing is pending. The same value is also used as the permission request code, so
     * onRequestPermissionsResult can map its result back to a ringtone type.
     */
    private int pendingRingtoneType = -1;
    /**
     * Track index that goes with pendingRingtoneType. It is reset to -1 together with the type
     * whenever a request finishes, is refused or is cancelled.
     */
    private int pendingItemPosition = -1;
    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the
     * visible toast instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Foreground color for the player controls. It keeps this initial value until
     * applyToolbarColors finds a toolbar theme or receives a swatch color.
     */
    private int activeColor = -536870913;
    /**
     * Color for the shuffle and repeat indicators when their mode is off. applyToolbarColors
     * derives it from activeColor.
     */
    private int inactiveColor = -536870913;
    /**
     * Set only in onServiceConnected. playTrackAt reads it to choose between refreshing the UI and
     * binding.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any connection exists, so onStart and
     * playTrackAt do not bind twice. onStop unbinds whenever this flag or serviceBound is set, and
     * then clears both.
     */
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    /**
     * These feature switches are all true here. They gate the context menu entries and the toolbar
     * share button, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;
    /**
     * Last vibrant swatch color from onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Visibility that the blinker gives the current-time text on its next tick. The tick flips it
     * after use.
     */
    private boolean blinkVisible = false;

    /**
     * Bound cache service, or null before the connection arrives. When it is null, download and
     * delete actions go through startService intents instead.
     */
    private AudioCacheService cacheService;
    /**
     * Same bind bookkeeping as serviceBound and serviceBindRequested, but for the cache service
     * connection.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;

    /**
     * The three receivers are non-null only between registration in onStart and unregistration in
     * onStop. The null checks there keep each one from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcaster;

    /**
     * Looked up again on each refreshPlaybackUi and cleared in onStop. Position broadcasts and the
     * progress updater only touch it while it is set.
     */
    private SeekBar seekBar;
    /**
     * Cached lookups for the now-playing bar. They are resolved lazily, and trackTitleView is set
     * back to null in onStop and playTrackAt so the next call fetches it again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance, and playlist-manager broadcasts replace it with a loaded list, so any code holding
     * the old reference can go stale.
     */
    private Playlist playlist;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is used
     * once, by refreshList or by onServiceConnected, and then reset to -1.
     */
    private int autoPlayTrackValue = -1;
    /**
     * Requests playback of track 0 when there is no autoplay index. onCreate sets it false, and
     * the consumers clear it after acting.
     */
    private boolean startPlaybackPending;
    /**
     * True when the playlist is managed by Audio624015_PlaylistManager (loaded, expanded and
     * saved) rather than built from resources at each start. onRestart, onStop and the save-state
     * code depend on it.
     */
    private boolean playlistExpandable;

    /**
     * The refresh menu item. It is non-null only after onCreateOptionsMenu has kept it, and the
     * refresh animation expands and collapses it as an action view.
     */
    private MenuItem refreshItem;
    private int displayRotationValue = -1;
    /**
     * Remembers a refresh animation requested before the menu existed. onCreateOptionsMenu starts
     * the animation when it finds this set, and the value also survives recreation through the
     * saved state.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onCreate restores it from the saved state.
     */
    boolean showingTrackInfo;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view. It is saved across recreation and applied after
     * layout in onPrepareDialog; new lookups reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * Item whose info lookup is in progress. Lookup listeners compare it by identity with the item
     * they started for, so a result arriving after a cancel, a new request or onDestroy (which
     * null this field) is dropped.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata lookup, kept so that cancelling the progress dialog or destroying the
     * screen can cancel it.
     */
    MetadataLoadTask trackInfoTask;
    private AudioCacheApi pendingCacheTask;
    /**
     * URL of the last live stream whose lookup returned nothing. The progress dialog skips a new
     * network lookup for that URL. The field is volatile, and it is saved under "LastBad7Html" and
     * read back under the same key.
     */
    volatile String lastBadHtml;

    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Last text given to setTrackTitle. It is saved across recreation, and it is compared with the
     * no_track string to tell a real title from the placeholder.
     */
    private String statusText;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Passes this screen and the key "material" to the shared ParentChecker.
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the activity classes that can act as this screen's parent, read from a string
        // array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio624015_activity_title); }

    private static String getAnalyticsEventName() {
        // Lower-cases "Audio" and appends "_event", giving "audio_event".
        return ("Audio").toLowerCase() + "_event";
    }

    // Set track title in now playing bar and store locally
    private void setTrackTitle(String title) {
        // The text is stored even when the view cannot be found yet, so it can still be saved in
        // onSaveInstanceState and compared by refreshPlaybackUi and the broadcast handlers.
        statusText = title;
        // The view is looked up again after it has been set back to null in onStop or playTrackAt.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Set current time text in now playing bar
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Set total time text in now playing bar
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    @Override
    public void onTrackClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1) from a row that is no longer
        // bound, is ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {

        // Without a playlist or with an out-of-range index, no header and no entries are added, so
        // the menu stays empty.
        if ((playlist == null) || !(playlist.isValidIndex(position))) {
            return;
        }

        // Group ids are Menu.NONE plus an offset, and Menu.NONE is 0, so the groups are 1 to 4 and
        // 6. onContextItemSelected switches on these groups. Each entry's item id is the track
        // position, so the handler knows which track was chosen.
        AudioItem trackItem = playlist.getItem(position);

        // A track that exists gets its title as the header and the track info entry. A null item
        // gets a generic header and only the action entries.
        if (trackItem != null) {
            String trackTitle = trackItem.title;
            menu.setHeaderTitle(trackTitle);
            menu.add(Menu.NONE + 6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs the feature switch and telephony. Notification and alarm
        // entries need only their switches.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(Menu.NONE + 1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(Menu.NONE + 2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(Menu.NONE + 3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(Menu.NONE + 4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position set in onCreateTrackContextMenu. An id of -1
        // belongs to items that did not come from that menu, so they go to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        // Groups 1 to 3 are the ringtone, notification and alarm actions. Each one checks its
        // switch, then the system write-settings grant. Without the grant, promptWriteSettings
        // stores the type and position and sends the user to the system screen first.
        switch (item.getGroupId()) {
            case Menu.NONE + 1:
                if (!ringtoneMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtone(1, position);
                }
                else {
                    promptWriteSettings(1, position);
                }
                break;
            case Menu.NONE + 2:
                if (!notificationMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtone(2, position);
                }
                else {
                    promptWriteSettings(2, position);
                }
                break;
            case Menu.NONE + 3:
                if (!alarmMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtone(3, position);
                }
                else {
                    promptWriteSettings(3, position);
                }
                break;
            case Menu.NONE + 4:
                if (!shareMenuEnabled) {
                    break;
                }
                // The share text comes from buildNowPlayingText. If that text is empty, the app
                // name is used in the "listening to" message instead.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        String text = buildNowPlayingText(trackItem);

                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;

            case Menu.NONE + 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // Only stores the item and shows progress dialog 3. The lookup itself
                        // starts in onPrepareDialog for that dialog, which reads pendingTrackItem.
                        pendingTrackItem = trackItem;
                        showDialog(3);      // displays progress
                    }
                }
                return true;

            // Group 11 plays a track while caching it. Live sources and items that are not
            // downloadable are skipped.
            case Menu.NONE + 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if ((trackItem == null) || (!trackItem.isDownloadable()) || (trackItem.source.isLive())) {
                        break;
                    }
                    // Unique requestCode for the PendingIntent that starts playback after the download
                    int requestCode = IdGenerator.next();
                    Playlist loadedPlaylist = playlist;
                    String title = trackItem.title;

                    // Create PendingIntent to start playback in AudioService
                    Intent playAudioIntent = new Intent("com.selvario.kou.exo.audio.action.PLAY", null, this, AudioService.class);
                    playAudioIntent.putExtra("com.selvario.kou.exo.extra.TRACK_INDEX", position);
                    playAudioIntent.putExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
                    if (loadedPlaylist != null) {
                        // The play intent carries everything the service needs to act on its own
                        // later: the track index, player type 0, the playlist id, the manager key
                        // prefix and an optional title.
                        playAudioIntent.putExtra("com.selvario.kou.exo.extra.PLAYLIST_ID", loadedPlaylist.id);
                    }
                    playAudioIntent.putExtra("com.selvario.kou.exo.extra.PLAYLIST_MANAGER_PREFIX", Audio624015_PlaylistManager.getKeyPrefix());

                    if ((title != null) && (!title.isEmpty())) {
                        playAudioIntent.putExtra("com.selvario.kou.exo.extra.TITLE", title);
                    }

                    // Package our playlist so it can be reloaded for the AudioService
                    Intent loadPlaylistIntent = Audio624015_PlaylistManager.createLoadIntent(this, "Audio624015_playlist.json");
                    PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                    playAudioIntent.putExtra("com.selvario.kou.exo.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playAudioIntent, 0);

                    // Without a PendingIntent the download is not started, and the user sees an
                    // error toast instead.
                    if (playPendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }

                    // Call AudioCacheService to play and eventually host the file locally
                    if (cacheService != null) {
                        cacheService.startDownload(trackItem.url, false, true, playPendingIntent);
                    }
                    else {
                        intent = new Intent("com.selvario.kou.exo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.selvario.kou.exo.extra.FROM_URI", trackItem.url);
                        intent.putExtra("com.selvario.kou.exo.extra.AUTOPLAY", true);
                        intent.putExtra("com.selvario.kou.exo.extra.AUTOPLAY_INTENT", playPendingIntent);
                        startService(intent);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            // Group 12 downloads only. It skips the same live and not-downloadable items as group
            // 11 and sends AUTOPLAY false when the service is not bound.
            case Menu.NONE + 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if ((trackItem == null) || (!trackItem.isDownloadable()) || (trackItem.source.isLive())) {
                        break;
                    }

                    // Call AudioCacheService to download and eventually host the file locally
                    if (cacheService != null) {
                        cacheService.downloadFile(trackItem.url);
                    }
                    else {
                        intent = new Intent("com.selvario.kou.exo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.selvario.kou.exo.extra.FROM_URI", trackItem.url);
                        intent.putExtra("com.selvario.kou.exo.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;

            case Menu.NONE + 13:
                if (playlist == null) {
                    break;
                }

                // Cancelling needs the bound service. While it is unbound, this group does
                // nothing.
                if (cacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.url);
                    }
                }
                break;

            // Groups 14 and 15 both just play the chosen track.
            case Menu.NONE + 14:
            case Menu.NONE + 15:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case Menu.NONE + 16:
                // Pause (16) and stop (17) act only when the service holds this playlist and the
                // chosen position is its current track. Any other row is ignored.
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrent = false;
                    isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrent) {
                        isCurrent = playlist.isCurrentTrack(position);
                    }

                    // We're trying to pause an item that is not being played
                    if (!isCurrent) {
                        break;
                    }

                    // Cancel any pending auto-play operations
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    // Pause the item currently being played
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case Menu.NONE + 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrent = false;
                    isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrent) {
                        isCurrent = playlist.isCurrentTrack(position);
                    }

                    // We're trying to stop an item that is not being played
                    if (!isCurrent) {
                        break;
                    }

                    // Cancel any pending auto-play operations
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    // Stop the item currently being played
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Group 18 resets a track. If it is the one playing, it seeks to 0 and zeroes its
            // cached size. For any other track, only the cached size is zeroed, and only when the
            // cache service is bound.
            case Menu.NONE + 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrent = false;
                    isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrent) {
                        isCurrent = playlist.isCurrentTrack(position);
                    }
                    boolean changed = false;

                    if (isCurrent) {
                        // Cancel any pending auto-play operations
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);      // reset playback back to beginning

                        // clear the cache size for this item
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(position), 0);
                        }

                        changed = true;
                    }
                    else {
                        // clear the cache size for an item not currently being played
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(position), 0);
                            changed = true;
                        }
                    }
                    // The adapter is notified only if something changed, so the rows redraw their
                    // cache and playing state.
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Group 19 deletes the cached file, either directly on the bound service or through a
            // DELETE intent.
            case Menu.NONE + 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(trackItem.url);
                        }
                        else {
                            intent = new Intent("com.selvario.kou.exo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selvario.kou.exo.extra.FROM_URI", trackItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, including those whose guards skipped the action.
        return true;
    }

    // Plays track at specific position in list
    private void playTrackAt(int position) {
        // The current index is set first so the list highlights the row even when playback cannot
        // start. The item is then read through the adapter, so it comes from the adapter's list.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = (AudioItem)adapter.getItem(position);
        }
        // Playback needs both an item and a bound service. The service receives this playlist,
        // auto-play is cancelled, and the play action is sent with the track index.
        if ((trackItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.selvario.kou.exo.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // If the service is bound, the bar refreshes now. Otherwise the play intent is also
            // used to bind, and onServiceConnected refreshes the bar when the connection arrives.
            if (serviceBound) {
                refreshPlaybackUi();
            } else {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void refreshList() {

        if (trackList == null) {
            return;
        }

        // The adapter is created on the first call and reused afterwards with the new playlist, so
        // the list keeps its layout manager and scroll state.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio624015));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restoring the scroll and restarting the cache sync run on every refresh, because each
        // new playlist needs its rows' cache states reconciled again.
        restoreListPosition();
        startCacheSync();

        // A pending autoplay is consumed once: the index or the start flag is reset whether or not
        // playback began. Playback starts only when the service is stopped, or is paused on a
        // different playlist.
        if ((playlist != null) && (audioService != null)) {
            // Example: autoPlayTrackValue 2 with a stopped service plays track 2 and resets the
            // value to -1. If the service is already playing, nothing starts, but the value is
            // still reset.
            if (autoPlayTrackValue >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused()) && !isCurrent)) {
                    playTrackAt(autoPlayTrackValue);
                }
                autoPlayTrackValue = -1;
                startPlaybackPending = false;
            } else if (startPlaybackPending) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused()) && !isCurrent)) {
                    playTrackAt(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    private void startRefreshAnimation() {
        // If the menu has not been created yet, the request is stored so onCreateOptionsMenu can
        // start the animation later.
        progressPending = (refreshItem == null);
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }


    // Restores list position from preferences if possible
    private void restoreListPosition() {
        // getPreferences is private to this activity class. A missing "listIndex" scrolls to the
        // top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(index);
            }
        }
    }

    // Saves current list position into preferences
    private void saveListPosition() {
        if (listLayoutManager != null) {
            // If no row is fully visible, NO_POSITION is stored as 0 instead.
            int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The playback state name and current index are saved next to the scroll
                    // position. commit writes synchronously before onPause returns.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // From API 23 the app needs the user's write-settings grant. Below that level the check
        // always passes.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons report to okListener, which tells them apart by the which argument.
        // cancelListener handles dismissal by back press or an outside touch.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void promptWriteSettings(final int type, final int position) {
        // The pending type and position are stored before the dialog opens, so onActivityResult
        // can continue the request after the system screen returns.
        pendingRingtoneType = type;
        pendingItemPosition = position;
        String messageText = getString(R.string.write_settings_permission_request);
        showConfirmDialog(messageText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the system write-settings screen for this package with request
                        // code 50, which onActivityResult handles.
                        intent.setData(Uri.parse("package:com.selvario.kou.exo"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemPosition = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50:
                // The grant is checked again rather than trusting resultCode. If it is granted and
                // a request is still pending, that request continues. If it is refused, the
                // pending request is cleared.
                if (canWriteSettings()) {
                    if ((pendingRingtoneType != -1) && (pendingItemPosition != -1)) {
                        requestRingtone(pendingRingtoneType, pendingItemPosition);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingItemPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestRingtone(final int type, final int position) {
        // Stored before the permission check, because the permission result arrives later and must
        // know which track and type to use.
        pendingRingtoneType = type;
        pendingItemPosition = position;
        // Check permissions
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; the permission is requested once it is confirmed
                String messageText = getString(R.string.file_save_permission_request);
                showConfirmDialog(messageText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending ringtone type, so the
                                        // result can be matched to 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio624015.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemPosition = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // With storage permission already granted, the type maps directly to a RingtoneManager
            // type and the pending request is cleared at once.
            switch(type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemPosition = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
            case 1: {
                // An empty grantResults array, from an interrupted request, counts as a refusal.
                // Each case sets the track stored in pendingItemPosition.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, including codes passed on to the base
        // class.
        pendingRingtoneType = -1;
        pendingItemPosition = -1;
    }

    private void setRingtone(int position, int type) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and telephony for the ringtone type. Each failure shows its own toast, and only when all
        // pass does SetRingtoneService receive the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            AudioItem trackItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    trackItem = playlist.getItem(position);
                }

                if (trackItem != null) {
                    // Does the track support setting as ringtone?
                    if (trackItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selvario.kou.exo.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.selvario.kou.exo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selvario.kou.exo.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers on it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio624015_activity_title);

        // Inflate media controls now, since these are included only when used
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control button reports to this activity, and onClick dispatches on the view id.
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

        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Fixed size lets the RecyclerView skip re-measuring itself when only the adapter contents
        // change.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // A saved pendingTrackItem means a lookup was running before recreation, so
            // gettingTrackInfo is forced true even if the dialog was not showing.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown right away, so the bar does not flash the placeholder until
            // the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        // Is an item requested for auto playback?
        Intent intent = getIntent();
        if (intent != null) {
            // -1 by default, meaning no autoplay was requested.
            autoPlayTrackValue = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        // If the manager is already loading or expanding, no new request is made here. The result
        // arrives later through PlaylistManagerReceiver.
        if (!Audio624015_PlaylistManager.isLoadingOrExpanding(this)) {
            // If this playlist has downloadable/savable elements, allow the user to update it
            // remotely
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio624015_track_types, R.array.Audio624015_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload the playlist, refreshing it online when it is older than a day
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || gettingTrackInfo) {
                    // No online refresh while track info is shown or being fetched
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                // A playlist that is not expandable is built on the spot from the four resource
                // arrays, tagged AUTOMATIC, with the saved shuffle and repeat modes and this class
                // name, and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio624015/playlist_1071550_841869_624015";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio624015_track_files,
                        R.array.Audio624015_track_titles,
                        R.array.Audio624015_track_descriptions,
                        R.array.Audio624015_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            // Add initial playlist if we've never started this activity before
            if (savedInstanceState == null) {
                // On a first start while the manager is busy, the flags are still computed from
                // the resources, so the refresh action appears.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio624015_track_types, R.array.Audio624015_track_files);
            }

            if (Audio624015_PlaylistManager.isExpanding(this)) {
                // Show progress for playlist expansion, even if we been resumed
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get initial rotation setting of the device
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }
        // -1 asks applyToolbarColors to derive the foreground color from the toolbar theme.
        applyToolbarColors(-1);
    }

    private void applyToolbarColors(int swatchColor) {
        // Change color scheme for controls based on toolbar and/or theme colors
        if (swatchColor == -1) {
            // With swatchColor -1, the contrast color of the toolbar theme swatch is used. If no
            // toolbar theme attribute is set (0), activeColor keeps its previous value.
            int toolbarTheme = ThemeUtils.getToolbarThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeSwatch(this, toolbarTheme));
            }
        }
        else {
            activeColor = swatchColor;
        }

        // Select shuffle and repeat colors based on our foreground color (active).
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getToolbarThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getTintColor(ThemeUtils.getThemeSwatch(this, toolbarTheme), activeColor);
        }

        // Play, pause, prev, next and the time and title texts use activeColor. Shuffle and repeat
        // start with inactiveColor, and the icon updaters repaint them later according to their
        // mode.
        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        btn = (ImageView)findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Saving the pending item lets onCreate detect that a lookup was interrupted by
        // recreation.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing. Otherwise it is not stored,
        // and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These keys match the reads in onCreate, so any rename has to change both places.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {

        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();
        // Saved on every pause, so restoreListPosition can put the list back where the user left
        // it.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only managed playlists are refreshed on restart. Status EXPANDED triggers a new
        // expansion, and SAVED triggers a load with the one-day maximum age.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio624015_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    public void onDestroy() {

        // Cancelling the task and clearing pendingTrackItem make any late listener callback fail
        // its identity check.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is reread on every start.
        PlayerType pt = PodcastPreferences.getPlayerType(this);
        if (playerType != pt) {
            playerType = pt;
        }

        // Bind to Audio Service if not already bound or bind requested
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.selvario.kou.exo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.selvario.kou.exo.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up broadcast receiver for Audio Service state changes
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvario.kou.exo.broadcast.STATE_CHANGED");
            filter.addAction("com.selvario.kou.exo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selvario.kou.exo.broadcast.POSITION_CHANGED");
            filter.addAction("com.selvario.kou.exo.broadcast.TRACK_CHANGED");
            filter.addAction("com.selvario.kou.exo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcaster.registerReceiver(audioReceiver, filter);
            }
        }

        // Set up broadcast receiver for set ringtone operations
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvario.kou.exo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selvario.kou.exo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcaster.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Set up broadcast receiver for Playlist Manager operations, such as loads and saves
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvario.kou.exo.Audio624015.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selvario.kou.exo.Audio624015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selvario.kou.exo.Audio624015.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selvario.kou.exo.Audio624015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selvario.kou.exo.Audio624015.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcaster.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs even before a service connection exists. With a null service it shows the idle
        // state.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The current list is saved unless the manager is already saving or expanding.
        if ((playlistExpandable) && !Audio624015_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache sync task holds a reference to this activity, so it is cancelled before the
        // services go away.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from Audio Service
        if (serviceBound || serviceBindRequested) {
            // Unbinding also covers a bind that was requested but not yet connected.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }

        // Stop listening for state changes to Audio Service
        if (audioReceiver != null) {
            localBroadcaster.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Stop listening for ringtone requests
        if (ringtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Disconnect from Playlist Manager
        if (playlistReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes the next start look them up again. onStop also stops the
        // blinker and the refresh animation.
        trackTitleView = null;
        seekBar = null;
        if (blinker != null) {
            blinker.stop();
        }

        stopRefreshAnimation();
    }

    // Asks the playlist manager to expand the playlist from its resources
    private void expandPlaylist() {
        Intent intent = new Intent("com.selvario.kou.exo.Audio624015.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio624015_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio624015/playlist_1071550_841869_624015";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // The seed playlist is put in the manager's static slot before the service starts. The
        // resource ids and SAVE_AFTER_EXPANDING ask the manager to build and save the list, and it
        // reports back with a PLAYLIST_EXPANDED broadcast.
        Audio624015_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio624015_track_files);
        intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio624015_track_titles);
        intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio624015_track_descriptions);
        intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio624015_track_types);
        intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", "Audio624015_playlist.json");
        intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void loadPlaylist(long maxAgeIfOnline) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which the
        // receiver turns into an expansion.
        Intent intent = new Intent("com.selvario.kou.exo.Audio624015.PlaylistManager.action.LOAD", null, this, Audio624015_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", "Audio624015_playlist.json");
        intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeIfOnline);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.selvario.kou.exo.Audio624015.PlaylistManager.action.SAVE", null, this, Audio624015_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", "Audio624015_playlist.json");
        // The list is handed over through the manager's static slot before startService, so the
        // service finds it when it handles the SAVE action.
        Audio624015_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareButtonEnabled) {
            // Hook up share button in action bar
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for managed playlists. A refresh requested before the menu
        // existed starts here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shuffle submenu shows "off" for SEQUENTIAL and "on" for any other mode.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu sub = menuItem.getSubMenu();
            if (sub != null) {
                int id = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                menuItem = sub.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu sub = menuItem.getSubMenu();
            if (sub != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();

                // Checks the submenu entry that matches the current repeat mode. If no case
                // matches, it stays on "off".
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                menuItem = sub.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }

        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows a "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list.
                saveListPosition();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                itemHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle cases leave itemHandled false, so the result comes from the base
                // class.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries apply only when a playlist exists. Without one, the item is
                // left to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            case R.id.share:
                // Example: the service plays "Song" from a remote URL, so the text is the
                // "listening to" message for "Song", then a space, then the URL. The placeholder
                // no_track title is skipped, so only the URL is used.
                String text = "";

                // Try to produce text for specific item currently being played
                if ((audioService != null) && audioService.hasTrack()) {
                    // If item currently being played has a title, and it's valid,
                    // use it first.
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) &&
                        (!title.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem playItem = audioService.getCurrentItem();
                    if (playItem != null) {
                        if (playItem.isRemote()) {
                            // Append track URL after initial text
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += playItem.url;
                        }
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // If no information could be produced about currently playing item, or
                // if nothing was playing at the time, use app name in message
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                // Launch action to share detail information about currently playing item
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(sharingIntent);
                itemHandled = true;
                break;
        }
        return itemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        Intent intent = null;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service and starts at the current index, or at 0
                // when there is no playlist. The local intent is nulled so the final startService
                // does not send it again.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.selvario.kou.exo.extra.TRACK_INDEX", index);
                intent.putExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
                startService(intent);
                intent = null;

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, prev and next go to the service. Otherwise
            // only the local selection moves and the list redraws.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
            // new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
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


        // Only pause, stop, prev and next reach this point with an intent.
        if (intent != null) {
            startService(intent);
        }
    }

    // Sets shuffle mode
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

        // Set shuffle in current playlist, if we can
        if (playlist != null) {
            // The local list reshuffles each time shuffle is turned on. Turning it off only
            // changes the mode.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Audio Service player needs to use same shuffle mode
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                // Only shuffle service list if it's different than what we're displaying
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Save current shuffle mode in preferences
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // If given, display feedback on the change we just made
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    // Indicates current shuffle mode
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            // The icon uses activeColor when shuffle is on and inactiveColor otherwise.
            int shuffleColor = inactiveColor;
            switch (mode) {
                case SHUFFLE:
                    shuffleColor = activeColor;
                    break;
                case SEQUENTIAL:
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = inactiveColor;
                    break;
            }
            btn.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Mode to use when user starts playback or restores a saved playlist
    private Playlist.ShuffleMode getShuffleMode() {

        // Global preference takes precedence over current playlist
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(
                        prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    // Sets repeat mode
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

        // Set mode in audio service
        if (audioService != null) {
            // The service gets the mode first, because it drives playback. The playlist copy is
            // only for display.
            audioService.setRepeatMode(mode);
        }

        // Set mode in current playlist, for immediate display purposes
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Indicate mode in UI
        updateRepeatIcon(mode);

        // Save current repeat mode in preferences
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved under "REPEAT_MODE", which loadSavedRepeatMode reads.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // If given, display feedback on the change we just made
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    // Indicates current repeat mode
    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            // ONE_TRACK uses the repeat-one drawable. OFF and unknown modes use inactiveColor, and
            // the final filter decides the color that is shown.
            int repeatColor = activeColor;
            switch (mode) {
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = activeColor;
                    break;
                case OFF:
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = inactiveColor;
                    iv.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
            iv.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Mode to use when user starts playback or restores a saved playlist
    private Playlist.RepeatMode getRepeatMode() {

        // Global preference takes precedence over current playlist
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                }
                else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        return prefs != null ?
               Playlist.RepeatMode.valueOf(
               prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private SharedPreferences getAppPrefs() {
        // A named preferences file, shared by any code in the app that opens the same name, unlike
        // the per-activity getPreferences file.
        return getSharedPreferences("com.selvario.kou.exo.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service has this playlist loaded, whether it is playing, paused or
        // stopped. It is false if either side is null.
        boolean isCurrent = false;
        if ((audioService != null) && (playlist != null)) {
            isCurrent = playlist.isSameAs(audioService.getPlaylist());
        }
        return isCurrent;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing and holds this playlist.
        // Otherwise play shows. Exactly one of the two is visible whenever both views exist.
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Update UI after state change
    private void refreshPlaybackUi() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        // Without a service, or while the service holds another playlist, the bar is reset to an
        // idle state: seek bar disabled at 0, times 0:00, the placeholder title, and no blinking.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            // The seek bar's maximum is the track duration. A position of -1 from the service
            // shows 0 and 0:00.
            seekBar.setMax(audioService.getDuration());
            // The service's title is applied only when no real title is shown, so a newer
            // broadcast title is not overwritten.
            if ((trackTitleView == null) || (statusText == null) ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getTrackTitle());
            }
            int position = audioService.getPosition();
            String timeText = "0:00";
            if (position != -1) {
                seekBar.setProgress(position);
                timeText = TimeFormatter.format(position);
            }
            else {
                seekBar.setProgress(0);
            }
            setCurrentTimeText(timeText);
            position = audioService.getDuration();
            timeText = "0:00";
            if (position != -1) {
                timeText = TimeFormatter.format(position);
            }
            setTotalTimeText(timeText);
            // While playing, progressUpdater takes over and refreshes the bar once a second.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only on this playlist. Programmatic progress updates
                // still move the bar but do not seek.
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder exposes the service through serviceRef.get(), so audioService is null if
            // the reference returns null.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist())
                {
                    // If paused and user returns to screen, start blinking the "now playing"
                    // track progress
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            if ((playlist != null) && (audioService != null)) {

                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is given this playlist. If it holds the
                // same playlist, this screen adopts the service's instance, so the list shows its
                // order and current index. Any other playlist on the service is left untouched.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Service has no list yet, so hand it ours
                    audioService.setPlaylist(playlist);

                    // Cancel any pending auto-play operations if playlist is new
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {

                    // Take over the service's list so we display its ordering
                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Complete a pending request to autoplay
                if (autoPlayTrackValue >= 0) {
                    playTrackAt(autoPlayTrackValue);
                    autoPlayTrackValue = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            // Activate caching for this activity
            cacheService.selectFile("audio_cache.dat");

            cacheService.mergeAndDelete("Audio624015_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The bound flag and pendingCacheTask are cleared. cacheService itself keeps its
            // reference.
            pendingCacheTask = null;
        }
    };

    // Starts reconciling the cache with the playlist once the screen has both
    private void startCacheSync() {
        // The sync runs only when both the cache service and a playlist are present. It is called
        // from both refreshList and the cache connection, so whichever arrives last starts it.
        if ((cacheService != null) && (playlist != null)) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    // Reconciles cache item states with the playlist, the player and the files on storage
    final class CacheSyncTask extends AsyncTask {

        Audio624015 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean modified = false;

            if ((playlist != null) && (activity.cacheService != null)) {

                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean downloadingEnabled = CacheSettings.isDownloadAllowed();

                if (audioService != null) {
                    // The playing item is matched only when the service holds this playlist.
                    // Otherwise AudioItem.empty() is used for the comparison.
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem current = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int activeIndex = 0; (activeIndex < count) && !isCancelled(); activeIndex++) {
                        AudioItem item = playlist.getItem(activeIndex);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        boolean isPlayingItem = item.matches(current);
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem ci = activity.cacheService.getCacheItem(url);
                            // Example: an entry marked downloaded whose file is gone, or whose
                            // caching is disabled, is marked not downloaded and the row redraws.
                            // An entry in state DOWNLOADED has its flag set when the file exists,
                            // and drops to NONE when it does not.
                            if (ci.downloaded) {
                                // Check if file no longer exists in cache folder
                                boolean downloaded = cachingEnabled && activity.cachedFileExists(ci.fileName);
                                if (!downloaded) {
                                    activity.cacheService.setItemDownloaded(url, false);
                                    modified = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check if file still exists in cache folder
                                boolean downloaded = cachingEnabled && activity.cachedFileExists(ci.fileName);
                                if (downloaded) {
                                    activity.cacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                            CacheItem.CacheState state = ci.state;
                            // QUEUED entries start downloading when downloads are allowed. PLAYING
                            // or STREAMING entries that are not the current item become STOPPED.
                            if (downloadingEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    activity.cacheService.downloadFile(item.url);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING))
                                    && (!isPlaying || !isPlayingItem)) {
                                // Item is no longer playing or streaming
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }

                        // Reflect the player's state for the item being played
                        if (isPlaying && isPlayingItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                modified = true;
                            } else if (audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // No Audio Service. Reconciles cached item status with actual existence of file in storage.
                    int count = playlist.size();
                    for (int activeIndex = 0; (activeIndex < count) && !isCancelled(); activeIndex++) {
                        AudioItem item = playlist.getItem(activeIndex);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem ci = activity.cacheService.getCacheItem(url);
                            if (ci.downloaded) {
                                // Check if file no longer exists in cache folder
                                boolean downloaded = cachingEnabled && activity.cachedFileExists(ci.fileName);
                                if (!downloaded) {
                                    activity.cacheService.setItemDownloaded(url, false);
                                } else {
                                    continue;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check if file still exists in cache folder
                                boolean downloaded = cachingEnabled && activity.cachedFileExists(ci.fileName);
                                if (downloaded) {
                                    activity.cacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            modified = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean)result;
            // The list redraws only when the task was not cancelled, at least one entry changed,
            // and the list still exists.
            if ((!isCancelled()) && modified && (activity.trackList != null)) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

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

    @Override
    protected void onToolbarSwatchReady(int vibrant, int themeColor) {
        // -1 means no vibrant swatch, so the controls keep their background. The theme color is
        // passed on in either case.
        if (vibrant != -1) {
            toolbarColor = vibrant;
            LinearLayout l = (LinearLayout) findViewById(R.id.music_controls);
            if (l != null) {
                l.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(themeColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id)
        {
            // Dialog 2 is the track info dialog. Both OK and cancel clear showingTrackInfo, so a
            // recreation does not reopen it.
            case 2:
                // Track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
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
                        });
                dialog = builder.create();
                break;

            case 3:
                // Progress dialog shown while track info is being fetched
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and clears the pending item.
                // removeDialog makes the next showDialog(3) build a new dialog.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2: {
                // Fields run only while showingTrackInfo is set. Title falls back to a "no title"
                // string, and each other section is hidden when its text is null or empty.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String titleText =
                                ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title);
                        tv.setText(titleText);
                    }
                    // Artist, album, year, stream info and description are shown only when known

                    View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistValue = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistValue != null) {
                            artistValue.setText(trackInfoArtist);
                            artistValue.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistValue != null) {
                            artistValue.setVisibility(View.GONE);
                        }
                    }

                    View albumHead = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumValue = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumValue != null) {
                            albumValue.setText(trackInfoAlbum);
                            albumValue.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumValue != null) {
                            albumValue.setVisibility(View.GONE);
                        }
                    }

                    View yearHead = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearValue = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearValue != null) {
                            yearValue.setText(trackInfoYear);
                            yearValue.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearValue != null) {
                            yearValue.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastValue = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastValue != null) {
                            shoutcastValue.setText(trackInfoShoutcast);
                            shoutcastValue.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastValue != null) {
                            shoutcastValue.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionValue = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHead != null) {
                            descriptionHead.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionValue != null) {
                            descriptionValue.setText(trackInfoDescription);
                            descriptionValue.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the view is laid out
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHead != null) {
                            descriptionHead.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionValue != null) {
                            descriptionValue.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Dialog 3 starts the lookup for pendingTrackItem each time the dialog is prepared.
            case 3: {
                // Look up information for the pending item
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.source.isLive()) {
                        // A live stream whose URL matches the last failed lookup skips the network
                        // and shows the basic info through LoadResult.empty().
                        boolean getTrackInfo = differsFromLastBadHtml(trackItem.url);
                        if (getTrackInfo) {
                            pendingTrackItem = trackItem;
                            MetadataFetchTask loadDetailTask = new MetadataFetchTask(
                                    new MetadataLoadTask.Listener() {
                                        @Override
                                        public void onResult(LoadResult metadata) {
                                            // Consider this result only if it is still pending
                                            if (pendingTrackItem == trackItem) {
                                                removeDialog(3);
                                                if (metadata != null) {
                                                    lastBadHtml = null;
                                                    showTrackInfo(trackItem, metadata);
                                                } else {
                                                    showTrackInfo(trackItem, null);
                                                }
                                            }
                                        }
                                    });
                            trackInfoTask = loadDetailTask;
                            loadDetailTask.execute(new String[]{trackItem.url});
                        } else {
                            // The last lookup for this url failed, so show the basic info only
                            showTrackInfo(trackItem, LoadResult.empty());
                        }
                    }
                    else {
                        pendingTrackItem = trackItem;

                        MetadataLoadTask.Listener listener = new MetadataLoadTask.Listener() {
                            @Override
                            public void onResult(LoadResult metadata) {
                                // Consider this result only if it is still pending
                                if (pendingTrackItem == trackItem) {

                                    // Non-live items fill the dialog fields here, including
                                    // artist, album and year. A null result takes the fallback
                                    // path through showTrackInfo.
                                    if (metadata != null) {
                                        // Produce artist, album, and year for track information dialog
                                        trackInfoArtist = metadata.getArtist();
                                        trackInfoAlbum = metadata.getAlbum();
                                        trackInfoYear = metadata.getYear();
                                        // Non-live items show their own title and description with
                                        // artist, album and year but no stream details, and the
                                        // scroll starts at the top.
                                        trackInfoTitle = trackItem.title;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;

                                        removeDialog(3);

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    } else {
                                        showTrackInfo(trackItem, null);
                                    }
                                }
                            }
                        };

                        if (trackItem.isAsset()) {
                            // Read track info from the asset file
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String assetFilename = trackItem.url;

                                // Example: folder "audio" and url "a.mp3" open the asset
                                // "audio/a.mp3". With a null or empty folder, the url is used as
                                // it is.
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                if ((audioFolder != null) && (!"".equals(audioFolder))) {
                                    assetFilename = audioFolder + "/" + assetFilename;
                                }

                                AssetFileDescriptor assetFd = getAssets().openFd(assetFilename);
                                assetTask.execute(new AssetFileDescriptor[]{assetFd});
                            }
                            catch(IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(trackItem, null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Read track info from the remote file
                            ArtworkLoadTask loadDetailTask = new ArtworkLoadTask(listener);
                            trackInfoTask = loadDetailTask;
                            loadDetailTask.execute(new String[] { trackItem.url });
                        }
                    }
                }
                else {
                    // Nothing to look up, so dismiss the progress dialog
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    // True when the url differs from the last one whose info lookup failed
    private boolean differsFromLastBadHtml(String url) {
        // A null url counts as not different, so no lookup is started for it.
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    // Fills the track info fields from the item and the stream metadata, then shows the track info dialog
    private void showTrackInfo(final AudioItem trackItem, final LoadResult loadResult) {

        // Cleared at once, so a late callback from the task is ignored even before the posted work
        // runs.
        pendingTrackItem = null;
        trackInfoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Close the dialog that was showing fetch progress
                    removeDialog(3);

                    String eol = System.getProperty("line.separator");
                    // LoadResult.empty() is compared by identity. It gives basic info like a null
                    // result but does not mark the URL as failed.
                    if ((loadResult != null) && (loadResult != LoadResult.empty())) {
                        // Example: title "Station" with description "Jazz" becomes "Station", two
                        // line separators, then "Jazz". The stream section lists the status,
                        // current and unique listeners, peak, maximum and bitrate, each on its own
                        // line.
                        trackInfoTitle = loadResult.getDescription().length() > 0 ?
                                trackItem.title + eol + eol + loadResult.getDescription() : trackItem.title;
                        trackInfoShoutcast = getString(loadResult.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + eol +
                            getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + eol +
                            getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + eol +
                            getString(R.string.metadata_max_listeners, loadResult.maxListeners) + eol +
                            getString(R.string.metadata_bitrate, loadResult.bitrate);
                    }
                    else {
                        // We always display something, even without stream metadata
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;

                    // Now display the dialog
                    showingTrackInfo = true;
                    showDialog(2);

                    // A failed lookup marks its url, so it is not fetched again
                    if (loadResult == null) {
                        lastBadHtml = trackItem.url;
                    }
                }
            });
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    private String getRingtoneTypeName(int type) {
        String name = "";
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            default:
                // Types other than the three RingtoneManager constants throw
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        if (stringId > 0) {
            name = getString(stringId);
        }
        return name;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // True when no TelephonyManager is available, or when the device reports any phone type
        // other than NONE.
        return ((tm == null) || (tm != null) && (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so read-only storage is reported as not mounted.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    // True when the cached file with the given name exists on storage
    private boolean cachedFileExists(String filename) {
        // False for a null or empty name, or when no cache service is bound. Otherwise it checks
        // the path the cache service gives for the name.
        return (cacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(cacheService.getItemPath(filename)).exists();
    }

    // Hands the updated playlist to the Audio Service, keeping the track being played where possible
    private void applyUpdatedPlaylist(Playlist loadedPlaylist) {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no list simply receives the loaded one. If the service holds a
            // different playlist, the method returns without touching the service.
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    // Match the item played by the service in the loaded list, by item or by URL
                    int matchedIndex = servicePlaylist.getCurrentIndex();
                    if ((matchedIndex == -1) ||
                        !(AudioItem.isSameTrack(servicePlaylist.getItem(matchedIndex),
                            audioService.getCurrentItem()))) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            matchedIndex = loadedPlaylist.indexOf(current);

                            // If we couldn't match by entire item, match using the URL
                            if (matchedIndex == -1) {
                                matchedIndex = loadedPlaylist.indexOfUrl(current.url);
                            }
                        }
                        else {
                            matchedIndex = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(matchedIndex)) {
                        loadedPlaylist.setCurrentIndex(matchedIndex);
                    }
                }
                // The loaded list takes over the service's playback state, so the rows show the
                // right status.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Send new playlist to audio service
            audioService.setPlaylist(loadedPlaylist);

            // Cancel any pending auto-play operations
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selvario.kou.exo.Audio624015.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new list only when it has no list or plays this one
                boolean isPlayingThisPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // The saved modes are reapplied, so a loaded list keeps the user's shuffle and
                // repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio624015_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyUpdatedPlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // After a load, the list is saved again through the manager.
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // If paused and user returns to screen, start blinking the "now playing"
                    // track progress
                    if ((audioService != null) && Audio624015.this.isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.selvario.kou.exo.Audio624015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Update playlist from remote source
                expandPlaylist();
            }
            else if ("com.selvario.kou.exo.Audio624015.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The service gets the new list only when it has no list or plays this one
                boolean isPlayingThisPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio624015_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyUpdatedPlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops even when the manager's slot held no list.
                stopRefreshAnimation();
            }
            else if ("com.selvario.kou.exo.Audio624015.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.selvario.kou.exo.Audio624015.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.selvario.kou.exo.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf throws if the status name matches no constant. Only
                    // ERROR_EXPANDING has an effect, which is to stop the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf((statusName));
                    switch (status) {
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react to events while the service plays this activity's playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.selvario.kou.exo.broadcast.STATE_CHANGED".equals(action)) {
                // STATE_CHANGED is sent when a player starts, stops, pauses or has
                // an error
                String stateName = intent.getStringExtra("com.selvario.kou.exo.extra.STATE");
                intent.getIntExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Paused shows the play button and starts blinking the time. Playing refreshes
                    // the whole bar. Preparing shows the new title and resets the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Start "now playing" blink animation
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, the title is blanked only when a real title is shown. The
                        // placeholder stays.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so the row markers follow the player.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.selvario.kou.exo.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the playback progress bar
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.selvario.kou.exo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.selvario.kou.exo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.selvario.kou.exo.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                    ((statusText != null) && !statusText.equals(getString(R.string.no_track)))) {
                    // Don't update title if we're stopped with a real title
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.selvario.kou.exo.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.selvario.kou.exo.broadcast.ERROR".equals(action)) {
                // Show service error, if given
                String message = intent.getStringExtra("com.selvario.kou.exo.extra.ERROR_MESSAGE");
                // A service error message replaces the title.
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

    private BlinkController blinker = new BlinkController(new Runnable() {
        public void run() {
            // Toggles visibility of the current time text
            if (currentTimeView != null) {
                // Example: with blinkVisible false, the time turns invisible and the flag becomes
                // true, so the next tick shows it again.
                int blinkState = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(blinkState);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created when the activity is constructed, so posted runnables run on the main thread.
     */
    private final Handler handler = new Handler();
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // The loop ends when the service is gone, when the seek bar has been cleared (as
            // onStop does), or when playback stops.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void stopBlinking() {
        // The time is made visible again, so a blink that stops halfway does not leave it hidden.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private String buildNowPlayingText(AudioItem currentItem) {

        String title = "";
        // Example: title "Song", artist "A" and year "1999" give "Song (A, 1999)". A remote item
        // then gets a space and its URL. Without a title, the URL alone is used. The result is
        // always wrapped in the "listening to" string.
        if ((currentItem != null) && (currentItem.title != null) && (currentItem.title.length() > 0)) {
            // Be as descriptive as possible if we have all the info
            String artist = currentItem.artist;
            String album = currentItem.album;
            String year = currentItem.year;
            boolean haveArtist = (artist != null) && (artist.length() > 0);
            boolean haveAlbum = (album != null) && (album.length() > 0);
            boolean haveYear = (year != null) && (year.length() > 0);
            title = currentItem.title;
            if (haveArtist || haveAlbum || haveYear) {
                title += " (";
                if (haveArtist) {
                    title += artist;
                    if (haveAlbum) {
                        title += ", " + album;
                    }
                    if (haveYear) {
                        title += ", " + year;
                    }
                } else if (haveAlbum) {
                    title += album;
                    if (haveYear) {
                        title += ", " + year;
                    }
                } else if (haveYear) {
                    title += year;
                }
                title += ")";
            }

            if (currentItem.isRemote()) {
                // Append track URL after initial text
                if (title.length() > 0) {
                    title += " ";
                }
                title += currentItem.url;
            }
        }
        else if ((currentItem != null) && (currentItem.url != null) && (currentItem.url.length() > 0)) {
            // Use the URL when no title is specified
            title = currentItem.url;
        }
        return getString(R.string.listening_to, title);
    }
}
