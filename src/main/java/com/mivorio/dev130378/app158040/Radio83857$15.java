/*
 * Passes track info from a download playback listener to the owner for one audio item, and keeps
 * the HTML of some audio errors.
 */
package com.mivorio.dev130378.app158040;

final class 
Radio83857$15
implements FileDownloader.PlaybackListener
{
	final Radio83857 owner;
	final AudioItem item;

	Radio83857$15(
			Radio83857 radio,
			AudioItem audioItem) {
		this.owner = radio;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onAudioError(String html, int what) {
		// Only codes -3 and -1 store the HTML; other codes are ignored.
		if (-3 == what
				|| -1 == what) {
			owner.lastBadHtml = html;
		}
	}
	
}
