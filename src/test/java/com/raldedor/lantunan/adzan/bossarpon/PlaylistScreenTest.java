/*
 * Robolectric tests that open the playlist screen through AppHost and check its controls, its
 * rows, the services it starts and the broadcasts the playlist manager sends as it loads, expands
 * and saves the playlist file. setUp clears the static playlist state and registers one local
 * receiver that records every manager broadcast as its short action name, followed by the status
 * when there is one, so each test can assert the exact order. Tests clear that list before the
 * phase they check and call settle so queued work finishes first. Some tests skip the screen and
 * drive the manager with intents, reading the outcome through readStatus.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The screen starts and shows its playlist through the playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
   /**
    * Every recorded action has the form PREFIX + "broadcast." + name; the receiver relies on that
    * form to cut the name out.
    */
   private static final String PREFIX = "com.raldedor.lantunan.adzan.bossarpon.Audio429183.PlaylistManager.";
   private AppHost host;
   private final List<String> broadcasts = new ArrayList<>();

   @Before
   public void setUp() {
      // Both are static and outlive a test, so a playlist left over from an earlier test would let
      // a launch skip the missing-file path these tests expect.
      Audio429183_PlaylistManager.setCurrentPlaylist(null);
      Playlist.resetCache();
      this.host = new AppHost();
      IntentFilter filter = new IntentFilter();
      // A broadcast that carries the default category matches only a filter that lists it.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      for(String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
         filter.addAction(PREFIX + "broadcast." + action);
      }
      LocalBroadcastManager.getInstance(this.host.app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            // The status extra uses a key without the Audio429183 part that the action names
            // carry.
            String status = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.STATUS");
            // The extra 10 characters strip "broadcast."; for example PREFIX +
            // "broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND is recorded as
            // "PLAYLIST_NOT_LOADED NOT_FOUND".
            PlaylistScreenTest.this.broadcasts.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
         }
      }, filter);
   }

   /** The rows the arrays describe, as the screen should show them. */
   private List<String> expectedRows() {
      // Titles and descriptions are paired by index, so the descriptions array must be at least as
      // long as the titles array or this throws.
      Resources res = this.host.app.getResources();
      String[] titles = res.getStringArray(R.array.Audio429183_track_titles);
      String[] descriptions = res.getStringArray(R.array.Audio429183_track_descriptions);
      List<String> rows = new ArrayList<>();
      for(int i = 0; i < titles.length; i++) {
         rows.add(titles[i] + " | " + descriptions[i]);
      }
      return rows;
   }

   /**
    * Reads only the children the RecyclerView has laid out, joined by Start.texts, and the tests
    * compare them with expectedRows.
    */
   static List<String> rows(Audio429183 activity) {
      RecyclerView list = activity.findViewById(R.id.recycler);
      List<String> rows = new ArrayList<>();
      for(int i = 0; i < list.getChildCount(); i++) {
         rows.add(Start.texts(list.getChildAt(i)));
      }
      return rows;
   }

   /**
    * The file the screen's manager loads and saves, kept in the app's private files directory.
    */
   private File playlistFile() {
      return new File(this.host.app.getFilesDir(), "Audio429183_playlist.json");
   }

   @Test
   public void screenOpensWithControlsRowsAndBothServices() {
      Audio429183 activity = this.host.launch().get();
      // Before anything plays, the player shows its empty state.
      assertEquals(activity.getString(R.string.Audio429183_activity_title), ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle().toString());
      assertEquals("No track", ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
      assertEquals("0:00", ((TextView)activity.findViewById(R.id.time_current)).getText().toString());
      assertEquals("0:00", ((TextView)activity.findViewById(R.id.time_total)).getText().toString());
      assertEquals(this.expectedRows(), rows(activity));
      // Launching the screen alone is enough to start both services.
      assertNotNull(this.host.service(AudioService.class));
      assertNotNull(this.host.service(AudioCacheService.class));
   }

   @Test
   public void firstStartExpandsAndSavesThenASecondStartLoadsTheFreshFile() {
      ActivityController<Audio429183> first = this.host.launch();
      // Min keeps subList in range when fewer than three broadcasts arrived, so the check fails as
      // a mismatch and not as an index error.
      assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), this.broadcasts.subList(0, Math.min(3, this.broadcasts.size())));
      assertTrue(this.playlistFile().exists());
      // Tearing down and settling lets the save finish; clearing makes the second launch's first
      // broadcast index 0.
      first.pause().stop().destroy();
      this.host.settle();
      this.broadcasts.clear();

      Audio429183 second = this.host.launch().get();
      assertEquals("PLAYLIST_LOADED", this.broadcasts.get(0));
      // With a fresh file there is no expansion, so the rows shown come from the loaded file.
      assertFalse(this.broadcasts.contains("PLAYLIST_EXPANDED"));
      assertEquals(this.expectedRows(), rows(second));
   }

   @Test
   public void aFileOlderThanTheMaxAgeIsStaleAndExpandedAgain() throws Exception {
      this.host.launch().pause().stop().destroy();
      this.host.settle();
      JSONObject json = new JSONObject(new String(Files.readAllBytes(this.playlistFile().toPath()), StandardCharsets.UTF_8));
      // 86400000 ms is 24 hours and 60000 ms one minute, so the timestamp is a day and a minute
      // old, which the test expects to be past the max age.
      json.put("savedAt", System.currentTimeMillis() - 86400000L - 60000L);
      Files.write(this.playlistFile().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
      this.broadcasts.clear();

      Audio429183 activity = this.host.launch().get();
      // Only the first two are checked, since a save may follow the expansion.
      assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED"), this.broadcasts.subList(0, 2));
      assertEquals(this.expectedRows(), rows(activity));
   }

   @Test
   public void refreshSpinsWhileExpandingAndReExpands() {
      Audio429183 activity = this.host.launch().get();
      this.broadcasts.clear();
      // The handler gets a hand-made item with the refresh id, while the spinner is read from the
      // toolbar's real menu item.
      activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
      android.view.MenuItem refresh = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
      // The action view stays expanded while work is pending and collapses once settle has run it.
      assertTrue(refresh.isActionViewExpanded());
      this.host.settle();
      assertFalse(refresh.isActionViewExpanded());
      // A refresh skips loading, so only the expand and its save are reported.
      assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), this.broadcasts);
      assertEquals(this.expectedRows(), rows(activity));
   }

   @Test
   public void stopSavesAndRestartReloads() {
      ActivityController<Audio429183> controller = this.host.launch();
      // Deleting the file first means that its return proves the stop saved it.
      this.playlistFile().delete();
      this.broadcasts.clear();
      controller.pause().stop();
      this.host.settle();
      assertEquals(List.of("PLAYLIST_SAVED"), this.broadcasts);
      assertTrue(this.playlistFile().exists());
      this.broadcasts.clear();
      // The activity is restarted without being recreated, so the reload comes from the restart
      // path.
      controller.restart().resume();
      this.host.settle();
      assertEquals("PLAYLIST_LOADED", this.broadcasts.get(0));
   }

   /** In a fresh process, LOAD then EXPAND by intents keeps the saved folder and modes, and the saved tracks play. */
   @Test
   public void loadThenExpandByIntentsKeepsTheFolderAndModes() throws Exception {
      this.host.launch().pause().stop().destroy();
      this.host.settle();
      JSONObject json = new JSONObject(new String(Files.readAllBytes(this.playlistFile().toPath()), StandardCharsets.UTF_8));
      // Changing both modes in the saved file makes it visible whether EXPAND keeps them or
      // overwrites them.
      Files.write(this.playlistFile().toPath(), json.put("shuffleMode", "SHUFFLE").put("repeatMode", "ALL_TRACKS").toString().getBytes(StandardCharsets.UTF_8));
      // Clearing the static state stands in for a new process, so the manager must read the file.
      Audio429183_PlaylistManager.setCurrentPlaylist(null);
      Playlist.resetCache();
      this.startManager("LOAD", "Audio429183_playlist.json");
      String extra = "com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.";
      // EXPAND names the four resource arrays, the file to save to and the request to save after
      // expanding.
      this.host.app.startService(new Intent(PREFIX + "action.EXPAND", null, this.host.app, Audio429183_PlaylistManager.class)
            .putExtra(extra + "FILES_RES_ID", R.array.Audio429183_track_files).putExtra(extra + "TITLES_RES_ID", R.array.Audio429183_track_titles)
            .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio429183_track_descriptions).putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio429183_track_types)
            .putExtra(extra + "FILENAME", "Audio429183_playlist.json").putExtra(extra + "SAVE_AFTER_EXPANDING", true));
      this.host.settle();
      Playlist expanded = Audio429183_PlaylistManager.getCurrentPlaylist();
      // Joining the folder and both modes into one string lets a single assertion show all three
      // values.
      assertEquals(json.getString("folder") + " SHUFFLE ALL_TRACKS", expanded.folder + " " + expanded.shuffleMode + " " + expanded.repeatMode);
      // A new screen is launched just to press play on the expanded playlist.
      this.host.launch().get().findViewById(R.id.play).performClick();
      this.host.settle();
      assertEquals(AudioService.State.Playing, this.host.service(AudioService.class).getState());
   }

   /** A PLAY waiting on the LOAD of a missing playlist file plays its track once the first start has expanded the playlist. */
   @Test
   public void aPlayWaitingForAMissingPlaylistPlaysTheExpandedOne() {
      // AudioService extras use this prefix, unlike the manager's.
      String extra = "com.raldedor.lantunan.adzan.bossarpon.extra.";
      Intent load = Audio429183_PlaylistManager.createLoadIntent(this.host.app, "Audio429183_playlist.json");
      // The PLAY comes before any playlist exists and carries the manager's LOAD intent, wrapped
      // as a PendingIntent, for the service to run.
      this.host.app.startService(new Intent("com.raldedor.lantunan.adzan.bossarpon.audio.action.PLAY", null, this.host.app, AudioService.class)
            .putExtra(extra + "PLAYLIST_ID", Audio429183.class.getName()).putExtra(extra + "TRACK_INDEX", 1)
            .putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(this.host.app, 1, load, 0)));
      // The launch's first start finds no file, expands the playlist, and the waiting PLAY then
      // starts.
      this.host.launch();
      AudioService service = this.host.service(AudioService.class);
      assertEquals(AudioService.State.Playing, service.getState());
      // The waiting request keeps its own track index, 1, instead of starting from the top.
      assertEquals(1, service.getPlaylist().getCurrentIndex());
   }

   /**
    * A null filename leaves the FILENAME extra out; the settle lets readStatus see the finished
    * command.
    */
   private void startManager(String action, String filename) {
      Intent intent = new Intent(PREFIX + "action." + action, null, this.host.app, Audio429183_PlaylistManager.class);
      if(filename != null) {
         intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.FILENAME", filename);
      }
      this.host.app.startService(intent);
      this.host.settle();
   }

   @Test
   public void managerOnItsOwnReportsEachFailure() {
      // A missing file is NOT_FOUND, but an empty name is a load error.
      this.startManager("LOAD", "missing.json");
      assertEquals(ExpandStatus.NOT_FOUND, Audio429183_PlaylistManager.readStatus(this.host.app));
      this.startManager("LOAD", "");
      assertEquals(ExpandStatus.ERROR_LOADING, Audio429183_PlaylistManager.readStatus(this.host.app));
      // EXPAND without any resource ids cannot build a playlist.
      this.startManager("EXPAND", null);
      assertEquals(ExpandStatus.ERROR_EXPANDING, Audio429183_PlaylistManager.readStatus(this.host.app));
      // SAVE runs with the current playlist cleared in setUp.
      this.startManager("SAVE", "Audio429183_playlist.json");
      assertEquals(ExpandStatus.ERROR_SAVING, Audio429183_PlaylistManager.readStatus(this.host.app));
      // NOT_FOUND is reported as PLAYLIST_NOT_LOADED, while the other failures come as ERROR with
      // their status.
      assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING", "ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), this.broadcasts);
   }

   @Test
   public void aLoadThatACancelReachesEndsCancelledLoading() {
      // The service is built directly so the test can call both entry points itself, in order, on
      // one thread.
      Audio429183_PlaylistManager manager = Robolectric.buildService(Audio429183_PlaylistManager.class).create().get();
      // The cancel arrives on the main thread while the load is under way on the worker.
      manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
      // The load runs after the cancel was recorded, so it ends as CANCELLED_LOADING even though
      // the file is missing, which alone would give NOT_FOUND.
      manager.onHandleIntent(new Intent(PREFIX + "action.LOAD").putExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.FILENAME", "missing.json"));
      assertEquals(ExpandStatus.CANCELLED_LOADING, Audio429183_PlaylistManager.readStatus(this.host.app));
   }

   /** The screen with the playlist_expandable resource answering false. */
   public static class FixedPlaylistScreen extends Audio429183 {
      /**
       * Cached so that every call returns the same wrapper.
       */
      private Resources resources;

      @Override
      public Resources getResources() {
         Resources base = super.getResources();
         if(this.resources == null) {
            // The wrapper shares the base's assets, metrics and configuration, so every other
            // resource resolves as before.
            this.resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
               @Override
               public boolean getBoolean(int id) {
                  // Answers false for playlist_expandable and passes every other id to the base.
                  return id != R.bool.playlist_expandable && super.getBoolean(id);
               }
            };
         }
         return this.resources;
      }
   }

   @Test
   public void aNonExpandablePlaylistIsBuiltFromTheArraysAtOnce() {
      // Built directly, not through host.launch, so this subclass is the activity that runs.
      Audio429183 activity = Robolectric.buildActivity(FixedPlaylistScreen.class).setup().get();
      assertEquals(this.expectedRows(), rows(activity));
      // The rows come straight from the arrays, so the manager sends nothing at all.
      assertTrue(this.broadcasts.isEmpty());
   }
}
