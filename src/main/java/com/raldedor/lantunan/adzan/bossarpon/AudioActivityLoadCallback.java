package com.raldedor.lantunan.adzan.bossarpon;

// Passes downloaded track metadata of an item on to the activity
final class AudioActivityLoadCallback implements DownloadCallback.Listener {
	final Audio429183 activity;
	final AudioItem item;

	AudioActivityLoadCallback(Audio429183 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onMetadata(ShoutcastMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}
	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the returned html on the activity. Other codes are ignored.
		switch (errorCode) {
			case -3:
			case -1:
				activity.lastBadHtml = html;
				break;
		}
	}
}
