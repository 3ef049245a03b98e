package com.evlalor.thebestofalanwalker;

final class Audio587704$17 implements TrackMetadataListener
{
   final Audio587704 this$0;
   final AudioItem val$item;
   
   Audio587704$17(final Audio587704 this$0, final AudioItem val$item) {
      this.this$0 = this$0;
      this.val$item = val$item;
   }
   
   @Override
   public final void onMetadata(final TrackMetadata trackInfo) {
      // Title and description always come from the item. A null trackInfo blanks artist, album and
      // year.
      this.this$0.removeDialog(3);
      this.this$0.currentTask = null; this.this$0.pendingTrackInfoItem = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      if (trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      }
      else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      // All track info fields are set before showDialog(2) runs.
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
