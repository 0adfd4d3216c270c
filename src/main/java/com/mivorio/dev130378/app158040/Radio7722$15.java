/*
 * Listener for a track-info fetch tied to one audio item: a successful result goes to the
 * activity's showTrackInfo, and error text is kept only for two specific codes.
 */
package com.mivorio.dev130378.app158040;

final class Radio7722$15 implements TrackInfoFetcher.Listener  {
	Radio7722$15(
			Radio7722 paramRadioPlayerActivity, AudioItem paramAudioItem) {
		radio = paramRadioPlayerActivity;
		item = paramAudioItem;
	}

	// Keeps the response text for error codes -3 and -1
	@Override
	public final void onError(String paramString, int paramInt) {
		if ((paramInt == -3) || (paramInt == -1))
			radio.lastBadHtml = paramString;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		radio.showTrackInfo(item, paramTrackInfo);
	}

	private final AudioItem item;
	private final Radio7722 radio;
}
