package com.selvario.kou.exo;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of the audio cache by their URI, with their files in the cache folder; it is kept in
 * a cache file in the app's files. It holds at most maxItems items: adding one more drops the
 * least recently used and deletes its file. The screens' tasks call it from a worker thread, so
 * every access holds its lock.
 */
public class AudioCacheMap {
    // The map has no Context (AudioCacheService builds one in a field initializer), so the folder
    // is the app's own folder on external storage, the one Context.getExternalCacheDir names.
    private static final String CACHE_FOLDER = "Android/data/com.selvario.kou.exo/cache/audio";

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface CacheEntryListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    CacheEntryListener entryListener;
    ItemStatusListener itemStatusListener;

    private final int maxItems;
    private final String cachePath;
    // in access order, least recently used first
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= maxItems) {
                return false;
            }
            File file = new File(cachePath, eldest.getValue().fileName);
            if (eldest.getValue().downloaded && file.isFile()) {
                boolean success = file.delete();
                if (entryListener != null) {
                    entryListener.onFileDeleted(eldest.getKey(), file.getPath(), success);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int maxItems, CacheEntryListener entryListener) {
        this.maxItems = maxItems;
        this.entryListener = entryListener;
        cachePath = new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath();
    }

    // The item for a URI, added if it is not there yet
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    // Returns the item, or an empty item if the URI is not in the map
    public synchronized CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getItemState(String uri) {
        return getCacheItem(uri).state;
    }

    // A change of state is told to the item status listener
    public synchronized void setItemStatus(String uri, CacheItem.CacheState status) {
        CacheItem item = item(uri);
        if (item.state != status) {
            item.state = status;
            if (itemStatusListener != null) {
                itemStatusListener.onStatusChanged(uri, status);
            }
        }
    }

    public synchronized void setItemDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public synchronized void setItemSize(String uri, int size) {
        item(uri).size = size;
    }

    public synchronized void setItemProgress(String uri, int progress, CacheItem.CacheState status) {
        item(uri).progress = progress;
        setItemStatus(uri, status);
    }

    public synchronized boolean isCached(String uri) {
        return getCacheItem(uri).downloaded;
    }

    public String getCachePath() {
        return cachePath;
    }

    /**
     * Returns a path in the cache folder for the URI's file: its last path segment, made unique
     * with the URI's hash when another item has that name.
     */
    public synchronized String createItemPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        boolean taken = name == null;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && entry.getValue().fileName.equals(name)) {
                taken = true;
            }
        }
        if (taken) {
            name = Integer.toHexString(uri.hashCode()) + (name != null ? "_" + name : "");
        }
        return new File(cachePath, name).getPath();
    }

    // The file of an item is kept by its name, so the map still finds it if the folder moves
    public synchronized void setItemPath(String uri, String path) {
        item(uri).fileName = new File(path).getName();
    }

    public synchronized String getItemName(String uri) {
        return getCacheItem(uri).fileName;
    }

    /**
     * Returns the path of an item's file, or "" if it has none. The screens pass an item's
     * fileName instead of its URI: a key that is no item is taken as a name in the cache folder.
     */
    public synchronized String getItemPath(String uri) {
        CacheItem item = items.get(uri);
        String name = item != null ? item.fileName : uri;
        return name != null && name.length() > 0 ? new File(cachePath, name).getPath() : "";
    }

    /**
     * Adds the other map's items: those this map lacks, and those downloaded where this map's
     * item is not.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                if (item == null || (!item.downloaded && entry.getValue().downloaded)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Reads a cache file from the app's files; a missing file throws FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                text.append(line);
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(text.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = map.item(json.getString("uri"));
                item.fileName = json.getString("fileName");
                item.downloaded = json.getBoolean("downloaded");
                item.state = CacheItem.CacheState.valueOf(json.getString("state"));
                item.size = json.getInt("size");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Writes the map to a cache file in the app's files.
     */
    void write(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        synchronized (this) {
            try {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("uri", entry.getKey()).put("fileName", item.fileName)
                            .put("downloaded", item.downloaded).put("state", item.state.name()).put("size", item.size));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
        try {
            out.write(array.toString());
        } finally {
            out.close();
        }
    }
}
