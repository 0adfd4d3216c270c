package com.mivorio.dev130378.app158040;

/**
 * Receives stream info for one AudioItem and hands it to owner for display.
 */
final class Radio83829$15 implements StreamInfoTask.DownloadListener2 {
    Radio83829$15(Radio83829 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    final Radio83829 owner;
    final AudioItem item;

    @Override
    public final void onStreamInfoLoaded(StreamInfo streamInfo) {
        Radio83829.showTrackInfo(owner, item, streamInfo);
    }

    @Override
    public final void onError(String err, int errCode) {
        switch (errCode) {
            // Codes -3 and -1 keep the error text in owner.lastBadHtml; every other code is
            // ignored.
            case -3:
            case -1:
                owner.lastBadHtml = err;
                return;
            default:
                return;
        }
    }
}
