/*
 * Shows the track info dialog for an item without fetched metadata. It closes the progress dialog
 * and clears the pending request. It then uses the item's own title and description, blanks the
 * other fields and resets the scroll to the top.
 */
package com.evlalor.thebestofalanwalker;

final class AudioTrackResetTask implements Runnable {
	
	private final Audio479764 audio;
	private final AudioItem item;
	
	AudioTrackResetTask(final Audio479764 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		
		this.audio.removeDialog(Audio479764.DIALOG_GETTING_TRACK_INFO);

		this.audio.infoTask = null; this.audio.pendingTrackItem = null;

		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;

		this.audio.trackInfoScrollY = 0;

		this.audio.showingTrackInfo = true;
		this.audio.showDialog(Audio479764.DIALOG_TRACK_INFO);
		
	}
	
}
