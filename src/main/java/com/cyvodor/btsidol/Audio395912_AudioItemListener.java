/*
 * Listener bound to one Audio395912 and one AudioItem: a stream lookup result is passed with that
 * item to showTrackInfo, so it is shown for the item the lookup was made for.
 */
package com.cyvodor.btsidol;

final class Audio395912_AudioItemListener implements StreamInfoTask.ItemResultListener
{
	final Audio395912 audio;
	final AudioItem item;

	Audio395912_AudioItemListener(final Audio395912 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onItemResult(final ShoutcastInfo trackInfo)
	{
		this.audio.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onItemError(final String url, final int result)
	{
		// Only ERROR_PARSE and ERROR_IO record the URL in lastBadHtml; every other error code is ignored.
		if (result == StreamInfoTask.ERROR_PARSE || result == StreamInfoTask.ERROR_IO)
			this.audio.lastBadHtml = url;
	}
}
