package com.selvario.kou.exo;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of audio tracks with a current track, a shuffle order and the shuffle and
 * repeat modes. A playlist is built from a screen's four resource arrays by a PlaylistExpander
 * and kept in the app's files by a PlaylistLoader.
 */
public class Playlist extends PlaylistDetails {
    // Track types in the resource arrays; a "shoutcast" track is a network shortcut, a station
    // playlist (.pls or .m3u) that expanding fetches and turns into live streams.
    static final String TYPE_ASSET = "asset";
    static final String TYPE_REMOTE = "remote";
    static final String TYPE_LIVE = "live";
    static final String TYPE_SHOUTCAST = "shoutcast";

    // asset tracks are kept in this folder of the app's assets
    static final String ASSET_FOLDER = "audio";

    private static final Object LOCK = new Object();

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    // who updates the playlist: AUTOMATIC lists are refreshed from their resources
    public enum PlaylistSource { AUTOMATIC }

    // MANUAL is a user's next; TRACK_ENDED is the end of a track
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    // the key that identifies this playlist, "AudioNNNNNN/playlist_..."
    public String id;
    // folder of the asset tracks
    public String folder = ASSET_FOLDER;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    // play order: items[order[0]] plays first; the identity unless shuffled
    private List<Integer> order = new ArrayList<Integer>();
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    /**
     * Returns true if the other playlist is the same logical playlist (the same id).
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Returns true if the other object is this very playlist.
     */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * Returns true if the other playlist holds the same tracks in the same order.
     */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.isSameTrack(getItem(i), other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    // Returns the item at a list position, or null out of range
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    // Returns the URL of the item at a list position, or null out of range
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    // An index out of range clears the current track
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentTrack(int index) {
        return index >= 0 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSameTrack(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; url != null && i < items.size(); i++) {
            if (url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order (the shuffle order in SHUFFLE mode). At the end of a
     * track, ONE_TRACK stays on it and OFF stops after the last track; a user's next always moves
     * on and wraps around.
     *
     * @return false when there is no next track
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
            return true;
        }
        int position = playPosition() + 1;
        if (position >= items.size()) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder().get(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping around to the last.
     */
    public void previous() {
        if (!items.isEmpty()) {
            int position = playPosition() - 1;
            currentIndex = playOrder().get(position < 0 ? items.size() - 1 : position);
        }
    }

    /**
     * Draws a new play order for SHUFFLE mode; the current track plays first.
     */
    public void shuffle() {
        List<Integer> shuffled = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
        if (currentIndex >= 0) {
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
        order = shuffled;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order.size() != items.size()) {
                shuffle();
            }
            return order;
        }
        List<Integer> sequential = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            sequential.add(i);
        }
        return sequential;
    }

    // position of the current track in play order, -1 when there is none
    private int playPosition() {
        return playOrder().indexOf(currentIndex);
    }

    /**
     * Returns true if the resource arrays name a network shortcut, which only the playlist
     * manager can expand.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_SHOUTCAST.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits for a playlist that a manager's worker thread is building or reading, so the caller
     * sees it whole.
     */
    public static void sync() {
        synchronized (LOCK) {
            LOCK.notifyAll();
        }
    }

    /**
     * Builds a playlist from track files, titles, descriptions and types, fetching the station
     * playlists that network shortcuts name.
     */
    public static class PlaylistExpander extends PlaylistDetails {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String playlistKey;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;
        private boolean failed;

        public PlaylistExpander(Context context) {
        }

        /**
         * For a playlist manager: id is the playlist key "AudioNNNNNN/playlist_...", whose first
         * part names the screen class.
         */
        public PlaylistExpander(String id, String name) {
            this.playlistKey = id;
            this.name = name;
            if (id != null && id.indexOf('/') > 0) {
                activityClassName = Playlist.class.getPackage().getName() + "." + id.substring(0, id.indexOf('/'));
            }
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                String type = i < types.length ? types[i] : TYPE_REMOTE;
                if (TYPE_SHOUTCAST.equals(type)) {
                    try {
                        for (String stream : fetchStreams(files[i])) {
                            items.add(new AudioItem(stream, title, description, AudioItem.Source.LIVE));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], title, description, TYPE_ASSET.equals(type) ? AudioItem.Source.ASSET
                            : TYPE_LIVE.equals(type) ? AudioItem.Source.LIVE : AudioItem.Source.REMOTE));
                }
            }
            return this;
        }

        /**
         * Returns the playlist, or null if a shortcut could not be fetched or expanding was
         * cancelled.
         */
        public Playlist build() {
            if (failed || state == State.CANCELLED) {
                return null;
            }
            state = State.DONE;
            Playlist playlist = new Playlist();
            synchronized (LOCK) {
                playlist.id = playlistKey;
                playlist.copyDetails(this);
                playlist.items.addAll(items);
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        // Reads a .pls ("FileN=url") or .m3u (one url a line) station playlist
        private static List<String> fetchStreams(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            List<String> streams = new ArrayList<String>();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    if (line.matches("(?i)file\\d+=.+")) {
                        streams.add(line.substring(line.indexOf('=') + 1).trim());
                    } else if (line.startsWith("http://") || line.startsWith("https://")) {
                        streams.add(line);
                    }
                }
            } finally {
                connection.disconnect();
            }
            if (streams.isEmpty()) {
                throw new IOException("No stream in " + url);
            }
            return streams;
        }
    }

