/*
 * Records one cached uri's file, completeness, state and saved position; equals compares all four
 * fields, so two items match only when every field does.
 */
package com.raldedor.lantunan.adzan.bossarpon;

/**
 * One uri's entry in an AudioCacheMap: the name of its file in the cache directory, whether that
 * file is fully downloaded, its download or play state, and its stored play position (progress).
 */
public class CacheItem {

   public enum DownloadState {
      NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
   }

   public String fileName = "";
   public boolean downloaded;
   public DownloadState state = DownloadState.NONE;
   public int progress;

   /** A fresh item with no file, not downloaded, in state NONE. */
   public static CacheItem empty() {
      return new CacheItem();
   }

   @Override
   public boolean equals(Object o) {
      if(!(o instanceof CacheItem)) {
         return false;
      }
      CacheItem item = (CacheItem)o;
      return fileName.equals(item.fileName) && downloaded == item.downloaded && state == item.state && progress == item.progress;
   }

   @Override
   public int hashCode() {
      // downloaded is left out of the hash, which is allowed: equal items agree on every hashed
      // field, so they still hash alike.
      return fileName.hashCode() * 31 + state.hashCode() + progress;
   }
}
