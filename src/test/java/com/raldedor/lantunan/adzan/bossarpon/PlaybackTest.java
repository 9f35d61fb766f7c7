/*
 * Robolectric tests launch the Audio429183 screen through AppHost, bound to AudioService, and
 * drive it by clicks, options menu items and context items, the latter given as a group and a row.
 * Each action is followed by host.settle() so the service and the views catch up before the
 * asserts. State is read as "State index", for example "Playing 1", and stateRecorder collects
 * each STATE_CHANGED broadcast's state. The playlist's tracks last about five seconds each, so
 * idle() moves the main looper's clock to advance playback and to reach the end of a track. send()
 * drives AudioService and SoundboardService by intents alone, and walk() checks Playlist's next
 * and previous rules without a service.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import static com.raldedor.lantunan.adzan.bossarpon.AudioService.EXTRA;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback from the app's start: the screen's controls and menus with the bound AudioService; SoundboardService by intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
   private AppHost host;
   private ActivityController<Audio429183> controller;
   private Audio429183 screen;
   private final List<String> states = new ArrayList<>();
   /**
    * Collects the STATE extra of each state broadcast, in order, for tests that check the
    * sequence.
    */
   private final BroadcastReceiver stateRecorder = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         states.add(intent.getStringExtra(EXTRA + "STATE"));
      }
   };

   @Before
   public void launch() {
      // Static playlist state is cleared before AppHost is built, so a test never inherits a
      // playlist or current playlist from another.
      Playlist.resetCache();
      Audio429183_PlaylistManager.setCurrentPlaylist(null);
      host = new AppHost();
      controller = host.launch();
      screen = controller.get();
      // Registered after launch, so states from startup are not recorded.
      LocalBroadcastManager.getInstance(screen).registerReceiver(stateRecorder, new IntentFilter(AudioService.BROADCAST + "STATE_CHANGED"));
   }

   /** Closes the screen as its user does: it saves the playlist and unbinds the service. */
   private void close() {
      // Pause, stop and destroy in order, the path the screen takes when its user leaves it.
      controller.pause().stop().destroy();
      host.settle();
   }

   private AudioService service() { return host.service(AudioService.class); }

   private String playing() { return state(service()); }

   /** The service's state and its playlist's current index, e.g. "Playing 1". */
   private static String state(AudioService service) { return service.getState() + " " + service.getPlaylist().getCurrentIndex(); }

   private String text(int id) { return ((TextView)screen.findViewById(id)).getText().toString(); }

   private boolean shown(int id) { return screen.findViewById(id).getVisibility() == View.VISIBLE; }

   private void idle(long millis) {
      // Moves the main looper's clock by millis and runs what falls due, then settles the
      // services.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
      host.settle();
   }

   private void click(int id) { screen.findViewById(id).performClick(); host.settle(); }

   private void option(int id) { shadowOf(screen).clickMenuItem(id); host.settle(); }

   private void context(int group, int row) {
      RoboMenuItem item = new RoboMenuItem(row);
      item.setGroupId(group);
      screen.onContextItemSelected(item);
      host.settle();
   }

   private String shared() {
      // Takes the next started activity and checks that it is a send intent before reading its
      // text.
      Intent intent = shadowOf(screen).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, intent.getAction());
      return intent.getStringExtra(Intent.EXTRA_TEXT);
   }

   @Test
   public void playButtonContextMenuAndRowTapPlay() {
      click(R.id.play);
      assertEquals("Playing 0", playing());
      // Groups 14 and 15 both play the row they name, here row 2 and then row 0.
      context(14, 2);
      assertEquals("Playing 2", playing());
      context(15, 0);
      assertEquals("Playing 0", playing());
      states.clear();
      RecyclerView list = screen.findViewById(R.id.recycler);
      // A tap on a row plays it, passing through Preparing before Playing.
      list.getChildAt(1).performClick();
      host.settle();
      assertEquals(Arrays.asList("Preparing", "Playing"), states);
      assertTrue(shown(R.id.pause) && !shown(R.id.play));
      assertEquals("Adzan Dzuhur", text(R.id.track_title));
      // "0:05" is the track's duration from the shadow player.
      assertEquals("0:05", text(R.id.time_total));
      assertEquals("Adzan Dzuhur (playing)", shadowOf(service()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
      // After 2.1 s the elapsed time reads "0:02" and the bar's progress is near 2000 ms.
      idle(2100);
      assertEquals("0:02", text(R.id.time_current));
      assertEquals(2000, ((SeekBar)screen.findViewById(R.id.seekbar)).getProgress(), 50);
      assertEquals("Playing", list.getChildAt(1).findViewById(R.id.playlist_item_state).getContentDescription());
   }

   @Test
   public void pauseBlinksAndPlayResumesWhereItWas() {
      context(15, 0);
      idle(2000);
      click(R.id.pause);
      assertEquals("Paused 0", playing());
      assertTrue(shown(R.id.play));
      int at = service().getCurrentPosition();
      // The elapsed time blinks while paused: after 600 ms it is hidden, and the position has not
      // moved.
      idle(600);
      assertFalse(shown(R.id.time_current));
      assertEquals(at, service().getCurrentPosition());
      click(R.id.play);
      assertEquals("Playing 0", playing());
      // Play resumes within 50 ms of the paused position and shows the time again.
      assertEquals(at, service().getCurrentPosition(), 50);
      assertTrue(shown(R.id.time_current));
      // Group 16 pauses the current row.
      context(16, 0);
      assertEquals("Paused 0", playing());
   }

   @Test
   public void stopFromOptionsMenuAndContextMenu() {
      context(15, 1);
      idle(2000);
      option(R.id.stop);
      assertEquals("Stopped 1", playing());
      // Stop resets the shown time and swaps pause back to play.
      assertEquals("0:00", text(R.id.time_current));
      assertTrue(shown(R.id.play) && !shown(R.id.pause));
      context(15, 1);
      context(17, 0); // not the current row: nothing
      assertEquals("Playing 1", playing());
      // Group 17 stops only when given the current row.
      context(17, 1);
      assertEquals("Stopped 1", playing());
   }

   @Test
   public void nextAndPreviousPlayWhilePlayingElseMoveTheSelection() {
      // Pressed while nothing plays, next only moves the selection: two presses leave index 1,
      // with no state broadcast, and that row's title turns bold.
      click(R.id.next);
      click(R.id.next);
      assertEquals("Stopped 1", playing());
      assertTrue(states.isEmpty());
      RecyclerView list = screen.findViewById(R.id.recycler);
      assertEquals(Typeface.BOLD, ((TextView)list.getChildAt(1).findViewById(R.id.playlist_item_title)).getTypeface().getStyle());
      click(R.id.play);
      // Pressed while playing, next and previous play the track they land on.
      click(R.id.next);
      assertEquals("Playing 2", playing());
      click(R.id.prev);
      click(R.id.prev);
      assertEquals("Playing 0", playing());
   }

   @Test
   public void seekBarDragSeeksAndThePositionMovesTheBar() {
      context(15, 0);
      SeekBar bar = screen.findViewById(R.id.seekbar);
      // Sent as a user drag (fromUser true), so the service seeks, and the bar and time follow the
      // new position.
      shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
      host.settle();
      assertEquals(3000, service().getCurrentPosition(), 50);
      assertEquals(3000, bar.getProgress(), 50);
      assertEquals("0:03", text(R.id.time_current));
   }

   @Test
   public void endOfTrackFollowsOrderRepeatAndShuffle() {
      context(15, 1);
      // Each 5.1 s wait passes one track's end: with repeat off, row 1 goes on to row 2, and after
      // row 2 playback stops.
      idle(5100);
      assertEquals("Playing 2", playing());
      idle(5100);
      assertEquals("Stopped 2", playing()); // repeat OFF stops after the last
      // Repeat ONE_TRACK replays row 0 at its end; ALL_TRACKS then wraps from row 2 back to row 0.
      click(R.id.indicator_repeat); // ONE_TRACK
      context(15, 0);
      idle(5100);
      assertEquals("Playing 0", playing());
      click(R.id.indicator_repeat); // ALL_TRACKS
      context(15, 2);
      idle(5100);
      assertEquals("Playing 0", playing());
      click(R.id.indicator_shuffle);
      // Once shuffle is on, the track after the current one comes from shuffleOrder, here its
      // second entry.
      List<Integer> order = service().getPlaylist().shuffleOrder;
      idle(5100);
      assertEquals("Playing " + order.get(1), playing());
   }

   @Test
   public void shuffleAndRepeatButtonsAndMenusSetTheModesAndKeepThem() {
      ImageView repeat = screen.findViewById(R.id.indicator_repeat);
      // The play button's colour filter is the "on" tint, and the repeat icon's at launch is the
      // "off" tint.
      Object on = ((ImageView)screen.findViewById(R.id.play)).getColorFilter(), off = repeat.getColorFilter();
      assertNotEquals(on, off);
      String[] toasts = {"Repeating current track", "Repeating all tracks", "Repeat is off"};
      int[] images = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
      // Each press cycles repeat and shows a toast: ONE_TRACK, ALL_TRACKS, then OFF, matching
      // values() at (i + 1) % 3, so OFF is values()[0]; the icon and tint follow.
      for(int i = 0; i < 3; i++) {
         click(R.id.indicator_repeat);
         assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
         assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], service().getRepeatMode());
         assertEquals(images[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
         assertEquals(i < 2 ? on : off, repeat.getColorFilter());
      }
      click(R.id.indicator_shuffle);
      assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
      assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
      assertEquals(on, ((ImageView)screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
      option(R.id.repeat_mode_all);
      option(R.id.shuffle_mode_off);
      assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
      assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
      Menu menu = ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu();
      // Rebuilding the menu shows the chosen repeat and shuffle items as checked.
      screen.invalidateOptionsMenu();
      host.settle();
      assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked() && menu.findItem(R.id.shuffle_mode_off).isChecked());
      // After closing and relaunching, the service still reports ALL_TRACKS, and the repeat icon
      // is tinted on again.
      close(); // the next start
      controller = host.launch();
      screen = controller.get();
      assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
      assertEquals(on, ((ImageView)screen.findViewById(R.id.indicator_repeat)).getColorFilter());
   }

   @Test
   public void shareTellsWhatPlaysElseTheSelectionElseTheAppTitle() {
      // With nothing chosen, share names the app; group 4 on row 2 shares that row's title at
      // once.
      option(R.id.share);
      assertEquals("Listening to Lantunan Adzan", shared());
      context(4, 2);
      assertEquals("Listening to Adzan Maghrib", shared());
      // After next moves the selection to row 0, share names it; while a track plays, share names
      // that track.
      click(R.id.next);
      option(R.id.share);
      assertEquals("Listening to Adzan Subuh", shared());
      context(15, 1);
      option(R.id.share);
      assertEquals("Listening to Adzan Dzuhur", shared());
   }

   @Test
   public void gotoCurrentTrackToastAndPlayerErrorShownAsTitle() {
      option(R.id.goto_current_track);
      assertEquals("No current track", ShadowToast.getTextOfLatestToast());
      RecyclerView list = screen.findViewById(R.id.recycler);
      // The list is shrunk to one row's height, so going to the current track must scroll row 2 to
      // the top.
      list.setLayoutParams(new LinearLayout.LayoutParams(-1, list.getChildAt(0).getHeight())); // room for one row
      context(15, 2);
      option(R.id.goto_current_track);
      assertEquals(2, ((LinearLayoutManager)list.getLayoutManager()).findFirstVisibleItemPosition());
      context(15, 1);
      // Error 1 with extra -1004 is MediaPlayer's unknown error with an I/O cause; the service
      // stops and the title shows the failure.
      shadowOf(service().player).invokeErrorListener(1, -1004);
      host.settle();
      assertEquals("Stopped 1", playing());
      assertEquals("Unable to play Adzan Dzuhur", text(R.id.track_title));
   }

   @Test
   public void playingRequestsFocusStoppingAbandonsItLossPauses() {
      ShadowAudioManager audio = shadowOf((AudioManager)screen.getSystemService(Context.AUDIO_SERVICE));
      context(15, 0);
      ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
      // Playing asks for full, lasting focus.
      assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);
      request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
      host.settle();
      assertEquals("Paused 0", playing());
      // A transient loss pauses but keeps the focus request; a lasting loss pauses and abandons
      // it, and stop abandons the same request again.
      assertNull(audio.getLastAbandonedAudioFocusRequest()); // a passing loss keeps it
      click(R.id.play);
      request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
      host.settle();
      assertEquals("Paused 0", playing());
      assertSame(request.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
      click(R.id.play);
      option(R.id.stop);
      assertSame(request.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
   }

   /** Starts action; a track >= 0 comes with the saved playlist's id and the intent that loads it. */
   private <T extends AudioService> T send(Class<T> cls, String action, int track) {
      // The service class is set explicitly, so the action only needs to match what the service
      // reads.
      Intent intent = new Intent(action, null, host.app, cls);
      if(track >= 0) {
         // The pending intent lets the service load the saved playlist file itself when it does
         // not hold that playlist.
         Intent load = Audio429183_PlaylistManager.createLoadIntent(host.app, "Audio429183_playlist.json");
         intent.putExtra(EXTRA + "PLAYLIST_ID", Audio429183.class.getName()).putExtra(EXTRA + "TRACK_INDEX", track)
               .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0));
      }
      if(action.endsWith("URL")) {
         // URL actions carry a fixed clip address and title as the data to play.
         intent.setData(Uri.parse("http://127.0.0.1/clip.mp3")).putExtra(EXTRA + "TITLE", "Clip");
      }
      host.app.startService(intent);
      host.settle();
      return host.service(cls);
   }
   @Test
   public void playNamingAnUnheldPlaylistLoadsItThenPlays() {
      // The screen closes first, so the service must load the playlist from its file before it can
      // play index 2.
      close();
      assertEquals("Playing 2", state(send(AudioService.class, AudioService.ACTION + "PLAY", 2)));
      assertEquals("Audio429183_playlist.json", service().getPlaylist().source);
   }

   @Test
   public void soundboardIntentsDoWhatTheirNamesSay() {
      String a = "com.raldedor.lantunan.adzan.bossarpon.soundboard.action.";
      SoundboardService board = send(SoundboardService.class, a + "PLAY", 1);
      assertEquals("Playing 1", state(board));
      idle(2000);
      // PLAY on the track already playing restarts it from 0.
      send(SoundboardService.class, a + "PLAY", 1);
      assertEquals(0, board.getCurrentPosition(), 50); // restarted
      // Each action is sent with no track and checked against the state after it; the action name
      // is the failure message.
      String[] actions = {"PAUSE", "PAUSE_IF_PLAYING", "PLAY_IF_PAUSED", "PAUSE_IF_PLAYING", "PLAY", "SKIP", "REWIND"};
      String[] expected = {"Paused 1", "Paused 1", "Playing 1", "Paused 1", "Playing 1", "Playing 2", "Playing 1"};
      for(int i = 0; i < actions.length; i++) {
         assertEquals(actions[i], expected[i], state(send(SoundboardService.class, a + actions[i], -1)));
      }
      // A soundboard track ends and stays on its index rather than going on to the next.
      idle(5100);
      assertEquals("Stopped 1", state(board)); // ended without advancing
      board = send(SoundboardService.class, a + "PLAY", 1);
      // A URL action plays the given clip under its title and asks for transient focus; STOP
      // abandons that request.
      send(SoundboardService.class, a + "URL", -1);
      assertEquals("Playing Clip http://127.0.0.1/clip.mp3", board.getState() + " " + board.getTitle() + " " + board.getCurrentItem().uri);
      ShadowAudioManager audio = shadowOf((AudioManager)host.app.getSystemService(Context.AUDIO_SERVICE));
      ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
      assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, request.durationHint);
      send(SoundboardService.class, a + "STOP", -1);
      assertEquals("Stopped 1", state(board));
      assertSame(request.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
   }

   @Test
   public void playerIsCalledOnlyInStatesThatAllowIt() {
      // Each media file lasts 5000 ms and takes 1000 ms to prepare; ASSERT turns any player call
      // made in a state that forbids it into a test failure.
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 1000));
      shadowOf(service().player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
      service().seekTo(1000); // idle: no seek
      context(15, 0);
      assertEquals(-1, service().getDuration()); // preparing: no duration yet
      click(R.id.pause); // preparing: no pause
      click(R.id.next); // a reset while preparing
      service().seekTo(2000); // preparing: kept for the start
      // The 1000 ms wait ends preparing, so row 1 starts at the 2000 ms seek kept while it was
      // preparing.
      idle(1000);
      assertEquals("Playing 1", playing());
      assertEquals(2000, service().getCurrentPosition(), 50);
      option(R.id.stop);
      // A second stop in the stopped state must not touch the player.
      option(R.id.stop);
   }

   @Test
   public void playlistNextAndPreviousFollowShuffleAndRepeat() {
      String[] files = {"a", "b", "c"};
      Playlist p = new Playlist.PlaylistExpander("rules", "rules").expand(files, files, files, new String[]{"ASSET", "ASSET", "ASSET"}).toPlaylist();
      // Repeat OFF and in order: from -1, manual next walks 0, 1, 2 and then finds none; previous
      // walks back 1, 0 and then none.
      assertEquals("012-10-", walk(p, -1, "nnnnppp"));
      p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
      // Repeat ONE_TRACK: an automatic next stays on 1, while a manual next moves to 2; at 2 an
      // automatic next stays on 2 and a manual next finds none.
      assertEquals("122-", walk(p, 1, "anan"));
      p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
      // Repeat ALL_TRACKS wraps both ways: from 2, next gives 0, previous gives 2 and then 1, and
      // next gives 2.
      assertEquals("0212", walk(p, 2, "nppn"));
      p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      p.shuffleOrder = Arrays.asList(2, 0, 1);
      // Shuffle follows shuffleOrder 2, 0, 1: from 2, next gives 0, 1 and then wraps to 2;
      // previous gives 1.
      assertEquals("0121", walk(p, 2, "nnnp"));
      p.repeatMode = Playlist.RepeatMode.OFF;
      // With repeat off, shuffle stops at the order's ends: from 2, next gives 0, 1 and then none;
      // previous from 1 gives 0, 2 and then none.
      assertEquals("01-02-", walk(p, 2, "nnnppp"));
   }

   /** From start, each move (n manual next, a automatic next, p previous) gives the new index, or - for none. */
   private static String walk(Playlist p, int start, String moves) {
      // The walk starts from start, and each move changes the current index before it is read.
      p.setCurrentIndex(start);
      StringBuilder indexes = new StringBuilder();
      for(char move : moves.toCharArray()) {
         // A null item is recorded as "-"; otherwise the index the playlist moved to is recorded.
         AudioItem item = move == 'p' ? p.previous() : p.next(move == 'n' ? Playlist.AdvanceReason.MANUAL : Playlist.AdvanceReason.AUTOMATIC);
         indexes.append(item == null ? "-" : String.valueOf(p.getCurrentIndex()));
      }
      return indexes.toString();
   }
}
