package com.raldedor.lantunan.adzan.bossarpon;

// Shows the track info dialog once the track info has been fetched
final class AudioActivityPlayCallback implements TrackInfoCallback {
	final Audio429183 activity;
	final AudioItem item;
	AudioActivityPlayCallback(Audio429183 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo( TrackInfo trackInfo) {
		// The loading dialog 3 is closed before the track dialog 2 is shown at the end, and the
		// fetch is no longer pending, so a recreated screen does not start it again.
		activity.pendingTask = null;
		activity.pendingTrackInfoItem = null;
		activity.removeDialog( 3);
		activity.stopBlink();
		activity.trackTitle = item.title;
		// With null track info the fields are blanked, so values from a previous track are not
		// shown.
		if (trackInfo != null) {
			activity.trackAlbum  = trackInfo.album;
			activity.trackArtist = trackInfo.artist;
			activity.trackYear   = trackInfo.year;
		} else {
			activity.trackAlbum = "";
			activity.trackArtist = "";
			activity.trackYear   = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		// The flag is set only after the display has been refreshed with the new fields.
		activity.showingTrackInfo = true;
		activity.showDialog( 2);
	}
}
