package com.evlalor.thebestofalanwalker;

/**
 * Forwards the fetch result for one item to audio.
 */
final class AudioLoadCallback implements TrackInfoRequest.Callback {
	
	private final Audio479764 audio;
	private final AudioItem item;
	
	AudioLoadCallback(final Audio479764 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(FetchResult result) {
		this.audio.onTrackInfoLoaded(this.item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the stream's address in lastBadHtml. Other failure codes are
		// ignored.
		switch (errorCode) {
		case -3:
		case -1:
			this.audio.lastBadHtml = html;
			break;
		}
	}
	
}
