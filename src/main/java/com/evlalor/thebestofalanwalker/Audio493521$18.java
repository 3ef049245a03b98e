package com.evlalor.thebestofalanwalker;

final class Audio493521$18 implements Runnable {
	final Audio493521 audio;
	final AudioItem item;

	// Constructors
	Audio493521$18(Audio493521 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	// Public methods
	@Override
	public final void run() {
		audio.removeDialog(3);

		Audio493521.stopBlinking(audio);
		Audio493521.startRefreshProgress(audio);

		// Same result as a null metadata callback: title and url come from the item and every
		// other field is blanked.
		audio.trackTitle = item.title;
		audio.trackAlbum = "";
		audio.trackArtist = "";
		audio.trackYear = "";
		audio.trackComment = "";
		audio.trackUrl = item.url;

		Audio493521.refreshList(audio);

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
