/*
 * Checks that LauncherActivity lists eleven screens by title and starts the one that is tapped.
 */
package com.selvario.kou.exo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Test
    public void listsTheElevenScreensByTitleAndOpensTheOneTapped() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The list is the first child of the content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);

        assertEquals(11, list.getAdapter().getCount());
        assertEquals("Audio 623715", list.getAdapter().getItem(0));
        assertEquals("Audio 624060", list.getAdapter().getItem(10));

        // Position 6 is expected to start Audio624015.
        list.performItemClick(null, 6, 6);
        assertEquals("com.selvario.kou.exo.Audio624015",
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
