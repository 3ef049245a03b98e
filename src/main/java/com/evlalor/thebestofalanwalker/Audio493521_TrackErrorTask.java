/*
 * Ends a failed track-info lookup on Audio493521. It removes dialog 3 and shows a long toast, and
 * it changes no track field or task reference.
 */
package com.evlalor.thebestofalanwalker;

import android.widget.Toast;

final class Audio493521_TrackErrorTask implements Runnable {
	final Audio493521 audio;

	// Constructors
	Audio493521_TrackErrorTask(Audio493521 audio) {
		this.audio = audio;
	}

	// Public methods
	@Override
	public final void run() {
		audio.removeDialog(3);

		// On failure, no track fields change; only dialog 3 closes and a toast shows.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
