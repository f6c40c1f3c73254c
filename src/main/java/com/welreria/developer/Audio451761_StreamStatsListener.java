package com.welreria.developer;

final class Audio451761_StreamStatsListener implements HtmlFetchTask.ResultListener {
	
	final Audio451761 audio;
	final AudioItem item;
	
	Audio451761_StreamStatsListener(Audio451761 context, AudioItem audioItem) {
		audio = context;
		item = audioItem;
	}

	@Override
	public final void onResult(ResultItem result) {
		// The item given at construction goes along, so the result belongs to the track that
		// started the fetch.
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int responseCode) {
		// Only response codes -3 and -1 keep the failed url. All other codes leave
		// lastFailedUrl unchanged.
		switch (responseCode) {
		case -3:
		case -1:
			audio.lastFailedUrl = url;
			break;
		}
	}
	
}
