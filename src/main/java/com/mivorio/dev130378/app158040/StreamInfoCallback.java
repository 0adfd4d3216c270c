package com.mivorio.dev130378.app158040;

final class StreamInfoCallback implements
		StreamInfoTask.DownloadListener2 {
	private final Radio74160 radio;
	private final AudioItem item;

	StreamInfoCallback(Radio74160 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/* Callbacks for StreamInfoTask */
	@Override
	public final void onStreamInfo(StreamInfo info) {
		Radio74160.showTrackInfo(radio, item, info);
	}

	@Override
	public final void onStreamError(String html, int code) {
		// Only codes -3 and -1 keep the returned HTML on the radio; all other error codes are
		// ignored.
		switch (code) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}
}
