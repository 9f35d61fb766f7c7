/*
 * Runs as an AsyncTask: doInBackground builds the status page URL from the stream uri, reads a
 * bounded amount of it, strips it to text and passes it to ShoutcastMetadata.parse, then
 * onPostExecute reports on the main thread. uri and errorCode are fields because they carry the
 * background outcome to onPostExecute; errorCode stays 0 on success, since every error code is
 * negative.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's status from its Shoutcast server: the page 7.html at the scheme, host
 * and port of the stream's uri. The listener always gets onMetadata, with
 * ShoutcastMetadata.empty() when there is no status; a reply that cannot be used is first reported
 * through onError with the stream's uri and ERROR_HTTP or ERROR_NOT_STATUS (the listener remembers
 * those, so that the stream is not asked again), a failed connection with ERROR_CONNECTION.
 */
final class DownloadCallback extends MetadataTask<String, ShoutcastMetadata> {
   static final int ERROR_HTTP = -1;
   static final int ERROR_CONNECTION = -2;
   static final int ERROR_NOT_STATUS = -3;
   /**
    * Lazy and DOTALL, so the group spans line breaks and stops at the first closing body tag.
    */
   private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
   /** A status page is tiny; this bounds the read when the server sends its stream instead. */
   private static final int MAX_PAGE_BYTES = 16384;
   private final Listener listener;
   private String uri;
   private int errorCode;

   DownloadCallback(Listener listener) {
      this.listener = listener;
   }

   @Override
   protected ShoutcastMetadata doInBackground(String... params) {
      this.uri = params[0];
      HttpURLConnection connection = null;
      try {
         URL streamUrl = new URL(this.uri);
         // Only the path changes; getPort gives -1 when the uri names no port, and the URL
         // constructor then uses the protocol's default port.
         connection = (HttpURLConnection)new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html").openConnection();
         // Shoutcast servers send the stream itself, not the page, unless the client reads as a browser.
         connection.setRequestProperty("User-Agent", "Mozilla/5.0");
         connection.setConnectTimeout(15000);
         connection.setReadTimeout(15000);
         // Any final status other than 200 counts as ERROR_HTTP.
         if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            this.errorCode = ERROR_HTTP;
            return ShoutcastMetadata.empty();
         }

         ShoutcastMetadata metadata = parsePage(readPage(connection.getInputStream()));
         // A null from parse is reported as ERROR_NOT_STATUS; either way the listener still gets
         // an empty metadata.
         if(metadata == null) {
            this.errorCode = ERROR_NOT_STATUS;
            return ShoutcastMetadata.empty();
         }
         return metadata;
      } catch (IOException e) {
         e.printStackTrace();
         this.errorCode = ERROR_CONNECTION;
         return ShoutcastMetadata.empty();
      } finally {
         if(connection != null) {
            connection.disconnect();
         }
      }
   }

   @Override
   protected void onPostExecute(ShoutcastMetadata metadata) {
      if(this.errorCode != 0) {
         this.listener.onError(this.uri, this.errorCode);
      }
      this.listener.onMetadata(metadata);
   }

   private static String readPage(InputStream in) throws IOException {
      try {
         ByteArrayOutputStream page = new ByteArrayOutputStream();
         byte[] buffer = new byte[4096];
         int n;
         // The size check comes before each read, so the page can exceed the cap by up to one
         // buffer: at 16383 bytes, another read of up to 4096 may leave 20479.
         while(page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
            page.write(buffer, 0, n);
         }
         // Decoded once after all bytes are in, so a multibyte character split between reads still
         // decodes whole.
         return page.toString("UTF-8");
      } finally {
         in.close();
      }
   }

   /** The status of a 7.html page: the text of its body (the whole page without one), tags dropped. */
   static ShoutcastMetadata parsePage(String html) {
      Matcher body = BODY.matcher(html);
      // Html.fromHtml drops the tags and turns entities into characters before parse sees the
      // text.
      String text = Html.fromHtml(body.find()?body.group(1):html).toString().trim();
      return ShoutcastMetadata.parse(text);
   }

   interface Listener {
      void onMetadata(ShoutcastMetadata metadata);

      /** code: one of ERROR_HTTP, ERROR_CONNECTION, ERROR_NOT_STATUS. */
      void onError(String uri, int code);
   }
}
