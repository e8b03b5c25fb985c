/*
 * Prints the launcher's title and numbered entries. When the screen system property names an entry
 * of LauncherActivity.SCREENS, it also opens that screen from the launcher with the stub server
 * and services up, presses play, and runs five seconds of host time. It then prints the screen
 * title, each track row and a now-playing line. It repeats ScreenTestBase's setup steps by hand,
 * without the parameterized runner.
 */
package com.selvario.kou.exo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

/**
 * The program's start: runs the app in its host, Robolectric, from its launcher and prints what
 * the launcher shows. With -Dscreen=AudioNNNNNN it then opens that screen with the stand-in
 * server up, plays its first track and prints what the screen shows.
 * Run it with: mvn -q test -Dtest=Start [-Dscreen=Audio624015]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println(launcher.getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + list.getAdapter().getItem(i));
        }
        String screen = System.getProperty("screen");
        int position = java.util.Arrays.asList(LauncherActivity.SCREENS).indexOf(screen);
        // indexOf gives -1 when the property is unset or names no screen, so only the launcher is
        // printed.
        if (position < 0) {
            return;
        }

        StubServer server = new StubServer(new File("stubs/www"), "audio/tone.mp3");
        server.start();
        // the host's decoder: every track lasts three minutes
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 200));
        // Services are bound before the screen opens, as in ScreenTestBase.setUp.
        host.bind(AudioService.class, "com.selvario.kou.exo.audio.action.START");
        host.bind(AudioCacheService.class, "com.selvario.kou.exo.AudioCache.action.START");
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        System.out.println("\nOpened " + list.getAdapter().getItem(position));
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        host.run();
        activity.findViewById(R.id.play).performClick();
        // 5000 ms of host time with three-minute tracks, so the printed clock is partway into the
        // 3:00 first track.
        host.runFor(5000);

        System.out.println(activity.getTitle());
        RecyclerView tracks = (RecyclerView) activity.findViewById(R.id.recycler);
        // The same 480 by 2000 layout as ScreenTestBase.list(), needed before view holders can be
        // found.
        tracks.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        tracks.layout(0, 0, 480, 2000);
        for (int i = 0; i < tracks.getAdapter().getItemCount(); i++) {
            View row = tracks.findViewHolderForAdapterPosition(i).itemView;
            // Each row prints its text1 and text2 separated by a dash.
            System.out.println("  " + (i + 1) + ". " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                    + " - " + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText()
                + "  (" + host.service(AudioService.class).getPlaybackState() + ")");
        // Only reached on the path that started the server; the early return never starts it.
        server.stop();
    }
}
