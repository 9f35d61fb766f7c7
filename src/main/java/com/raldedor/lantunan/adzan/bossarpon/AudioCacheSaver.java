/*
 * Saves a registered cache map from a background worker. onStartCommand first calls
 * enterForeground, and the IntentService then queues the intent. onHandleIntent looks up the map,
 * writes it through write, which hands a DataOutputStream to AudioCacheMap.write, and broadcasts
 * the result. enterForeground is shared with AudioCacheUpdater.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCache) to the app's file of
 * that name, then broadcasts AudioCacheSaver.broadcast.SAVED, CANCELLED (no map is registered under
 * the name) or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

   public AudioCacheSaver() {
      super("AudioCacheSaver");
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs on the main thread as each start arrives, before the intent waits in the queue,
      // so the service enters the foreground in time even while earlier requests are still being
      // worked on.
      enterForeground(this);
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      String fileName = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FILENAME");
      AudioCacheMap map = AudioCacheService.getCache(fileName);
      // CANCELLED is the default: when no map is registered under the name there is nothing to
      // write, and the file is not touched.
      String result = "CANCELLED";
      if(map != null) {
         try {
            write(this, fileName, map);
            result = "SAVED";
         } catch(IOException e) {
            result = "ERROR";
         }
      }
      Intent broadcast = new Intent("com.raldedor.lantunan.adzan.bossarpon.AudioCacheSaver.broadcast." + result);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FILENAME", fileName);
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
   }

   /** Writes map to the app's private file fileName, replacing it. */
   static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
      // MODE_PRIVATE opens the file for writing from the start, so the old content is replaced
      // rather than appended to.
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
      try {
         map.write(out);
      } finally {
         // Closing flushes the buffered bytes, so an error at that point still surfaces as an
         // IOException.
         out.close();
      }
   }

   /**
    * AudioCacheService starts the saver and the updater with startForegroundService, which on O and
    * later requires them to enter the foreground; they show a quiet notice on its "audio_cache"
    * channel while they work.
    */
   static void enterForeground(Service service) {
      // Below O no foreground call is made, since services started there need not enter the
      // foreground.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         // The notice has no title or text: only the sync icon shows, ongoing and without a time.
         service.startForeground(NotificationIds.next(), new NotificationCompat.Builder(service, "audio_cache")
               .setSmallIcon(android.R.drawable.stat_notify_sync)
               .setOngoing(true)
               .setShowWhen(false)
               .build());
      }
   }
}
