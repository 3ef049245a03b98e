package com.evlalor.thebestofalanwalker;

import android.widget.Toast;

final class Audio587704$19 implements Runnable
{
   final Audio587704 this$0;
   
   Audio587704$19(final Audio587704 this$0) {
      this.this$0 = this$0;
   }
   
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // The 1 passed to makeText is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
