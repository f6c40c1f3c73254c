/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.welreria.developer;

import android.widget.Toast;

final class Audio451761_ShowTrackInfoError implements Runnable {

	final Audio451761 audio;
	
	Audio451761_ShowTrackInfoError(Audio451761 context) {
		audio = context;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
