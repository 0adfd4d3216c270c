/*
 * Receives playback callbacks for one AudioItem on behalf of Radio83830: track info goes to
 * handleMediaMetadataRetrieved, and the content of an error with code -3 or -1 is kept in
 * lastBadHtml.
 */
package com.mivorio.dev130378.app158040;

final class Radio83830$15 implements FileDownloader.PlaybackListener {
    final Radio83830 radio;
    final AudioItem item;

    Radio83830$15(Radio83830 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.handleMediaMetadataRetrieved(item, trackInfo);
    }

    @Override
    public final void onError(String content, int errorCode) {
        // Any other error code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                radio.lastBadHtml = content;
                break;
        }
    }
}
