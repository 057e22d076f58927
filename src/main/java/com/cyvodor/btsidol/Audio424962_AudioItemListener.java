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
	public final void onItemError(String htmlString, int errorCode)
	{
		// Only codes -3 and -1 keep the returned HTML; every other code is ignored.
		switch (errorCode)
		{
			case -3:
			case -1:
				audio.lastBadHtml = htmlString;
				break;
		}
	}

	
	final AudioItem item;
	final Audio424962 audio;
}
