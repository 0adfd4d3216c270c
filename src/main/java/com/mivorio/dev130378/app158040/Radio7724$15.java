/*
 * StreamInfoTask listener for one AudioItem that hands ready stream info, with owner and item, to
 * Radio7724.access$3100.
 */
package com.mivorio.dev130378.app158040;

final class Radio7724$15 implements StreamInfoTask.DownloadListener2 {

	Radio7724$15(final Radio7724 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfoReady(final StreamInfo streamInfo) {
		Radio7724.access$3100(owner, item, streamInfo);
	}

	@Override
	public final void onStatus(final String badHtml, final int status) {
		// Only statuses -3 and -1 store the HTML; any other status leaves lastBadHtml unchanged.
		if ((status == -3)
				|| (status == -1)) {
			owner.lastBadHtml = badHtml;
		}
	}

	final Radio7724 owner;
	final AudioItem item;
}
