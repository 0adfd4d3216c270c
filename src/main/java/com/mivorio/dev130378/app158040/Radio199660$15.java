/*
 * Receives the stream-info result for one AudioItem: success goes to radio.showTrackInfo, codes -3
 * and -1 keep the html in radio.lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev130378.app158040;

final class Radio199660$15 implements StreamInfoTask.DownloadListener2
{
	final Radio199660 radio;
	final AudioItem item;

	Radio199660$15(Radio199660 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int code)
	{
		switch (code)
		{
			case -3:
			case -1:
			{
				radio.lastBadHtml = html;
				break;
			}
		}
	}
}
