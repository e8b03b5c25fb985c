/*
 * Checks two background metadata tasks. Each task runs with a callback that appends its LoadResult
 * to a list, then the AppHost is run so the result arrives before the assertions. One case serves
 * a plain HTML page on the stream port and expects a null result. The other gives an asset file to
 * AssetInfoTask through Robolectric's metadata retriever shadow, with only a date key registered,
 * and expects the year to come from that date.
 */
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

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    /**
     * Stream URL on the port StubServer uses; the first test answers on it with its own server.
     */
    private static final String STREAM = "http://localhost:" + StubServer.PORT + "/stream";

    private final AppHost host = new AppHost();

    /**
     * Runs a MetadataFetchTask on STREAM and returns its one result; the size check fails the test
     * if the callback fired zero times or more than once.
     */
    private LoadResult fetch() {
        List<LoadResult> results = new ArrayList<>();
        new MetadataFetchTask(results::add).execute(STREAM);
        host.run();
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void aPageThatIsNoStatusPageGivesNull() throws Exception {
        // Binds the port StubServer uses, so the fetch reaches this page; it is stopped in finally
        // so the port is free for later tests.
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
    public void withoutAYearTagTheYearComesFromTheDate() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/chime.mp3");
        // The transform maps any file descriptor to the key "chime", so the metadata registered on
        // the next line is what the retriever returns for fd.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "chime");
        // Only the date key is set, so the expected year 2024 must come from the date value
        // 20240101T000000.000Z.
        ShadowMediaMetadataRetriever.addMetadata("chime", MediaMetadataRetriever.METADATA_KEY_DATE, "20240101T000000.000Z");
        List<LoadResult> results = new ArrayList<>();
        new AssetInfoTask(results::add).execute(fd);
        host.run();
        assertEquals("2024", results.get(0).getYear());
    }
}
