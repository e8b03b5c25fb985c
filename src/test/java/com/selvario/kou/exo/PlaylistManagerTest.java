/*
 * Drives each screen's PlaylistManager service through intents built from that screen's action
 * prefix. It records the local broadcasts the manager sends, so tests can assert on the order of
 * broadcast suffixes and on their STATUS extras. The manager class is found by name for each
 * screen, and its static members are reached by reflection, matched only by return and parameter
 * types. A test first installs a placeholder playlist, then expands the screen's resource arrays
 * and saves the result. It then loads, backdates, corrupts or deletes the saved JSON file to check
 * each load outcome.
 */
package com.selvario.kou.exo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each screen's playlist manager, driven through its real intents and broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by every extra key; action and broadcast names use the per-screen prefix
     * instead.
     */
    private static final String EXTRA = "com.selvario.kou.exo.PlaylistManager.extra.";

    /**
     * Runs the whole class once per screen, with the same screen list the screen tests use.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return ScreenTestBase.screens();
    }

    private final String screen;
    private final String prefix;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private final List<Intent> broadcasts = new ArrayList<>();
    private StubServer server;
    private Class<?> manager;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
        // Each screen has its own intent namespace; for screen Audio624015 the load action is
        // com.selvario.kou.exo.Audio624015.PlaylistManager.action.LOAD.
        this.prefix = "com.selvario.kou.exo." + screen + ".PlaylistManager.";
    }

    @Before
    public void setUp() throws Exception {
        // Started fresh for each test, because aShortcutThatCannotBeFetchedFailsTheExpansion stops
        // it to make fetching fail.
        server = new StubServer(new File("stubs/www"), "audio/tone.mp3");
        server.start();
        // The class name joins screen and suffix with an underscore, while the intent namespace
        // above uses a dot.
        manager = Class.forName("com.selvario.kou.exo." + screen + "_PlaylistManager");
        IntentFilter filter = new IntentFilter();
        // Only these five suffixes are captured; the receiver keeps them in arrival order for
        // actions() and lastBroadcast().
        for (String broadcast : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the first declared static method whose return type and exact parameter list match,
     * ignoring its name, and opens it to reflection; the signature alone must therefore pick out
     * the intended member.
     */
    private Method staticMethod(Class<?> returns, Class<?>... parameters) {
        for (Method method : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                    && Arrays.equals(method.getParameterTypes(), parameters)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError("no static " + returns + " method in " + manager);
    }

    /**
     * Resource id of a screen array; name "files" looks up <screen>_track_files, and getIdentifier
     * gives 0 when no such array exists.
     */
    private int array(String name) {
        return app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName());
    }

    /**
     * Clears captured broadcasts so each step's assertions see only what this request caused, and
     * targets the manager class explicitly with the screen's playlist file name.
     */
    private Intent send(String action) {
        broadcasts.clear();
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        return intent;
    }

    private String lastBroadcast() {
        // Strips the prefix plus "broadcast." from the newest action, leaving for example
        // PLAYLIST_LOADED; it throws if nothing was broadcast.
        return broadcasts.get(broadcasts.size() - 1).getAction().substring(prefix.length() + "broadcast.".length());
    }

    /**
     * Hands a playlist that holds only the key to the static method taking a Playlist, asks the
     * manager to expand the four track arrays and save, runs the host, and returns what the static
     * no-argument Playlist method gives afterwards.
     */
    private Playlist expandAndSave() throws Exception {
        Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(app);
        placeholder.playlistKey = screen + "/playlist_1071550_841869";
        staticMethod(void.class, Playlist.class).invoke(null, placeholder.build());
        Intent expand = send("EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", array("files"));
        expand.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        app.startService(expand);
        host.run();
        return (Playlist) staticMethod(Playlist.class).invoke(null);
    }

    @Test
    public void expandsTheScreensArraysSavesAndLoadsThePlaylist() throws Exception {
        // a player waiting for this playlist, with no screen to hand it over, gets the expanded one
        AudioService service = host.service(AudioService.class);
        // Sent before expandAndSave, so the service is already waiting on this key when the
        // expanded playlist appears.
        Intent play = new Intent("com.selvario.kou.exo.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.selvario.kou.exo.extra.PLAYLIST_ID", screen + "/playlist_1071550_841869");
        app.startService(play);
        Playlist expanded = expandAndSave();
        assertEquals(expanded, service.getPlaylist());
        // Expansion with SAVE_AFTER_EXPANDING sends exactly two broadcasts: expanded, then saved.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        // The status method is matched by its ContextWrapper parameter type, and the Application
        // is passed as that argument.
        assertEquals(PlaylistStatus.SAVED, staticMethod(PlaylistStatus.class, android.content.ContextWrapper.class).invoke(null, app));
        // The screen arrays give four tracks: an asset, a downloadable file and two live sources.
        assertEquals(4, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        assertTrue(expanded.getItem(1).isDownloadable());
        assertTrue(expanded.getItem(2).source.isLive());
        // the station playlist at the stand-in server names its stream
        assertEquals("http://localhost:18765/stream", expanded.getItem(3).url);
        assertTrue(expanded.getItem(3).source.isLive());

        // The (Object) cast passes one null argument instead of a null varargs array; clearing the
        // held playlist means the later getter result can only come from the file load.
        staticMethod(void.class, Playlist.class).invoke(null, (Object) null);
        Intent load = send("LOAD");
        // A one-day limit of 86400000 ms; the file was just saved, so it counts as fresh.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        app.startService(load);
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), actions());
        // Index 0 is the load's own broadcast, because send() cleared the list.
        assertEquals(screen + "/playlist_1071550_841869", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = (Playlist) staticMethod(Playlist.class).invoke(null);
        // loaded comes from the file, and it is compared with expanded both by track list and by
        // isSameAs.
        assertTrue(loaded.hasSameTracks(expanded));
        assertTrue(loaded.isSameAs(expanded));
    }

    @Test
    public void aStaleOrMissingFileIsNotLoaded() throws Exception {
        expandAndSave();
        File file = new File(app.getFilesDir(), screen + "_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Backdates the saved timestamp by two days, twice the one-day limit used next.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));

        Intent load = send("LOAD");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        app.startService(load);
        host.run();
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        // with no age limit the same file loads
        app.startService(send("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        host.run();
        assertEquals("PLAYLIST_LOADED", lastBroadcast());

        // a damaged file fails the load, and the manager is no longer busy
        Files.write(file.toPath(), "{".getBytes("UTF-8"));
        app.startService(send("LOAD"));
        host.run();
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // The status method reports ERROR_LOADING after the failed load.
        assertEquals(PlaylistStatus.ERROR_LOADING, staticMethod(PlaylistStatus.class, android.content.ContextWrapper.class).invoke(null, app));

        // assertTrue confirms the file existed, so the NOT_FOUND that follows comes from its
        // absence.
        assertTrue(file.delete());
        app.startService(send("LOAD"));
        host.run();
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aShortcutThatCannotBeFetchedFailsTheExpansion() throws Exception {
        // With the server down, fetching the station playlist fails; only one ERROR broadcast
        // follows, with no EXPANDED or SAVED.
        server.stop();
        expandAndSave();
        assertEquals(Arrays.asList("ERROR"), actions());
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * Broadcast suffixes in arrival order, for example [PLAYLIST_EXPANDED, PLAYLIST_SAVED].
     */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring(prefix.length() + "broadcast.".length()));
        }
        return actions;
    }
}
