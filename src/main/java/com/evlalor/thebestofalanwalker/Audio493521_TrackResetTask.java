/*
 * Ends a track-info lookup for one AudioItem without any metadata. It closes dialog 3, clears
 * infoTask and pendingTrackItem, takes title and description from the item, blanks the other
 * fields, resets the scroll to 0 and opens dialog 2.
 */
package com.evlalor.thebestofalanwalker;

final class Audio493521_TrackResetTask implements Runnable {
	final Audio493521 audio;
	final AudioItem item;

	// Constructors
	Audio493521_TrackResetTask(Audio493521 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	// Public methods
	@Override
	public final void run() {
		audio.removeDialog(3);

		audio.infoTask = null; audio.pendingTrackItem = null;

		// Same result as a null metadata callback: title and description come from the item and every
		// other field is blanked.
		audio.trackInfoTitle = item.title;
		audio.trackInfoAlbum = "";
		audio.trackInfoArtist = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
