package com.selvario.kou.exo;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a track file on a server.
 */
public class ArtworkLoadTask extends MetadataLoadTask<String> {

    public ArtworkLoadTask(Listener listener) {
        super(listener);
    }

    @Override
    protected LoadResult doInBackground(String... url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // unreachable, or not a media file the retriever can read
            return null;
        } finally {
            release(retriever);
        }
    }
}
