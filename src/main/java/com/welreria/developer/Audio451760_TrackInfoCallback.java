package com.welreria.developer;

/**
 * Track-info callback that fills the activity's track-info fields from the lookup result and then
 * shows the track info dialog.
 */
final class Audio451760_TrackInfoCallback implements InfoCallback
{
	final Audio451760 activity;
	final AudioItem item;

	Audio451760_TrackInfoCallback(Audio451760 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// The progress dialog is removed before the fields are set and the info dialog is shown.
		activity.removeDialog(Audio451760.DIALOG_GETTING_TRACK_INFO);
		// Clearing the task marks the lookup finished.
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings.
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
		// Always blanked on this path, so no shoutcast text from an earlier result shows.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Reset so the info dialog opens at its top, whatever the previous track's scroll was.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		activity.showDialog(Audio451760.DIALOG_TRACK_INFO);
	}
}
