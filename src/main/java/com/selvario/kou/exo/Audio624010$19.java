/*
 * Closes dialog 3 and shows a toast, with duration value 1 (Toast.LENGTH_LONG), saying the track
 * info could not be fetched.
 */
package com.selvario.kou.exo;

import android.widget.Toast;

final class Audio624010$19 implements Runnable {
    final Audio624010 this$0;

    Audio624010$19(final Audio624010 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
