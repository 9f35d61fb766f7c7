/*
 * Holds one CacheItem per track uri, with its file name, downloaded flag, download state and play
 * position, and keeps the entries in step with the files in the cache directory. Setters create an
 * entry on first use through obtain. setFileName and merge work out under the lock which file has
 * been displaced, then delete it outside the lock through FileDeleter, whose callback reports to
 * deleteListener. setStatus likewise calls statusListener outside the lock. write and read give
 * the binary form shared by the loader, saver and updater services.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by the track's uri. The downloaded files live in
 * getCacheDirectory(); an item keeps only its file's name. A cached file that an item no longer
 * names (a new file name, or an entry replaced by a merge) is deleted and reported to
 * deleteListener. The map is used from the main thread and the worker services alike, so every
 * access holds its lock.
 */
public class AudioCacheMap {

   public interface DeleteListener {
      void onDeleted(String uri, String path, boolean ok);
   }

   /** A map that stands for "no cache"; nothing should be set in it. */
   public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

   /**
    * Not passed to the constructor; while it is null, status changes go unreported.
    */
   AudioCacheApi.StatusListener statusListener;
   DeleteListener deleteListener;
   /**
    * Keys are compared exactly; normalizeUri is not applied here, so two spellings of one uri make
    * two entries.
    */
   private final Map<String, CacheItem> items = new HashMap<>();

   public AudioCacheMap(DeleteListener deleteListener) {
      this.deleteListener = deleteListener;
   }

   /**
    * Takes every entry of other; where both hold a uri, other's entry wins, except that an entry of
    * other with no file name keeps this map's file. A file that other's entry replaces is deleted.
    */
   public void merge(AudioCacheMap other) {
      // Merging a map into itself would only replace each entry with itself, so it returns at
      // once.
      if(other == null || other == this) {
         return;
      }
      List<Map.Entry<String, CacheItem>> entries;
      // other's entries are copied under other's lock, which is let go before this map's lock is
      // taken; two maps merging into each other therefore cannot deadlock.
      synchronized(other) {
         entries = new ArrayList<>(other.items.entrySet());
      }
      for(Map.Entry<String, CacheItem> entry : entries) {
         // Each item is copied, so the two maps never share a CacheItem and later edits to one do
         // not show in the other.
         CacheItem item = new CacheItem();
         item.fileName = entry.getValue().fileName;
         item.downloaded = entry.getValue().downloaded;
         item.state = entry.getValue().state;
         item.progress = entry.getValue().progress;
         String replaced = "";
         synchronized(this) {
            CacheItem old = items.put(entry.getKey(), item);
            // Example: this map holds a.mp3, downloaded, and other's entry has the name "" with
            // state DOWNLOADING. The result keeps a.mp3 and its downloaded flag but takes other's
            // state and progress.
            if(old != null && item.fileName.length() == 0) {
               item.fileName = old.fileName;
               item.downloaded = old.downloaded;
            } else if(old != null && !old.fileName.equals(item.fileName)) {
               // When other names a different file, the old file is no longer referenced and is
               // queued for deletion; an equal name means the same file now belongs to the new
               // entry.
               replaced = old.fileName;
            }
         }
         // Runs outside the lock so the existence check and the start of the delete do not hold up
         // other threads; "" means nothing to delete.
         deleteFile(entry.getKey(), replaced);
      }
   }

   public synchronized boolean hasItem(String uri) {
      return items.containsKey(uri);
   }

   /** The entry for uri, or CacheItem.empty() when there is none. */
   public synchronized CacheItem getItem(String uri) {
      CacheItem item = items.get(uri);
      return item != null ? item : CacheItem.empty();
   }

   /** Whether uri's file is marked fully downloaded. */
   public synchronized boolean isCached(String uri) {
      CacheItem item = items.get(uri);
      // A downloaded flag with an empty file name still counts as not cached, since there is no
      // file to play.
      return item != null && item.downloaded && item.fileName.length() > 0;
   }

   /** The full path of uri's file, or "" when it has none. */
   public synchronized String getFilePath(String uri) {
      CacheItem item = items.get(uri);
      if(item == null || item.fileName.length() == 0) {
         return "";
      }
      // Only the stored name is joined to the current cache directory, so the path follows
      // getCacheDirectory rather than being fixed when the file was saved.
      return new File(getCacheDirectory(), item.fileName).getAbsolutePath();
   }

   /** The folder of the downloaded files, in the app's own folder on external storage. */
   public String getCacheDirectory() {
      // The folder is neither created nor checked here.
      return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.raldedor.lantunan.adzan.bossarpon/files/audio_cache").getAbsolutePath();
   }

