package com.raldedor.lantunan.adzan.bossarpon;

// Shows the track info dialog with only the item's own title and description
final class AudioActivityPlayRunnable implements Runnable {
    final Audio429183 activity;
    final AudioItem item;

    AudioActivityPlayRunnable(Audio429183 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // This follows the same steps as AudioActivityPlayCallback without fetched info.
        activity.removeDialog( 3);
        activity.stopBlink();
        activity.trackTitle = item.title;
        // Album, artist, year and shoutcast are cleared so values from a previous track do not
        // remain.
        activity.trackAlbum = "";
        activity.trackArtist = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog( 2);
    }
}
