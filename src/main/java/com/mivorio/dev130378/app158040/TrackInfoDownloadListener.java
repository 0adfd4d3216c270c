/*
 * Passes the result of a stream-info download for one audio item to Radio90133. It shows the info
 * on success and keeps the returned HTML for error codes -1 and -3.
 */
package com.mivorio.dev130378.app158040;

final class TrackInfoDownloadListener implements
		com.mivorio.dev130378.app158040.StreamInfoTask.DownloadListener2 {
	TrackInfoDownloadListener(Radio90133 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		this.radio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only -1 and -3 store the HTML. Every other code is ignored, because cases match by value
		// even though default is listed first.
		switch (errorCode) {
		default:
			break;
		case -1:
		case -3:
			this.radio.lastBadHtml = html;
		}
	}
	
	final Radio90133 radio;
	
	final AudioItem item;

}
