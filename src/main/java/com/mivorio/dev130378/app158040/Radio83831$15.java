/*
 * Listener bound to one item: it forwards track info for val$item to this$0.showTrackInfo, and on
 * the listed error codes stores the failing URL in this$0.lastBad7Html.
 */
package com.mivorio.dev130378.app158040;

final class Radio83831$15 implements TrackInfoLoader.PlaybackListener {
    final AudioItem val$item;
    final Radio83831 this$0;

    Radio83831$15(Radio83831 radio83831, AudioItem itemVal) {
        this.this$0 = radio83831;
        this.val$item = itemVal;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.showTrackInfo(this.val$item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // only error codes -3 and -1 remember the URL
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBad7Html = url;
        }
    }
}
