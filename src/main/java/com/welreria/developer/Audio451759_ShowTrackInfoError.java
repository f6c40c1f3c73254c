/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.welreria.developer;

import android.widget.Toast;

final class Audio451759_ShowTrackInfoError implements Runnable
{
	final Audio451759 activity;

	Audio451759_ShowTrackInfoError(Audio451759 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
