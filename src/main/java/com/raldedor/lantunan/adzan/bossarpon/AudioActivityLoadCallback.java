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
	public final void onError(String uri, int errorCode) {
		// Only an unusable reply (not a status page, or an HTTP error) keeps the uri on the
		// activity. Other codes are ignored.
		switch (errorCode) {
			case DownloadCallback.ERROR_NOT_STATUS:
			case DownloadCallback.ERROR_HTTP:
				activity.lastBadHtml = uri;
				break;
		}
	}
}
