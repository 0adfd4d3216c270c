package com.mivorio.dev130378.app158040;

final class Radio199662$15
	implements StreamInfoTask.DownloadListener2	
{
	final Radio199662 radio;
	final AudioItem item;
	
	Radio199662$15(Radio199662 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int error)
	{
		// Only error codes -3 and -1 keep the returned html. Other errors are dropped.
		if((error == -3) || (error == -1))
			radio.lastBadTrackInfoHtml = html;
	}
}
