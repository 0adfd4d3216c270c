/*
 * Listens for track info on one audio item: loaded info is shown for that item, and on status -3
 * or -1 the returned HTML is kept on radio.
 */
package com.mivorio.dev130378.app158040;

final class Radio136600$15 implements IcyTrackInfoLoader.Listener {
	final Radio136600 radio;
	final AudioItem item;
	Radio136600$15(Radio136600 param, AudioItem paramItem) {
		radio = param;
		item = paramItem;
	}
	@Override
	public final void onTrackInfoLoaded(IcyTrackInfo paramIcyTrackInfo) {
		radio.showTrackInfo(item, paramIcyTrackInfo);
	}
	@Override
	public final void onStatus(String html, int status) {
		if ((status == -3) || (status == -1))
			radio.lastBadHtml = html;
	}
}
