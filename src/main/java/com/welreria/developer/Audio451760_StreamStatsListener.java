package com.welreria.developer;

/**
 * Result listener for the HTML fetch started for one item; success is handed back to the activity
 * together with that item.
 */
final class Audio451760_StreamStatsListener implements HtmlFetchTask.ResultListener
{
	final Audio451760 activity;
	final AudioItem item;

	Audio451760_StreamStatsListener(Audio451760 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ResultItem result)
	{
		// The item given at construction is passed along, so the result is shown for the track
		// that started this fetch.
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only error codes -3 and -1 record the failing URL; every other code is ignored.
		if ((code == -3) || (code == -1))
			activity.lastFailedUrl = url;
	}
}
