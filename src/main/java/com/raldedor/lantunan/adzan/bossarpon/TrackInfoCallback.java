/*
 * RemoteMetadataTask calls it once per task, from onPostExecute.
 */
package com.raldedor.lantunan.adzan.bossarpon;

/** Told on the main thread what a metadata task read: null when it read nothing. */
interface TrackInfoCallback {
   void onTrackInfo(TrackInfo trackInfo);
}
