/*
 * Receives fetched track metadata, closes the progress dialog and clears the pending request
 * fields. It then fills the activity's trackInfo fields from the item and the metadata, and shows
 * the track info dialog. A null result leaves artist, album and year empty. The shoutcast field is
 * always blanked, and the scroll position goes back to the top.
 */
package com.evlalor.thebestofalanwalker;

final class AudioTrackInfoCallback implements TrackMetadataListener {
	
	private final Audio479764 audio;
	private final AudioItem item;
	
	AudioTrackInfoCallback(final Audio479764 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata info) {
		
		this.audio.removeDialog(Audio479764.DIALOG_GETTING_TRACK_INFO);
		
		this.audio.infoTask = null; this.audio.pendingTrackItem = null;
		this.audio.trackInfoTitle = this.item.title;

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

		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		
		// Every trackInfo field is set before showDialog(DIALOG_TRACK_INFO), so the dialog shows
		// this item's values.
		this.audio.showDialog(Audio479764.DIALOG_TRACK_INFO);
		
	}
	
}
