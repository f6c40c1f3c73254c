/*
 * Runnable that shows a track's info from its AudioItem alone, with artist, album, year and
 * shoutcast left empty, replacing dialog 3 with dialog 2.
 */
package com.welreria.developer;

final class Audio451761_ShowBasicTrackInfo implements Runnable {

	final Audio451761 audio;
	final AudioItem item;
	
	Audio451761_ShowBasicTrackInfo(Audio451761 context, AudioItem audioItem) {
		audio = context;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.currentTrackTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Each shown track starts scrolled to the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
