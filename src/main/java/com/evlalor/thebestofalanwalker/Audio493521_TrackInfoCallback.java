/*
 * Metadata listener for one AudioItem that turns a lookup result into the track info dialog. It
 * closes dialog 3, clears infoTask and pendingTrackItem, copies fields from the item and the
 * metadata into the activity, and opens dialog 2.
 */
package com.evlalor.thebestofalanwalker;

final class Audio493521_TrackInfoCallback implements TrackMetadataListener {
	final Audio493521 audio;
	final AudioItem item;

	// Constructors
	Audio493521_TrackInfoCallback(Audio493521 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	// Public methods
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.removeDialog(3);

		// Both references are cleared before the dialog opens, so the lookup is marked finished
		// whether or not metadata arrived.
		audio.infoTask = null; audio.pendingTrackItem = null;

		audio.trackInfoTitle = item.title;
		// A null metadata result still opens dialog 2, with album, artist and year blanked rather
		// than left over from the previous track.
		if (metadata != null) {
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoAlbum = "";
			audio.trackInfoArtist = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast text is always blank on this path, even when metadata is present.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
