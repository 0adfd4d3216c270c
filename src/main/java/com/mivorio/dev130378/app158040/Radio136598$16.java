/*
 * Fills the Radio136598 track-info fields from the captured item and the retrieved metadata, then
 * replaces dialog 3 with dialog 2 and records an analytics event. Title and description always
 * come from the item; artist, album and year come from the metadata.
 */
package com.mivorio.dev130378.app158040;

final class Radio136598$16 implements MetadataCallback {
	final /* synthetic */ AudioItem val$item;
	final /* synthetic */ Radio136598 this$0;

	Radio136598$16(Radio136598 this$0, AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onMetadataRetrieved(MediaMetadata mediaMetadata)
	{
		this$0.removeDialog(3);
		this$0.showProgress();
		final String title = val$item.title;
		String artist = "";
		String album = "";
		String yearStr = "";
		// With null metadata, artist, album and year stay empty strings. Shoutcast is cleared in
		// both cases.
		if (mediaMetadata != null) {
			artist = mediaMetadata.artist;
			album = mediaMetadata.album;
			yearStr = mediaMetadata.year;
		}
		this$0.trackInfoTitle = title;
		this$0.trackInfoArtist = artist;
		this$0.trackInfoAlbum = album;
		this$0.trackInfoYear = yearStr;
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.addTrackInfoPosition();
		this$0.showingTrackInfo = true;
		this$0.hideProgress();
		this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
