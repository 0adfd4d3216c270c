package com.mivorio.dev130378.app158040;

final class StreamInfoCallback implements
		StreamInfoTask.DownloadListener2 {
	/** The screen that creates the callback: it shows the info and keeps the failed stream. */
	interface Screen {
		void showTrackInfo(AudioItem item, StreamInfo info);

		void setLastBadHtml(String html);
	}

	private final Screen radio;
	private final AudioItem item;

	StreamInfoCallback(Screen radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/* Callbacks for StreamInfoTask */
	@Override
	public final void onStreamInfo(StreamInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned HTML on the radio; every code then shows the item
		// without stream info.
		switch (code) {
		case -3:
		case -1:
			radio.setLastBadHtml(html);
			break;
		}
		radio.showTrackInfo(item, StreamInfo.empty());
	}
}
