package com.mivorio.dev130378.app158040;

final class 
Radio83857$17
implements Runnable
{
	final Radio83857 owner;
	final AudioItem item;

	Radio83857$17(
			Radio83857 radio,
			AudioItem audioItem) {
		this.owner = radio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Remove the dialog shown while reading the track info.
		owner.removeDialog(3);
		
		owner.resetTrackInfoState();
		// Here the dialog is prepared before the fields are set; updateTrackInfoViews below
		// applies them.
		owner.prepareTrackInfoDialog();
		
		// Save the info for the new UI.
		owner.trackInfoTitle = item.title;
		// No metadata is available here.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		
		// Show the track info dialog.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		
		// Analytics.
		Analytics.trackEvent(
						"Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
