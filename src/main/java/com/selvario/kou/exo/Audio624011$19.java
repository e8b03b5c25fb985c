/*
 * Removes dialog 3 and shows a toast with duration value 1 (Toast.LENGTH_LONG) saying the track
 * info could not be retrieved.
 */
package com.selvario.kou.exo;

import android.widget.Toast;

final class Audio624011$19 implements Runnable {
    final Audio624011 this$0;

    Audio624011$19(final Audio624011 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
