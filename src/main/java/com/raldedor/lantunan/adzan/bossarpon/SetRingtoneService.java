package com.raldedor.lantunan.adzan.bossarpon;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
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
 * The track is copied to the shared directory for that kind of sound and added to MediaStore.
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
      int type = intent.getIntExtra("com.raldedor.lantunan.adzan.bossarpon.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
      Intent result = new Intent("com.raldedor.lantunan.adzan.bossarpon.SetRingtoneService.RINGTONE_SET");
      try {
         File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM?Environment.DIRECTORY_ALARMS:(type == RingtoneManager.TYPE_NOTIFICATION?Environment.DIRECTORY_NOTIFICATIONS:Environment.DIRECTORY_RINGTONES));
         dir.mkdirs();
         String name = Uri.parse(item.uri).getLastPathSegment();
         File file = new File(dir, name);
         if(item.isAsset()) {
            copy(this.getAssets().open(folder != null && folder.length() > 0?folder + "/" + item.uri:item.uri), file);
         } else {
            Downloader.download(item.uri, file, null, null, new Downloader.DownloadCallback() {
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
         }

         String path = file.getAbsolutePath();
         String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
         ContentValues values = new ContentValues();
         values.put(MediaStore.MediaColumns.DATA, path);
         values.put(MediaStore.MediaColumns.TITLE, item.title);
         values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null?mimeType:"audio/*");
         values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
         values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
         values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
         values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
         Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
         // An earlier entry for the same file is replaced, so setting a sound twice adds no duplicate.
         this.getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
         Uri ringtoneUri = this.getContentResolver().insert(contentUri, values);
         if(ringtoneUri == null) {
            throw new IOException("MediaStore did not add " + path);
         }
         RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
      } catch (IOException | RuntimeException e) {
         e.printStackTrace();
         result.setAction("com.raldedor.lantunan.adzan.bossarpon.SetRingtoneService.ERROR");
         result.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.ERROR_MESSAGE", e.getMessage());
      }

      result.addCategory(Intent.CATEGORY_DEFAULT);
      result.putExtras(intent);
      LocalBroadcastManager.getInstance(this).sendBroadcast(result);
   }

   private static void copy(InputStream in, File to) throws IOException {
      try {
         OutputStream out = new FileOutputStream(to);
         try {
            byte[] buffer = new byte[8192];
            int n;
            while((n = in.read(buffer)) != -1) {
               out.write(buffer, 0, n);
            }
         } finally {
            out.close();
         }
      } finally {
         in.close();
      }
   }
}
