/*
 * Works on the IntentService worker thread, one request at a time. It picks the map to update,
 * applies setFileName, setDownloaded and setStatus in that order, and saves with
 * AudioCacheSaver.write. When the map is the registered one, the change shows at once in memory as
 * well as on disk.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one. The action
 * AudioCacheUpdater.action.SET_DOWNLOADED names the file (AUDIO_CACHE_FILENAME), the uri (KEY) and
 * the downloaded file (PATH, in the cache directory). The file's map is the registered one, else
 * the one on disk, else a new one; the item is marked DOWNLOADED and the map is written back. The
 * outcome is broadcast as AudioCacheUpdater.broadcast.SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

   public AudioCacheUpdater() {
      super("AudioCacheUpdater");
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Like the saver, it enters the foreground on each start, before the intent is queued.
      AudioCacheSaver.enterForeground(this);
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      String fileName = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.AUDIO_CACHE_FILENAME");
      String key = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.KEY");
      String path = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.PATH");
      String result = "SAVED";
      try {
         // Using the registered map keeps the in-memory cache and the file in step.
         AudioCacheMap map = AudioCacheService.getCache(fileName);
         if(map == null) {
            try {
               map = AudioCacheLoader.read(this, fileName);
            } catch(FileNotFoundException e) {
               // A missing file starts an empty cache; any other read failure goes to ERROR and
               // nothing is written.
               map = new AudioCacheMap(null);
            }
         }
         // Only the file's name is kept, since the map joins it to its own cache directory; if the
         // old name differs, its file is deleted.
         map.setFileName(key, new File(path).getName());
         map.setDownloaded(key, true);
         // If the map has a statusListener, it hears of the DOWNLOADED state.
         map.setStatus(key, CacheItem.DownloadState.DOWNLOADED);
         AudioCacheSaver.write(this, fileName, map);
      } catch(IOException | IllegalArgumentException e) {
         // IllegalArgumentException covers an unknown state name in the file being read.
         result = "ERROR";
      }
      Intent broadcast = new Intent("com.raldedor.lantunan.adzan.bossarpon.AudioCacheUpdater.broadcast." + result);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // All request extras are copied into the broadcast, so a listener can tell which file and
      // key it is about.
      broadcast.putExtras(intent);
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
   }
}
