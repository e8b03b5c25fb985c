/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.selvario.kou.exo;

import android.widget.Toast;

final class Audio624059$19 implements Runnable {
  final Audio624059 owner;

  Audio624059$19(Audio624059 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
