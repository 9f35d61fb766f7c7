/*
 * Robolectric tests drive FileDownloader, AudioCacheService, the cache loader, saver and updater,
 * and the Audio429183 screen against an HTTP server that each test starts on a free local port.
 * They check the broadcast trail, the paths the server saw and the files left on disk. setUp
 * clears the static caches, starts the server and registers one receiver that puts each
 * broadcast's shortened action in events and its intent in intents, so both lists share indexes.
 * Helpers such as start() and launch() call host.settle() before a test asserts. For /slow, the
 * server thread runs onSlow while the download is still open, so a test can cancel or queue work
 * mid-download through deliverToDownloader.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The download cache. Files come from an HTTP server on 127.0.0.1: the body is the path,
 * /big has 5,000,000 bytes, /page is HTML, /404 fails, /slow runs onSlow first on the server thread.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
   /**
    * X prefixes every action name built here; E prefixes every extra key.
    */
   private static final String X = "com.raldedor.lantunan.adzan.bossarpon.", E = X + "extra.";
   /**
    * events and intents are appended together by one receiver, so events.get(i) names
    * intents.get(i); tests find an intent through events.indexOf.
    */
   private final List<String> events = new ArrayList<>();
   private final List<Intent> intents = new ArrayList<>();
   /**
    * Synchronized because the server's handler threads append to it while the test thread reads
    * it.
    */
   private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
   /**
    * Volatile because the test thread sets it and the server thread reads it; a /slow request made
    * while it is null fails on the server side.
    */
   private volatile Runnable onSlow;
   private AppHost host;
   private Application app;
   private HttpServer server;
   private String base;

   @Before
   public void setUp() throws IOException {
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      // Cleared before the host is built as well as in tearDown, so no map or playlist from an
      // earlier test reaches this one.
      resetStatics();
      host = new AppHost();
      app = host.app;
      // Port 0 lets the system pick a free port, read back into base below; a backlog of 0 uses
      // the system default.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
         String path = exchange.getRequestURI().getPath();
         requests.add(path);
         if(path.startsWith("/slow")) {
            // onSlow runs holding host's monitor and before any response header or body is sent,
            // so the client's download is still in progress while the test's cancels and queued
            // starts arrive.
            synchronized(host) {
               onSlow.run();
            }
         }
         // /big sends 5,000,000 zero bytes; any other path sends its own text, so "/b" becomes a
         // two-byte file containing "/b".
         byte[] body = path.startsWith("/big") ? new byte[5000000] : path.getBytes();
         exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
         // A fixed length equal to the body lets the downloader know the total, which /big's
         // TOTAL_BYTES extra checks.
         exchange.sendResponseHeaders(path.startsWith("/404") ? 404 : 200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      server.start();
      base = "http://127.0.0.1:" + server.getAddress().getPort();
      IntentFilter filter = new IntentFilter();
      // With this category, broadcasts that carry the default category still match; actions alone
      // would not be enough.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      for(String event : ("FileDownloader.DOWNLOADING FileDownloader.PROGRESS FileDownloader.DOWNLOADED FileDownloader.ERROR "
            + "FileDownloader.CANCELLED AudioCache.ALREADY_IN_CACHE AudioCache.DELETED AudioCache.SAVED AudioCache.ERROR AudioCache.DOWNLOADED "
            + "AudioCacheLoader.FILE_NOT_FOUND AudioCacheUpdater.SAVED").split(" ")) {
         // Each name has one dot, so "FileDownloader.ERROR" becomes X +
         // "FileDownloader.broadcast.ERROR", the full action the app sends.
         filter.addAction(X + event.replace(".", ".broadcast."));
      }
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            // Shortening: X + "FileDownloader.broadcast.ERROR" becomes "ERROR", while X +
            // "AudioCache.broadcast.SAVED" loses X and "broadcast." to become "AudioCache.SAVED".
            events.add(intent.getAction().replace(X + "FileDownloader.broadcast.", "").replace(X, "").replace("broadcast.", ""));
            intents.add(intent);
         }
      }, filter);
   }

   @After
   public void tearDown() {
      // Stops at once, without waiting for exchanges still open.
      server.stop(0);
      resetStatics();
   }

   /** The app's static cache maps and playlists outlive a test. */
   private static void resetStatics() {
      // Registering null for each name used by these tests clears that file's shared map.
      for(String name : new String[] {"audio_cache.dat", "Audio429183_cache.dat", "x.dat"}) {
         AudioCacheService.registerCache(name, null);
      }
      Audio429183_PlaylistManager.setCurrentPlaylist(null);
      Playlist.resetCache();
   }

   /** Job 1: DOWNLOADING, PROGRESS (bytes / total) per full 2 MiB buffer and at the end, DOWNLOADED, all with the request's extras. */
   @Test
   public void downloaderFetchesFileReportingEachBuffer() {
      start(request("/big").putExtra(E + "TAG", "mine"));
      // 5,000,000 bytes with 2,097,152-byte buffers give two full buffers (2,097,152 and
      // 4,194,304) and a final report at 5,000,000, so there are three PROGRESS events, at indexes
      // 1 to 3.
      assertEquals(asList("DOWNLOADING", "PROGRESS", "PROGRESS", "PROGRESS", "DOWNLOADED"), events);
      for(int i = 1; i <= 3; i++) {
         assertEquals(Math.min(i * 2097152, 5000000), intents.get(i).getLongExtra(E + "PROGRESS_BYTES", 0));
         assertEquals(5000000, intents.get(i).getLongExtra(E + "TOTAL_BYTES", 0));
      }
      for(Intent intent : intents) {
         assertEquals("mine", intent.getStringExtra(E + "TAG"));
      }
      assertEquals(5000000, file("/big").length());
   }

   /**
    * An unacceptable type, an HTTP error and a missing TO_PATH give ERROR with a message and no file; OVERWRITE false keeps a file
    * unasked; a folder as TO_PATH gets the file named from the uri.
    */
   @Test
   public void downloaderRefusesBadRequestsAndKeepsExistingFile() throws IOException {
      // Events, in order: /page gives DOWNLOADING (0) and ERROR (1); /404 gives DOWNLOADING (2)
      // and ERROR (3); the request without TO_PATH gives only ERROR (4) and makes no request.
      start(request("/page").putStringArrayListExtra(E + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(asList("text/html"))));
      start(request("/404"));
      start(new Intent(app, FileDownloader.class).putExtra(E + "FROM_URI", base + "/a"));
      for(int i : new int[] {1, 3, 4}) {
         assertEquals("ERROR", events.get(i));
         assertFalse(intents.get(i).getStringExtra(E + "ERROR_MESSAGE").isEmpty());
      }
      // None of the three failures leaves a file, not even a partial one.
      assertEquals(0, file("/").list().length);
      Files.write(file("/have").toPath(), "old".getBytes());
      // The only event is DOWNLOADED, and the server is never asked for /have, so the old content
      // stays.
      start(request("/have").putExtra(E + "OVERWRITE", false));
      assertEquals(asList("DOWNLOADED"), events.subList(5, events.size()));
      assertEquals(asList("/page", "/404"), requests);
      assertEquals("old", new String(Files.readAllBytes(file("/have").toPath())));
      // TO_PATH is the downloads folder itself, so the file takes its name, b.mp3, from the uri,
      // and its body is the text "/b.mp3".
      start(new Intent(app, FileDownloader.class).putExtra(E + "FROM_URI", base + "/b.mp3").putExtra(E + "TO_PATH", file("/").getPath()));
      assertEquals("/b.mp3", new String(Files.readAllBytes(file("/b.mp3").toPath())));
   }

   /** A CANCEL older than the download is ignored; one for its uri stops it: CANCELLED, no DOWNLOADED, no file, whole or partial. */
   @Test
   public void downloaderCancelStopsRunningDownload() {
      onSlow = () -> {
         // Both cancels are delivered from the server thread while /slow is held open: first one
         // stamped 500, earlier than the download's 1000, then one stamped 1000.
         for(long timestamp : new long[] {500, 1000}) {
            app.startService(new Intent(X + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                  .putExtra(E + "FROM_URI", base + "/slow").putExtra(E + "TIMESTAMP", timestamp));
            deliverToDownloader();
         }
      };
      start(request("/slow").putExtra(E + "TIMESTAMP", 1000L));
      // No PROGRESS or DOWNLOADED follows the cancels, and the folder stays empty.
      assertEquals(asList("DOWNLOADING", "CANCELLED", "CANCELLED"), events);
      assertEquals(0, file("/").list().length);
   }

   /** Job 2: download (group 11): the item is DOWNLOADED with its file, the cache file is saved and AudioService plays the cached copy. */
   @Test
   public void screenDownloadPlaysCachedTrack() throws IOException {
      // Group 11 on row 1 picks the second track, base + "/b".
      launch("/a", "/b").onContextItemSelected(item(11, 1));
      host.settle();
      AudioCacheService cache = host.service(AudioCacheService.class);
      String uri = base + "/b";
      assertEquals(CacheItem.DownloadState.DOWNLOADED, cache.getItem(uri).state);
      assertEquals("/b", new String(Files.readAllBytes(new File(cache.getFilePath(uri)).toPath())));
      assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isCached(uri));
      AudioService audio = host.service(AudioService.class);
      assertTrue(audio.isPlaying());
      assertEquals(uri, audio.getCurrentItem().uri);
      // The service plays the downloaded copy rather than streaming the remote uri.
      assertFalse(audio.isStreaming());
   }

   /** Job 3: cache only (group 12) downloads without playing; again it is ALREADY_IN_CACHE, with no request and no foreground. */
   @Test
   public void screenCacheOnlyThenAlreadyInCache() throws IOException {
      Audio429183 activity = launch("/a");
      // The same cache-only item is picked twice; the first download's result must be in the cache
      // before the second pick for it to count as already cached.
      for(int i = 0; i < 2; i++) {
         activity.onContextItemSelected(item(12, 0));
         host.settle();
      }
      AudioCacheService cache = host.service(AudioCacheService.class);
      assertTrue(cache.isCached(base + "/a"));
      assertTrue(shadowOf(cache).isForegroundStopped());
      // One request only: the second pick downloads nothing.
      assertEquals(asList("/a"), requests);
      assertEquals("AudioCache.ALREADY_IN_CACHE", events.get(events.size() - 1));
      assertFalse(host.service(AudioService.class).isPlaying());
   }

   /** Job 4: cancel (group 13) of a running download ends it CANCELLED with no file; delete (group 19); reset position (group 18). */
   @Test
   public void screenCancelsDeletesAndResetsPosition() throws IOException {
      Audio429183 activity = launch("/a", "/slow");
      // Row 1 is /slow; when its request reaches the server, group 13 cancels that row and the
      // cancel is delivered to the busy downloader.
      onSlow = () -> {
         activity.onContextItemSelected(item(13, 1));
         deliverToDownloader();
      };
      // Caches row 0 (/a) and then row 1 (/slow), settling after each so /a finishes before /slow
      // starts.
      for(int i = 0; i < 2; i++) {
         activity.onContextItemSelected(item(12, i));
         host.settle();
      }
      AudioCacheService cache = host.service(AudioCacheService.class);
      String a = base + "/a";
      assertEquals(CacheItem.DownloadState.CANCELLED, cache.getItem(base + "/slow").state);
      assertFalse(new File(cache.getFilePath(base + "/slow")).exists());
      File file = new File(cache.getFilePath(a));
      assertTrue(file.exists());
      // Group 19 deletes row 0's cached file; the item stays in the map but returns to READY.
      activity.onContextItemSelected(item(19, 0));
      host.settle();
      assertFalse(file.exists());
      assertEquals(CacheItem.DownloadState.READY, cache.getItem(a).state);
      assertEquals("AudioCache.DELETED", events.get(events.size() - 1));
      cache.setProgress(a, 4000);
      // Checked without settling, so group 18 resets the stored position at once.
      activity.onContextItemSelected(item(18, 0));
      assertEquals(0, cache.getItem(a).progress);
   }

   /** Job 4: cancel (group 13) of a download queued behind a running one skips it: CANCELLED, never requested. */
   @Test
   public void screenCancelsADownloadQueuedBehindAnother() throws IOException {
      Audio429183 activity = launch("/slow", "/b");
      // While /slow is being served, row 1 (/b) is queued for caching and then cancelled, each
      // delivered to the busy downloader in turn.
      onSlow = () -> {
         activity.onContextItemSelected(item(12, 1));
         deliverToDownloader();
         activity.onContextItemSelected(item(13, 1));
         deliverToDownloader();
      };
      activity.onContextItemSelected(item(12, 0));
      host.settle();
      AudioCacheService cache = host.service(AudioCacheService.class);
      // The running download finishes normally, and the queued one ends CANCELLED without an ERROR
      // and without reaching the server.
      assertEquals(CacheItem.DownloadState.DOWNLOADED, cache.getItem(base + "/slow").state);
      assertEquals(CacheItem.DownloadState.CANCELLED, cache.getItem(base + "/b").state);
      assertFalse(requests.contains("/b"));
      assertFalse(events.contains("ERROR"));
   }

   /** Job 5: DOWNLOAD, SAVE_CACHE (ONLY_IF_CHANGED), LOAD_CACHE into an equal map, DELETE, and missing files, by intents. */
   @Test
   public void cacheServiceByIntents() throws IOException {
      String uri = base + "/a";
      // A DOWNLOAD by intent alone fetches the uri into the service's cache.
      start(cache("DOWNLOAD").putExtra(E + "FROM_URI", uri));
      AudioCacheService service = host.service(AudioCacheService.class);
      assertTrue(service.isCached(uri));
      start(cache("SAVE_CACHE").putExtra(E + "FILENAME", "x.dat"));
      // The second save with ONLY_IF_CHANGED writes nothing, since nothing changed after the
      // first, which leaves one SAVED.
      start(cache("SAVE_CACHE").putExtra(E + "FILENAME", "x.dat").putExtra(E + "ONLY_IF_CHANGED", true));
      assertEquals(1, Collections.frequency(events, "AudioCache.SAVED"));
      // Clearing the registration makes LOAD_CACHE read x.dat from disk, not return the map
      // already held.
      AudioCacheService.registerCache("x.dat", null);
      start(cache("LOAD_CACHE").putExtra(E + "FILENAME", "x.dat"));
      assertEquals(service.cacheMap, AudioCacheService.getCache("x.dat"));
      // The clock moves one second before DELETE; after the delete, an ONLY_IF_CHANGED save does
      // write, giving the second SAVED.
      ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
      start(cache("DELETE").putExtra(E + "FROM_URI", uri));
      assertFalse(new File(service.getFilePath(uri)).exists());
      assertEquals(CacheItem.DownloadState.READY, service.getItem(uri).state);
      start(cache("SAVE_CACHE").putExtra(E + "FILENAME", "x.dat").putExtra(E + "ONLY_IF_CHANGED", true));
      assertEquals(2, Collections.frequency(events, "AudioCache.SAVED"));
      // The saved file reads back equal to the service's live map.
      assertEquals(service.cacheMap, AudioCacheLoader.read(app, "x.dat"));
      events.clear();
      // A missing file given to LOAD_CACHE yields FILE_NOT_FOUND and then AudioCache.ERROR; one
      // given to the loader with MERGE_AND_DELETE yields only FILE_NOT_FOUND and is remembered as
      // not found.
      start(cache("LOAD_CACHE").putExtra(E + "FILENAME", "missing.dat"));
      start(new Intent(app, AudioCacheLoader.class).putExtra(E + "FILENAME", "gone.dat").putExtra(E + "MERGE_AND_DELETE", true));
      assertEquals(asList("AudioCacheLoader.FILE_NOT_FOUND", "AudioCache.ERROR", "AudioCacheLoader.FILE_NOT_FOUND"), events);
      assertTrue(AudioCacheService.isNotFound(app, "gone.dat"));
   }

   /** Job 5: a download tagged with another cache file is recorded in that file by AudioCacheUpdater. */
   @Test
   public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
      // The cache service is started before the download it must react to.
      start(cache("START"));
      String uri = base + "/a";
      start(request("/a").putExtra(E + "AUDIO_CACHE_FILENAME", "other.dat"));
      AudioCacheMap other = AudioCacheLoader.read(app, "other.dat");
      assertTrue(other.isCached(uri));
      // The entry records the file name of TO_PATH: downloads/a gives "a".
      assertEquals("a", other.getItem(uri).fileName);
      assertTrue(events.contains("AudioCacheUpdater.SAVED"));
   }

   /** Job 6: the screen's cache service switches to audio_cache.dat and merges Audio429183_cache.dat into it once, deleting it. */
   @Test
   public void screenMergesItsOldCacheFileOnce() throws IOException {
      // An old-format cache file is written with one entry at position 1500 before the screen
      // starts.
      AudioCacheMap old = new AudioCacheMap(null);
      old.setProgress("http://old/track.mp3", 1500);
      AudioCacheSaver.write(app, "Audio429183_cache.dat", old);
      launch("/a");
      AudioCacheService cache = host.service(AudioCacheService.class);
      // Launching alone switches the file, merges the old entry and removes the old file; no
      // settle is needed first.
      assertEquals("audio_cache.dat", cache.currentFile);
      assertEquals(1500, cache.getItem("http://old/track.mp3").progress);
      assertEquals(cache.cacheMap, AudioCacheService.getCache("audio_cache.dat"));
      assertFalse(app.getFileStreamPath("Audio429183_cache.dat").exists());
      assertTrue(AudioCacheService.isNotFound(app, "Audio429183_cache.dat"));
   }

   /**
    * Merge: the other map's entries win, one without a file name keeps this map's file, a replaced file
    * is deleted and reported. File names: the uri's hash in hex with its extension, counted on when an
    * entry or a file has the name.
    */
   @Test
   public void mapMergesAndNamesFiles() throws IOException {
      List<String> deleted = new ArrayList<>();
      // The delete listener records "uri fileName ok" for each replaced file, so the assertion
      // below can show which file went and whether deleting succeeded.
      AudioCacheMap map = new AudioCacheMap((uri, path, ok) -> deleted.add(uri + " " + new File(path).getName() + " " + ok));
      File folder = new File(map.getCacheDirectory());
      folder.mkdirs();
      // a and b each get an existing file, a1 and b1, and are marked downloaded.
      for(String key : new String[] {"a", "b"}) {
         new File(folder, key + "1").createNewFile();
         map.setFileName(key, key + "1");
         map.setDownloaded(key, true);
      }
      AudioCacheMap other = new AudioCacheMap(null);
      other.setFileName("a", "a2");
      other.setStatus("b", CacheItem.DownloadState.PAUSED);
      other.setProgress("c", 7);
      // The other map's a names a new file a2, its b only changes state and has no file name, and
      // its c is new with progress 7.
      map.merge(other);
      // Settled before checking the listener and the files on disk.
      host.settle();
      // Only a's file was replaced, so only a1 is deleted and reported; a then counts as not
      // cached.
      assertEquals(asList("a a1 true"), deleted);
      assertFalse(new File(folder, "a1").exists() || map.isCached("a"));
      assertTrue(map.isCached("b"));
      assertEquals(CacheItem.DownloadState.PAUSED, map.getItem("b").state);
      assertEquals(7, map.getItem("c").progress);
      // The name is the uri's hashCode in hex plus the path's extension, here ".mp3", with the
      // query ignored.
      String uri = "http://host/x/Track.mp3?v=1", hash = Integer.toHexString(uri.hashCode());
      assertEquals(hash + ".mp3", map.generateFileName(uri));
      // With the plain name taken by entry c and hash-1.mp3 present on disk, the counter moves to
      // -2.
      map.setFileName("c", hash + ".mp3");
      new File(folder, hash + "-1.mp3").createNewFile();
      assertEquals(hash + "-2.mp3", map.generateFileName(uri));
      // A uri whose path has no extension gets the bare hex hash.
      assertEquals(Integer.toHexString("http://host/live".hashCode()), map.generateFileName("http://host/live"));
   }

   /** The service stays in the foreground while a counted download runs and leaves it with the last one, failed or not. */
   @Test
   public void foregroundEndsWithLastActiveDownload() {
      List<Boolean> stopped = new ArrayList<>();
      start(cache("START"));
      AudioCacheService service = host.service(AudioCacheService.class);
      // While /slow is held, a /404 download is queued, so two counted downloads overlap.
      onSlow = () -> {
         service.downloadFile(base + "/404");
         deliverToDownloader();
      };
      IntentFilter results = new IntentFilter(X + "FileDownloader.broadcast.DOWNLOADED");
      results.addAction(X + "FileDownloader.broadcast.ERROR");
      results.addCategory(Intent.CATEGORY_DEFAULT);
      // Records at each DOWNLOADED or ERROR broadcast whether the cache service has left the
      // foreground.
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            stopped.add(shadowOf(service).isForegroundStopped());
         }
      }, results);
      service.downloadFile(base + "/slow");
      host.settle();
      // /slow ends first, with /404 still pending, so the service stays in the foreground (false);
      // /404's ERROR ends the last download and leaves it (true).
      assertEquals(asList(false, true), stopped);
      assertEquals(CacheItem.DownloadState.ERROR, service.getItem(base + "/404").state);
      Intent error = intents.get(events.indexOf("AudioCache.ERROR"));
      // The cache's ERROR passes on the downloader's message and carries no FILE extra.
      assertEquals(intents.get(events.indexOf("ERROR")).getStringExtra(E + "ERROR_MESSAGE"), error.getStringExtra(E + "ERROR_MESSAGE"));
      assertNull(error.getStringExtra(E + "FILE"));
      assertEquals(CacheItem.DownloadState.DOWNLOADED, service.getItem(base + "/slow").state);
   }

   /** Launches the screen with a saved playlist of remote tracks at these paths. */
   private Audio429183 launch(String... paths) throws IOException {
      // Every track is remote; the uri comes from base plus the path.
      String[] uris = new String[paths.length], types = new String[paths.length];
      for(int i = 0; i < paths.length; i++) {
         uris[i] = base + paths[i];
         types[i] = "REMOTE";
      }
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio429183.class.getName(), "Downloads");
      // The playlist is written before host.launch() so the screen finds it when it starts.
      try(DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio429183_playlist.json", 0))) {
         new Playlist.PlaylistStore(expander.expand(uris, paths, paths, types).toPlaylist()).write(out);
      }
      Audio429183 activity = host.launch().get();
      // Events from startup are dropped, so tests see only their own.
      events.clear();
      return activity;
   }

   private static RoboMenuItem item(int group, int position) {
      // The item's id carries the row; its group picks the action.
      RoboMenuItem item = new RoboMenuItem(position);
      item.setGroupId(group);
      return item;
   }

   private Intent request(String path) {
      // Downloads land under the app's cache dir in "downloads", named after the path without its
      // leading slash.
      return new Intent(app, FileDownloader.class).putExtra(E + "FROM_URI", base + path).putExtra(E + "TO_PATH", file(path).getPath());
   }

   private Intent cache(String action) {
      return new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class);
   }

   private File file(String path) {
      File folder = new File(app.getCacheDir(), "downloads");
      // Created on every call so the folder exists before a download writes there or a test lists
      // it.
      folder.mkdirs();
      return new File(folder, path.substring(1));
   }

   private void start(Intent intent) {
      app.startService(intent);
      // Settles after each start so the service's work and broadcasts are done before the caller
      // asserts.
      host.settle();
   }

   /**
    * Delivers the service intent started last to the FileDownloader busy with a /slow download, from
    * the server thread, as Android's main thread would meanwhile (AppHost's waits on the worker). One
    * that stopped itself there drops its queued intents, as Android's does.
    */
   private void deliverToDownloader() {
      FileDownloader downloader = host.service(FileDownloader.class);
      // Called directly on the server thread, since the download holds the service's worker until
      // the response is sent.
      downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
      // The what-0 messages are the service handler's queued start commands, dropped once the
      // service has stopped itself.
      if(shadowOf(downloader).isStoppedBySelf()) {
         ((Handler)ReflectionHelpers.getField(downloader, "mServiceHandler")).removeMessages(0);
      }
   }
}
