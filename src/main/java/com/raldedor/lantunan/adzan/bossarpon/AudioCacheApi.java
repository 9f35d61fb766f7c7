/*
 * Declares the callback through which the audio cache map reports each download-state change.
 */
package com.raldedor.lantunan.adzan.bossarpon;

/** What the audio cache tells its listeners. */
public interface AudioCacheApi {

   /** Told each time an item's download state changes, with the item's uri. */
   interface StatusListener {
      void onStatusChanged(String uri, CacheItem.DownloadState state);
   }
}
