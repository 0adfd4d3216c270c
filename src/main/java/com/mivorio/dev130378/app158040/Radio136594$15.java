package com.mivorio.dev130378.app158040;

// Receives stream information for an audio item and keeps the text
// returned with result codes -3 and -1.
final class Radio136594$15 implements StreamInfoTask.DownloadListener2
{
	final Radio136594 this$0;
	final AudioItem val$a;

	Radio136594$15(Radio136594 radio136594, AudioItem audioitem)
	{
		this$0 = radio136594;
		val$a = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		Radio136594.showTrackInfo(this$0, val$a, streamInfo);
	}

	@Override
	public final void onDownloadResult(String s, int i)
	{
		switch (i)
		{
		case -3:
		case -1:
			this$0.lastBadHtml = s;
			break;
		}
	}
}
