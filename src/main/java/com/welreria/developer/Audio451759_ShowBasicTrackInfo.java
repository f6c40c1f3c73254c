/*
 * Runnable that removes dialog 3, clears the pending task and item, sets the activity's track-info
 * fields to the item's title and description with the other fields empty, and shows dialog 2.
 */
package com.welreria.developer;

final class Audio451759_ShowBasicTrackInfo implements Runnable
{
	final Audio451759 activity;
	final AudioItem item;

	Audio451759_ShowBasicTrackInfo(Audio451759 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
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
		activity.showDialog(2);
	}
}
