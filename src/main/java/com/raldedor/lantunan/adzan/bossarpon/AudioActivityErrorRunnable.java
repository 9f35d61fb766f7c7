package com.raldedor.lantunan.adzan.bossarpon;

import android.widget.Toast;

    // Closes the loading dialog and reports that no track info could be fetched
    final class AudioActivityErrorRunnable implements Runnable {
        final Audio429183 activity;
        
        AudioActivityErrorRunnable(Audio429183 activity) {
            this.activity = activity;
        }
        @Override
        public final void run() {
            // Only the loading dialog is closed here. Unlike the success paths, stopBlink is not
            // called.
            activity.removeDialog( 3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
