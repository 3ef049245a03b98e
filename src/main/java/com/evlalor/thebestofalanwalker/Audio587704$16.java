package com.evlalor.thebestofalanwalker;

/**
 * Bound to one AudioItem. Each fetch result is parsed into that item.
 */
final class Audio587704$16 implements TrackInfoRequest.Callback
{
   final Audio587704 this$0;
   final AudioItem val$item;
   
   Audio587704$16(final Audio587704 this$0, final AudioItem val$item) {
      this.this$0 = this$0;
      this.val$item = val$item;
   }
   
   @Override
   public final void onResult(final FetchResult fetchResult) {
      this.this$0.showTrackInfo(this.val$item, fetchResult);
   }
   
   @Override
   public final void onError(final String lastBadHtml, final int n) {
      switch (n) {
         default: {
            break;
         }
         // Only codes -1 and -3 keep the stream's address; every other code is ignored.
         case -1:
         case -3: {
            this.this$0.lastBadHtml = lastBadHtml;
         }
      }
   }
}
