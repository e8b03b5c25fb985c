package com.selvario.kou.exo;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's details for the track info dialog off the main thread and hands them to a
 * listener: null when the lookup failed; a cancelled task does not call it.
 */
public abstract class MetadataLoadTask<P> extends AsyncTask<P, Void, LoadResult> {

    public interface Listener {
        void onResult(LoadResult result);
    }

    private final Listener listener;

    protected MetadataLoadTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        listener.onResult(result);
    }

    // Title, artist, album and year of the retriever's file; without a year tag the date's year is used
    static LoadResult readTags(MediaMetadataRetriever retriever) {
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            year = date != null && date.length() >= 4 ? date.substring(0, 4) : null;
        }
        return new LoadResult("", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing left to free
        }
    }
}
