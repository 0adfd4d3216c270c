/*
 * Forwards a stream info result for one audio item to the radio for display. On error codes -3 or
 * -1 it keeps the returned HTML in lastBadHtml and ignores other codes.
 */
package com.mivorio.dev130378.app158040;

final class Radio71090$15 implements StreamInfoTask.DownloadListener2 {
	final AudioItem item;
	final Radio71090 radio;

	Radio71090$15(final Radio71090 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(final StreamInfo info) {
		radio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(final String html, final int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) radio.lastBadHtml = html;
	}
}
