/*
 * Receives the result of a stream-info download for one AudioItem and passes it, with that item,
 * to Radio243293.
 */
package com.mivorio.dev130378.app158040;

final class Radio243293$15 implements StreamInfoFetcher.DownloadListener2 {

	final Radio243293 this$0;
	final AudioItem val$item;

	@Override
	public final void onDownloaded(StreamInfo result) {
		Radio243293.access$3100(this$0, val$item, result);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Only codes -1 and -3 keep the HTML in lastBadHtml; any other code is ignored.
		switch (responseCode) {
		default:
			return;

		case -1: 
		case -3: 
			this$0.lastBadHtml = html;
			break;
		}
	}

	Radio243293$15(Radio243293 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}
}
