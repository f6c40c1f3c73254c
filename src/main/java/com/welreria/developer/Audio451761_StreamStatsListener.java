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
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Only response codes -3 and -1 keep the fetched HTML. All other codes leave
		// lastFetchedHtml unchanged.
		switch (responseCode) {
		case -3:
		case -1:
			audio.lastFetchedHtml = html;
			break;
		}
	}
	
}
