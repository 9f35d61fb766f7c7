/*
 * Robolectric tests that pick an entry from a playlist row's context menu and check that
 * SetRingtoneService copies the track into shared storage, adds a media entry with the matching
 * flag and makes it the default sound of that type. Menu groups 1, 2 and 3 pick ringtone,
 * notification and alarm, and for a storage request the request code equals the group. Tests take
 * away write-settings access or storage permission to walk the dialog, rationale and request
 * paths, trigger each refusal toast, and start the service directly with remote or missing tracks
 * served by a local HttpServer. Helpers open row menus, press dialog buttons, answer permission
 * requests and read MediaStore rows.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Setting a track as ringtone, notification or alarm sound, from the screen's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
   /**
    * Granted in setUp; the permission tests deny it again.
    */
   private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
   /**
    * Both the service's extras and its result broadcasts use this prefix.
    */
   private static final String PREFIX = "com.raldedor.lantunan.adzan.bossarpon.SetRingtoneService.";
   private final AppHost host = new AppHost();
   private Audio429183 activity;

   @Before
   public void setUp() {
      // Also run before the test, so a playlist left by another test class does not carry over.
      this.forgetPlaylists();
      // Mounted storage with permission granted is the baseline that each test narrows.
      ShadowEnvironment.setExternalStorageState("mounted");
      shadowOf(this.host.app).grantPermissions(STORAGE);
      this.activity = this.host.launch().get();
   }

   /** The playlists outlive a test in static fields; refusalsShowTheirToasts alters one. */
   @After
   public void forgetPlaylists() {
      Playlist.resetCache();
      Audio429183_PlaylistManager.setCurrentPlaylist(null);
   }

   @Test
   public void setsRingtoneNotificationAndAlarmFromTheContextMenu() throws Exception {
      // pick(row, group): row 0 as ringtone, row 1 as notification, row 2 as alarm.
      this.pick(0, 1);
      this.pick(1, 2);
      this.pick(2, 3);
      // A single settle runs all three queued service jobs.
      this.host.settle();
      // Each type gets its own folder under external storage: Ringtones, Notifications or Alarms.
      this.assertSet(RingtoneManager.TYPE_RINGTONE, 0, "Ringtones");
      this.assertSet(RingtoneManager.TYPE_NOTIFICATION, 1, "Notifications");
      this.assertSet(RingtoneManager.TYPE_ALARM, 2, "Alarms");
   }

   @Test
   public void withoutWriteSettingsTheDialogOpensTheSystemScreenAndItsGrantFinishesTheJob() throws Exception {
      // Denies the write-settings app op, so picking shows the dialog instead of setting the
      // sound.
      this.canWrite(false);
      this.pick(1, 2);
      this.button(AlertDialog.BUTTON_POSITIVE);
      ShadowActivity.IntentForResult opened = shadowOf(this.activity).getNextStartedActivityForResult();
      assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", opened.intent.getAction());
      assertEquals("package:" + this.host.app.getPackageName(), opened.intent.getDataString());
      // The screen matches the returned result by this request code.
      assertEquals(50, opened.requestCode);
      this.canWrite(true);
      // The result code is 0 and the op was allowed just before, so the job finishes because the
      // screen checks access again instead of trusting the result code.
      shadowOf(this.activity).receiveResult(opened.intent, 0, null);
      this.host.settle();
      this.assertSet(RingtoneManager.TYPE_NOTIFICATION, 1, "Notifications");
   }

   @Test
   public void writeSettingsRefusedNegativeOrCancelledDropsTheJob() {
      this.canWrite(false);
      this.pick(0, 3);
      this.button(AlertDialog.BUTTON_POSITIVE);
      // Here the result code is -1 but access is still denied, so the job is dropped.
      shadowOf(this.activity).receiveResult(shadowOf(this.activity).getNextStartedActivityForResult().intent, -1, null);
      this.pick(0, 3);
      this.button(AlertDialog.BUTTON_NEGATIVE);
      this.pick(0, 3);
      // Cancelling the dialog, as with the negative button, leaves nothing pending.
      ShadowDialog.getLatestDialog().cancel();
      // Allowing access afterwards and settling proves that none of the three picks left a job
      // behind.
      this.canWrite(true);
      this.host.settle();
      // The settings screen opened by the first pick was consumed earlier, so no other one was
      // opened.
      assertNull(shadowOf(this.activity).getNextStartedActivityForResult());
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.activity, RingtoneManager.TYPE_ALARM));
   }

   @Test
   public void withoutStorageTheRationaleThenTheRequestAndItsGrantFinishTheJob() throws Exception {
      shadowOf(this.host.app).denyPermissions(STORAGE);
      // With the rationale flag set, the screen explains first instead of asking at once.
      shadowOf(this.host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
      this.pick(2, 3);
      // No request is made until the rationale is accepted.
      assertNull(shadowOf(this.activity).getLastRequestedPermission());
      this.button(AlertDialog.BUTTON_POSITIVE);
      // Request code 3 matches the alarm group that was picked.
      this.answer(3, true);
      this.host.settle();
      this.assertSet(RingtoneManager.TYPE_ALARM, 2, "Alarms");
   }

   @Test
   public void storageDeniedOrRationaleDeclinedDoesNothing() {
      shadowOf(this.host.app).denyPermissions(STORAGE);
      this.pick(0, 1);
      // A denied request ends the ringtone job.
      this.answer(1, false);
      shadowOf(this.host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
      this.pick(0, 2);
      this.button(AlertDialog.BUTTON_NEGATIVE);
      // The last request still carries code 1 from the first pick, so declining the rationale sent
      // no request for group 2.
      assertEquals(1, shadowOf(this.activity).getLastRequestedPermission().requestCode);
      this.host.settle();
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.activity, RingtoneManager.TYPE_RINGTONE));
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.activity, RingtoneManager.TYPE_NOTIFICATION));
   }

   @Test
   public void refusalsShowTheirToasts() {
      ((PlaylistAdapter)this.list().getAdapter()).playlist.getItem(0).location = AudioItem.Type.LIVE_STREAM;
      // With the first track now a live stream, choosing it as notification sound is refused.
      this.pick(0, 2);
      assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
      // Without mounted storage, setting the alarm is refused before any permission check.
      ShadowEnvironment.setExternalStorageState("removed");
      this.pick(1, 3);
      assertEquals("No external storage to set the alarm sound", ShadowToast.getTextOfLatestToast());
      ShadowEnvironment.setExternalStorageState("mounted");
      // A device without a phone type gets no ringtone entry in the row menu.
      shadowOf((TelephonyManager)this.activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
      assertNull(this.menuItem(1, 1));
      // A hand-made item with id 1 in group 1 reaches the handler anyway, which still refuses it.
      RoboMenuItem ringtone = new RoboMenuItem(1);
      ringtone.setGroupId(1);
      this.activity.onContextItemSelected(ringtone);
      assertEquals("This device can't set a ringtone", ShadowToast.getTextOfLatestToast());
      this.host.settle();
      // None of the refusals added a media entry.
      assertEquals(0, this.mediaCount());
   }

   @Test
   public void aRemoteTrackIsDownloadedThenSet() throws Exception {
      // The server is stopped in finally, even when settle throws.
      HttpServer server = this.serve();
      try {
         this.startService("http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav", RingtoneManager.TYPE_ALARM);
         this.host.settle();
      } finally {
         server.stop(0);
      }
      String[] row = this.row(RingtoneManager.getActualDefaultRingtoneUri(this.activity, RingtoneManager.TYPE_ALARM));
      // The title comes from the item the test built, and the 4 bytes are the server's whole body.
      assertEquals("Remote", row[1]);
      assertEquals(4, new File(row[0]).length());
   }

   @Test
   public void aTrackThatCannotBeCopiedGivesError() throws Exception {
      // Collects both RINGTONE_SET and ERROR broadcasts, so the test can check that only errors
      // arrived.
      List<Intent> results = new ArrayList<>();
      IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
      filter.addAction(PREFIX + "ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(this.activity).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            results.add(intent);
         }
      }, filter);
      HttpServer server = this.serve();
      try {
         // An asset path that doesn't exist, then a URL that the server answers with 404.
         this.startService("missing.wav", RingtoneManager.TYPE_NOTIFICATION);
         this.startService("http://127.0.0.1:" + server.getAddress().getPort() + "/gone.wav", RingtoneManager.TYPE_ALARM);
         this.host.settle();
      } finally {
         server.stop(0);
      }
      assertEquals(2, results.size());
      for(Intent result : results) {
         assertEquals(PREFIX + "ERROR", result.getAction());
         assertNotNull(result.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.ERROR_MESSAGE"));
      }
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.activity, RingtoneManager.TYPE_NOTIFICATION));
      // A failed copy leaves no media entry behind.
      assertEquals(0, this.mediaCount());
   }

   private RecyclerView list() {
      return this.activity.findViewById(R.id.recycler);
   }

   /** The row's own context menu item of that group, or null when the menu does not offer it. */
   private MenuItem menuItem(int row, int group) {
      // The row's view fills the builder through its own context-menu listener; the row must be
      // laid out, or findViewHolderForAdapterPosition returns null and this throws.
      ContextMenuBuilder menu = new ContextMenuBuilder(this.activity);
      this.list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
      // Returns the first item of the group, as the row adds it.
      for(int i = 0; i < menu.size(); i++) {
         if(menu.getItem(i).getGroupId() == group) {
            return menu.getItem(i);
         }
      }
      return null;
   }

   private void pick(int row, int group) {
      // The handler must report the item as consumed.
      assertTrue(this.activity.onContextItemSelected(this.menuItem(row, group)));
   }

   private void button(int which) {
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertTrue(dialog.isShowing());
      ((AlertDialog)dialog).getButton(which).performClick();
      shadowOf(Looper.getMainLooper()).idle();
   }

   private void canWrite(boolean allowed) {
      AppOpsManager appOps = (AppOpsManager)this.host.app.getSystemService(Context.APP_OPS_SERVICE);
      // Sets the write-settings op for this app's uid and package only.
      shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), this.host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
   }

   /** Android's answer to the last storage request, which must carry that code. */
   private void answer(int requestCode, boolean granted) {
      ShadowActivity.PermissionsRequest request = shadowOf(this.activity).getLastRequestedPermission();
      assertEquals(requestCode, request.requestCode);
      assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
      // The grant is applied before the callback, so any permission check inside the handler
      // already sees it.
      if(granted) {
         shadowOf(this.host.app).grantPermissions(STORAGE);
      }
      // 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
      this.activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, new int[]{granted ? 0 : -1});
   }

   /**
    * Builds the item the menu would send, using REMOTE for http URLs and ASSET for anything else,
    * with the title "Remote".
    */
   private void startService(String uri, int type) {
      AudioItem.Builder builder = new AudioItem.Builder();
      builder.uri = uri;
      builder.title = "Remote";
      builder.type = uri.startsWith("http") ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET;
      Intent intent = new Intent(this.activity, SetRingtoneService.class);
      intent.putExtra(PREFIX + "AUDIO_ITEM", builder.build());
      intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
      this.activity.startService(intent);
   }

   /** Serves 4 bytes at /tone.wav and 404 elsewhere. */
   private HttpServer serve() throws Exception {
      // Port 0 takes any free port, which callers read back from getAddress.
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
         boolean found = exchange.getRequestURI().getPath().equals("/tone.wav");
         // A length of -1 sends no body with the 404, while 4 fixes the length of the found body.
         exchange.sendResponseHeaders(found ? 200 : 404, found ? 4 : -1);
         exchange.getResponseBody().write(found ? new byte[]{1, 2, 3, 4} : new byte[0]);
         exchange.close();
      });
      server.start();
      return server;
   }

   /** The media entry's file, title and is_ringtone, is_notification, is_alarm flags. */
   private String[] row(Uri uri) {
      assertNotNull(uri);
      // Flags come back as strings, "1" for set and "0" for not set.
      try(Cursor row = this.activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, "is_ringtone", "is_notification", "is_alarm"}, null, null, null)) {
         assertTrue(row.moveToFirst());
         return new String[]{row.getString(0), row.getString(1), row.getString(2), row.getString(3), row.getString(4)};
      }
   }

   private int mediaCount() {
      // Counts every entry in external audio media, so 0 means nothing was added.
      try(Cursor all = this.activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
         return all.getCount();
      }
   }

   /** The default sound of that type is a media entry for the track's file, copied whole into the shared folder. */
   private void assertSet(int type, int index, String folder) throws Exception {
      AudioItem track = ((PlaylistAdapter)this.list().getAdapter()).playlist.getItem(index);
      String[] row = this.row(RingtoneManager.getActualDefaultRingtoneUri(this.activity, type));
      // Skips the DATA column; 1, 2 and 4 are TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, so
      // for type 2 the expected row is title, "0", "1", "0".
      assertArrayEquals(new String[]{track.title, type == 1 ? "1" : "0", type == 2 ? "1" : "0", type == 4 ? "1" : "0"}, Arrays.copyOfRange(row, 1, 5));
      File file = new File(row[0]);
      // The copy must sit directly in the type's folder, not deeper.
      assertEquals(new File(Environment.getExternalStorageDirectory(), folder), file.getParentFile());
      // The asset path is the playlist folder plus the track's uri, and its available() length is
      // taken as the full size the copy must match.
      try(InputStream asset = this.activity.getAssets().open(((PlaylistAdapter)this.list().getAdapter()).playlist.folder + "/" + track.uri)) {
         assertEquals(asset.available(), file.length());
      }
   }
}
