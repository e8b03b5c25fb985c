package com.selvario.kou.exo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    private static final String STREAM = "http://localhost:" + StubServer.PORT + "/stream";

    private final AppHost host = new AppHost();

    private LoadResult fetch() {
        List<LoadResult> results = new ArrayList<>();
        new MetadataFetchTask(results::add).execute(STREAM);
        host.run();
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void liveStreamStatusCountsItsListeners() throws Exception {
        StubServer server = new StubServer(new File("stubs/www"), "audio/tone.mp3");
        server.start();
        try {
            LoadResult idle = fetch();
            assertEquals(0, idle.currentListeners);
            InputStream listener = new URL(STREAM).openStream();
            try {
                LoadResult result = fetch();
                assertEquals("tone.mp3", result.getDescription());
                assertEquals(1, result.online);
                assertEquals(1, result.currentListeners);
                assertEquals(1, result.peakListeners);
                assertEquals(StubServer.MAX_LISTENERS, result.maxListeners);
                assertEquals(1, result.uniqueListeners);
                assertEquals(StubServer.BITRATE, result.bitrate);
            } finally {
                listener.close();
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void noStatusPageGivesNull() throws Exception {
        assertNull(fetch());
        HttpServer other = HttpServer.create(new InetSocketAddress("localhost", StubServer.PORT), 0);
        other.createContext("/", exchange -> {
            byte[] body = "<html><body>It works</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        try {
            assertNull(fetch());
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void assetTagsReachTheListener() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/chime.mp3");
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "chime");
        ShadowMediaMetadataRetriever.addMetadata("chime", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell");
        ShadowMediaMetadataRetriever.addMetadata("chime", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        // no year tag: the year comes from the date
        ShadowMediaMetadataRetriever.addMetadata("chime", MediaMetadataRetriever.METADATA_KEY_DATE, "20240101T000000.000Z");
        List<LoadResult> results = new ArrayList<>();
        new AssetInfoTask(results::add).execute(fd);
        host.run();
        assertEquals("Bell", results.get(0).getArtist());
        assertEquals("Tones", results.get(0).getAlbum());
        assertEquals("2024", results.get(0).getYear());
    }
}
