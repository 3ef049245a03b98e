package com.evlalor.thebestofalanwalker;

final class Audio493521$17 implements TrackMetadataListener {
	final Audio493521 audio;
	final AudioItem item;

	// Constructors
	Audio493521$17(Audio493521 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	// Public methods
	@Override
	public final void onMetadata(TrackMetadata trackInfo) {
		audio.removeDialog(3);

		Audio493521.stopBlinking(audio);

		audio.trackTitle = item.title;
		// A null metadata result still opens dialog 2, with album, artist and year blanked rather
		// than left over from the previous track.
		if (trackInfo != null) {
			audio.trackAlbum = trackInfo.album;
			audio.trackArtist = trackInfo.artist;
			audio.trackYear = trackInfo.year;
		} else {
			audio.trackAlbum = "";
			audio.trackArtist = "";
			audio.trackYear = "";
		}
		audio.trackComment = "";
		audio.trackUrl = item.url;

		Audio493521.refreshList(audio);

		audio.showingTrackInfo = true;
		Audio493521.startRefreshProgress(audio);
		audio.showDialog(2);
	}
}
