/*
 * Shared base of the metadata fetchers, holding helpers its subclasses call from doInBackground.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background fetch of a track's metadata for the track info dialog; the activity keeps it as
 * pendingTask so that closing the dialog or the activity can cancel it.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

   /** Album, artist and year from a retriever whose data source is set; null when none is there. */
   static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
      String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
      // A track with only some tags still gets a TrackInfo, with null for each missing one: only
      // an artist gives TrackInfo(null, artist, null).
      return album == null && artist == null && year == null?null:new TrackInfo(album, artist, year);
   }

   static void release(MediaMetadataRetriever retriever) {
      try {
         // release is declared to throw IOException here; it is only logged, so cleanup in a
         // finally block never throws.
         retriever.release();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }
}
