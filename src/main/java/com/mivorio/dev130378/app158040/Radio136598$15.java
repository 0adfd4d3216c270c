/*
 * A listener that hands stream info for the captured item to Radio136598.showTrackInfo2. On error
 * code -3 or -1 it only keeps the returned HTML in lastBadHtml, and it ignores other codes.
 */
package com.mivorio.dev130378.app158040;

final class Radio136598$15 implements StreamInfoTask.DownloadListener2 {
	final /* synthetic */ AudioItem val$item;
	final /* synthetic */ Radio136598 this$0;

	Radio136598$15(Radio136598 this$0, AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		this$0.showTrackInfo2(val$item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			this$0.lastBadHtml = html;
			break;
		}
	}
}
