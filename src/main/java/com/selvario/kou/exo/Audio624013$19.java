/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.selvario.kou.exo;

import android.widget.Toast;

final class Audio624013$19 implements Runnable
{
	final Audio624013 owner;

	Audio624013$19(Audio624013 obj)
	{
		super();
		owner = obj;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
