package com.mivorio.dev130378.app158040;

final class Radio136601$15 implements StreamInfoTask.DownloadListener2 {
    final Radio136601 outer;
    final AudioItem item;

    // Called when retrieving stream info
    @Override
    public final void onStreamInfoLoaded(final StreamInfo streamInfo) {
        outer.showIcySongInfo(item, streamInfo);
    }
    
    // Called when unable to retrieve stream info
    @Override
    public final void onStreamInfoFailed(final String metadata, final int exceptionId) {
        // Only exception ids -3 and -1 keep the metadata as lastBadHtml; any other id is ignored
        // and the previous value stays.
        switch (exceptionId) {
        case -3:
        case -1:
            // Keep the last bad html
            outer.lastBadHtml = metadata;
            break;
        default:
        }
    }

    Radio136601$15(Radio136601 outer$2, AudioItem audioitem) {
        outer = outer$2;
        item = audioitem;
    }
}
