/*
 * Listens to a StreamInfoTask for one AudioItem on behalf of a Radio71092, passing each StreamInfo
 * with that item to Radio71092.access$3100 and storing the response text from some download
 * results in outer.lastBadHtml.
 */
package com.mivorio.dev130378.app158040;

final class Radio71092$15 implements StreamInfoTask.DownloadListener2 {
    final Radio71092 outer;
    final AudioItem item;

    Radio71092$15(Radio71092 radio7109, AudioItem audioItem) {
        outer = radio7109;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Radio71092.access$3100(outer, item, streamInfo);
    }

    @Override
    public final void onDownloadResult(String lastHtml, int responseCode) {
        // Keep the response text only for result codes -1 and -3
        if (responseCode == -3 || responseCode == -1) {
            outer.lastBadHtml = lastHtml;
        }
    }
}
