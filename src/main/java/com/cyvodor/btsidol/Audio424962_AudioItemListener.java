/*
 * Listener tied to one Audio424962 and one AudioItem: a stream lookup result goes to showTrackInfo
 * with that item, so it is shown for the item the lookup was made for.
 */
package com.cyvodor.btsidol;

final class Audio424962_AudioItemListener
implements StreamInfoTask.ItemResultListener
{	
	Audio424962_AudioItemListener(Audio424962 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	
	@Override
	public final void onItemResult(ShoutcastInfo itemData)
	{
		audio.showTrackInfo(item, itemData);
	}

	
	@Override
	public final void onItemError(String url, int errorCode)
	{
		// Only parse and I/O errors record the stream's URL as bad; every other code is ignored.
		switch (errorCode)
		{
			case StreamInfoTask.ERROR_PARSE:
			case StreamInfoTask.ERROR_IO:
				audio.lastBadHtml = url;
				break;
		}
	}

	
	final AudioItem item;
	final Audio424962 audio;
}
