/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.selvario.kou.exo;

import android.widget.Toast;

final class Audio623715$19 implements Runnable
{
  final Audio623715 this$0;

  Audio623715$19(Audio623715 audio)
  {
    this$0 = audio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
