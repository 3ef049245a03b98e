package com.evlalor.thebestofalanwalker;

final class Audio587704$18 implements Runnable
{
   final Audio587704 this$0;
   final AudioItem val$item;
   
   Audio587704$18(final Audio587704 this$0, final AudioItem val$item) {
      this.this$0 = this$0;
      this.val$item = val$item;
   }
   
   @Override
   public final void run() {
      // Same as the track-info callback with no result: everything but title and description is
      // blank.
      this.this$0.removeDialog(3);
      this.this$0.currentTask = null; this.this$0.pendingTrackInfoItem = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
