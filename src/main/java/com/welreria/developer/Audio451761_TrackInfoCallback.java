/*
 * Callback that copies looked-up track info for an AudioItem into the activity's track-info
 * fields, then replaces dialog 3 with dialog 2.
 */
package com.welreria.developer;

final class Audio451761_TrackInfoCallback implements InfoCallback {
	
	final Audio451761 audio;
	final AudioItem item;
	
	Audio451761_TrackInfoCallback(Audio451761 context, AudioItem audioItem) {
		audio = context;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.currentTrackTask = null;
		audio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		audio.showDialog(2);
	}
	
}