    /**
     * Reads and writes a playlist file in the app's files, with the time it was written.
     */
    public static class PlaylistLoader {
        public enum LoaderMode { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderMode state = LoaderMode.PENDING;
        // when the file was written, in milliseconds
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist file; a missing file throws FileNotFoundException.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderMode.RUNNING;
            StringBuilder text = new StringBuilder();
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    for (String line = reader.readLine(); line != null && state != LoaderMode.CANCELLED; line = reader.readLine()) {
                        text.append(line).append('\n');
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                state = LoaderMode.FAILED;
                throw e;
            }
            if (state == LoaderMode.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                synchronized (LOCK) {
                    playlist = fromJson(json);
                }
                state = LoaderMode.DONE;
            } catch (JSONException e) {
                e.printStackTrace();
                state = LoaderMode.FAILED;
            }
        }

        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist and the current time to the file.
         */
        public void write(Context context, String filename) throws IOException {
            state = LoaderMode.RUNNING;
            try {
                String text = toJson(playlist, System.currentTimeMillis()).toString();
                File temporary = new File(context.getFilesDir(), filename + ".tmp");
                OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(temporary), "UTF-8");
                try {
                    writer.write(text);
                } finally {
                    writer.close();
                }
                if (!temporary.renameTo(new File(context.getFilesDir(), filename))) {
                    throw new IOException("Unable to write " + filename);
                }
                state = LoaderMode.DONE;
            } catch (IOException e) {
                state = LoaderMode.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderMode.FAILED;
                throw new IOException(e);
            }
        }

        public boolean hasFailed() {
            return state == LoaderMode.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderMode.CANCELLED;
        }

        public boolean isRunning() {
            return state == LoaderMode.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderMode.PENDING;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            String[] details = playlist.details();
            for (int i = 0; i < DETAILS.length; i++) {
                json.putOpt(DETAILS[i], details[i]);
            }
            json.put("source", playlist.source.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("requiresPro", playlist.requiresPro);
            json.put("downloadOverWifi", playlist.downloadOverWifi);
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("url", item.url);
                entry.put("source", item.source.name());
                entry.putOpt("title", item.title);
                entry.putOpt("description", item.description);
                entry.putOpt("artist", item.artist);
                entry.putOpt("album", item.album);
                entry.putOpt("year", item.year);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            String[] details = new String[DETAILS.length];
            for (int i = 0; i < DETAILS.length; i++) {
                details[i] = json.has(DETAILS[i]) ? json.getString(DETAILS[i]) : null;
            }
            playlist.setDetails(details);
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.requiresPro = json.getBoolean("requiresPro");
            playlist.downloadOverWifi = json.getBoolean("downloadOverWifi");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(entry.getString("url"), entry.optString("title"),
                        entry.optString("description"), AudioItem.Source.valueOf(entry.getString("source")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                playlist.items.add(item);
            }
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }
    }

    // names of the text details kept in a playlist file, in the order of details()
    private static final String[] DETAILS = {"id", "name", "title", "activityClassName", "folder", "description",
            "author", "category", "image", "website", "genre", "version", "info", "annotation", "comment",
            "exportDirectory", "importDirectory"};

    private String[] details() {
        return new String[]{id, name, title, activityClassName, folder, description, author, category, image,
                website, genre, version, info, annotation, comment, exportDirectory, importDirectory};
    }

    private void setDetails(String[] d) {
        id = d[0]; name = d[1]; title = d[2]; activityClassName = d[3]; folder = d[4]; description = d[5];
        author = d[6]; category = d[7]; image = d[8]; website = d[9]; genre = d[10]; version = d[11];
        info = d[12]; annotation = d[13]; comment = d[14]; exportDirectory = d[15]; importDirectory = d[16];
    }
}