   /**
    * A file name for uri that no entry uses and no file in the cache directory has: the uri's hash
    * in hex, a counter when needed, and the uri's file extension, e.g. "5e0bd2a1.mp3".
    */
   public synchronized String generateFileName(String uri) {
      String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
      extension = extension == null || extension.length() == 0 ? "" : "." + extension;
      // Equal uris give the same base; for example, a hashCode of 0x5e0bd2a1 gives "5e0bd2a1", and
      // a negative hash gives eight hex digits with no sign.
      String base = Integer.toHexString(uri.hashCode());
      File directory = new File(getCacheDirectory());
      // The loop ends because the entries and files are finite: with 5e0bd2a1.mp3 taken, it tries
      // 5e0bd2a1-1.mp3, then 5e0bd2a1-2.mp3, and so on.
      for(int i = 0; ; i++) {
         String name = (i == 0 ? base : base + "-" + i) + extension;
         // Both checks are needed: an entry may name a file that is not yet downloaded, and a file
         // may be on disk with no entry.
         if(!isFileNameUsed(name) && !new File(directory, name).exists()) {
            return name;
         }
      }
   }

   /**
    * A linear scan over all entries; the caller must hold the lock, as generateFileName does.
    */
   private boolean isFileNameUsed(String name) {
      for(CacheItem item : items.values()) {
         if(item.fileName.equals(name)) {
            return true;
         }
      }
      return false;
   }

   /** Gives uri a new file name, which is not downloaded yet; the file of the old name is deleted. */
   public void setFileName(String uri, String fileName) {
      String oldName;
      synchronized(this) {
         CacheItem item = obtain(uri);
         oldName = item.fileName;
         // An unchanged name returns early, so a finished download is not marked undownloaded and
         // its file is not deleted.
         if(oldName.equals(fileName)) {
            return;
         }
         item.fileName = fileName;
         item.downloaded = false;
      }
      // The old file is removed after the lock is let go; for a new entry the old name is "",
      // which deletes nothing.
      deleteFile(uri, oldName);
   }

   /** Sets uri's state and tells statusListener when it changed. */
   public void setStatus(String uri, CacheItem.DownloadState state) {
      synchronized(this) {
         CacheItem item = obtain(uri);
         if(item.state == state) {
            return;
         }
         item.state = state;
      }
      // The listener is read once into a local and called outside the lock, so it may call back
      // into this map without deadlock and never sees a field cleared between the check and the
      // call.
      AudioCacheApi.StatusListener listener = statusListener;
      if(listener != null) {
         listener.onStatusChanged(uri, state);
      }
   }

   public synchronized void setDownloaded(String uri, boolean downloaded) {
      // Like the other setters, this creates the entry if uri has none.
      obtain(uri).downloaded = downloaded;
   }

   /** Stores the play position of uri. */
   public synchronized void setProgress(String uri, int progress) {
      obtain(uri).progress = progress;
   }

   private CacheItem obtain(String uri) {
      CacheItem item = items.get(uri);
      if(item == null) {
         item = new CacheItem();
         items.put(uri, item);
      }
      return item;
   }

   /** Deletes the file of a name that uri no longer uses, if it is there. */
   private void deleteFile(final String uri, String fileName) {
      final String path = new File(getCacheDirectory(), fileName).getAbsolutePath();
      // The existence check avoids starting a delete for a name that has no file yet, such as a
      // download not begun.
      if(fileName.length() == 0 || !new File(path).exists()) {
         return;
      }
      // The listener is looked up when the callback fires rather than when the delete starts, so a
      // listener set in the meantime still hears of it.
      new FileDeleter(new FileDeleter.DeleteCallback() {
         @Override
         public void onDeleted(boolean success) {
            DeleteListener listener = deleteListener;
            if(listener != null) {
               listener.onDeleted(uri, path, success);
            }
         }
      }).execute(path);
   }

   /** Writes the entries: their count, then uri, file name, downloaded, state name and progress of each. */
   synchronized void write(DataOutputStream out) throws IOException {
      out.writeInt(items.size());
      for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
         CacheItem item = entry.getValue();
         out.writeUTF(entry.getKey());
         out.writeUTF(item.fileName);
         out.writeBoolean(item.downloaded);
         // States are stored by enum name, so renaming or removing a DownloadState constant makes
         // files written earlier fail to read.
         out.writeUTF(item.state.name());
         out.writeInt(item.progress);
      }
   }

   /** Adds the entries that write wrote; an unknown state name throws IllegalArgumentException. */
   synchronized void read(DataInputStream in) throws IOException {
      // A count of 0 or less reads nothing. Entries are added to those already in the map, and a
      // repeated uri keeps the last one read.
      for(int count = in.readInt(); count > 0; count--) {
         String uri = in.readUTF();
         CacheItem item = new CacheItem();
         item.fileName = in.readUTF();
         item.downloaded = in.readBoolean();
         item.state = CacheItem.DownloadState.valueOf(in.readUTF());
         item.progress = in.readInt();
         // A file cut short makes the stream throw EOFException, leaving the entries read so far
         // in this map.
         items.put(uri, item);
      }
   }

   @Override
   public boolean equals(Object o) {
      // Each side is copied under its own lock before comparing, so the two locks are never held
      // together; entries compare by CacheItem's equals.
      return o instanceof AudioCacheMap && snapshot().equals(((AudioCacheMap)o).snapshot());
   }

   private synchronized Map<String, CacheItem> snapshot() {
      return new HashMap<>(items);
   }

   @Override
   public synchronized int hashCode() {
      // Based on the same items contents that equals compares, so equal maps give equal hashes.
      return items.hashCode();
   }
}
