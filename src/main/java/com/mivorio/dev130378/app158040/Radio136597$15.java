/*
 * Receives stream-info results for one audio item, forwarding successful info through a
 * Radio136597 accessor and keeping returned HTML on the radio only for two error codes.
 */
package com.mivorio.dev130378.app158040;

final class Radio136597$15 implements StreamInfoTask.DownloadListener2 {
	final Radio136597 radio;
	final AudioItem item;

	Radio136597$15(final Radio136597 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo info) {
		Radio136597.access$3100(this.radio, this.item, info);
	}
	
	@Override
	public final void onError(final String html, final int code) {
		// Only these error codes keep the returned content
		if (code != -3 && code != -1) {
			return;
		}
		// Any other error code leaves lastBadHtml unchanged.
		this.radio.lastBadHtml = html;
	}
}
