package com.mivorio.dev130378.app158040;

final class Radio83829$17 implements Runnable {
    Radio83829$17(Radio83829 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    final Radio83829 owner;
    final AudioItem item;

    @Override
    public final void run() {
        // Fallback that shows only the item's title and description, with every metadata field
        // blank.
        owner.removeDialog(3);
        Radio83829.resetTrackInfo(owner);
        Radio83829.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio83829.updateTrackInfoView(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // The label records that the info came from this error path.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
