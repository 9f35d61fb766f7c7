/*
 * Reads a remote track's metadata with MediaMetadataRetriever, through MetadataTask's helpers, and
 * hands the result to a TrackInfoCallback.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the metadata of a remote track from its uri. */
final class RemoteMetadataTask extends MetadataTask<String, TrackInfo> {
   private final TrackInfoCallback callback;

   RemoteMetadataTask(TrackInfoCallback callback) {
      this.callback = callback;
   }

   @Override
   protected TrackInfo doInBackground(String... params) {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         // The uri is the first parameter; the empty header map selects the network form of
         // setDataSource.
         retriever.setDataSource(params[0], new HashMap<String, String>());
         return readTrackInfo(retriever);
      } catch (RuntimeException e) {
         e.printStackTrace();
         // A bad or unreachable source ends as a null result rather than an exception.
         return null;
      } finally {
         // Released in finally, so the retriever is freed on success and on failure alike.
         release(retriever);
      }
   }

   @Override
   protected void onPostExecute(TrackInfo trackInfo) {
      this.callback.onTrackInfo(trackInfo);
   }
}
