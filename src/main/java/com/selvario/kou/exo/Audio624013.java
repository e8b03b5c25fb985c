/*
 * Runs an audio player screen. It shows a RecyclerView playlist with play, pause, previous, next,
 * shuffle and repeat controls, a seek bar, time labels and a per-track context menu, and it hands
 * playback to AudioService through start intents and a bound reference. The playlist is built
 * straight from resource arrays, or it comes from Audio624013_PlaylistManager, whose LOAD, EXPAND
 * and SAVE intents answer with local broadcasts that PlaylistManagerReceiver applies to the
 * playlist field. onStart binds the audio and cache services and registers three receivers, and
 * onStop undoes all of it. refreshAdapter, the two service connections and CacheSyncTask each act
 * only once the playlist, audioService or cacheService fields they need are set.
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
 * Main / driver activity for Audio apps. Implements menu handling but most
 * functionality is provided by other classes.
 *
 * @see Playlist
 * @see PlaylistAdapter
 */
public class Audio624013
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of this activity. isParentReachable asks it whether
     * the parent screen can be reached, passing the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * This named preferences file holds REPEAT_MODE and PLAYLIST_MODE. It is a different file from
     * the activity-private one that getPreferences() opens for the list scroll position, so the
     * two sets of keys never mix.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.selvario.kou.exo.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns null only when getPrefs() gives null. A missing key already yields
     * OFF, so the fallbacks to the playlist's field, then the service, then OFF apply only in that
     * case.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode mode = loadRepeatMode();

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
     * This works like getRepeatModeOrDefault. A missing PLAYLIST_MODE key already yields
     * SEQUENTIAL, so the playlist, service and SEQUENTIAL fallbacks below are reached only when
     * the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode mode = loadShuffleMode();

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
     * Enum.valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
     * constant name. setRepeatMode is the only writer of this key in this class, and it stores
     * repeatMode.name().
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null)
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * The shuffle mode is stored under the key PLAYLIST_MODE, not a shuffle-named key.
     * setShuffleMode writes it with shuffleMode.name(), and valueOf throws for any string that is
     * not a constant name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null)
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads the position that saveListState stored and scrolls the list there, defaulting to the
     * top (0). It does nothing before onCreate has created layoutManager.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * saveListState runs from onPause and before a menu refresh, so the list comes back at the
     * same spot. It stores the first fully visible row and, when a playlist exists, the playlist's
     * playback state name and current index. commit() writes synchronously, so the values are on
     * disk before the activity moves on.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is completely visible, for example with an
            // empty list. Storing 0 instead means restoreListScroll scrolls to the top rather than
            // to -1.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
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

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio624013_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 means the app-name resource has not been looked up yet. onCreate fills it once through
     * AppInfo.getAppNameResId. The share actions use it for their fallback "listening to" text.
     */
    int appNameResId = -1;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item. onCreate sets it for expandable
     * playlists, and it survives recreation under "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * Records a request to start the refresh animation made before the menu item existed.
     * onCreateOptionsMenu replays the request once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Both colors start equal and are overwritten by applyThemeColors. The indicators tell "on"
     * from "off" only by whether iconColor or tintColor is applied, so the two values must differ
     * for that to be visible.
     */
    private int iconColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Filled in onCreate from the default display's rotation. It stays -1 if no display was
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Binds the current playlist to the list: it creates the PlaylistAdapter the first time, with
     * this activity as context, click listener and context-menu listener, and later just swaps the
     * playlist in. It then restores the scroll position, restarts cache reconciliation and handles
     * any pending auto-play request.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio624013));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();
        startCacheSync();

        // Without a bound service, autoPlayTrack and playlistRefreshPending are left as they are,
        // and onServiceConnected plays them once the connection arrives.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameAsService = playlist.isSameAs(servicePlaylist);

                // A track is started only when the service is stopped, or is paused on a
                // different playlist. If the service holds this list and is playing or paused on
                // it, the request is dropped and nothing restarts.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrack(autoPlayTrack);
                }

                // The request is consumed once, whether or not it played. For example, with
                // AutoPlayTrack 3 while the service is playing this same list, nothing restarts
                // and track 3 is discarded.
                autoPlayTrack = -1;
            } else if (playlistRefreshPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameAsService = playlist.isSameAs(servicePlaylist);

                // This uses the same start rule as the auto-play branch, but always starts from
                // the first track, index 0.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so the method returns without touching
                // playlistRefreshPending.
                return;
            }

            playlistRefreshPending = false;
        }
    }

    /**
     * Applies the mode to the service and to the activity's playlist, redraws the indicator and
     * persists the mode. The mode is stored even with no service or playlist, so
     * getRepeatModeOrDefault returns it later. Menu choices pass a null toast and show nothing.
     * The indicator button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The activity's playlist is reshuffled when shuffle is turned on. The service's playlist is
     * reshuffled separately only when there is no activity playlist or hasSameTracks() is false;
     * otherwise it keeps its order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        // The activity list is updated first. If it is reshuffled here, the hasSameTracks check
        // below compares the service list against the already reshuffled activity list.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // loadShuffleMode reads this key back on the next call to getShuffleModeOrDefault,
                // including after the app restarts.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable the button already shows and only switches it to iconColor.
     * The other modes reset the shuffle drawable and use tintColor, so "on" is shown purely by the
     * color difference.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat drawable in tintColor. ONE_TRACK shows the repeat-one drawable
     * and ALL_TRACKS the plain one, both finishing with an iconColor filter, so both "on" modes
     * are highlighted the same way and differ only by icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu already exists. Otherwise it leaves
     * progressWhenReady true so the request is replayed later. When onCreateOptionsMenu replays
     * it, refreshMenuItem is set by then, so the flag is cleared instead of looping.
     */
    private void startRefreshAnimation() {
        boolean start = true;

        if (refreshMenuItem != null) {
            start = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        // remember to start the animation once the menu item exists
        progressWhenReady = start;
    }

    /**
     * Collapses the action view and drops any pending request. It runs when expansion finishes,
     * when an ERROR_EXPANDING status arrives and in onStop, so no animation outlives the screen.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * The share item is forced onto the action bar or removed, depending on shareMenuVisible. The
     * refresh item is kept only when refreshNeeded. Both decisions are taken each time the menu is
     * inflated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        // refreshMenuItem is set only here. When the item is removed it goes back to null, so
        // startRefreshAnimation and stopRefreshAnimation then only change the progressWhenReady
        // flag.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so mode changes made with the indicator buttons show up as
     * checked items. Any shuffle mode other than SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null) {
                MenuItem item = sub.findItem((getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu sub = repeatItem.getSubMenu();
            if (sub != null) {
                // The initial id is the fallback. A repeat mode outside the three listed cases
                // leaves the "off" entry checked.
                int id = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();

                switch (repeatMode) {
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

                MenuItem item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that end with handled false also fall through to super.onOptionsItemSelected at the
     * end of this method. That includes both shuffle items, the repeat items when there is no
     * playlist, and unknown ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;

        switch (menuItem.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt from the resource
                // arrays, so the later refreshAdapter can return to it.
                saveListState();

                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // The service's own track title is tried first, but never the no_track
                // placeholder. For a remote item a space and its url are appended. For example,
                // title T with remote url U gives the listening_to text for T, a space, then U.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getTrackTitle();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        String url = item.url;
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += url;
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem item = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(item);
                    }
                }
                // The last resort names the app itself, using the resource id resolved in
                // onCreate.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                // The plain-text ACTION_SEND intent is started directly with startActivity.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu need an activity playlist. Without one, nothing is
                // stored and the item passes on to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The explicit component comes from the bound instance's class, so the stop
                    // action reaches the same service class the activity is bound to.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }

        // Short-circuit evaluation means super is asked only about items this switch did not fully
        // handle.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * These views are looked up lazily and cached. onStop clears seekBar and titleView so they are
     * looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Exactly one of play and pause is visible. Pause is shown only when the caller says playing
     * and the service also holds this playlist. For example, if the service is playing a different
     * playlist, this screen still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();

        // Play hands the activity's playlist to the service and starts it at the playlist's
        // current index, or at 0 with no playlist. PLAYER_TYPE 0 matches the value used when
        // binding in onStart.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.selvario.kou.exo.extra.TRACK_INDEX", startIndex);
                intent.putExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // With the service holding this list, even while paused or stopped, previous goes
            // through the service. Otherwise only the activity playlist's cursor moves and the
            // rows are redrawn, and no playback starts.
            boolean servicePlaying = isCurrentPlaylistPlaying();
            if (servicePlaying) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
        } else if (id == R.id.next) {
            // This mirrors previous. The local path advances with reason MANUAL, which is passed
            // to the playlist's own advance logic.
            boolean servicePlaying = isCurrentPlaylistPlaying();
            if (servicePlaying) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and announces the new one with a
            // toast.
            if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // with a toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();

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

    /**
     * These flags gate both building the track context menu and acting on its choices. All of them
     * start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * This uses the legacy managed-dialog API. onCreateDialog builds a dialog once per id, and
     * onPrepareDialog fills it on every show. Id 2 is the track-info dialog, whose inflated view
     * is kept in trackInfoView. Id 3 is the progress dialog shown while a lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Both OK and cancel clear showingTrackInfo, so onSaveInstanceState stops
                        // saving the dialog's scroll offset and onCreate stops treating the dialog
                        // as open.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                };

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
            }
            break;
            case 3:
            {
                ProgressDialog progress =  new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running lookup. removeDialog
                        // then drops the managed instance, and the next showDialog(3) builds a
                        // fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                };
                progress.setOnCancelListener(cancelListener);
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The lookup listener hands its result here. pendingTask and pendingItem are cleared first, so
     * a late cancel of the progress dialog finds nothing to stop. All view and dialog work is
     * posted to the handler.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast;

                    // A null result, the very object LoadResult.empty() returns (compared with
                    // ==), or a file's tags show only the item's title with no listener details.
                    if (result == null || result == LoadResult.empty() || !item.source.isLive()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        // Description text is separated from the title by two line separators. An
                        // empty description leaves the title on its own.
                        String br = System.getProperty("line.separator");

                        trackInfoTitle = (result.getDescription().length() > 0)
                                ? item.title + br + br + result.getDescription() : item.title;

                        // A non-zero online field picks the "online" string. Listener counts,
                        // peak, maximum and bitrate follow, one per line.
                        shoutcast = getString((result.online != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + br +
                                    getString(R.string.metadata_peak_listeners, result.peakListeners) + br +
                                    getString(R.string.metadata_max_listeners, result.maxListeners) + br +
                                    getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are a file's tags (a stream has none, so they stay
                    // hidden); the scroll offset is reset so the new dialog opens at the top.
                    trackInfoArtist = (result != null) ? result.getArtist() : "";
                    trackInfoAlbum = (result != null) ? result.getAlbum() : "";
                    trackInfoYear = (result != null) ? result.getYear() : "";
                    trackInfoDescription = item.description;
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
     * Returns false for a null url and for the url of the last failed lookup. onPrepareDialog then
     * shows a live item without fetching its url again.
     */
    private boolean isNewHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // The fields are filled from trackInfo* values, which may come from showTrackInfo
                // or from saved instance state, so the dialog looks the same after recreation.
                if (showingTrackInfo && trackInfoView != null) {
                    // metadata
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (artist, album, year, stream info, description) shows
                    // its heading, divider and text only when its text is non-empty. Otherwise all
                    // three are hidden.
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
                    TextView albumText = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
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
                    TextView yearText = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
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

                    // shoutcast info
                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // track description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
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
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content. The offset is restored only when a description
                                // section is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                }
                break;
            case 3:
            // pendingItem is set by the "track info" context action, or restored in onCreate.
            // Every branch below stores its task in pendingTask, so cancelling the dialog or
            // onDestroy can stop it.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                // A live item whose url has not failed before is fetched with MetadataFetchTask. A
                // live item whose url failed last time goes straight to an empty result, which
                // shows only its title.
                if (item.source.isLive()) {
                    if (isNewHtml(item.url)) {
                        pendingItem = item;

                        MetadataLoadTask.Listener callback = new MetadataLoadTask.Listener() {
                            @Override
                            public void onResult(final LoadResult result) {
                                showTrackInfo(item, result);
                            }
                        };

                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        pendingTask = fetchTask;
                        fetchTask.execute(new String[] {item.url});
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    pendingItem = item;

                    MetadataLoadTask.Listener callback = new MetadataLoadTask.Listener() {
                        @Override
                        public void onResult(final LoadResult result) {
                            showTrackInfo(item, result);
                        }
                    };

                    // Non-live items are read in one of two ways: a packaged asset through its
                    // file descriptor, anything else by url through ArtworkLoadTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;

                        try {
                            String url = item.url;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // assets inside a playlist folder are addressed relative to it
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;

                            // openFd throws an IOException, for example for a missing asset. For
                            // instance, folder "music" and url "a.mp3" give the path
                            // "music/a.mp3".
                            AssetFileDescriptor descriptor = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[] {descriptor});
                        } catch (IOException ex) {
                            // On failure the pending state is cleared at once. The dialog removal
                            // and the error toast are posted to the handler.
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        String message = getString(R.string.show_track_info_error,
                                                item.title);
                                        showToast(message);
                                    }
                                });
                            }
                        }
                    } else {
                        ArtworkLoadTask artworkTask = new ArtworkLoadTask(callback);
                        pendingTask = artworkTask;
                        artworkTask.execute(new String[] {item.url});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        String message = getString(R.string.show_track_info_error, "");
                        showToast(message);
                    }
                });
            }
            break;
        }
    }

    /**
     * statusText holds the last text given to setTrackTitle, even when the title view was missing.
     * Several places compare it with the no_track string to decide whether to overwrite the title.
     * It is saved as "StatusText".
     */
    private String statusText;
    private Toast toast = null;

    /**
     * One Toast is created and then reused, so quick repeated taps replace its text instead of
     * queueing separate toasts. Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The blinker may have left the time label INVISIBLE mid-cycle, so stopping it also forces the
     * label back to VISIBLE. Nothing happens until the label has been looked up.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * audioService is set when the connection arrives and cleared only in onDestroy. playlist is
     * the list this screen shows. It can be swapped for the service's own instance on connect, or
     * for a freshly loaded or expanded list from the manager.
     */
    private AudioService audioService;
    private Playlist playlist;
    private boolean playlistRefreshPending;
    private boolean playlistExpandable;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The value is -1 when there is no request. onCreate reads it from the "AutoPlayTrack" intent
     * extra, and refreshAdapter or onServiceConnected consumes it.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void onToolbarSwatchReady(int color, int accentTextColor) {
        // -1 means no toolbar color was given. The control bar keeps its background, but the icons
        // are still recolored from the accent value.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout bgview = (LinearLayout)findViewById(R.id.music_controls);
            if (bgview != null) {
                bgview.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentTextColor);
    }

    /**
     * Set true when a configuration change retains a non-configuration instance, and cleared on
     * the next onPause.
     */
    private boolean retained;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound. pendingRequestType
     * carries the track index from the context menu, not a ringtone type. Only the first result is
     * checked. The pending values are cleared for every code, including those passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        boolean granted = (grantResults.length > 0)
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED);

        switch (requestCode) {
        case 1:
            if (granted) {
                setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (granted) {
                setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (granted) {
                setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the bound service holds this playlist, so playback of
            // another list never changes this screen's controls.
            boolean servicePlaying = isCurrentPlaylistPlaying();
            if (!servicePlaying) return;

            if ("com.selvario.kou.exo.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.selvario.kou.exo.extra.STATE");
                intent.getIntExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant. valueOf throws for anything
                // else, including a missing extra.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Stopped resets the seek bar and time to zero and shows play. It clears the
                    // title unless the title is the no_track placeholder.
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

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused shows play and starts blinking the current time until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    // Playing runs a full refreshPlaybackUi, which also restarts the once-a-second
                    // progress updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Preparing takes the new title from the service and shows pause right away,
                    // before any position is known.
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
                }

                // Rows are redrawn after every state change, so per-row playback indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selvario.kou.exo.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only after the seek bar has been looked up, which
                // happens in refreshPlaybackUi.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.selvario.kou.exo.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    String currentTime = TimeFormatter.format(position);
                    setCurrentTimeText(currentTime);
                }
            } else if ("com.selvario.kou.exo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title;

                String nowPlayingText = intent.getStringExtra("com.selvario.kou.exo.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. While the service is stopped and a
                // real title is showing, the title is blanked instead of being replaced.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                } else {
                    title = nowPlayingText;
                }

                setTrackTitle(title);

            } else if ("com.selvario.kou.exo.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.selvario.kou.exo.broadcast.ERROR".equals(action)) {
                // An error message takes the title slot. A null message leaves the current title
                // in place.
                String errorMessage = intent.getStringExtra("com.selvario.kou.exo.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * The *Binding flags are set when bindService is requested, and the *Bound flags when the
     * connection arrives. onStart binds only when both are false. onStop unbinds when either is
     * true, so a bind still in progress is also undone. serviceBinding is cleared only in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean cacheBinding;

    /**
     * Each tick flips the current-time label between visible and invisible. blinkVisible starts
     * false, so the first tick hides the label and the next one shows it.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible
                    ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * The Handler is created while the activity is constructed, on the main thread, so runnables
     * posted to it from lookup callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The updater reposts itself every 1000 ms through the seek bar while the service reports
     * playing. It stops once playback stops, or once onStop clears seekBar or there is no service.
     * A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                String currentTime = TimeFormatter.format(position);
                setCurrentTimeText(currentTime);
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            boolean playing = audioService.isPlaying();
            if (playing) {
                // update every second
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Callback for when a track is selected in the list.
     */
    @Override
    public void onTrackClick(int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0) return;

        playTrack(index);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * playTrack moves the playlist cursor to the index and takes the row's item from the adapter.
     * Nothing plays until the adapter exists and a service is bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            // The service receives the activity's playlist instance, with auto-resume off, and the
            // index to start from.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selvario.kou.exo.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes refreshPlaybackUi take the title from the service, because
            // its check treats a null titleView as "title needs refresh".
            titleView = null;

            // The first play may come before the connection. Binding with the same intent lets
            // onServiceConnected refresh the controls later.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each item's group id names the action and its item id carries the track index, and
        // onContextItemSelected reads both back. The ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reset in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index, so -1 means an item this class did not build, and it
        // goes to super.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        switch (item.getGroupId()) {
        // Setting a ringtone, notification or alarm sound passes through two permission stages.
        // First the write-settings screen, whose result comes back in onActivityResult with
        // request code 50. Then the storage permission, which comes back in
        // onRequestPermissionsResult. Each stage ends in setRingtone with the stored track index.
        case 1:
            if (ringtoneMenuEnabled) {
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(1, index);
                } else {
                    requestStoragePermission(1, index);
                }
            }
            break;
        case 2:
            if (notificationMenuEnabled) {
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(2, index);
                } else {
                    requestStoragePermission(2, index);
                }
            }
            break;
        case 3:
            if (alarmMenuEnabled) {
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(3, index);
                } else {
                    requestStoragePermission(3, index);
                }
            }
            break;
        case 4:
            // Sharing a track uses buildNowPlayingText for that row, with the app-name fallback
            // when the text is empty. A missing item or playlist shows an error toast instead.
            if (shareMenuEnabled) {
                intent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String shareText = buildNowPlayingText(audioItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        String message = getString(R.string.error_could_not_get_selected_item);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case 6:
            // track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        case 11:
            // download a remote track and play it once it is cached
            if (playlist != null) {
                // Only downloadable, non-live items are downloaded. The play intent is wrapped in
                // a PendingIntent that the cache fires once the file is stored, which plays the
                // track from this playlist.
                AudioItem pitem = playlist.getItem(index);
                if (pitem != null && pitem.isDownloadable() && !pitem.source.isLive()) {
                    // Each PendingIntent gets its own request code from IdGenerator. Extras do not
                    // count when PendingIntents are matched, so identical intents with a shared
                    // request code would reuse one PendingIntent.
                    int reqCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = pitem.title;

                    Intent playIntent = new Intent("com.selvario.kou.exo.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.selvario.kou.exo.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.selvario.kou.exo.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.selvario.kou.exo.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio624013_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.selvario.kou.exo.extra.TITLE", title);
                    }
                    // The playlist-load intent travels along as a PendingIntent, so the JSON
                    // playlist can be loaded again when the autoplay fires.
                    Intent loadIntent = Audio624013_PlaylistManager.createLoadIntent(this,
                            "Audio624013_playlist.json");
                    playIntent.putExtra("com.selvario.kou.exo.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, playIntent, 0);

                    if (pendingIntent != null) {
                        // A bound cache service is called directly. Otherwise the download is
                        // started as a DOWNLOAD intent carrying the source url and the autoplay
                        // PendingIntent.
                        if (cacheService != null) {
                            cacheService.startDownload(pitem.url, false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.selvario.kou.exo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selvario.kou.exo.extra.FROM_URI", pitem.url);
                            intent.putExtra("com.selvario.kou.exo.extra.AUTOPLAY", true);
                            intent.putExtra("com.selvario.kou.exo.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        String message = getString(R.string.error_unable_to_start_audio_service);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12:
            // cache a remote track
            if (playlist != null) {
                // Caching without autoplay follows the same path as the case above, but sends
                // AUTOPLAY false and no PendingIntent.
                AudioItem pitem = playlist.getItem(index);
                if (pitem != null && pitem.isDownloadable() && !pitem.source.isLive()) {
                    if (cacheService != null) {
                        cacheService.downloadFile(pitem.url);
                    } else {
                        intent = new Intent("com.selvario.kou.exo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.selvario.kou.exo.extra.FROM_URI", pitem.url);
                        intent.putExtra("com.selvario.kou.exo.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        case 13:
            // cancel a download
            if (playlist != null && cacheService != null) {
                AudioItem pitem = playlist.getItem(index);
                if (pitem != null) {
                    cacheService.cancelDownload(pitem.url);
                }
            }
            break;
        case 14:
        case 15:
            playTrack(index);
            buildEventName();
            getActivityTitleForAnalytics();
            break;
        case 16:
            // pause
            if (audioService != null && playlist != null) {
                // Pause is sent only when the service holds this list and the chosen row is its
                // current track.
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean servicePlaylistTrackPlaying =
                        playlist.isSameAs(servicePlaylist) && playlist.isCurrentTrack(index);

                if (servicePlaylistTrackPlaying) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;
        case 17:
            // stop
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean servicePlaying = playlist.isSameAs(servicePlaylist);

                if (servicePlaying && playlist.isCurrentTrack(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;
        case 18:
            // rewind and reset the stored position
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean servicePlaying = playlist.isSameAs(servicePlaylist);

                boolean notify = false;

                // For the current track the service seeks to 0. In both branches the cache stores
                // 0 through setItemSize for the row's uri, and the list is redrawn only if
                // something changed.
                if (servicePlaying && playlist.isCurrentTrack(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    audioService.seekTo(0);

                    if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(index), 0);
                    }

                    notify = true;
                } else {
                    if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(index), 0);

                        notify = true;
                    }
                }

                if (notify) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19:
            // delete a cached track
            if (playlist != null) {
                AudioItem pitem = playlist.getItem(index);
                if (pitem != null) {
                    if (cacheService != null) {
                        cacheService.deleteFile(pitem.url);
                    } else {
                        intent = new Intent("com.selvario.kou.exo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.selvario.kou.exo.extra.FROM_URI", pitem.url);
                        startService(intent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        // Every case that reaches here reports the item as handled, even when its conditions let
        // nothing happen.
        return true;
    }

    /**
     * With a title, the text is "title (album, artist, year)", listing only the parts present. For
     * example, album A and year Y with no artist give "T (A, Y)". A remote item also gets a space
     * and its url. Without a title the url alone is used. The result is always passed through the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String baseText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                baseText = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    baseText += " (";
                    if (hasAlbum) {
                        baseText += album;
                        if (hasArtist) {
                            baseText += ", " + artist;
                        }
                        if (hasYear) {
                            baseText += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            baseText += artist;
                            if (hasYear) {
                                baseText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                baseText += year;
                            }
                        }
                    }
                    baseText += ")";
                }

                if (audioItem.isRemote()) {
                    if (baseText.length() > 0) {
                        baseText += " ";
                    }

                    baseText += audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    baseText = audioItem.url;
                }
            }
        }

        return getString(R.string.listening_to, baseText);
    }

    /**
     * Always returns "audio_event", since the input is the fixed string "Audio".
     */
    private static String buildEventName() {
        String eventName = "Audio".toLowerCase() + "_event";

        return eventName;
    }

    /**
     * Both are -1 when no ringtone request is open. They carry the request code and the track
     * index across confirmation dialogs, the settings screen and the permission callback.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * With storage permission already granted, setRingtone runs at once and the pending pair is
     * cleared. Otherwise either a rationale dialog asks first or the system request is made
     * directly, and the answer arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // showConfirmDialog attaches this listener to both buttons, so which
                        // decides the outcome. Only the positive button goes on to the system
                        // request.
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio624013.this,
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlgInterface) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Only the three RingtoneManager types have a display name, and every caller in this class
     * passes one of them. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeId);
    }

    /**
     * Only MEDIA_MOUNTED counts. Storage that is mounted read-only or absent makes setRingtone
     * show the "no external storage" toast.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * index is a track index. The checks run in this order: external storage, playlist, valid
     * item, not a live stream, and for ringtones telephony. Only when all pass does
     * SetRingtoneService receive the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        boolean externalStorage = isExternalStorageMounted();

        if (externalStorage) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        String title = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, title);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selvario.kou.exo.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.selvario.kou.exo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selvario.kou.exo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String title = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, title);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Despite the name, this is true whenever the bound service holds a playlist that isSameAs()
     * this activity's, whether it is playing, paused or stopped. It is false with no service or no
     * playlist. Most "playing" checks in this class use it in that sense.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The same click listener serves OK and Cancel, and callers tell them apart by the button id.
     * Dismissing with back or outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        boolean result;

        // Before API 23 there is no runtime write-settings check, so permission is assumed.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Stores the request, then asks the user to confirm before opening the system write-settings
     * screen for this package. That screen's result comes back as request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface,int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.selvario.kou.exo"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlgInterface) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // resultCode is not used. Permission is judged by checking canWriteSettings again, and a
        // granted pending request moves on to the storage stage.
        if (requestCode == 50) {
            boolean granted = canWriteSettings();
            if (granted) {
                if (pendingRequestCode != -1 &&
                        pendingRequestType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager is treated as having telephony. Only a reported PHONE_TYPE_NONE
     * disables the ringtone entry and the ringtone action.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder. Its reference may yield null, which
            // the checks below allow for.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed first. If the service holds this list in the Paused
            // state, the time label starts blinking.
            refreshPlaybackUi();
            if (audioService != null) {
                boolean servicePlaying = isCurrentPlaylistPlaying();
                if (servicePlaying) {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service already holds a non-empty playlist that isSameAs() ours, the
                    // activity takes over the service's own instance, so the current index and
                    // order become the ones the service uses. An empty or absent service playlist
                    // is replaced by ours instead.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // switch to the playlist held by the service
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // Unlike refreshAdapter, a pending auto-play here starts playback without checking
                // whether the service is already playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistRefreshPending = false;
                } else if (playlistRefreshPending) {
                    playTrack(0);
                    playlistRefreshPending = false;
                }
            }

            // The indicators are redrawn now that getShuffleModeOrDefault and
            // getRepeatModeOrDefault can also fall back to the service.
            Playlist.ShuffleMode sMode = getShuffleModeOrDefault();
            updateShuffleIndicator(sMode);

            Playlist.RepeatMode rMode = getRepeatModeOrDefault();
            updateRepeatIndicator(rMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
	
    private AudioCacheService cacheService;
    private AudioCacheApi cacheListener;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The file is selected before the merge call. A sync starts right away, and it does
            // nothing until a playlist exists. refreshAdapter starts it again later.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");

            cacheService.mergeAndDelete("Audio624013_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            // cacheService itself keeps its reference after disconnect. Only the listener is
            // dropped.
            cacheListener = null;
        }
    };

    /**
     * Hands the new playlist to the service, keeping the service's current
     * track selected when the playlists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The method needs both a service and a new playlist. Without a service playlist, the new
        // list is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // Every caller first assigns the new list to the playlist field, so this asks
                // whether the service already holds that very object. If it does, only the
                // playback state below is copied. A different service list that is not isSameAs()
                // the new one makes the method return without touching the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only when its item is the service's current
                    // item. Otherwise the current item is searched in the new list, first by
                    // indexOf and then by url. For example, if that url sits at row 4 of the new
                    // list, row 4 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before the service
                // takes it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A loaded playlist takes the repeat and shuffle modes that were in effect before. It
            // is reconciled with the service, shown, saved back through the manager, and the
            // controls are refreshed.
            if ("com.selvario.kou.exo.Audio624013.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced. It is true when the
                // service exists and holds either no playlist or one that isSameAs() the previous
                // list.
                boolean servicePlaylist = !(audioService == null
                    || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                // The modes are read before the playlist field changes, so a fallback to playlist
                // fields still reads the previous list's settings.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                Playlist loadedPlaylist = Audio624013_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());

                    savePlaylist();

                    // The flag was computed against the previous list. The new list is handed to
                    // the service only if the service had no list or held the previous one.
                    if (servicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.selvario.kou.exo.Audio624013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so a fresh one is expanded from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.selvario.kou.exo.Audio624013.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This follows the load path, but there is no save call here, since the expand
                // request itself asks the manager to save. The refresh animation stops in every
                // case.
                boolean servicePlaylist = !(audioService == null
                    || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                Playlist expandedPlaylist = Audio624013_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());

                    if (servicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.selvario.kou.exo.Audio624013.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.selvario.kou.exo.Audio624013.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringStatus = intent.getStringExtra("com.selvario.kou.exo.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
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

    /**
     * The track-info fields keep the dialog's content. onSaveInstanceState writes them and
     * onCreate restores them, so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;

    String trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoDescription;
    String trackInfoShoutcast;
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * pendingItem is the item whose details are being looked up, and pendingTask is that lookup,
     * kept so it can be cancelled. lastBadHtml is volatile and holds the url of the last failed
     * lookup.
     */
    AudioItem pendingItem;
    MetadataLoadTask pendingTask;
    volatile String lastBadHtml;

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, the manager's stored status decides what happens on return.
        // EXPANDED triggers another expansion. SAVED reloads the file with a one-day maximum age
        // (86,400,000 ms). Any other status leaves the list alone.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status =
                Audio624013_PlaylistManager.readStatus(Audio624013.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Asks the manager service to load the JSON playlist file, accepting a stored copy no older
     * than maxage milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxage) {
        Intent intent = new Intent("com.selvario.kou.exo.Audio624013.PlaylistManager.action.LOAD", null,
                this, Audio624013_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME",
                "Audio624013_playlist.json");

        intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);

        startService(intent);
    }

    /**
     * The manager gets a playlist built without resources, which carries only the key, source and
     * modes, plus the ids of the resource arrays to expand it from. It is asked to save after
     * expanding. The refresh animation runs until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selvario.kou.exo.Audio624013.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio624013_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio624013/playlist_1071550_841869_624013";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModeOrDefault();
        expander.repeatMode = getRepeatModeOrDefault();
        expander.activityClassName = getClass().getName();
        Audio624013_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio624013_track_files);
        intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio624013_track_titles);
        intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio624013_track_descriptions);
        intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio624013_track_types);
        intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME", "Audio624013_playlist.json");
        intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio624013_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id it declares. If inflation
            // returns nothing, the stub is hidden.
            stub.setInflatedId(-1);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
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

        // The list, its layout manager and the cached control buttons must exist before any
        // playlist path below calls refreshAdapter.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo;
        // A saved pendingItem means a lookup was running. It counts as track info in progress,
        // which lets onPrepareDialog for the progress dialog start the lookup again.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no auto-play. The value is consumed by refreshAdapter or
            // onServiceConnected, whichever first runs with both a playlist and a service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        playlistRefreshPending = false;

        // When the manager is not already loading, an expandable playlist is loaded through it. A
        // maximum age of 0 is used while track info is shown or pending, and one day otherwise. A
        // non-expandable playlist is built from the resource arrays and shown at once.
        if (!Audio624013_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Audio624013_track_types,
                    R.array.Audio624013_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // load a fresh copy while the track info dialog is involved
                long maxage = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;

                startPlaylistLoad(maxage);
            } else {
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio624013/playlist_1071550_841869_624013";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio624013_track_files,
                        R.array.Audio624013_track_titles,
                        R.array.Audio624013_track_descriptions,
                        R.array.Audio624013_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleModeOrDefault();
                resourceExpander.repeatMode = getRepeatModeOrDefault();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // The manager is already working, for example after recreation. The expandable flag is
            // worked out only on a fresh start, since saved state already holds it. The animation
            // resumes if an expansion is running.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Audio624013_track_types,
                        R.array.Audio624013_track_files);
            }

            if (Audio624013_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, container);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Colors the music controls, using the toolbar theme when no swatch color
     * is given.
     */
    private void applyThemeColors(int swatchAccentColor)
    {
        // -1 means no swatch color was given, so the toolbar theme's swatch supplies a contrast
        // color. Without a theme attribute, iconColor keeps its previous value.
        if (swatchAccentColor == -1)
        {
            int attr = ThemeUtils.getToolbarThemeAttr(this, R.attr.toolbar_theme);
            if (attr != 0)
            {
                swatchAccentColor = ThemeUtils.getContrastColor(
                    ThemeUtils.getThemeSwatch(this, attr));

                this.iconColor = swatchAccentColor;
            }
        }
        else
        {
            this.iconColor = swatchAccentColor;
        }

        // tintColor equals iconColor unless the toolbar theme gives a swatch to derive it from.
        // Playback buttons and time texts use iconColor. Shuffle and repeat start in tintColor,
        // which the indicator methods treat as "off".
        tintColor = iconColor;

        int attr = ThemeUtils.getToolbarThemeAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            tintColor = ThemeUtils.getTintColor(
                    ThemeUtils.getThemeSwatch(this, attr), iconColor);
        }

        ImageView iconView = null;

        iconView = (ImageView)findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = null;

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        iconView = (ImageView)findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * onStart binds the audio service with a START intent and the cache service. It registers the
     * playback, ringtone and playlist receivers on the local broadcast manager, so only this
     * process's broadcasts reach them. It then shows the idle controls until the connection
     * arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The flags stop a second bind while one is pending or active. onStop clears them after
        // unbinding.
        if (!serviceBound && !serviceBinding) {
            this.serviceBinding = true;

            Intent intent = new Intent("com.selvario.kou.exo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent("com.selvario.kou.exo.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop nulls the
        // fields after unregistering, so restarts register exactly once.
        if (audioReceiver == null) {
            IntentFilter inentFilter = new IntentFilter("com.selvario.kou.exo.broadcast.STATE_CHANGED");
            inentFilter.addAction("com.selvario.kou.exo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            inentFilter.addAction("com.selvario.kou.exo.broadcast.POSITION_CHANGED");
            inentFilter.addAction("com.selvario.kou.exo.broadcast.TRACK_CHANGED");
            inentFilter.addAction("com.selvario.kou.exo.broadcast.ERROR");
            inentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, inentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter inentFilter =
                    new IntentFilter("com.selvario.kou.exo.SetRingtoneService.RINGTONE_SET");
            inentFilter.addAction("com.selvario.kou.exo.SetRingtoneService.ERROR");
            inentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, inentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter inentFilter =
                    new IntentFilter("com.selvario.kou.exo.Audio624013.PlaylistManager.broadcast.PLAYLIST_LOADED");
            inentFilter.addAction("com.selvario.kou.exo.Audio624013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            inentFilter.addAction("com.selvario.kou.exo.Audio624013.PlaylistManager.broadcast.PLAYLIST_SAVED");
            inentFilter.addAction("com.selvario.kou.exo.Audio624013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            inentFilter.addAction("com.selvario.kou.exo.Audio624013.PlaylistManager.broadcast.ERROR");
            inentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, inentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Only user drags act here. The service seeks only when it holds this list, but the time label
     * follows the drag in either case. The listener is installed by refreshPlaybackUi only in that
     * state.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
                boolean servicePlaying = isCurrentPlaylistPlaying();
                if (servicePlaying) {
                    audioService.seekTo(progress);
                }

                String currentTime = TimeFormatter.format(progress);
                setCurrentTimeText(currentTime);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * The seek bar is looked up again on every call. With no service, or the service on another
     * list, the controls show the idle state: disabled seek bar, zero times, no_track title and
     * play visible.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean servicePlaying = isCurrentPlaylistPlaying();

            if (audioService == null || !servicePlaying) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                // With a track loaded, the seek bar's maximum is the duration and the progress is
                // the position. A position or duration of -1 shows "0:00". When playing, the
                // progress updater starts after one second.
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is taken from the service only when no title is cached or shown,
                    // or when the placeholder is showing, so a title from a broadcast is not
                    // overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();

                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    duration = audioService.getDuration();
                    String totalTime;
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);

                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(seekBarListener);

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The scroll position and playlist state are stored on every pause, so restoreListScroll can
     * return there after a restart.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retained = false;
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a lookup is pending. onCreate treats its presence as "track
        // info in progress".
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is saved and onCreate restores 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved through the manager on stop, but not while the manager
        // reports itself busy.
        boolean expandable = playlistExpandable;
        if (expandable) {
            if (!Audio624013_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both services are unbound and all three receivers removed, which mirrors onStart.
        // audioService keeps its reference until onDestroy.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next refresh looks them up again, and the blinker and
        // refresh animation are stopped so neither keeps running after the screen is gone.
        titleView = null;
        seekBar = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Any running metadata lookup is cancelled and the references are dropped before the
        // activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The manager's current playlist must be set before the SAVE intent starts, because the save
     * acts on that stored list rather than on anything in the intent.
     */
    private void savePlaylist() {
        // save model to file
        Intent saveIntent = new Intent("com.selvario.kou.exo.Audio624013.PlaylistManager.action.SAVE",
                null, this, Audio624013_PlaylistManager.class);
        saveIntent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME",
                "Audio624013_playlist.json");

        Audio624013_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    private CacheSyncTask cacheTask;

    // Starts reconciling the cache with the playlist once the screen has both
    private void startCacheSync() {
        if ((cacheService != null) && (playlist != null)) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.owner = this;
            cacheTask.execute();
        }
    }

    /**
     * The raw AsyncTask reads the playlist and services from the owner activity. owner must be set
     * before execute(). doInBackground returns whether any cache entry changed, and onPostExecute
     * redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio624013 owner;

        @Override
        protected Object doInBackground(Object[] parms) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;

            if (ownerPlaylist != null && owner.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();

                boolean cacheQueueEnabled = CacheSettings.isDownloadAllowed();

                AudioService ownerService = owner.audioService;
                if (ownerService != null) {
                    boolean servicePlaylistPlaying = ownerPlaylist.isSameAs(
                        ownerService.getPlaylist());

                    // When the service is on another list, the active item is AudioItem.empty(),
                    // so playlist rows are compared against an empty item.
                    AudioItem activeItem = (servicePlaylistPlaying) ?
                        ownerService.getCurrentItem() :
                        AudioItem.empty();

                    int itemCount = ownerPlaylist.size();
                    // isCancelled is checked on every iteration, so a replacing sync or onStop
                    // stops the loop between items.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = ownerPlaylist.getItem(i);

                        if (item == null) continue;

                        String key = item.url;
                        boolean isPlayableItem = item.matches(activeItem);

                        if (owner.cacheService.hasItem(key)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(key);

                            if (cacheItem.downloaded) {
                                // An entry marked downloaded keeps that mark only while caching is
                                // enabled and its file exists. For example, with caching disabled
                                // every downloaded entry is cleared and changed becomes true.
                                boolean fileExists = cacheEnabled &&
                                        owner.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists();

                                if (!fileExists) {
                                    owner.cacheService.setItemDownloaded(key, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = cacheEnabled &&
                                        owner.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists();

                                if (fileExists) {
                                    owner.cacheService.setItemDownloaded(key, true);
                                } else {
                                    owner.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState cacheItemState =
                                    cacheItem.state;

                            // Queued entries start downloading only when downloads are allowed and
                            // the item is downloadable and not live.
                            if (cacheQueueEnabled && cacheItemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()) {
                                    if (!item.source.isLive()) {
                                        owner.cacheService.downloadFile(item.url);
                                    }
                                }
                            } else if (cacheItemState == CacheItem.CacheState.PLAYING ||
                                    cacheItemState == CacheItem.CacheState.STREAMING) {
                                // the track is no longer the one being played
                                if (!servicePlaylistPlaying || !isPlayableItem) {
                                    owner.cacheService.setItemStatus(key,
                                        CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        boolean isCurrentPlaylistTrack =
                            servicePlaylistPlaying && isPlayableItem;

                        // The service's current item is marked STREAMING or PLAYING while playing,
                        // and PAUSED while paused. In any other state it is left unchanged.
                        if (isCurrentPlaylistTrack) {
                            CacheItem.CacheState cacheState;

                            if (ownerService.isPlaying()) {
                                if (ownerService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }

                                owner.cacheService.setItemStatus(key, cacheState);
                                changed = true;
                            } else if (ownerService.isPaused()) {
                                cacheState = CacheItem.CacheState.PAUSED;

                                owner.cacheService.setItemStatus(key, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only downloaded marks and files are
                    // reconciled. Playback states are left as stored.
                    int itemCount = ownerPlaylist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = ownerPlaylist.getItem(i);

                        if (item == null) continue;

                        String key = item.url;

                        if (owner.cacheService.hasItem(key)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(key);

                            if (cacheItem.downloaded) {
                                boolean fileExists = cacheEnabled &&
                                    owner.cacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists();

                                if (!fileExists) {
                                    owner.cacheService.setItemDownloaded(key, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = cacheEnabled &&
                                    owner.cacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists();

                                if (fileExists) {
                                    owner.cacheService.setItemDownloaded(key, true);
                                } else {
                                    owner.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The background result is a Boolean. The list is redrawn only when the sync changed
            // something and the recycler view still exists.
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
