/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast, since a
 * duration of 1 is Toast.LENGTH_LONG.
 */
package com.selvario.kou.exo;

import android.widget.Toast;

final class Audio624014$19 implements Runnable {
    final Audio624014 outer;

    Audio624014$19(Audio624014 paramLifecycle) {
        outer = paramLifecycle;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
