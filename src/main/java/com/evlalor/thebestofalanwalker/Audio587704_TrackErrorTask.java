/*
 * Handles a failed track-info lookup by removing the activity's DLG_GETTING_TRACK_INFO dialog and
 * then showing a long toast. No track field or task reference changes.
 */
package com.evlalor.thebestofalanwalker;

import android.widget.Toast;

final class Audio587704_TrackErrorTask implements Runnable
{
   final Audio587704 audio;
   
   Audio587704_TrackErrorTask(final Audio587704 audio) {
      this.audio = audio;
   }
   
   @Override
   public final void run() {
      this.audio.removeDialog(this.audio.DLG_GETTING_TRACK_INFO);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
