/*
 * Passes the stream info for one AudioItem back to its Radio243294 through access$3100, and on
 * error keeps the returned html on the radio only for the codes checked below.
 */
package com.mivorio.dev130378.app158040;

final class Radio243294$15 implements StreamInfoTask.DownloadListener2 {
   final Radio243294 radio;
   final AudioItem item;

   Radio243294$15(Radio243294 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo info) {
      Radio243294.access$3100(this.radio, this.item, info);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only error codes -3 and -1 store the html in lastBadHtml; any other code is ignored and
      // leaves the earlier value in place.
      if (errorCode == -3 || errorCode == -1) {
         this.radio.lastBadHtml = html;
      }
   }
}
