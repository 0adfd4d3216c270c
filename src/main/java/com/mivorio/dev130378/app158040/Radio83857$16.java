package com.mivorio.dev130378.app158040;

final 
class Radio83857$16 
implements MetadataCallback
{
	final Radio83857 owner;
	final AudioItem item;

	Radio83857$16(
			Radio83857 radio,
			AudioItem audioItem) {
		this.owner = radio;
		this.item = audioItem;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		
		// Remove the dialog shown while reading the track info.
		owner.removeDialog(3);
		
		// Cleared first, so every field below is freshly set before the views are updated.
		owner.resetTrackInfoState();
		
		// Save the info for the new UI.
		owner.trackInfoTitle = item.title;
		// Copy metadata properties into the view.
		if (null != metadata) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			// With no metadata the fields are blanked, so values from an earlier track never show.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Update with the above values.
		owner.updateTrackInfoViews();
		
		// Show the track info dialog.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
		
		// Analytics.
		Analytics.trackEvent(
						"Radio", "Show Track Info", "MediaMetadata");

	}

}
