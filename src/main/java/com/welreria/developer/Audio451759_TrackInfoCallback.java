/*
 * Callback that removes dialog 3 and fills the activity's track-info fields, taking artist, album
 * and year from the lookup result, or using empty strings when the result is null. It then clears
 * the pending task and item and shows dialog 2.
 */
package com.welreria.developer;

final class Audio451759_TrackInfoCallback implements InfoCallback
{
	final Audio451759 activity;
	final AudioItem item;

	Audio451759_TrackInfoCallback(Audio451759 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		if (info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		activity.showDialog(2);
	}
}
