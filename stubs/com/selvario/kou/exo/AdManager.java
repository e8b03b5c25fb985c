package com.selvario.kou.exo;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this project: it shows no ads and lets the
 * screens' ad calls run.
 */
public class AdManager {
    // Would load a banner into the layout
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    // Would resume the ads when a screen is shown again
    public static void resume() {
    }
}
