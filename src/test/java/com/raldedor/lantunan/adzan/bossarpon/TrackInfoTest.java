/*
 * Tests the track info dialog for four saved tracks (an asset, a remote URL, a live stream and an
 * asset that does not exist). setUp starts a local HTTP server on a free port that records each
 * request path and replies with the current page. It then writes the playlist to the app's files
 * before launching, so the app loads it at start. It also registers shadow metadata for the asset.
 * Each test picks a context item in group 6, lets the fetch settle, and checks the dialog, the
 * progress dialog and the recorded requests. The last tests call the status-page parser directly.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Track info dialog (context-menu group 6) for asset, remote and live-stream tracks, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
   /**
    * The expander's path and the asset descriptor opened in setUp both use this folder, so the
    * metadata keys match the file the app opens.
    */
   private static final String FOLDER = "Audio429183/playlist_857227_688754_429183";
   /**
    * Playlist positions in the order they are given to expand. They also serve as the menu item
    * ids in select.
    */
   private static final int ASSET = 0, REMOTE = 1, STREAM = 2, MISSING = 3;
   /**
    * The server handler adds to this list on the server's thread while the tests read it, hence a
    * concurrent list.
    */
   private final List<String> requests = new CopyOnWriteArrayList<>();
   /**
    * Reassigned by a test and read on the server thread. The body holds seven comma-separated
    * fields, and the last one, the song title, may itself contain commas.
    */
   private volatile String page = "<html><body>3,1,9,50,7,128,Song, with a comma</body></html>";
   private HttpServer server;
   private String base;
   private AppHost host;
   private ActivityController<Audio429183> controller;

   @Before
   public void setUp() throws Exception {
      // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
      this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      this.server.createContext("/", exchange -> {
         this.requests.add(exchange.getRequestURI().getPath());
         byte[] body = this.page.getBytes("UTF-8");
         // The fixed length sent here must equal the number of bytes written next.
         exchange.sendResponseHeaders(200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      this.server.start();
      // The base URL uses the port that was actually bound, so the playlist's track URLs reach
      // this server.
      this.base = "http://127.0.0.1:" + this.server.getAddress().getPort();
      // A user's saved playlist: the start's LOAD finds it fresh.
      Audio429183_PlaylistManager.setCurrentPlaylist(null);
      // Clears the cached playlist data so nothing from an earlier test is reused at launch.
      Playlist.resetCache();
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("user", "User");
      expander.path = FOLDER;
      StringBuilder longText = new StringBuilder("About the call");
      // Eighty extra lines make the description long enough for the dialog's scroll view to reach
      // the offset of 120 that the rotation test checks.
      for(int i = 0; i < 80; i++) {
         longText.append("\nline ").append(i);
      }
      // The four arrays run in parallel: file or URL, title, description, type. The fourth entry
      // names an asset file that is not in the folder.
      Playlist playlist = expander.expand(new String[]{"adzan_subuh.wav", this.base + "/track.mp3", this.base + "/stream", "missing.wav"},
            new String[]{"Subuh", "Remote", "Radio", "Missing"}, new String[]{longText.toString(), "Remote text", "Radio text", "Missing text"},
            new String[]{"ASSET", "REMOTE", "LIVE_STREAM", "ASSET"}).toPlaylist();
      AppHost host = new AppHost();
      // Mode 0 is MODE_PRIVATE. The playlist must be written before launch so the start finds it.
      try(DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio429183_playlist.json", 0))) {
         new Playlist.PlaylistStore(playlist).write(out);
      }
      this.host = host;
      this.controller = host.launch();
      // The shadow knows a file descriptor by its offset alone, so the asset's data source matches the app's.
      DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
      // The descriptor is closed after use. The key depends only on the start offset, so the app's
      // own descriptor for the same asset maps to the same key.
      try(AssetFileDescriptor afd = host.app.getAssets().openFd(FOLDER + "/adzan_subuh.wav")) {
         DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
         ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Muadzin");
         ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Adzan");
      }
   }

   @After
   public void tearDown() {
      this.server.stop(0);
      // Shadow metadata is static, so it is cleared to keep entries from carrying into the next
      // test.
      ShadowMediaMetadataRetriever.reset();
   }

   @Test
   public void assetTrackShowsItsMetadataAndDescription() {
      Dialog dialog = this.trackInfo(ASSET);
      assertEquals("Subuh", text(dialog, R.id.title_text));
      assertEquals("Muadzin", text(dialog, R.id.artist_text));
      assertEquals("Adzan", text(dialog, R.id.album_text));
      // No year metadata was registered for the asset, so its heading is hidden.
      assertEquals(View.GONE, dialog.findViewById(R.id.year_heading).getVisibility());
      assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
      assertTrue(text(dialog, R.id.description_text).startsWith("About the call"));
   }

   @Test
   public void remoteTrackReadsItsUriAndBlanksWhatItCannotRead() {
      this.trackInfo(ASSET).dismiss();
      Dialog dialog = this.trackInfo(REMOTE);
      assertEquals("Remote", text(dialog, R.id.title_text));
      // No metadata is registered for the URL yet, so the artist and album rows are hidden.
      assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
      assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
      assertEquals("Remote text", text(dialog, R.id.description_text));
      dialog.dismiss();
      // The year is registered only after the first dialog. It still appears on the second, so
      // each open reads the remote track's metadata again.
      ShadowMediaMetadataRetriever.addMetadata(this.base + "/track.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
      assertEquals("1999", text(this.trackInfo(REMOTE), R.id.year_text));
   }

   @Test
   public void liveStreamShowsSongTitleAndServerStatus() {
      Dialog dialog = this.trackInfo(STREAM);
      // Exactly one request was made, for /7.html, before the dialog showed.
      assertEquals(List.of("/7.html"), this.requests);
      String nl = System.getProperty("line.separator");
      // The playlist title, a blank line, then the song title from the last field of the status
      // line.
      assertEquals("Radio" + nl + nl + "Song, with a comma", text(dialog, R.id.title_text));
      // Traced from the page: field 0 gives 3 current listeners, field 4 gives 7 unique, field 2
      // gives 9 peak, field 3 gives 50 max and field 5 gives 128 kbps. Field 1 with value 1 gives
      // "online".
      assertEquals(String.join(nl, "Stream is online", "Listeners: 3 (7 unique)", "Peak listeners: 9", "Max listeners: 50", "Bitrate: 128 kbps"),
            text(dialog, R.id.shoutcast_text));
   }

   @Test
   public void badStatusReplyShowsTitleAloneAndIsNotAskedAgain() {
      // A page with no status line makes parsePage return null, so only the playlist title is
      // shown.
      this.page = "<html><head><title>SHOUTcast</title></head><body><h1>Welcome</h1></body></html>";
      Dialog dialog = this.trackInfo(STREAM);
      assertEquals("Radio", text(dialog, R.id.title_text));
      assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
      dialog.dismiss();
      assertEquals("Radio", text(this.trackInfo(STREAM), R.id.title_text));
      // The second open made no new request, because the unusable reply is remembered.
      assertEquals(1, this.requests.size());
   }

   @Test
   public void unopenableAssetShowsTrackDialogAndMissingItemToasts() {
      // An asset that cannot be opened still gives a dialog built from the playlist's title and
      // description.
      Dialog dialog = this.trackInfo(MISSING);
      assertEquals("Missing", text(dialog, R.id.title_text));
      assertEquals("Missing text", text(dialog, R.id.description_text));
      dialog.dismiss();
      // Dialog 3 coming back (as after a recreation) with no pending item.
      Audio429183 activity = this.controller.get();
      // With the pending item cleared, dialog 3 has nothing to show, so a toast appears and no
      // progress dialog may remain.
      activity.pendingTrackInfoItem = null;
      activity.showDialog(3);
      this.host.settle();
      assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
      assertNoProgress();
   }

   @Test
   public void dialogSurvivesRotationWithFieldsAndScroll() {
      Dialog dialog = this.trackInfo(ASSET);
      View scroll = dialog.findViewById(R.id.scrollview);
      scroll.scrollTo(0, 120);
      assertEquals(120, scroll.getScrollY());
      this.controller.recreate();
      this.host.settle();
      // After recreation the restored dialog is a new instance, fetched again here.
      dialog = ShadowDialog.getLatestDialog();
      assertTrue(dialog.isShowing());
      assertEquals("Subuh", text(dialog, R.id.title_text));
      assertEquals("Muadzin", text(dialog, R.id.artist_text));
      assertEquals(120, dialog.findViewById(R.id.scrollview).getScrollY());
   }

   @Test
   public void rotationWhileAnAssetsInfoLoadsFetchesItOnceThePlaylistIsBack() {
      // No settle happens here, so the asset's fetch is still pending when the activity is
      // recreated.
      this.select(ASSET);
      this.controller.recreate();
      this.host.settle();
      assertNoProgress();
      assertEquals("Muadzin", text(ShadowDialog.getLatestDialog(), R.id.artist_text));
   }

   @Test
   public void unreachableStreamServerStillGivesTheTrackDialogAndIsNotRemembered() {
      // Connections to the closed port fail. The dialog still shows, and lastBadHtml stays null,
      // so the failure is not stored as a bad page.
      this.server.stop(0);
      assertEquals("Radio", text(this.trackInfo(STREAM), R.id.title_text));
      assertNull(this.controller.get().lastBadHtml);
   }

   @Test
   public void cancellingTheProgressDialogCancelsTheFetch() {
      // Without a settle, the remote fetch leaves its progress dialog on top and the task stored
      // in pendingTask.
      this.select(REMOTE);
      Dialog progress = ShadowDialog.getLatestDialog();
      MetadataTask task = this.controller.get().pendingTask;
      progress.cancel();
      this.host.settle();
      assertTrue(task.isCancelled());
      // Cancelling shows no further dialog, so the progress dialog is still the latest one.
      assertSame(progress, ShadowDialog.getLatestDialog());
      assertNull(this.controller.get().pendingTask);
   }

   @Test
   public void statusPageParsesTheFullLine() {
      // The fields are read in this order: current, status, peak, max, unique, bitrate, then the
      // rest of the line as the title ("A, B").
      ShoutcastMetadata metadata = DownloadCallback.parsePage("<html><body>3,1,9,50,7,128,A, B</body></html>");
      assertEquals(3, metadata.currentListeners);
      assertEquals(1, metadata.streamStatus);
      assertEquals(9, metadata.peakListeners);
      assertEquals(50, metadata.maxListeners);
      assertEquals(7, metadata.uniqueListeners);
      assertEquals(128, metadata.bitrate);
      assertEquals("A, B", metadata.getSongTitle());
   }

   @Test
   public void statusPageRejectsWhatIsNoStatusLine() {
      // Null is returned for too few fields, for a non-number in a numeric field, and for a page
      // that has no status line at all.
      assertNull(DownloadCallback.parsePage("<html><body>3,1,9,50</body></html>"));
      assertNull(DownloadCallback.parsePage("<html><body>3,one,9,50,7,128,Song</body></html>"));
      assertNull(DownloadCallback.parsePage("<html><head><title>7</title></head><body><h1>Server</h1><p>Welcome</p></body></html>"));
   }

   /** Picks "Track info" from a row's context menu and lets the fetch finish. */
   private Dialog trackInfo(int position) {
      this.select(position);
      // settle runs the queued work so the fetch finishes and the info dialog replaces the
      // progress dialog.
      this.host.settle();
      assertNoProgress();
      // The refresh item's action view must be collapsed once loading ends.
      assertFalse(((Toolbar)this.controller.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded());
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertTrue(dialog.isShowing());
      return dialog;
   }

   private void select(int position) {
      // The item id is the playlist position, and group 6 routes it to track info.
      RoboMenuItem item = new RoboMenuItem(position);
      item.setGroupId(6);
      this.controller.get().onContextItemSelected(item);
   }

   private static void assertNoProgress() {
      // Every shown dialog is checked, and none may be a progress dialog that is still showing.
      for(Dialog dialog : ShadowDialog.getShownDialogs()) {
         assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
      }
   }

   private static String text(Dialog dialog, int id) {
      TextView view = dialog.findViewById(id);
      // Visibility is checked first, so a hidden field fails the test instead of returning stale
      // text.
      assertEquals(View.VISIBLE, view.getVisibility());
      return view.getText().toString();
   }
}
