package com.mivorio.dev130378.app158040;

final class TrackInfoListener implements StreamInfoTask.DownloadListener2 {
    final Radio243292 radio;
    final AudioItem item;

    TrackInfoListener(Radio243292 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onDownloadStatus(String html, int status) {
        // The HTML is kept only for these two status values; any other status leaves lastBadHtml
        // as it was.
        if (status == -3 || status == -1) {
            radio.lastBadHtml = html;
        }
    }
}
