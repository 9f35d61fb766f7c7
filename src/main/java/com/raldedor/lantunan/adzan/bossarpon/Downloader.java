/*
 * download checks the status and content type, then copy streams the body into a temporary file in
 * chunks of the callback's buffer size, reporting the running total so the caller can show
 * progress or stop. The callback is told setTotalBytes, then asked getBufferSize once, then called
 * with reportProgress repeatedly.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Downloads a uri to a file over HTTP. */
final class Downloader {

   interface DownloadCallback {
      /** How many bytes are read between two progress reports; asked once, after setTotalBytes. */
      int getBufferSize();

      /** Told the bytes written so far; returning true stops the download. */
      boolean reportProgress(long bytes);

      /** Told the length the server gives, 0 when it gives none. */
      void setTotalBytes(long totalBytes);
   }

   private Downloader() {
   }

   /**
    * Fetches fromUri into to, replacing it. An HTTP error status or a content type listed in
    * unacceptableMimeTypes (compared without its parameters) throws IOException before anything is
    * written. The data goes to "to.part" and is renamed to to at the end, so a stopped or failed
    * download leaves no file behind; a stop returns normally.
    */
   static void download(String fromUri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
                        DownloadCallback callback) throws IOException {
      HttpURLConnection connection = (HttpURLConnection)new URL(fromUri).openConnection();
      try {
         connection.setConnectTimeout(30000);
         connection.setReadTimeout(30000);
         if(acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
         }
         int status = connection.getResponseCode();
         // Only 4xx and 5xx statuses throw; anything below goes on to the body.
         if(status >= 400) {
            throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
         }
         String contentType = connection.getContentType();
         if(contentType != null && unacceptableMimeTypes != null) {
            // The type is cut at its first semicolon and lowercased, so "Audio/MPEG; charset=x" is
            // checked as "audio/mpeg".
            String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
            if(unacceptableMimeTypes.contains(mimeType)) {
               throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
         }
         // getContentLength returns -1 when the length is unknown; max turns that into 0.
         callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
         File part = new File(to.getPath() + ".part");
         InputStream in = connection.getInputStream();
         OutputStream out = new FileOutputStream(part);
         boolean complete = false;
         try {
            complete = copy(in, out, callback);
         } finally {
            in.close();
            out.close();
            if(!complete) {
               part.delete();
            }
         }
         // A failed rename deletes the complete part file too and is reported as an IOException.
         if(complete && !part.renameTo(to)) {
            part.delete();
            throw new IOException("Unable to write " + to);
         }
      } finally {
         connection.disconnect();
      }
   }

   /** Copies in to out a full buffer at a time, reporting after each; false when the callback stopped it. */
   private static boolean copy(InputStream in, OutputStream out, DownloadCallback callback) throws IOException {
      byte[] buffer = new byte[callback.getBufferSize()];
      long written = 0;
      int filled = 0;
      int count;
      // Each read fills the rest of the buffer, so writes and reports happen only at whole
      // buffers: with 8192 and a 20000-byte body the reports are 8192 and 16384, then 20000 at the
      // end.
      while((count = in.read(buffer, filled, buffer.length - filled)) != -1) {
         filled += count;
         if(filled == buffer.length) {
            out.write(buffer, 0, filled);
            written += filled;
            filled = 0;
            if(callback.reportProgress(written)) {
               return false;
            }
         }
      }
      out.write(buffer, 0, filled);
      // The final report also counts as a stop, so returning true here discards a body that was
      // read in full.
      return !callback.reportProgress(written + filled);
   }
}
