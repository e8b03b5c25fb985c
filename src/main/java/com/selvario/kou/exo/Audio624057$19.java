/*
 * Closes dialog 3 and reports that track info could not be fetched.
 */
package com.selvario.kou.exo;

import android.widget.Toast;

final class Audio624057$19 implements Runnable {

    final Audio624057 outer;

    Audio624057$19(Audio624057 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

}
