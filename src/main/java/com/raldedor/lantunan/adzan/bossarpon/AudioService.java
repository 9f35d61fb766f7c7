/*
 * Runs one player, wrapped in PlayerActions whose isAllowed guards each call, as both a started
 * and a bound service. onStartCommand maps intent actions onto play, pause, skip, stop, rewind and
 * their variants. play may first ask for a playlist and finish later in onPlaylistLoaded, through
 * the static waiting and pendingPlay fields. load resets the source, picks an asset, a cached file
 * or the remote uri, and prepares asynchronously; onPrepared then resumes, which raises the
 * notification and starts playback after asking for audio focus. Completion moves on through the
 * playlist or stops, AudioFocusHelper pauses on loss of focus, and setState copies every state
 * into the playlist and a STATE_CHANGED broadcast.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer, started by intents and bound by the audio
 * screen. Every change is told through local broadcasts; a foreground notification shows while a
 * track plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
      MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

   /**
    * Stopped is both the starting state and the state after stop(); hasTrack treats every other
    * state as holding a track.
    */
   public enum State {Preparing, Playing, Paused, Stopped}

   public enum AudioFocus {Focused, NoFocus}

   static final String ACTION = "com.raldedor.lantunan.adzan.bossarpon.audio.action.";
   static final String EXTRA = "com.raldedor.lantunan.adzan.bossarpon.extra.";
   static final String BROADCAST = "com.raldedor.lantunan.adzan.bossarpon.broadcast.";

   /** The service waiting for a playlist it asked the playlist manager to load, and its PLAY. */
   private static AudioService waiting;
   /**
    * Read only while waiting is non-null.
    */
   private static Intent pendingPlay;

   State state = State.Stopped;
   PlayerActions player;
   AudioFocus audioFocus = AudioFocus.NoFocus;
   AudioFocusHelper focusHelper;
   /** Where the next prepared track starts, in milliseconds; used once. */
   int startPosition;
   /**
    * resumeUri and resumePosition remember a single track: the last one released while resume was
    * on.
    */
   private boolean resumeEnabled;
   private String resumeUri;
   private int resumePosition;
   private Playlist playlist;
   private AudioItem currentItem;
   private String title = "";
   private String nowPlayingText = "";
   /**
    * Set by load: false for assets, true for a remote track with no cached copy. It decides
    * whether the Wi-Fi lock is taken.
    */
   private boolean streaming;
   /**
    * Kept from the last start intent that carried PLAYER_TYPE and echoed in every STATE_CHANGED
    * broadcast.
    */
   private int playerType;
   private int notificationId;
   private AudioFocusRequest audioFocusRequest;
   private WifiManager.WifiLock wifiLock;

   /** Hands a playlist loaded by the playlist manager to a PLAY that waits for it. */
   static void onPlaylistLoaded(final Playlist loaded) {
      // A playlist may be handed over from any thread, so the hand-over is posted to the main
      // looper, where onStartCommand also runs.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
         @Override
         public void run() {
            AudioService service = waiting;
            // Only a playlist whose id matches the waiting PLAY's PLAYLIST_ID is taken; any other
            // leaves the service waiting.
            if(service != null && loaded.id != null && loaded.id.equals(pendingPlay.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
               // waiting is cleared first, and after setPlaylist the ids match, so play goes on to
               // play the track instead of starting another load.
               waiting = null;
               service.setPlaylist(loaded);
               service.play(pendingPlay);
            }
         }
      });
   }

   static void onPlaylistExpanded(Playlist expanded) {
      // An expanded playlist is handed over the same way as a loaded one.
      onPlaylistLoaded(expanded);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.focusHelper = new AudioFocusHelper();
      // Taken once, so every updateNotification call posts under the same id and replaces the
      // earlier notice.
      this.notificationId = NotificationIds.next();
      this.player = new PlayerActions();
      this.player.setOnPreparedListener(this);
      this.player.setOnCompletionListener(this);
      this.player.setOnErrorListener(this);
      this.player.setOnSeekCompleteListener(this);
      // Channels exist only from O on; creating one again with the same id does not make a second
      // channel.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         ((NotificationManager)this.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
               new NotificationChannel("audio_player", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
      }
   }

   @Override
   public void onDestroy() {
      // A destroyed service must not stay the target of a later onPlaylistLoaded.
      if(waiting == this) {
         waiting = null;
      }
      // stop releases the source, the Wi-Fi lock, the focus and the notice before the player
      // itself is released.
      if(this.state != State.Stopped) {
         this.stop();
      }
      this.player.release();
      super.onDestroy();
   }

   @Override
   public IBinder onBind(Intent intent) {
      return new LocalBinder<>(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         // An intent without PLAYER_TYPE keeps the previous value.
         this.playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", this.playerType);
         if(this.getPlayAction().equals(action))
            this.play(intent);
         else if(this.getPauseAction().equals(action))
            this.pause(true);
         else if(this.getSkipAction().equals(action))
            this.skip();
         else if(this.getStopAction().equals(action))
            this.stop();
         else if(this.getRewindAction().equals(action))
            this.rewind();
         else if((ACTION + "URL").equals(action))
            this.loadUrl(intent);
         else if((ACTION + "PAUSE_IF_PLAYING").equals(action))
            this.pauseIfPlaying();
         else if((ACTION + "PLAY_IF_PAUSED").equals(action))
            this.playIfPaused(intent);
      }
      // With START_STICKY the system may restart a killed service with a null intent, which the
      // null check above ignores.
      return START_STICKY;
   }

   public String getPlayAction() {
      return ACTION + "PLAY";
   }

   public String getPauseAction() {
      return ACTION + "PAUSE";
   }

   public String getStopAction() {
      return ACTION + "STOP";
   }

   public String getSkipAction() {
      return ACTION + "SKIP";
   }

   public String getRewindAction() {
      return ACTION + "REWIND";
   }

   /** 0 plays on through the playlist; 1 (soundboard) stops at the end of each track. */
   int getPlaybackMode() {
      // Always 0 here, so playback goes on through the playlist.
      return 0;
   }

   int getFocusGain() {
      return AudioManager.AUDIOFOCUS_GAIN;
   }

   /**
    * Plays TRACK_INDEX (else the current index) of the playlist. The paused track resumes, and a
    * track already playing or preparing goes on. A PLAYLIST_ID this service does not hold is first
    * loaded through PLAYLIST_LOAD_INTENT, and the PLAY runs again when the playlist arrives.
    */
   void play(Intent intent) {
      String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
      // There is no playlist yet, or a different one, so this PLAY cannot run now; without a
      // PLAYLIST_LOAD_INTENT it is dropped.
      if(id != null && (this.playlist == null || !id.equals(this.playlist.id))) {
         PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
         if(loadIntent != null) {
            waiting = this;
            pendingPlay = intent;
            try {
               loadIntent.send();
            } catch(PendingIntent.CanceledException e) {
               // A cancelled load intent means no playlist will come, so nothing is left waiting.
               waiting = null;
            }
         }
         return;
      }
      // A PLAY with no PLAYLIST_ID and no playlist loaded does nothing.
      if(this.playlist == null) {
         return;
      }
      int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", this.playlist.getCurrentIndex());
      // A negative index is taken as 0, so TRACK_INDEX -1 asks for the first item; a null item
      // ends the PLAY without changing the current index.
      AudioItem item = this.playlist.getItem(Math.max(index, 0));
      if(item == null) {
         return;
      }
      this.playlist.setCurrentIndex(Math.max(index, 0));
      // isSameItem compares only the type and the normalized uri, so the same track with a
      // different title, or a different spelling of its uri, still counts as already loaded.
      if(this.state == State.Stopped || !AudioItem.isSameItem(item, this.currentItem)) {
         this.load(item);
      } else if(this.state == State.Paused) {
         this.resume();
      }
   }

   /** Plays the data uri of the intent, titled by its TITLE extra. */
   void loadUrl(Intent intent) {
      AudioItem.Builder builder = new AudioItem.Builder();
      builder.uri = intent.getDataString();
      builder.title = intent.getStringExtra(EXTRA + "TITLE");
      builder.type = AudioItem.Type.REMOTE;
      // An intent with no data uri plays nothing and leaves the current track as it is.
      if(builder.uri != null) {
         this.load(builder.build());
      }
   }

   /** abandon gives the audio focus back too; a pause for a passing loss of focus keeps it. */
   void pause(boolean abandon) {
      // Only a Playing track pauses; a pause during Preparing is ignored, and the track still
      // starts once prepared.
      if(this.state == State.Playing && this.player.isAllowed(PlayerActions.Action.PAUSE)) {
         this.player.pause();
         this.onPlayStop();
         // Removing the notice also takes the paused service out of the foreground.
         this.stopForeground(true);
         this.setState(State.Paused);
         if(abandon) {
            this.abandonFocus();
         }
      }
   }

   void pauseIfPlaying() {
      this.pause(false);
   }

   void playIfPaused(Intent intent) {
      if(this.state == State.Paused) {
         this.play(intent);
      }
   }

   void skip() {
      // Without a playlist, skip and rewind pass null, and moveTo does nothing.
      this.moveTo(this.playlist != null ? this.playlist.next(Playlist.AdvanceReason.MANUAL) : null);
   }

   void rewind() {
      this.moveTo(this.playlist != null ? this.playlist.previous() : null);
   }

   /** A stopped service only moves the selection; otherwise the track plays. */
   private void moveTo(AudioItem item) {
      if(item != null) {
         if(this.state == State.Stopped) {
            // The broadcast tells the screen that the selection moved, without loading or playing
            // anything.
            this.send(new Intent(BROADCAST + "TRACK_CHANGED"));
         } else {
            this.load(item);
         }
      }
   }

   void stop() {
      // releaseSource runs first, while state is not yet Stopped, so onSourceReleased can still
      // read the position for resume.
      this.releaseSource();
      this.onPlayStop();
      this.abandonFocus();
      this.stopForeground(true);
      this.currentItem = null;
      this.title = "";
      this.nowPlayingText = "";
      this.setState(State.Stopped);
      // stopSelf ends the started service; a bound screen keeps it alive until it unbinds.
      this.stopSelf();
   }

   void seekTo(int position) {
      if(this.player.isAllowed(PlayerActions.Action.SEEK_TO)) {
         this.player.seekTo(position);
      } else if(this.state == State.Preparing) {
         this.startPosition = position;
      }
   }

   /** Asset tracks open from the playlist's asset folder; others from the cached copy, else their uri. */
   private void load(AudioItem item) {
      this.releaseSource();
      this.currentItem = item;
      // A null or empty title gives the track_has_no_title string; with artist X the now-playing
      // text becomes that string + " - X".
      this.title = item.title != null && item.title.length() > 0 ? item.title : this.getString(R.string.track_has_no_title);
      this.nowPlayingText = item.artist != null && item.artist.length() > 0 ? this.title + " - " + item.artist : this.title;
      this.send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", this.nowPlayingText));
      this.setState(State.Preparing);
      try {
         long length = -1;
         if(item.isAsset()) {
            // Asset uris are relative to the playlist's asset folder, so folder "p1" and uri
            // "a.mp3" open "p1/a.mp3".
            AssetFileDescriptor descriptor = this.getAssets().openFd(this.playlist.folder + "/" + item.uri);
            length = descriptor.getLength();
            this.streaming = false;
            if(this.player.isAllowed(PlayerActions.Action.SET_DATA_SOURCE)) {
               this.player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), length);
            }
            descriptor.close();
         } else {
            // The main cache is looked up by its file name; if no map is registered under it,
            // every remote track streams.
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            this.streaming = cache == null || !cache.isCached(item.uri);
            if(this.player.isAllowed(PlayerActions.Action.SET_DATA_SOURCE)) {
               // When isCached is true, the cached file's path replaces the uri, so a downloaded
               // track plays without the network.
               this.player.setDataSource(this.streaming ? item.uri : cache.getFilePath(item.uri));
            }
         }
         // Runs before prepareAsync, so a resume position set there is in startPosition by the
         // time onPrepared starts playback.
         this.onSourceLoaded(item.uri, length);
         if(this.player.isAllowed(PlayerActions.Action.PREPARE)) {
            this.player.prepareAsync();
         }
      } catch(IOException e) {
         // A failure to open the source goes through the same path as a player error: stop, then
         // an ERROR broadcast.
         this.onError(this.player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
      }
   }

   private void releaseSource() {
      if(this.currentItem != null) {
         this.onSourceReleased(this.currentItem.uri);
      }
      // reset returns the player to its idle state so that a new data source can be set.
      if(this.player.isAllowed(PlayerActions.Action.RESET)) {
         this.player.reset();
      }
      this.onReset();
   }

   private void resume() {
      // State turns to Playing before start is tried, and the notice is refreshed on every resume.
      this.setState(State.Playing);
      this.updateNotification(this.getNowPlayingText() + " (" + this.getString(R.string.audio_notification_playing) + ")");
      this.startPlayback();
   }

   @Override
   public void onPrepared(MediaPlayer mp) {
      this.resume();
   }

   /** Starts the prepared or paused player, at startPosition when one is set. */
   void startPlayback() {
      this.requestFocus();
      if(this.startPosition > 0 && this.player.isAllowed(PlayerActions.Action.SEEK_TO)) {
         this.player.seekTo(this.startPosition);
      }
      // startPosition is cleared whether or not the seek ran, so it applies to one start only.
      this.startPosition = 0;
      if(this.player.isAllowed(PlayerActions.Action.START)) {
         this.player.start();
         this.onPlayStart();
      }
   }

   /** Mode 0 goes on as the playlist's repeat and shuffle modes say; mode 1 stops. */
   @Override
   public void onCompletion(MediaPlayer mp) {
      // In mode 0, next(AUTOMATIC) decides whether there is a next track; a null result stops the
      // service.
      AudioItem next = this.getPlaybackMode() == 0 && this.playlist != null ? this.playlist.next(Playlist.AdvanceReason.AUTOMATIC) : null;
      if(next != null) {
         this.load(next);
      } else {
         this.stop();
      }
   }

   /** Stops first, so the Stopped broadcast does not blank the error the screen shows. */
   @Override
   public boolean onError(MediaPlayer mp, int what, int extra) {
      // The title is kept first, because stop() clears it.
      String name = this.title;
      this.stop();
      this.send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", this.getString(R.string.error_unable_to_play_track, name)));
      // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
      return true;
   }

   @Override
   public void onSeekComplete(MediaPlayer mp) {
      this.onSeekComplete();
   }

   protected void onSeekComplete() {
      // Reports where the seek landed, as read from the player once it completed.
      this.send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", this.getCurrentPosition()));
   }

   /** A stream holds the Wi-Fi awake while it plays. */
   protected void onPlayStart() {
      if(this.streaming) {
         if(this.wifiLock == null) {
            this.wifiLock = ((WifiManager)this.getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "AudioService");
            // The lock is not reference-counted, so one release undoes any number of acquires made
            // across resumes and new tracks.
            this.wifiLock.setReferenceCounted(false);
         }
         this.wifiLock.acquire();
      }
   }

   protected void onPlayStop() {
      if(this.wifiLock != null) {
         // Released on every pause and stop, whether or not the current track was streaming.
         this.wifiLock.release();
      }
   }

   /** The player has no track now: the screen's position goes back to 0. */
   protected void onReset() {
      this.send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", 0));
   }

   /**
    * A new source: the screen hears of the track change, and with resume enabled the track starts
    * where it was left. length is the source's size in bytes, -1 when not known.
    */
   protected void onSourceLoaded(String uri, long length) {
      if(this.resumeEnabled && uri.equals(this.resumeUri)) {
         // Example: stop while track A is at 42000 ms, then PLAY A. stop stored A at 42000, so A
         // starts there; loading another track in between would overwrite the stored uri.
         this.startPosition = this.resumePosition;
      }
      this.send(new Intent(BROADCAST + "TRACK_CHANGED"));
   }

   /** With resume enabled, the position of the track being left is kept for its next start. */
   protected void onSourceReleased(String uri) {
      // hasTrack is false once stopped, so a release from a stopped player keeps the stored
      // position.
      if(this.resumeEnabled && this.hasTrack()) {
         this.resumeUri = uri;
         // A position of -1, meaning not available, is stored as 0.
         this.resumePosition = Math.max(this.getCurrentPosition(), 0);
      }
   }

   void setResumeEnabled(boolean enabled) {
      this.resumeEnabled = enabled;
   }

   void setState(State state) {
      this.state = state;
      if(this.playlist != null) {
         // The playlist carries the player state too, so code that holds only the playlist can see
         // it.
         this.playlist.playerState = state;
      }
      this.send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name()).putExtra(EXTRA + "PLAYER_TYPE", this.playerType));
   }

   /** Shows text in the foreground notification, which opens the audio screen. */
   void updateNotification(String text) {
      PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Audio429183.class), 0);
      // Using the same id each time updates the notice in place and puts the service back in the
      // foreground after a pause.
      this.startForeground(this.notificationId, new NotificationCompat.Builder(this, "audio_player")
            .setContentTitle(text)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setShowWhen(false)
            .build());
   }

   private void send(Intent intent) {
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
   }

   void requestFocus() {
      // From O on the stored AudioFocusRequest is used; older versions pass the listener and
      // STREAM_MUSIC. Focus already held is not asked for again.
      if(this.audioFocus != AudioFocus.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? this.focusHelper.requestFocus(this.getFocusRequest()) : this.focusHelper.requestFocus(AudioManager.STREAM_MUSIC))) {
         this.audioFocus = AudioFocus.Focused;
      }
   }

   void abandonFocus() {
      // Focus is marked as given up only when the AudioManager grants the abandon.
      if(this.audioFocus == AudioFocus.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? this.focusHelper.abandonFocus(this.getFocusRequest()) : this.focusHelper.abandonFocus())) {
         this.audioFocus = AudioFocus.NoFocus;
      }
   }

   /** Built once, so abandonFocus passes the request that requestFocus used (API 26+). */
   AudioFocusRequest getFocusRequest() {
      if(this.audioFocusRequest == null) {
         this.audioFocusRequest = new AudioFocusRequest.Builder(this.getFocusGain())
               .setAudioAttributes(this.getAudioAttributes())
               .setOnAudioFocusChangeListener(this.focusHelper)
               .build();
      }
      return this.audioFocusRequest;
   }

   AudioAttributes getAudioAttributes() {
      // Used only for the focus request built on O and later.
      return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
   }

   State getState() {
      return this.state;
   }

   boolean isPlaying() {
      return this.state == State.Playing;
   }

   boolean isPaused() {
      return this.state == State.Paused;
   }

   boolean isStopped() {
      return this.state == State.Stopped;
   }

   /** The track comes from the network, not from the assets or the download cache. */
   boolean isStreaming() {
      // This is false once stopped, even though streaming keeps its last value.
      return this.hasTrack() && this.streaming;
   }

   boolean hasTrack() {
      return this.state != State.Stopped;
   }

   /** -1 when the player has no position. */
   int getCurrentPosition() {
      return this.hasTrack() && this.player.isAllowed(PlayerActions.Action.GET_CURRENT_POSITION) ? this.player.getCurrentPosition() : -1;
   }

   /** -1 when the player has no duration yet. */
   int getDuration() {
      // Unlike getCurrentPosition, it does not check hasTrack; only the player's own state gates
      // it.
      return this.player.isAllowed(PlayerActions.Action.GET_DURATION) ? this.player.getDuration() : -1;
   }

   String getTitle() {
      return this.title;
   }

   String getNowPlayingText() {
      return this.nowPlayingText;
   }

   AudioItem getCurrentItem() {
      return this.currentItem;
   }

   Playlist getPlaylist() {
      return this.playlist;
   }

   void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
      if(playlist != null) {
         // The new playlist learns the current state at once; an old playlist keeps the last state
         // it was given.
         playlist.playerState = this.state;
      }
   }

   Playlist.RepeatMode getRepeatMode() {
      return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
   }

   void setRepeatMode(Playlist.RepeatMode mode) {
      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }
   }

   Playlist.ShuffleMode getShuffleMode() {
      return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
   }

   /** Asks the AudioManager for focus and hears its changes: any loss pauses, a lasting one gives it up. */
   class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
      /**
       * Fetched once, when onCreate makes the helper.
       */
      private final AudioManager audioManager = (AudioManager)AudioService.this.getSystemService(AUDIO_SERVICE);

      boolean requestFocus(AudioFocusRequest request) {
         // Only an outright grant counts, so a failed request leaves the focus unrecorded.
         return this.audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
      }

      boolean requestFocus(int streamType) {
         return this.audioManager.requestAudioFocus(this, streamType, AudioService.this.getFocusGain()) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
      }

      boolean abandonFocus(AudioFocusRequest request) {
         return this.audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
      }

      boolean abandonFocus() {
         return this.audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
      }

      @Override
      public void onAudioFocusChange(int change) {
         // Regaining focus records it but does not resume playback.
         if(change == AudioManager.AUDIOFOCUS_GAIN) {
            AudioService.this.audioFocus = AudioFocus.Focused;
         } else if(change < 0) {
            // Loss codes are negative: a lasting loss (AUDIOFOCUS_LOSS) pauses and gives the focus
            // up, while a transient or ducking loss pauses and keeps it.
            AudioService.this.pause(change == AudioManager.AUDIOFOCUS_LOSS);
            // Marked NoFocus only after pause, so the abandon inside pause still sees Focused and
            // actually calls the AudioManager.
            AudioService.this.audioFocus = AudioFocus.NoFocus;
         }
      }
   }
}
