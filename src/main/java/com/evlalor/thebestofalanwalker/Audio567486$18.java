package com.evlalor.thebestofalanwalker;

final class Audio567486$18 implements Runnable {
	final Audio567486 audio;
	final AudioItem item;

	// Constructors
	Audio567486$18(Audio567486 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	// Public methods
	@Override
	public final void run() {
		audio.removeDialog(3);

		Audio567486.stopBlinking(audio);
		Audio567486.startRefreshProgress(audio);

		// Same result as a null metadata callback: title and url come from the item and every
		// other field is blanked.
		audio.trackTitle = item.title;
		audio.trackAlbum = "";
		audio.trackArtist = "";
		audio.trackYear = "";
		audio.trackComment = "";
		audio.trackUrl = item.url;

		Audio567486.refreshList(audio);

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
