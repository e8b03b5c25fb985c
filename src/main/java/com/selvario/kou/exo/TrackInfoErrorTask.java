package com.selvario.kou.exo;

import android.widget.Toast;

/**
 * Closes dialog 3 on its owner and shows the unable_to_get_track_info string as a long toast.
 */
final class TrackInfoErrorTask implements Runnable {
    final Audio624060 owner;

    TrackInfoErrorTask(Audio624060 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
