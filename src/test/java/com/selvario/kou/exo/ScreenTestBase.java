/*
 * Parameterized base shared by the screen tests. Before each test it starts a StubServer on
 * stubs/www, makes the media player shadow report every source as 60000 ms long, and binds the
 * audio and cache services through the AppHost. open() goes through the launcher list to get the
 * screen's intent, builds the activity named in it, and runs pending work. The helpers lay out the
 * track list, reach rows and their context menus, and advance host time after each click or menu
 * choice so results are visible.
 */
package com.selvario.kou.exo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Runs a job's test on every audio screen in the build, opened from the launcher as the app opens
 * it, with the app's services and the stand-in server up.
 */
public abstract class ScreenTestBase {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String screen : LauncherActivity.SCREENS) {
            screens.add(new Object[]{screen});
        }
        return screens;
    }

    final String screen;
    final Application app = RuntimeEnvironment.getApplication();
    final AppHost host = new AppHost();
    StubServer server;
    ActivityController<? extends Activity> controller;
    Activity activity;

    ScreenTestBase(String screen) {
        this.screen = screen;
    }

    /**
     * The row's context menu, as a long press builds it.
     */
    Menu rowMenu(int position) {
        // createContextMenu has the row's view and its listeners fill the menu, with no touch
        // events needed.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    /**
     * The item with the given label in the row's context menu, or null.
     */
    MenuItem rowMenuItem(int position, int labelRes) {
        // Matches the shown title against the label string and returns the first match, so
        // labelRes must be the item's title text.
        Menu menu = rowMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(labelRes))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    void chooseFromRowMenu(int position, int labelRes) {
        // Calls the activity's handler directly, then gives the host 500 ms for the work it
        // starts.
        activity.onContextItemSelected(rowMenuItem(position, labelRes));
        host.runFor(500);
    }

    @Before
    public void setUp() throws Exception {
        server = new StubServer(new File("stubs/www"), "audio/tone.mp3");
        server.start();
        // Every source reports a 60000 ms duration with a 100 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        // Bound in setUp, before open(), so service() can return the AudioService instance the
        // screens use.
        host.bind(AudioService.class, "com.selvario.kou.exo.audio.action.START");
        host.bind(AudioCacheService.class, "com.selvario.kou.exo.AudioCache.action.START");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Opens the screen from the launcher, with the given extras on the launcher's intent.
     */
    Activity open(Intent extras) {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher's list is taken as the first child of its content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The row position is the screen's index in SCREENS, the same order the launcher list is
        // expected to have.
        int position = Arrays.asList(LauncherActivity.SCREENS).indexOf(screen);
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // Extras are added to the launcher's own intent, so the screen receives them as if the
        // launcher had sent them.
        if (extras != null) {
            intent.putExtras(extras);
        }
        try {
            // The activity class comes from the intent's component, so the launcher decides which
            // screen opens.
            controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        activity = controller.setup().get();
        host.run();
        return activity;
    }

    RecyclerView list() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measures and lays out at 480 by 2000 pixels so rows get bound; row() needs a view holder
        // at that position, which is null for a position not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    // the title of the screen's track at that position, from its resource array
    String title(int position) {
        // For screen Audio624015 this reads the array Audio624015_track_titles.
        return app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName()))[position];
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    AudioService service() {
        return host.service(AudioService.class);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // 500 ms of host time lets the service and views settle before the assertions.
        host.runFor(500);
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        // Gives menu actions the same 500 ms of host time as clicks.
        host.runFor(500);
    }
}
