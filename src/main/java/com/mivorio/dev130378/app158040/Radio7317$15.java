/*
 * Listener tied to one Radio7317 and one AudioItem: it passes received stream info to
 * owner.showTrackInfo for that item, and on error codes -3 or -1 it stores the error string in
 * owner.lastBadHtml.
 */
package com.mivorio.dev130378.app158040;

final class Radio7317$15 implements StreamInfoTask.DownloadListener2
{
	final Radio7317 owner;
	final AudioItem item;

	Radio7317$15(Radio7317 radio7317, AudioItem audioitem)
	{
		owner = radio7317;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo)
	{
		owner.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		if (i == -3 || i == -1)
			owner.lastBadHtml = s;
	}
}
