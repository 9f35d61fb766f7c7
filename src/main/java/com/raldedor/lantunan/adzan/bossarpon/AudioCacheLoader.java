/*
 * Runs as an IntentService, so load requests are handled one at a time on its worker thread, and
 * the service stops itself once the queue is empty. The static read is shared with
 * AudioCacheUpdater, which falls back to the file when no map is registered. Callers learn the
 * outcome only from the local broadcast, whose action ends in the result.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file FILENAME into a new map and registers it under that name
 * (AudioCacheService.registerCache), then broadcasts AudioCacheLoader.broadcast.LOADED,
 * FILE_NOT_FOUND or ERROR with FILENAME and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

   public AudioCacheLoader() {
      super("AudioCacheLoader");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      String fileName = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FILENAME");
      String result;
      try {
         // registerCache runs only when read finished without throwing, so a half-read file never
         // replaces the registered map.
         AudioCacheService.registerCache(fileName, read(this, fileName));
         result = "LOADED";
      } catch(FileNotFoundException e) {
         result = "FILE_NOT_FOUND";
      } catch(IOException | IllegalArgumentException e) {
         result = "ERROR";
      }
      Intent broadcast = new Intent("com.raldedor.lantunan.adzan.bossarpon.AudioCacheLoader.broadcast." + result);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FILENAME", fileName);
      // The flag is echoed unchanged and defaults to false, so the receiver of the broadcast
      // decides what to do with the loaded map.
      broadcast.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.raldedor.lantunan.adzan.bossarpon.extra.MERGE_AND_DELETE", false));
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
   }

   /** The map that AudioCacheSaver.write wrote to the app's file fileName, with no listeners. */
   static AudioCacheMap read(Context context, String fileName) throws IOException {
      DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
      try {
         // With no delete listener, deletions of files this map displaces go unreported unless
         // deleteListener is set later.
         AudioCacheMap map = new AudioCacheMap(null);
         map.read(in);
         return map;
      } finally {
         // Closing in finally releases the file even when map.read throws.
         in.close();
      }
   }
}
