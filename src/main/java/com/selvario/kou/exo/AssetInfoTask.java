package com.selvario.kou.exo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of a track kept in the app's assets, then closes it.
 */
public class AssetInfoTask extends MetadataLoadTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected LoadResult doInBackground(AssetFileDescriptor... fd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd[0].getFileDescriptor(), fd[0].getStartOffset(), fd[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // not a media file the retriever can read
            return null;
        } finally {
            release(retriever);
            try {
                fd[0].close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
