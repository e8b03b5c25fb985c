/*
 * Downloads queue through the IntentService and run one by one on its worker thread in
 * onHandleIntent, while onStartCommand records cancels on the main thread in cancelTimes, the only
 * state the two threads share. Each request is checked against that map before it starts, after
 * every buffer read and again before the rename. Each outcome goes out as a local broadcast built
 * by result, carrying every extra of the request so listeners can tell which request it answers.
 */
package com.selvario.kou.exo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI to the file TO_PATH, one download at a time, and
 * broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras.
 * The file is written beside TO_PATH and renamed when whole, so a file at TO_PATH is complete;
 * one there already is replaced (OVERWRITE is not read: AudioCacheService asks for a download only
 * when the file is missing or is to be replaced).
 */
public class FileDownloader extends IntentService {
    /**
     * Started with FROM_URI and an optional TIMESTAMP to cancel that URI's requests.
     */
    static final String ACTION_CANCEL = "com.selvario.kou.exo.FileDownloader.action.CANCEL";

    static final String BROADCAST_DOWNLOADING = "com.selvario.kou.exo.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.selvario.kou.exo.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.selvario.kou.exo.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.selvario.kou.exo.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.selvario.kou.exo.FileDownloader.broadcast.ERROR";

    static final String EXTRA_FROM_URI = "com.selvario.kou.exo.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.selvario.kou.exo.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.selvario.kou.exo.extra.ACCEPT_HEADER";
    /**
     * For a download, when it was asked for; for a cancel, the time at or before which a request
     * for the URI counts as cancelled.
     */
    static final String EXTRA_TIMESTAMP = "com.selvario.kou.exo.extra.TIMESTAMP";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.selvario.kou.exo.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.selvario.kou.exo.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.selvario.kou.exo.extra.TOTAL_BYTES";
    /**
     * Holds the HTTP code and reason, the refused content type or the exception's text.
     */
    static final String EXTRA_ERROR_MESSAGE = "com.selvario.kou.exo.extra.ERROR_MESSAGE";

    private static final int PROGRESS_INTERVAL = 500;

    // when each URI was last cancelled: a download asked for before then is cancelled
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel takes effect here, on the main thread, and reaches the download running or queued;
     * onHandleIntent then skips it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel without TIMESTAMP takes the current time, so it stops every request for the URI
        // asked for up to now.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // Super still queues the cancel intent, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request without TIMESTAMP counts as 0 and is stopped by any cancel of its URI; a
        // cancel at 2000 stops a request stamped 1500 but not one stamped 2500.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Catches a request cancelled while it waited in the queue, before any connection is
        // opened.
        if (isCancelled(intent)) {
            broadcast(result(BROADCAST_CANCELLED, intent));
            return;
        }
        broadcast(result(BROADCAST_DOWNLOADING, intent));

        File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Any status but 200 is an error, reported as code and reason, for example "404 Not
            // Found".
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast(result(BROADCAST_ERROR, intent).putExtra(EXTRA_ERROR_MESSAGE,
                        code + " " + connection.getResponseMessage()));
                return;
            }
            // Only the media type before any parameters is compared: "text/html; charset=UTF-8" is
            // checked as text/html.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                broadcast(result(BROADCAST_ERROR, intent).putExtra(EXTRA_ERROR_MESSAGE,
                        "Not audio: " + type));
                return;
            }
            // an unknown length is sent as 0, a progress bar without a range
            long total = Math.max(connection.getContentLength(), 0);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long lastProgress = 0;
                // The cancel check runs after every read, so a cancel discards the buffer just
                // read and ends the loop.
                for (int n = in.read(buffer); n >= 0 && !isCancelled(intent); n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    done += n;
                    // lastProgress starts at 0, so the first buffer always sends progress; the
                    // final byte count may go unreported when the stream ends within the interval.
                    if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = System.currentTimeMillis();
                        broadcast(result(BROADCAST_PROGRESS, intent).putExtra(EXTRA_PROGRESS_BYTES, done)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again because the loop may have ended on a cancel instead of the end of the
            // stream.
            if (isCancelled(intent)) {
                part.delete();
                broadcast(result(BROADCAST_CANCELLED, intent));
            } else if (part.renameTo(target)) {
                broadcast(result(BROADCAST_DOWNLOADED, intent));
            } else {
                part.delete();
                broadcast(result(BROADCAST_ERROR, intent).putExtra(EXTRA_ERROR_MESSAGE,
                        "Unable to write " + target));
            }
        } catch (IOException e) {
            // Any I/O failure, from connecting through writing, leaves no part file behind.
            part.delete();
            broadcast(result(BROADCAST_ERROR, intent).putExtra(EXTRA_ERROR_MESSAGE, e.toString()));
        } finally {
            // Runs on every path, including the early returns for a bad status or type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // A broadcast with all the request's extras: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY...
    private static Intent result(String action, Intent request) {
        Intent intent = new Intent(action);
        // Receivers' intent filters must list CATEGORY_DEFAULT, since filter matching needs every
        // category the intent carries.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
