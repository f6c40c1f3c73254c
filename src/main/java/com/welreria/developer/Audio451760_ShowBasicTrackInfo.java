package com.welreria.developer;

/**
 * Fallback that shows the track info dialog with only the item's title and description, leaving
 * the looked-up fields empty.
 */
final class Audio451760_ShowBasicTrackInfo implements Runnable
{
	final Audio451760 activity;
	final AudioItem item;

	Audio451760_ShowBasicTrackInfo(Audio451760 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Audio451760.DIALOG_GETTING_TRACK_INFO);
		// Clears the lookup state the same way the full callback does. The scroll offset resets so
		// the info dialog opens at its top.
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio451760.DIALOG_TRACK_INFO);
	}
}
