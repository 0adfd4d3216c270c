/*
 * Listener for one AudioItem's stream lookup. It passes a StreamInfo result to its Radio5358 owner
 * through access$3100 and stores some error messages in the owner's lastBadHtml.
 */
package com.mivorio.dev130378.app158040;

final class Radio5358$15 implements StreamInfoTask.DownloadListener2 {
	final Radio5358 owner;
	final AudioItem item;

	Radio5358$15(Radio5358 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo stream) {
		Radio5358.access$3100(this.owner, this.item, stream);
	}

	@Override
	public final void onError(String errorMessage, int errorId) {
		// Only error codes -3 and -1 keep the message
		if ((errorId != -3) && (errorId != -1)) {
			return;
		}
		this.owner.lastBadHtml = errorMessage;
	}
}
