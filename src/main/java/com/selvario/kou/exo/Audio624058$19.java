/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.selvario.kou.exo;

import android.widget.Toast;

final class Audio624058$19 implements Runnable {
    @Override
    public final void run() {
        this$0.removeDialog(3);
        final Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG);
        toast.show();
    }

    Audio624058$19(Audio624058 param1) {
        this$0 = param1;
    }

    final Audio624058 this$0;
}
