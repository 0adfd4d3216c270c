/*
 * Passes each track info to owner.showTrackInfo for its item, and keeps a raw response in
 * badTrackInfoHtml only when debugDepth is -3 or -1.
 */
package com.mivorio.dev130378.app158040;

final class TrackInfoListener implements FileDownloader.PlaybackListener {
    final Radio25449 owner;
    final AudioItem item;

    TrackInfoListener(final Radio25449 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo value) {
        owner.showTrackInfo(item, value);
    }

    @Override
    public final void onRawResponse(final String value, final int debugDepth) {
        if (debugDepth != -3 && debugDepth != -1) {
            return;
        }
        owner.badTrackInfoHtml = value;
    }
}
