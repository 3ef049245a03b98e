package com.evlalor.thebestofalanwalker;

final class AudioTrackInfoCallback implements TrackInfoCallback {
	
	private final Audio479764 audio;
	private final AudioItem item;
	
	AudioTrackInfoCallback(final Audio479764 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackInfo info) {
		
		this.audio.removeDialog(3);
		
		this.audio.websiteLink_Pieces();
		this.audio.trackInfoTitle = this.item.title;

		// A null info still shows the dialog, with empty strings rather than nulls for artist,
		// album and year.
		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;

		this.audio.spanUp_Pieces();
		this.audio.showingTrackInfo = true;
		this.audio.websiteLink_StartLink();
		
		// Every trackInfo field is set before showDialog(2), so the dialog shows this item's
		// values.
		this.audio.showDialog(2);
		
	}
	
}
