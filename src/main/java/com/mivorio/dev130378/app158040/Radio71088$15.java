/*
 * Callback for a stream info request on one AudioItem: a result is shown as that item's track info
 * on the Radio71088 screen, error codes -3 and -1 store the returned HTML in lastBadHtml, and any
 * other code is ignored.
 */
package com.mivorio.dev130378.app158040;

// listener that shows the stream info of an audio item
final class Radio71088$15 implements StreamInfoTask.DownloadListener2 {
    private final Radio71088 radio;
    private final AudioItem item;

    Radio71088$15(Radio71088 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }
}
