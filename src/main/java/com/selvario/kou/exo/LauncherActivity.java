/*
 * Builds a plain list of screen titles in onCreate and, on a tap, starts the screen whose class
 * name sits at the same position in SCREENS, qualified with this class's package. The two arrays
 * are matched only by index, so they must keep the same length and order.
 */
package com.selvario.kou.exo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the audio screens by their titles and opens the one tapped. Each screen
 * names this class in R.array.activity_000_classes, so its Up comes back here.
 */
public class LauncherActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    // The screens are opened by class name
    static final String[] SCREENS = {
            "Audio623715", "Audio624010", "Audio624011", "Audio624012", "Audio624013", "Audio624014",
            "Audio624015", "Audio624057", "Audio624058", "Audio624059", "Audio624060"
    };
    /**
     * Title resources, position by position matching SCREENS; the entry at index 3 here titles
     * Audio624012.
     */
    private static final int[] TITLES = {
            R.string.Audio623715_activity_title, R.string.Audio624010_activity_title,
            R.string.Audio624011_activity_title, R.string.Audio624012_activity_title,
            R.string.Audio624013_activity_title, R.string.Audio624014_activity_title,
            R.string.Audio624015_activity_title, R.string.Audio624057_activity_title,
            R.string.Audio624058_activity_title, R.string.Audio624059_activity_title,
            R.string.Audio624060_activity_title
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        // Each row is one title string, so the position onItemClick receives is its index in
        // titles and in SCREENS.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // A name with no matching activity in the manifest makes startActivity throw
        // ActivityNotFoundException.
        intent.setClassName(this, getClass().getPackage().getName() + "." + SCREENS[position]);
        startActivity(intent);
    }
}
