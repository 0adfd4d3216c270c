/*
 * Download listener for one activity and audio item: stream info goes to Radio31865.access$3100,
 * and the HTML from errors -3 and -1 is kept in lastBadHtml.
 */
package com.mivorio.dev130378.app158040;

final class Radio31865$15 implements StreamInfoTask.DownloadListener2
{
	final Radio31865 outer;
	final AudioItem item;

	Radio31865$15(final Radio31865 activity, final AudioItem item)
	{
		outer = activity;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		Radio31865.access$3100(outer, item, info);
	}

	@Override
	public final void onError(String html, int errorId)
	{
		switch (errorId)
		{
		// Every other error id is ignored.
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		}
	}

}
