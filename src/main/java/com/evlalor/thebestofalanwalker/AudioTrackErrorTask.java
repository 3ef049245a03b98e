/*
 * Closes the getting-track-info dialog on the activity and shows a long toast saying the track
 * info could not be fetched.
 */
package com.evlalor.thebestofalanwalker;

import android.widget.Toast;

final class AudioTrackErrorTask implements Runnable {
	
	private final Audio479764 audio;
	
	AudioTrackErrorTask(final Audio479764 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio479764.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
