/*
 * Reads in doInBackground and hands the result, or null, to the callback on the main thread.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the metadata of an asset track from its file descriptor, which it closes when done. */
final class LocalFileMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
   private final TrackInfoCallback callback;

   LocalFileMetadataTask(TrackInfoCallback callback) {
      this.callback = callback;
   }

   @Override
   protected TrackInfo doInBackground(AssetFileDescriptor... params) {
      AssetFileDescriptor afd = params[0];
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         // The offset and length limit reading to the asset's own range, since its descriptor can
         // point into a larger file.
         retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
         return readTrackInfo(retriever);
      } catch (RuntimeException e) {
         e.printStackTrace();
         return null;
      } finally {
         // Runs on every path, so the retriever is freed and the descriptor closed after success
         // or failure.
         release(retriever);
         try {
            afd.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }

   @Override
   protected void onPostExecute(TrackInfo trackInfo) {
      this.callback.onTrackInfo(trackInfo);
   }
}
