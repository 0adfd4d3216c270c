/*
 * Passes received stream info with the item to owner.showTrackInfo; errors with code -3 or -1
 * store the message in owner.lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev130378.app158040;

final class ShowTrackInfoListener implements DownloadListener2
{
	final Radio31736 owner;
	final AudioItem item;

	ShowTrackInfoListener(Radio31736 aOwner, AudioItem anAudioItem)
	{
		owner = aOwner;
		item = anAudioItem;
	}

	@Override
	public final void onInfoReceived(StreamInfo anAStreamInfo) {
		owner.showTrackInfo(item, anAStreamInfo);
	}

	@Override
	public final void onError(String anAString, int anInt) {
		switch (anInt)
		{
			case -3:
			case -1:
				owner.lastBadHtml = anAString;
				break;
		}
	}
}
