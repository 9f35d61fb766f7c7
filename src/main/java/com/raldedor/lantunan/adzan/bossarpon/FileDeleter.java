/*
 * Handles only paths[0]; any further paths passed to execute are ignored.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the given path in the background and tells the callback on the main thread. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

   public interface DeleteCallback {
      /** True when the file is gone. */
      void onDeleted(boolean success);
   }

   private final DeleteCallback callback;

   public FileDeleter(DeleteCallback callback) {
      this.callback = callback;
   }

   @Override
   protected Boolean doInBackground(String... paths) {
      File file = new File(paths[0]);
      // Counts a file that was already missing as success, so deleting the same path twice still
      // reports true.
      return file.delete() || !file.exists();
   }

   @Override
   protected void onPostExecute(Boolean success) {
      callback.onDeleted(success);
   }
}
