/*
 * Turns a metadata result for one AudioItem into the activity's track info dialog. It closes
 * DLG_GETTING_TRACK_INFO, clears currentTask and pendingTrackInfoItem, copies fields from the item
 * and the metadata, and opens DLG_TRACK_INFO.
 */
package com.evlalor.thebestofalanwalker;

final class Audio587704_TrackInfoCallback implements TrackMetadataListener
{
   final Audio587704 audio;
   final AudioItem item;
   
   Audio587704_TrackInfoCallback(final Audio587704 audio, final AudioItem item) {
      this.audio = audio;
      this.item = item;
   }
   
   @Override
   public final void onMetadata(final TrackMetadata metadata) {
      // Title and description always come from the item. A null metadata blanks artist, album and
      // year.
      this.audio.removeDialog(this.audio.DLG_GETTING_TRACK_INFO);
      // Both references are cleared before the dialog opens, so the lookup is marked finished even
      // when metadata is null.
      this.audio.currentTask = null; this.audio.pendingTrackInfoItem = null;
      this.audio.trackInfoTitle = this.item.title;
      if (metadata != null) {
         this.audio.trackInfoArtist = metadata.artist;
         this.audio.trackInfoAlbum = metadata.album;
         this.audio.trackInfoYear = metadata.year;
      }
      else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }
      // Shoutcast text is always blank here, whatever the metadata holds.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // All track info fields are set before showDialog(DLG_TRACK_INFO) runs.
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(this.audio.DLG_TRACK_INFO);
   }
}
