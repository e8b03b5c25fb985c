/*
 * Plays one playlist through a single MediaPlayer that is rebuilt for each track. A PLAY naming a
 * playlist the service does not hold records a pending start and sends the playlist's load intent.
 * The loaded playlist comes back through the static handover methods, which reach the running
 * service through the static instance on the main thread. Every state change goes through
 * setState, which copies the state into the playlist, broadcasts it, runs the one-second position
 * broadcasts only while playing, and moves the service in or out of the foreground. Remote tracks
 * play from the audio cache's downloaded copy when one exists.
 */
package com.selvario.kou.exo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer. Screens bind to it and call it directly, and
 * send it the play, pause, stop, previous and next actions; it broadcasts its state, position,
 * now-playing text and errors, and shows a now-playing notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared starts the player.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    static final String ACTION_PLAY = "com.selvario.kou.exo.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.selvario.kou.exo.audio.action.PAUSE";
    static final String ACTION_STOP = "com.selvario.kou.exo.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.selvario.kou.exo.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.selvario.kou.exo.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.selvario.kou.exo.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.selvario.kou.exo.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.selvario.kou.exo.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.selvario.kou.exo.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = "com.selvario.kou.exo.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.selvario.kou.exo.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.selvario.kou.exo.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.selvario.kou.exo.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.selvario.kou.exo.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.selvario.kou.exo.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.selvario.kou.exo.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.selvario.kou.exo.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.selvario.kou.exo.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.selvario.kou.exo.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.selvario.kou.exo.broadcast.ERROR";

    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Milliseconds between position broadcasts while playing, so 1000 gives one broadcast per
     * second.
     */
    private static final int POSITION_INTERVAL = 1000;

    // the running service, which the playlist managers' statics hand playlists to
    private static AudioService instance;

    // where a waiting start begins once its playlist arrives
    public int startIndex;
    /**
     * Set by a PLAY for a playlist the service does not hold; it is cleared when that playlist is
     * taken, when the load intent fails, or through setAutoResume. handOver and setPlaylist start
     * playback only while it is set.
     */
    private boolean autoResume;
    /**
     * Id of the playlist a waiting PLAY is for; a loaded playlist with any other id does not start
     * playback.
     */
    private String pendingPlaylistId;

    private Playlist playlist;
    /**
     * Copied from each playlist that is set, and written back into the playlist by setRepeatMode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * Class of the screen the notification opens; it comes from the manager prefix or the
     * playlist, and the launcher screen is used when neither has given one.
     */
    private String activityClassName;
    /**
     * Bound to the main looper, so position updates run on the main thread whatever thread changed
     * the state.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;

    /**
     * Re-posts itself every POSITION_INTERVAL only while the state is Playing. setState removes
     * pending runs on each change, so leaving Playing ends the loop and a new Playing never starts
     * a second loop.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the static handover methods find this service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder built around this service, which screens then call directly.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled as no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // PREVIOUS restarts playback at the current index after moving back, even when the
            // index does not change; NEXT plays only when advance returns true.
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // If the process is killed, the system does not recreate the service until a new start
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Removes pending position updates posted on this handler.
        handler.removeCallbacksAndMessages(null);
        // Cleared only if it still points here, so a newer service instance keeps its reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    // A PLAY for a playlist the service does not hold waits for that playlist to be loaded
    private void onPlay(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Without TRACK_INDEX, a held playlist at index 3 resumes at 3; with no playlist the
        // default is 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            startIndex = index;
            autoResume = true;
            String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            // For example, "a.b.Screen.PlaylistManager." gives "a.b.Screen"; a prefix without that
            // suffix leaves the screen class as it was.
            if (prefix != null && prefix.endsWith(".PlaylistManager.")) {
                activityClassName = prefix.substring(0, prefix.length() - ".PlaylistManager.".length());
            }
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                setNowPlayingText(title);
            }
            // Sending the load intent asks a playlist manager to load the playlist; if it was
            // cancelled, the pending start is dropped and an error is broadcast.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                    autoResume = false;
                    pendingPlaylistId = null;
                    fail(e.toString());
                }
            }
        } else if (state == PlaybackState.Paused && playlist != null && index == playlist.getCurrentIndex()) {
            // Resumes the paused player from its position without preparing again; this branch is
            // taken only when the requested index is the current one.
            player.start();
            setState(PlaybackState.Playing);
        } else if (playlist != null) {
            // A negative index starts at the first track, so -1 plays index 0.
            play(index < 0 ? 0 : index);
        }
    }

    /**
     * Called by a playlist manager, on its worker thread, with a playlist it has loaded.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        // Passes the playlist to handOver, the same as onPlaylistExpanded.
        handOver(playlist);
    }

    /**
     * Called by a playlist manager, on its worker thread, with a playlist it has expanded.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    // A service waiting to play this playlist takes it, if it has tracks, and starts
    private static void handOver(final Playlist playlist) {
        // Posted to the main looper because managers call from a worker thread and the service's
        // fields are used on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // An empty playlist, or one with another id, is ignored and the start stays
                // pending.
                if (service != null && playlist != null && playlist.size() > 0 && service.autoResume
                        && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                    service.setPlaylist(playlist);
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Sets the playlist to play; the track playing goes on. A waiting start for this playlist
     * begins now.
     */
    public void setPlaylist(Playlist playlist) {
        // A null playlist clears the held one and returns; no player call is made here, so the
        // current player keeps running.
        this.playlist = playlist;
        if (playlist == null) {
            return;
        }
        // Replaces any mode set earlier through setRepeatMode.
        repeatMode = playlist.repeatMode;
        if (playlist.activityClassName != null) {
            activityClassName = playlist.activityClassName;
        }
        if (autoResume && playlist.id != null && playlist.id.equals(pendingPlaylistId)) {
            autoResume = false;
            pendingPlaylistId = null;
            // The waiting start begins at the index recorded when PLAY arrived.
            play(startIndex);
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    // whether a track is being played, paused or prepared
    public boolean hasTrack() {
        // Also false when the playlist has no current item.
        return state != PlaybackState.Stopped && getCurrentItem() != null;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.source.isLive();
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    // the now-playing text, the title of the track
    public String getTrackTitle() {
        return nowPlayingText;
    }

    // position in milliseconds, -1 when unknown
    public int getPosition() {
        // Preparing and Stopped report -1 without asking the player.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                ? player.getCurrentPosition() : -1;
    }

    // duration in milliseconds, -1 when unknown
    public int getDuration() {
        int duration = player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                ? player.getDuration() : -1;
        // A duration of 0 or less is reported as -1.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int position) {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(position);
            // Broadcasts the new position at once instead of waiting up to a second for the next
            // update.
            broadcastPosition(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // The mode is also stored in the playlist, so the playlist's own advance sees it.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported when no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void play(int index) {
        // The old player is released first, even when no playlist is held, so at most one player
        // exists.
        releasePlayer();
        if (playlist == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        // An index with no item stops playback instead of throwing.
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(item.title);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Folder "music" and url "a.mp3" give "music/a.mp3"; with a null or empty folder
                // the url is used as it is.
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.url : item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor can be closed once setDataSource returns, because MediaPlayer
                    // keeps its own reference.
                    fd.close();
                }
            } else {
                player.setDataSource(localCopy(item.url));
            }
            // Preparing is broadcast before preparation starts; onPrepared or onError moves the
            // state on.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure to open or set the source releases the player, stops and broadcasts the
            // message.
            fail(e.toString());
        }
    }

    // The downloaded copy of a track when the audio cache has one, else its URL
    private static String localCopy(String url) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CacheSettings.CACHE_FILE);
        // The copy is used only when the item is marked downloaded and its file still exists; for
        // example, a cached item whose file was removed plays from its URL.
        if (cache != null && cache.isCached(url) && new File(cache.getItemPath(url)).exists()) {
            return cache.getItemPath(url);
        }
        return url;
    }

    private void pause() {
        // Ignored in every other state, so a PAUSE while Preparing has no effect.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playback starts as soon as preparation finishes.
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    // At the end of a track the next one plays, by the repeat and shuffle modes
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // When advance returns false, the service stops instead of playing.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void fail(String message) {
        releasePlayer();
        // A failure always ends in Stopped, which also takes the service out of the foreground.
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the playlist's own copy of the state in step with the service.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // Player type 0 is the only value this service sends.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
        // Removing before posting leaves at most one position loop running.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.post(positionUpdater);
        }
        // Each state change refreshes the notification, so its icon and ongoing flag follow the
        // state.
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        // A null title is stored and broadcast as "".
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, as those of the cache services do.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    // While a track plays or is paused the service is in the foreground with its notification;
    // a tap opens the playing screen
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            // Removes the notification as well as leaving the foreground.
            stopForeground(true);
            return;
        }
        // Channels exist only from API 26; creating one again with the same id is allowed, so this
        // runs on each update.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Intent screen = new Intent();
        // Falls back to the launcher screen when no screen class has been given.
        screen.setClassName(this, activityClassName != null ? activityClassName : LauncherActivity.class.getName());
        screen.putExtra("fromNotification", true);
        screen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setOngoing(state != PlaybackState.Paused)
                .setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        // Calling startForeground again with the same id replaces the shown notification.
        startForeground(NOTIFICATION_ID, builder.build());
    }
}
