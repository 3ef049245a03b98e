/*
 * Callback bound to one Audio493521 activity and one AudioItem. A successful fetch is passed to
 * the activity's showTrackInfo along with that item. An error with code -1 or -3 saves its html
 * text on the activity.
 */
package com.evlalor.thebestofalanwalker;

final class Audio493521_LoadCallback implements TrackInfoRequest.Callback {
	final Audio493521 audio;
	final AudioItem item;

	// Constructors
	Audio493521_LoadCallback(Audio493521 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	// Public methods
	@Override
	public final void onResult(FetchResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 store the stream's address on the activity, so its status page
		// isn't asked for again; any other code is ignored.
		if (errorCode != -3 && errorCode != -1)
			return;

		audio.lastBadHtml = html;
	}
}
