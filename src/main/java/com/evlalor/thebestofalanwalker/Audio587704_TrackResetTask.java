/*
 * Runnable that closes the getting-track-info dialog of audio, clears its running task and pending
 * item, fills the track-info fields from item with only title and description set, and opens the
 * track-info dialog scrolled to the top. The constructor sets both fields once; run() only reads
 * them.
 */
package com.evlalor.thebestofalanwalker;

final class Audio587704_TrackResetTask implements Runnable
{
   final Audio587704 audio;
   final AudioItem item;
   
   Audio587704_TrackResetTask(final Audio587704 audio, final AudioItem item) {
      this.audio = audio;
      this.item = item;
   }
   
   @Override
   public final void run() {
      // Same as the track-info callback with no result: everything but title and description is
      // blank.
      this.audio.removeDialog(this.audio.DLG_GETTING_TRACK_INFO);
      this.audio.currentTask = null; this.audio.pendingTrackInfoItem = null;
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(this.audio.DLG_TRACK_INFO);
   }
}
