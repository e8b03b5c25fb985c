/*
 * Ends a failed track-info request on the activity: removes dialog 3 and shows a long toast with
 * the unable_to_get_track_info string.
 */
package com.selvario.kou.exo;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio624012 activity;

    TrackInfoErrorRunnable(Audio624012 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
