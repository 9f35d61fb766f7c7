/*
 * Handles one request per intent on the IntentService worker. It picks the shared directory for
 * the sound type, opens the track from the assets or from a cached download, copies it into
 * MediaStore and makes the new entry the default sound. From API 29 the entry is inserted first
 * and then filled through its output stream; below that, the file is written first and then
 * registered by path. Any IOException or RuntimeException turns the result broadcast into ERROR,
 * and the cached download is deleted either way.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. Extras:
 * com.raldedor.lantunan.adzan.bossarpon.SetRingtoneService.AUDIO_ITEM - the AudioItem (an asset or
 * a remote track)
 * com.raldedor.lantunan.adzan.bossarpon.SetRingtoneService.AUDIO_FOLDER - the asset folder of the
 * playlist
 * com.raldedor.lantunan.adzan.bossarpon.SetRingtoneService.RINGTONE_TYPE - RingtoneManager's
 * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
 * The track is copied to the shared directory for that kind of sound and added to MediaStore
 * (from API 29 through MediaStore itself, which no longer takes a file path).
 * Local broadcasts: com.raldedor.lantunan.adzan.bossarpon.SetRingtoneService.RINGTONE_SET on
 * success, com.raldedor.lantunan.adzan.bossarpon.SetRingtoneService.ERROR with
 * com.raldedor.lantunan.adzan.bossarpon.extra.ERROR_MESSAGE otherwise; both carry the request's
 * extras.
 */
public class SetRingtoneService extends IntentService {

   public SetRingtoneService() {
      super("SetRingtoneService");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      AudioItem item = intent.getParcelableExtra("com.raldedor.lantunan.adzan.bossarpon.SetRingtoneService.AUDIO_ITEM");
      String folder = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.SetRingtoneService.AUDIO_FOLDER");
      // With no type extra the track becomes the ringtone.
      int type = intent.getIntExtra("com.raldedor.lantunan.adzan.bossarpon.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
      Intent result = new Intent("com.raldedor.lantunan.adzan.bossarpon.SetRingtoneService.RINGTONE_SET");
      // Declared outside the try so the finally block can delete the cached copy whatever happens.
      File download = null;
      try {
         // TYPE_ALARM goes to Alarms, TYPE_NOTIFICATION to Notifications, and every other value to
         // Ringtones.
         String dirName = type == RingtoneManager.TYPE_ALARM?Environment.DIRECTORY_ALARMS:(type == RingtoneManager.TYPE_NOTIFICATION?Environment.DIRECTORY_NOTIFICATIONS:Environment.DIRECTORY_RINGTONES);
         // The last path segment names the cached file, the shared file and the MediaStore entry,
         // and supplies the extension for the MIME lookup.
         String name = Uri.parse(item.uri).getLastPathSegment();
         InputStream in;
         // Assets open relative to the playlist folder: folder "adzan" and uri "fajr.mp3" open
         // "adzan/fajr.mp3", while a null or empty folder opens the uri as given.
         if(item.isAsset()) {
            in = this.getAssets().open(folder != null && folder.length() > 0?folder + "/" + item.uri:item.uri);
         } else {
            // A remote track is fetched to the cache first, so a failed download adds no media entry.
            download = new File(this.getCacheDir(), name);
            // The callback asks for 64 KiB buffers and does nothing with the total size.
            Downloader.download(item.uri, download, null, null, new Downloader.DownloadCallback() {
               @Override
               public int getBufferSize() {
                  return 65536;
               }

               @Override
               public boolean reportProgress(long bytes) {
                  return false;
               }

               @Override
               public void setTotalBytes(long totalBytes) {
               }
            });
            in = new FileInputStream(download);
         }

         try {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null?mimeType:"audio/*");
            // Exactly one of the three flags is true, matching the requested type, and IS_MUSIC
            // stays false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri ringtoneUri;
            if(Build.VERSION.SDK_INT >= 29) {
               // Scoped storage: MediaStore takes no _data path; it makes the file in the shared
               // directory named by RELATIVE_PATH and hands out a stream to fill it.
               values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
               values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
               ringtoneUri = this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
               // A null uri means MediaStore refused the entry; throwing turns the result into
               // ERROR before anything is copied.
               if(ringtoneUri == null) {
                  throw new IOException("MediaStore did not add " + name);
               }
               // copy closes the output stream, which completes the file behind the new entry; the
               // outer finally closes in.
               copy(in, this.getContentResolver().openOutputStream(ringtoneUri));
            } else {
               File dir = Environment.getExternalStoragePublicDirectory(dirName);
               dir.mkdirs();
               File file = new File(dir, name);
               // A file of the same name in that directory is overwritten.
               copy(in, new FileOutputStream(file));
               String path = file.getAbsolutePath();
               values.put(MediaStore.MediaColumns.DATA, path);
               Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
               // An earlier entry for the same file is replaced, so setting a sound twice adds no duplicate.
               this.getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
               ringtoneUri = this.getContentResolver().insert(contentUri, values);
               if(ringtoneUri == null) {
                  throw new IOException("MediaStore did not add " + path);
               }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
         } finally {
            in.close();
         }
      } catch (IOException | RuntimeException e) {
         // A null item or a missing asset ends here too, as a NullPointerException or an
         // IOException.
         e.printStackTrace();
         result.setAction("com.raldedor.lantunan.adzan.bossarpon.SetRingtoneService.ERROR");
         result.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.ERROR_MESSAGE", e.getMessage());
      } finally {
         // The cached download is removed on success and on failure; an asset leaves nothing to
         // delete.
         if(download != null) {
            download.delete();
         }
      }

      // The request's extras are copied so a receiver can tell which track and type the result
      // belongs to; the action alone tells success from failure.
      result.addCategory(Intent.CATEGORY_DEFAULT);
      result.putExtras(intent);
      LocalBroadcastManager.getInstance(this).sendBroadcast(result);
   }

   /**
    * Streams in 8 KiB chunks until read returns -1, and closes out even when a read or write
    * fails; in stays open for the caller.
    */
   private static void copy(InputStream in, OutputStream out) throws IOException {
      try {
         byte[] buffer = new byte[8192];
         int n;
         while((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
         }
      } finally {
         out.close();
      }
   }
}
