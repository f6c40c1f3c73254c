package com.welreria.developer;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and shows a long toast saying track info could not be fetched.
 */
final class Audio451760_ShowTrackInfoError implements Runnable
{
	final Audio451760 activity;

	Audio451760_ShowTrackInfoError(Audio451760 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Only the progress dialog goes; trackInfoTask, pendingTrackItem and the track-info fields
		// are left as they were.
		activity.removeDialog(Audio451760.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
