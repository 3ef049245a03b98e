/*
 * Pairs one Audio587704 activity with one AudioItem. A fetch result goes to showTrackInfo with
 * that item, and onError either keeps the html or does nothing, depending on the code.
 */
package com.evlalor.thebestofalanwalker;

/**
 * Bound to one AudioItem. Each fetch result is parsed into that item.
 */
final class Audio587704_LoadCallback implements TrackInfoRequest.Callback
{
   final Audio587704 audio;
   final AudioItem item;
   
   Audio587704_LoadCallback(final Audio587704 audio, final AudioItem item) {
      this.audio = audio;
      this.item = item;
   }
   
   @Override
   public final void onResult(final FetchResult result) {
      this.audio.showTrackInfo(this.item, result);
   }
   
   @Override
   public final void onError(final String html, final int errorCode) {
      // The default case breaks at once. Cases -1 and -3 fall into the same block, so both save
      // the html, while a code such as -2 changes nothing.
      switch (errorCode) {
         default: {
            break;
         }
         // Only codes -1 and -3 keep the stream's address; every other code is ignored.
         case -1:
         case -3: {
            this.audio.lastBadHtml = html;
         }
      }
   }
}
