package com.raldedor.lantunan.adzan.bossarpon;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click listener for the control buttons and as the playlist adapter's item-click
 * and context-menu listener, so the adapter routes a tap on a row to onItemClick and a long press
 * to onCreateItemContextMenu, and each button press to onClick.
 */
public class Audio429183 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

   private static boolean enabled = true;
   /**
    * Shared by every instance of this screen; isParentReachable passes it this activity and the
    * fixed key material, and the checker decides whether the parent screen can be reached.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   private int toolbarColor;
   /**
    * The last text passed to setTrackTitleText. It is saved and restored across recreation, and it
    * is compared with the no_track string to decide whether the service's now-playing text may
    * replace what the title shows.
    */
   private String statusText;
   /**
    * Set from the binder in audioServiceConnection and cleared only in onDestroy. Binding is
    * asynchronous, so almost every playback path checks it for null before sending a command.
    */
   private AudioService audioService;
   private Audio429183.AudioServiceReceiver audioReceiver;
   private boolean cacheServiceBound;
   /**
    * Set when cacheServiceConnection connects. The context-menu download, cancel, reset and delete
    * actions use it directly when it is present and fall back to service intents when it is null.
    */
   private AudioCacheService cacheService;
   private Audio429183.SetRingtoneReceiver ringtoneReceiver;
   private Audio429183.PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Cancelled and dropped in onStop whenever it is set, so a background cache pass never outlives
    * the visible screen.
    */
   private Audio429183.CacheSyncTask syncTask;
   /**
    * Inflated once by onCreateDialog for dialog 2 and filled by onPrepareDialog each time that
    * dialog is shown; onSaveInstanceState reads its scroll view to keep the offset.
    */
   private View trackInfoView;
   /**
    * Vertical scroll offset of the track-info dialog. It is saved in the bundle, restored in
    * onCreate, applied by a posted scrollTo in onPrepareDialog, and reset to 0 by showTrackInfo
    * whenever info for a new track is shown.
    */
   int trackInfoScrollY;
   /**
    * These six text fields feed the track-info dialog. setTrackInfo fills them, and
    * onSaveInstanceState and onCreate carry them across recreation so a rotated screen shows the
    * same dialog content.
    */
   String trackTitle;
   String trackAlbum;
   String trackArtist;
   String trackYear;
   String trackShoutcast;
   String trackDescription;
   /**
    * The track whose info is being fetched. It is non-null while the progress dialog is up or
    * while an asset fetch waits for the playlist, and it is saved as a parcelable so a recreated
    * screen resumes the fetch.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * The running metadata fetch. The progress dialog's cancel listener and onDestroy cancel it,
    * and showTrackInfo sets it to null once a result arrives; the playlist receiver reopens dialog
    * 3 only while it is null.
    */
   MetadataTask pendingTask;
   /**
    * Read by differsFromLastBadHtml: a live stream whose uri equals this value gets empty metadata
    * right away instead of a new fetch. It is saved and restored with the other dialog state.
    */
   volatile String lastBadHtml;
   /**
    * True when the playlist goes through the manager's load, expand and save cycle, and false when
    * onCreate builds it inline from resource arrays. onStop saves the playlist and onRestart
    * reloads it only when this is true.
    */
   private boolean playlistExpandable;
   /**
    * Checked together with autoPlayTrack when the service connects or the adapter refreshes, and
    * cleared once it has been acted on; onCreate starts it as false.
    */
   private boolean autoPlayPending;
   private boolean retainingConfig;
   protected RecyclerView playlistView;
   protected LinearLayoutManager layoutManager;
   /**
    * Held only while the options menu keeps the refresh item. startRefreshAnimation and
    * stopRefreshAnimation expand or collapse its action view to show and hide the loading spinner.
    */
   private MenuItem refreshMenuItem;
   /**
    * Records a spinner request made before the menu existed. onCreateOptionsMenu starts the
    * spinner once refreshMenuItem is found, and the flag is saved so a recreated screen keeps
    * spinning.
    */
   private boolean startProgressWhenReady;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it true only for
    * expandable playlists, because only those can be rebuilt by the manager.
    */
   private boolean needRefreshAction;
   /**
    * True while the track-info dialog should be visible. Both of its buttons and cancel clear it,
    * and onCreate reads the saved value to choose the playlist maxAge.
    */
   boolean showingTrackInfo;
   /**
    * The playlist shown in the list. After a match it may be the very object the service holds;
    * isPlaylistPlaying compares it with the service's playlist through matches to decide whether
    * the controls reflect this screen.
    */
   private Playlist currentPlaylist;
   private AudioCacheApi.StatusListener cacheListener;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Stays -1 until onCreate asks AppInfo for the app title resource; both share paths use it for
    * the fallback text when the listening text would otherwise be empty.
    */
   int defaultTitleRes = -1;
   /**
    * A ringtone action waiting on a permission: request code 1, 2 or 3 with its list index. -1 in
    * either field means none, and every exit of the permission flow resets both fields to -1.
    */
   private int pendingRequestCode = -1;
   private int pendingItemIndex = -1;
   /**
    * Refreshed from PodcastPreferences at every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;
   private int controlColor = -536870913;
   private int secondaryControlColor = -536870913;
   /**
    * serviceBound is set in onServiceConnected and cleared on disconnect or by the unbind in
    * onStop; serviceStarting covers the gap between bindService and the connection callback.
    */
   private boolean serviceBound = false;
   private boolean serviceStarting = false;
   /**
    * Feature switches for the context-menu entries and the share action. Each one gates both
    * adding its entry in onCreateItemContextMenu and acting on it in onContextItemSelected.
    */
   private boolean ringtoneOption = true;
   private boolean notificationOption = true;
   private boolean alarmOption = true;
   private boolean shareOption = true;
   private boolean showShareAction = true;
   private boolean blinkVisible = false;
   /**
    * Created while the activity is constructed on the main thread, so the runnables posted to it
    * by showTrackInfo and onPrepareDialog run on the main thread.
    */
   private final Handler handler = new Handler();
   private int lastRotation = -1;
   /**
    * The track index from the launch intent's AutoPlayTrack extra, or -1. It is played once the
    * service connects or the adapter refreshes, and then set back to -1 so the launch plays it at
    * most once.
    */
   private int autoPlayTrack = -1;

   /**
    * Binds this screen to the playback service. On connect it adopts the service's playlist when
    * that playlist matches this screen's, gives the service this screen's playlist when the
    * service has none, and then starts any pending auto-play.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The later checks on audioService allow for serviceRef yielding no service, in which
         // case only the indicators are refreshed.
         Audio429183.this.audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
         Audio429183.this.serviceBound = true;
         Audio429183.this.updatePlaybackUi();
         // A paused track restarts the blinking elapsed-time display, the cue that playback is
         // paused.
         if(Audio429183.this.audioService != null && Audio429183.this.isPlaylistPlaying() && Audio429183.this.audioService.getState() == AudioService.State.Paused) {
            Audio429183.this.startBlink();
         }

         if(Audio429183.this.currentPlaylist != null && Audio429183.this.audioService != null) {
            Playlist playlist = Audio429183.this.audioService.getPlaylist();
            // A service playing a different non-empty playlist is left alone; only a missing or
            // empty playlist in the service is replaced with this screen's.
            if(playlist != null && playlist.size() != 0) {
               // When the two playlists match, the service's object replaces the local one, so
               // both share one current index and player state, and the adapter is pointed at the
               // shared object.
               if(Audio429183.this.currentPlaylist.matches(playlist)) {
                  Audio429183.this.currentPlaylist = playlist;
                  Audio429183.this.audioService.startPosition = 0;
                  Audio429183.this.audioService.setResumeEnabled(isCacheSyncEnabled());
                  PlaylistAdapter adapter = (PlaylistAdapter)Audio429183.this.playlistView.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(playlist);
                  }
               }
            } else {
               Audio429183.this.audioService.setPlaylist(Audio429183.this.currentPlaylist);
               Audio429183.this.audioService.startPosition = 0;
               Audio429183.this.audioService.setResumeEnabled(isCacheSyncEnabled());
            }

            // An explicit index from the launch intent takes precedence over autoPlayPending. Both
            // are consumed here, so a later reconnect does not restart playback.
            if(Audio429183.this.autoPlayTrack >= 0) {
               Audio429183.this.playTrack(Audio429183.this.autoPlayTrack);
               Audio429183.this.autoPlayTrack = -1;
               Audio429183.this.autoPlayPending = false;
            } else if(Audio429183.this.autoPlayPending) {
               Audio429183.this.playTrack(0);
               Audio429183.this.autoPlayPending = false;
            }
         }

         // Indicators are refreshed from the stored preferences even when no playlist is ready
         // yet, so the shuffle and repeat buttons always show the saved choice.
         Audio429183.this.updateShuffleIndicator(Audio429183.this.getShuffleMode());
         Audio429183.this.updateRepeatIndicator(Audio429183.this.getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared here; audioService keeps its last reference until onDestroy.
         Audio429183.this.serviceBound = false;
      }
   };

   /**
    * On connect, makes audio_cache.dat the cache service's current file and then asks
    * AudioCacheLoader to merge this screen's own cache file into it.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         Audio429183.this.cacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
         Audio429183.this.cacheServiceBound = true;
         AudioCacheService service = Audio429183.this.cacheService;
         if("audio_cache.dat".length() > 0) {
            // When a cache map is already loaded for another named file, that file is saved and
            // registered before the switch so its entries are kept; a map with no file name
            // switches with true, and no map at all switches with false.
            if(service.cacheMap != null) {
               if(!"audio_cache.dat".equals(service.currentFile)) {
                  if(service.currentFile == null || service.currentFile.length() <= 0) {
                     service.switchCache("audio_cache.dat", true);
                  } else {
                     service.saveCache(service.currentFile);
                     AudioCacheService.registerCache(service.currentFile, null);
                     service.switchCache("audio_cache.dat", false);
                  }
               }
            } else {
               service.switchCache("audio_cache.dat", false);
            }
         }

         AudioCacheService mergeService = Audio429183.this.cacheService;
         // The merge starts only when the per-screen file is found and is not already current; the
         // intent names the file and sets MERGE_AND_DELETE.
         if("Audio429183_cache.dat".length() > 0 && !AudioCacheService.isNotFound(mergeService, "Audio429183_cache.dat")
               && !"Audio429183_cache.dat".equals(mergeService.currentFile)) {
            Intent intent = new Intent(mergeService, AudioCacheLoader.class);
            intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FILENAME", "Audio429183_cache.dat");
            intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.MERGE_AND_DELETE", true);
            mergeService.startService(intent);
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Audio429183.this.cacheServiceBound = false;
         // The status listener belongs to the binding, so it is dropped with it.
         Audio429183.this.cacheListener = null;
      }
   };

   // Toggles the current time text while playback is paused.
   private Blinker blinker = new Blinker(new Runnable() {
      @Override
      public final void run() {
         if(Audio429183.this.currentTimeView != null) {
            if(Audio429183.this.blinkVisible) {
               Audio429183.this.currentTimeView.setVisibility(View.VISIBLE);
            } else {
               Audio429183.this.currentTimeView.setVisibility(View.INVISIBLE);
            }

            // The flag flips only when the view exists. Starting from blinkVisible false, the
            // first run hides the time, the next shows it, and so on in alternation.
            Audio429183.this.blinkVisible = !Audio429183.this.blinkVisible;
         }
      }
   });

   /**
    * Refreshes the seek bar and the elapsed time every second while the service plays. It re-posts
    * itself only while isPlaying is true, so a pause ends the loop and updatePlaybackUi starts it
    * again.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if(Audio429183.this.audioService != null) {
            if(Audio429183.this.seekBar != null) {
               int position = Audio429183.this.audioService.getCurrentPosition();
               // -1 means the service reports no position, so the text shows 0:00 instead of a
               // formatted time.
               if(position != -1) {
                  Audio429183.this.seekBar.setProgress(position);
                  Audio429183.this.setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  Audio429183.this.seekBar.setProgress(position);
                  Audio429183.this.setCurrentTimeText("0:00");
               }

               // Re-posted on the seek bar, so the loop belongs to the bar's handler and runs on
               // the main thread.
               if(Audio429183.this.audioService.isPlaying()) {
                  Audio429183.this.seekBar.postDelayed(Audio429183.this.progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Saves the scroll position and playback state on every pause, so that refreshPlaylistAdapter
    * can later scroll back to the saved listIndex.
    */
   protected void onPause() {
      super.onPause();
      savePlaybackState();
      this.retainingConfig = false;
   }

   /**
    * Marks that the activity is being recreated for a configuration change; the next onPause
    * clears the mark again.
    */
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   protected void onResume() {
      super.onResume();
   }

   protected void onUserLeaveHint() {
   }

   /**
    * Every key written here is read back in onCreate. The scroll offset is stored only while the
    * info dialog is showing, and onCreate's getInt default of 0 covers every other case.
    */
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.pendingTrackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The offset is taken from the live scroll view at save time, so the restored dialog opens
      // at the same place.
      if(this.showingTrackInfo && this.trackInfoView != null) {
         ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackTitle);
      outState.putString("TrackInfoAlbum", this.trackAlbum);
      outState.putString("TrackInfoArtist", this.trackArtist);
      outState.putString("TrackInfoYear", this.trackYear);
      outState.putString("TrackInfoShoutcast", this.trackShoutcast);
      outState.putString("TrackInfoDescription", this.trackDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * After a restart, an expandable playlist is rebuilt from the status the manager left: EXPANDED
    * expands again, SAVED reloads with a maximum age of one day.
    */
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdHelper.resume();
         ExpandStatus status = Audio429183_PlaylistManager.readStatus(this);
         if(status == ExpandStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(status == ExpandStatus.SAVED) {
            this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }

   }

   /**
    * Wires the controls, then gets the playlist in one of three ways: reloading from the manager's
    * file for expandable playlists, building it inline from resource arrays otherwise, or, while
    * the manager is already expanding, waiting for its broadcast and only restoring the spinner.
    */
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio429183_activity_title);
      // The music controls are inflated into the stub; when inflation yields no view, the stub is
      // hidden instead.
      ViewStub mediaControlsStub = this.findViewById(R.id.music_controls);
      if(mediaControlsStub != null) {
         mediaControlsStub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated root keeps the id from its own layout.
         mediaControlsStub.setInflatedId(View.NO_ID);
         View mediaControlsHolderView = mediaControlsStub.inflate();
         if(mediaControlsHolderView == null) {
            mediaControlsStub.setVisibility(View.GONE);
         }
      }

      // Each control is looked up only when not cached yet, and a missing control is simply
      // skipped, so every button in the layout is optional.
      if(this.playButton == null) {
         this.playButton = this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
      if(repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      // The recycler is the one view that must exist in audio_main, since several methods use
      // playlistView without a null check.
      this.playlistView = this.findViewById(R.id.recycler);
      // Tells RecyclerView that adapter changes do not change the recycler's own size, so it can
      // skip a full relayout when items change.
      this.playlistView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.playlistView.setLayoutManager(this.layoutManager);
      if(this.defaultTitleRes == -1) {
         this.defaultTitleRes = AppInfo.getTitleResId(this);
      }

      boolean needToShowTrackInfo = false;
      // Saved state wins over defaults. A pending fetch forces the info-dialog path even if the
      // dialog itself was not showing yet.
      if(savedInstanceState != null) {
         needToShowTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = needToShowTrackInfo;
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.pendingTrackInfoItem != null) {
            needToShowTrackInfo = true;
         }

         this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackYear = savedInstanceState.getString("TrackInfoYear");
         this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         // Restoring statusText also refills the title view, so it is not blank until the service
         // reconnects.
         if(this.statusText != null) {
            this.setTrackTitleText(this.statusText);
         }

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent launchIntent = this.getIntent();
      if(launchIntent != null) {
         // Stays -1 when the launch intent carries no AutoPlayTrack extra.
         this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
      }

      this.autoPlayPending = false;
      // isExpanding means the manager is already building this playlist, so onCreate starts no
      // second load and only waits for the manager's broadcast.
      if(!Audio429183_PlaylistManager.isExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            // A maxAge of 0 is sent when the info dialog is showing or pending, and one day
            // otherwise; for example, a restore with a pending fetch loads with 0.
            this.loadPlaylist(this.showingTrackInfo || needToShowTrackInfo?0L:DateUtils.DAY_IN_MILLIS);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Audio429183/playlist_857227_688754_429183";
            expander.state = Playlist.PlaylistExpander.State.EXPANDING;
            Resources resources = this.getResources();
            // The four arrays are parallel: entry i of each one describes track i.
            String[] trackFiles = resources.getStringArray(R.array.Audio429183_track_files);
            String[] trackTitles = resources.getStringArray(R.array.Audio429183_track_titles);
            String[] trackDescriptions = resources.getStringArray(R.array.Audio429183_track_descriptions);
            String[] trackTypes = resources.getStringArray(R.array.Audio429183_track_types);
            expander.items = null;
            expander.state = Playlist.PlaylistExpander.State.EXPANDING;
            expand: {
               // If any array is missing or the lengths differ, items stays null and the playlist
               // is built without tracks; for example, 5 files but only 4 titles gives no tracks
               // at all.
               if(trackFiles != null && trackTitles != null && trackDescriptions != null && trackTypes != null
                     && trackFiles.length == trackTitles.length && trackFiles.length == trackDescriptions.length
                     && trackFiles.length == trackTypes.length) {
                  expander.items = new ArrayList<>(trackFiles.length);
                  int count = trackFiles.length;
                  for(int i = 0; i < count; i++) {
                     // A cancelled expander leaves the loop at once and skips both the timestamp
                     // and the EXPANDED state.
                     if(expander.state == Playlist.PlaylistExpander.State.CANCELLED) {
                        break expand;
                     }

                     String trackFile = trackFiles[i];
                     // valueOf throws IllegalArgumentException when a type string names no
                     // AudioItem.Type constant.
                     AudioItem.Type trackType = AudioItem.Type.valueOf(trackTypes[i]);
                     AudioItem.Builder itemBuilder = new AudioItem.Builder();
                     itemBuilder.uri = trackFile;
                     itemBuilder.title = trackTitles[i];
                     itemBuilder.description = trackDescriptions[i];
                     itemBuilder.type = trackType;
                     AudioItem track = itemBuilder.build();
                     expander.items.add(track);
                  }
               }

               expander.timestamp = System.currentTimeMillis();
               expander.state = Playlist.PlaylistExpander.State.EXPANDED;
            }

            // The modes come from the stored preferences, so a rebuilt playlist keeps the user's
            // shuffle and repeat choice.
            expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            expander.shuffleMode = this.getShuffleMode();
            expander.repeatMode = this.getRepeatMode();
            // The class name is the id, the same id expandPlaylist sets, so playlists built either
            // way share one identity.
            expander.id = this.getClass().getName();
            this.currentPlaylist = expander.build();
            this.refreshPlaylistAdapter();
         }
      } else {
         // On a fresh start during expansion the flags are recomputed; after a recreation they
         // were already restored from the bundle.
         if(savedInstanceState == null) {
            this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this);
         }

         // The spinner is shown again for a load that is still in progress.
         if(Audio429183_PlaylistManager.isLoading(this)) {
            this.startRefreshAnimation();
         }
      }

      // The volume keys change media volume on this screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null) {
         this.lastRotation = display.getRotation();
      }

      // -1 makes applyToolbarColors take the control color from the toolbar theme until a swatch
      // arrives.
      this.applyToolbarColors(-1);
   }

   /**
    * Takes a swatch color and a title color. A swatch of -1 leaves the control bar background as
    * it was, while the title color, which may itself be -1, always goes on to applyToolbarColors.
    */
   protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
      if(swatchColor != -1) {
         this.toolbarColor = swatchColor;
         LinearLayout mediaControls = this.findViewById(R.id.music_controls);
         if(mediaControls != null) {
            mediaControls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyToolbarColors(titleColor);
   }

   /**
    * serviceStarting stops a second bind while the first is still connecting; onStop resets it.
    * BIND_AUTO_CREATE makes binding also create the service.
    */
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if(!this.serviceBound && !this.serviceStarting) {
         this.serviceStarting = true;
         Intent audioServiceIntent = new Intent("com.raldedor.lantunan.adzan.bossarpon.audio.action.START", null, this, AudioService.class);
         audioServiceIntent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.PLAYER_TYPE", 0);
         this.bindService(audioServiceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // The cache service is bound on its own; its flag is set only in onServiceConnected, so a
      // start before that callback may bind again.
      if(!this.cacheServiceBound) {
         this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is created and registered only when its field is null, and onStop
      // unregisters it and nulls the field, so each receiver is registered once per started
      // period.
      if(this.audioReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.raldedor.lantunan.adzan.bossarpon.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.raldedor.lantunan.adzan.bossarpon.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.raldedor.lantunan.adzan.bossarpon.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.raldedor.lantunan.adzan.bossarpon.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.raldedor.lantunan.adzan.bossarpon.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioReceiver = new Audio429183.AudioServiceReceiver();
         if(this.audioReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
         }
      }

      if(this.ringtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("com.raldedor.lantunan.adzan.bossarpon.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.raldedor.lantunan.adzan.bossarpon.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.ringtoneReceiver = new Audio429183.SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
         }
      }

      if(this.playlistReceiver == null) {
         IntentFilter playlistFilter = new IntentFilter("com.raldedor.lantunan.adzan.bossarpon.Audio429183.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.raldedor.lantunan.adzan.bossarpon.Audio429183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.raldedor.lantunan.adzan.bossarpon.Audio429183.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.raldedor.lantunan.adzan.bossarpon.Audio429183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.raldedor.lantunan.adzan.bossarpon.Audio429183.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistReceiver = new Audio429183.PlaylistManagerReceiver();
         if(this.playlistReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
         }
      }

      // Controls are drawn now from whatever audioService holds and drawn again from
      // onServiceConnected once the bind completes.
      this.updatePlaybackUi();
   }

   /**
    * Releases what onStart acquired: it saves an expandable playlist unless the manager is already
    * saving or expanding, cancels the sync task, unbinds both services and unregisters all three
    * receivers.
    */
   protected void onStop() {
      super.onStop();
      if(this.playlistExpandable && !Audio429183_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      // cancel(true) may interrupt the background pass; doInBackground also checks isCancelled
      // between tracks.
      if(this.syncTask != null) {
         this.syncTask.cancel(true);
         this.syncTask = null;
      }

      if(this.serviceBound) {
         this.unbindService(this.audioServiceConnection);
         this.serviceBound = false;
         // serviceStarting is reset only here, so the next onStart can bind again.
         this.serviceStarting = false;
      }

      if(this.cacheServiceBound) {
         this.unbindService(this.cacheServiceConnection);
         this.cacheServiceBound = false;
      }

      if(this.audioReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // The cached views are dropped, so updatePlaybackUi and setTrackTitleText look them up again
      // after a restart.
      this.trackTitleView = null;
      this.seekBar = null;
      this.stopRefreshAnimation();
   }

   /**
    * Runs the ringtone action only when the first result is PERMISSION_GRANTED. The pending
    * action is cleared in every case, including unknown codes passed to super.
    */
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.startSetRingtoneService(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.startSetRingtoneService(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.startSetRingtoneService(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingRequestCode = -1;
      this.pendingItemIndex = -1;
   }

   /**
    * Request 50 returns from the system write-settings screen opened by
    * requestWriteSettingsThenSet. If access was granted, the pending action moves on to the
    * storage check; otherwise it is dropped. Every result also reaches super.
    */
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
               this.checkStoragePermissionAndSet(this.pendingRequestCode, this.pendingItemIndex);
            }
         } else {
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   protected boolean isDetailActivity() {
      return false;
   }

   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * The shared parentChecker decides, for this activity and the key material, whether the parent
    * screen can be reached.
    */
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio429183_activity_title);
   }

   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Repeats the content-ad load from onCreate when the base class signals a delayed ad load.
    */
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Builds the menu from audio_list_options_menu and then removes what this screen does not use.
    * refreshMenuItem is captured here, so a spinner requested earlier starts now.
    */
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if(this.showShareAction) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            // SHOW_AS_ACTION_ALWAYS keeps share on the toolbar.
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // Without the refresh action, refreshMenuItem is nulled so the spinner calls do nothing.
      if(this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.startProgressWhenReady) {
            this.startRefreshAnimation();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Checks the submenu entry that matches the stored modes each time the menu opens; for example,
    * ALL_TRACKS checks repeat_mode_all, and any mode other than ONE_TRACK or ALL_TRACKS checks
    * repeat_mode_off.
    */
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleMenuItem != null) {
         SubMenu shuffleParent = shuffleMenuItem.getSubMenu();
         if(shuffleParent != null) {
            // Any shuffle mode other than SEQUENTIAL checks shuffle_mode_on.
            int shuffleOption = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on;
            MenuItem shuffleTypeItem = shuffleParent.findItem(shuffleOption);
            if(shuffleTypeItem != null) {
               shuffleTypeItem.setChecked(true);
            }
         }
      }

      MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
      if(repeatMenuItem != null) {
         SubMenu repeatParent = repeatMenuItem.getSubMenu();
         if(repeatParent != null) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            int repeatOption = R.id.repeat_mode_off;
            switch(repeatMode) {
            case ONE_TRACK:
               repeatOption = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               repeatOption = R.id.repeat_mode_all;
               break;
            default:
               break;
            }

            MenuItem repeatTypeItem = repeatParent.findItem(repeatOption);
            if(repeatTypeItem != null) {
               repeatTypeItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Returns true for the items it fully handles. The shuffle choices, and the repeat choices made
    * without a playlist, still go on to super even after acting.
    */
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      switch(item.getItemId()) {
      case R.id.goto_current_track:
         // && short-circuits, so audioService is non-null by the time hasTrack is called.
         if(this.isPlaylistPlaying() && this.audioService.hasTrack()) {
            this.layoutManager.scrollToPosition(this.currentPlaylist.getCurrentIndex());
         } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         }
         break;
      case R.id.stop:
         // Commands reach the service as intents built from its own action getters and its class,
         // sent through startService.
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }
         break;
      case R.id.refresh:
         this.savePlaybackState();
         this.expandPlaylist();
         break;
      case R.id.share:
         // With a track in the service, the text is its now-playing text plus the item uri when
         // shareable; otherwise the text comes from the selected list item. For example,
         // now-playing X with a shareable uri U gives listening_to(X), a space, then U.
         String listeningText = "";
         if(this.audioService == null || !this.audioService.hasTrack()) {
            if(this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
               AudioItem selectedItem = this.currentPlaylist.getCurrentItem();
               listeningText = this.buildListeningText(selectedItem);
            }
         } else {
            String nowPlaying = this.audioService.getNowPlayingText();
            // The no_track placeholder is never shared as a title.
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               listeningText = this.getString(R.string.listening_to, nowPlaying);
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.shouldShareUri()) {
               if(listeningText.length() > 0) {
                  listeningText = listeningText + " ";
               }

               listeningText = listeningText + currentItem.uri;
            }
         }

         // An empty result falls back to listening_to with the app title, so the share text is
         // never empty.
         if(listeningText.length() == 0) {
            listeningText = this.getString(R.string.listening_to, AppInfo.getTitle(this, this.defaultTitleRes));
         }

         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
         this.startActivity(shareIntent);
         break;
      // These set handled false after acting, so super still sees the selection.
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         handled = false;
         break;
      case R.id.repeat_mode_off:
         if(this.currentPlaylist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
         } else {
            handled = false;
         }
         break;
      case R.id.repeat_mode_single:
         if(this.currentPlaylist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
         } else {
            handled = false;
         }
         break;
      case R.id.repeat_mode_all:
         if(this.currentPlaylist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
         } else {
            handled = false;
         }
         break;
      default:
         handled = false;
      }

      return handled?handled:super.onOptionsItemSelected(item);
   }

   /**
    * Dispatches by view id; a null view is ignored.
    */
   public void onClick(View view) {
      if(view == null) {
         return;
      }

      int id = view.getId();
      if(id == R.id.play) {
         if(this.audioService != null) {
            // Play first hands this screen's playlist to the service, so the play button always
            // plays this list, from its current index or from 0 when there is no playlist.
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.startPosition = 0;
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.TRACK_INDEX", this.currentPlaylist != null?this.currentPlaylist.getCurrentIndex():0);
            playIntent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.PLAYER_TYPE", 0);
            this.startService(playIntent);
         }
      } else if(id == R.id.pause) {
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
         }
      } else if(id == R.id.stop) {
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }
      } else if(id == R.id.prev) {
         // While the service plays this playlist, prev and next are service commands; otherwise
         // they only move the local selection and redraw the list, or toast when there is no
         // playlist.
         if(this.isPlaylistPlaying()) {
            this.startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
            return;
         }

         if(this.currentPlaylist != null) {
            this.currentPlaylist.previous();
            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }

            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if(id == R.id.next) {
         if(this.isPlaylistPlaying()) {
            this.startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
            return;
         }

         if(this.currentPlaylist != null) {
            this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }

            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if(id == R.id.indicator_shuffle) {
         // The shuffle button toggles between the two modes and toasts the new state.
         if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            return;
         }

         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
      } else if(id == R.id.indicator_repeat) {
         // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step with a
         // toast.
         Playlist.RepeatMode repeatMode = this.getRepeatMode();
         switch(repeatMode) {
         case OFF:
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
            break;
         case ONE_TRACK:
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
            break;
         case ALL_TRACKS:
            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
            break;
         default:
            break;
         }
      }
   }

   /**
    * The item id carries the list position and the group id the action, as set up in
    * onCreateItemContextMenu; an id of -1 carries no position and goes straight to super.
    */
   public boolean onContextItemSelected(MenuItem item) {
      int itemIndex = item.getItemId();
      if(itemIndex == -1) {
         return super.onContextItemSelected(item);
      } else {
         switch(item.getGroupId()) {
         case 1:
            // Ringtone, notification and alarm follow one path: with write-settings access they go
            // on to the storage check, and without it to the write-settings request; in both cases
            // the selection is consumed.
            if(this.ringtoneOption) {
               if(this.canWriteSettings()) {
                  this.checkStoragePermissionAndSet(1, itemIndex);
               } else {
                  this.requestWriteSettingsThenSet(1, itemIndex);
               }

               return true;
            }
            break;
         case 2:
            if(this.notificationOption) {
               if(this.canWriteSettings()) {
                  this.checkStoragePermissionAndSet(2, itemIndex);
               } else {
                  this.requestWriteSettingsThenSet(2, itemIndex);
               }

               return true;
            }
            break;
         case 3:
            if(this.alarmOption) {
               if(this.canWriteSettings()) {
                  this.checkStoragePermissionAndSet(3, itemIndex);
               } else {
                  this.requestWriteSettingsThenSet(3, itemIndex);
               }

               return true;
            }
            break;
         case 4:
            if(this.shareOption) {
               // Shares one row's listening text, with the app title as fallback; a missing row or
               // playlist only toasts an error.
               Intent intent = null;
               if(this.currentPlaylist != null) {
                  AudioItem selectedTrack = this.currentPlaylist.getItem(itemIndex);
                  if(selectedTrack != null) {
                     String shareText = this.buildListeningText(selectedTrack);
                     if(shareText.length() == 0) {
                        shareText = this.getString(R.string.listening_to, AppInfo.getTitle(this, this.defaultTitleRes));
                     }

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, shareText);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if(intent != null) {
                  this.startActivity(intent);
                  return true;
               }
            }
            break;
         case 6:
            AudioItem infoTrack;
            // Dialog 3 is the progress dialog; onPrepareDialog starts the metadata fetch for the
            // stored pendingTrackInfoItem.
            if(this.currentPlaylist != null && (infoTrack = this.currentPlaylist.getItem(itemIndex)) != null) {
               this.pendingTrackInfoItem = infoTrack;
               this.showDialog(3);
            }
            break;
         case 11:
            if(this.currentPlaylist != null) {
               AudioItem downloadTrack = this.currentPlaylist.getItem(itemIndex);
               // Download-and-play is skipped for items that cannot be downloaded and for live
               // streams.
               if(downloadTrack != null && downloadTrack.isDownloadable() && !downloadTrack.location.isLiveStream()) {
                  // Two fresh ids are used as request codes: one for the play PendingIntent and
                  // one for the playlist-load PendingIntent, so the two requests never resolve to
                  // the same PendingIntent.
                  int cacheNotificationId = NotificationIds.next();
                  Playlist playlist = this.currentPlaylist;
                  String title = downloadTrack.title;
                  Intent playIntent = new Intent("com.raldedor.lantunan.adzan.bossarpon.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.TRACK_INDEX", itemIndex);
                  playIntent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.PLAYER_TYPE", 0);
                  if(playlist != null) {
                     playIntent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.PLAYLIST_ID", playlist.id);
                  }

                  playIntent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.PLAYLIST_MANAGER_PREFIX", Audio429183_PlaylistManager.getActionPrefix());
                  if(title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.TITLE", title);
                  }

                  // The play intent also carries a PendingIntent that reloads this screen's JSON
                  // playlist file through the manager.
                  Intent loadIntent = Audio429183_PlaylistManager.createLoadIntent(this, "Audio429183_playlist.json");
                  playIntent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                  PendingIntent autoPlayIntent = PendingIntent.getService(this, cacheNotificationId, playIntent, 0);
                  if(autoPlayIntent != null) {
                     // With the cache service bound, download permission is asked directly;
                     // unbound, the same request goes out as a DOWNLOAD intent carrying AUTOPLAY
                     // and the play PendingIntent.
                     if(this.cacheService != null) {
                        this.cacheService.getDownloadPermission(downloadTrack.uri, false, true, autoPlayIntent);
                     } else {
                        Intent downloadIntent = new Intent("com.raldedor.lantunan.adzan.bossarpon.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FROM_URI", downloadTrack.uri);
                        downloadIntent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        this.startService(downloadIntent);
                     }

                     return true;
                  }

                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               }
            }
            break;
         case 12:
            // Plain download, without autoplay, under the same downloadable and non-live
            // conditions.
            if(this.currentPlaylist != null) {
               AudioItem cacheTrack = this.currentPlaylist.getItem(itemIndex);
               if(cacheTrack != null && cacheTrack.isDownloadable() && !cacheTrack.location.isLiveStream()) {
                  if(this.cacheService != null) {
                     this.cacheService.downloadFile(cacheTrack.uri);
                  } else {
                     Intent downloadIntent = new Intent("com.raldedor.lantunan.adzan.bossarpon.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FROM_URI", cacheTrack.uri);
                     downloadIntent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.AUTOPLAY", false);
                     this.startService(downloadIntent);
                  }

                  return true;
               }
            }
            break;
         case 13:
            // Cancel works only through a bound cache service. The state is read from the cache
            // map for the row's uri.
            if(this.currentPlaylist != null && this.cacheService != null) {
               AudioItem cancelTrack = this.currentPlaylist.getItem(itemIndex);
               if(cancelTrack != null) {
                  AudioCacheService service = this.cacheService;
                  String uri = cancelTrack.uri;
                  if(service.cacheMap != null && uri != null && uri.length() > 0) {
                     CacheItem.DownloadState state = service.cacheMap.getItem(uri).state;
                     // Only a queued or running download gets a cancel intent, which goes to
                     // FileDownloader with the uri, the current time and the current cache file
                     // name.
                     if(state == CacheItem.DownloadState.QUEUED || state == CacheItem.DownloadState.DOWNLOADING) {
                        Intent cancelIntent = new Intent("com.raldedor.lantunan.adzan.bossarpon.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                        cancelIntent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FROM_URI", uri);
                        cancelIntent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.TIMESTAMP", System.currentTimeMillis());
                        cancelIntent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.AUDIO_CACHE_FILENAME", service.currentFile);
                        service.startService(cancelIntent);
                        return true;
                     }
                  }
               }
            }
            break;
         // Groups 14 and 15 both play the chosen row.
         case 14:
         case 15:
            this.playTrack(itemIndex);
            break;
         case 16:
            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track; startPosition 0 and setResumeEnabled(false) are set before the
            // command.
            if(this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.matches(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemIndex)) {
               this.audioService.startPosition = 0;
               this.audioService.setResumeEnabled(false);
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
               return true;
            }
            break;
         case 17:
            if(this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.matches(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemIndex)) {
               this.audioService.startPosition = 0;
               this.audioService.setResumeEnabled(false);
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
               return true;
            }
            break;
         case 18:
            // Resetting the current track also seeks it to 0; any other row only has its cached
            // progress zeroed, which needs the cache service. The list redraws only when something
            // was reset.
            if(this.audioService != null && this.currentPlaylist != null) {
               boolean positionReset = false;
               if(this.currentPlaylist.matches(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemIndex)) {
                  this.audioService.startPosition = 0;
                  this.audioService.setResumeEnabled(false);
                  this.audioService.seekTo(0);
                  if(this.cacheService != null) {
                     this.cacheService.setProgress(this.currentPlaylist.getItemUri(itemIndex), 0);
                  }

                  positionReset = true;
               } else if(this.cacheService != null) {
                  this.cacheService.setProgress(this.currentPlaylist.getItemUri(itemIndex), 0);
                  positionReset = true;
               }

               if(positionReset) {
                  RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case 19:
            // Deletes the row's cached file, directly through the bound cache service or else with
            // a DELETE intent.
            if(this.currentPlaylist != null) {
               AudioItem deleteTrack = this.currentPlaylist.getItem(itemIndex);
               if(deleteTrack != null) {
                  if(this.cacheService != null) {
                     this.cacheService.deleteCachedFile(deleteTrack.uri);
                  } else {
                     Intent deleteIntent = new Intent("com.raldedor.lantunan.adzan.bossarpon.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FROM_URI", deleteTrack.uri);
                     this.startService(deleteIntent);
                  }

                  return true;
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
         }

         // Every group except default ends here or earlier with true, even when the chosen action
         // was skipped.
         return true;
      }
   }

   /**
    * Dialog 2 shows track info in the view kept in trackInfoView, and dialog 3 is an indeterminate
    * progress dialog. OK and cancel on dialog 2 both clear showingTrackInfo, so a recreation does
    * not reopen it.
    */
   protected Dialog onCreateDialog(int id) {
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
         builder.setTitle(R.string.track_info_dialog_title);
         return builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               Audio429183.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               Audio429183.this.showingTrackInfo = false;
            }
         }).create();
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               // Cancelling a running fetch also removes dialog 3 from the managed dialogs, so the
               // next showDialog(3) builds it afresh.
               if(Audio429183.this.pendingTask != null) {
                  Audio429183.this.pendingTask.cancel(true);
                  Audio429183.this.pendingTask = null;
                  Audio429183.this.pendingTrackInfoItem = null;
                  Audio429183.this.removeDialog(3);
               }

               // A fetch still waiting for the playlist is dropped too.
               Audio429183.this.pendingTrackInfoItem = null;
            }
         });
         return progressDialog;
      default:
         return super.onCreateDialog(id);
      }
   }

   /**
    * Runs on every showDialog, including when a managed dialog is restored. For dialog 2 it fills
    * each field, and for dialog 3 it starts the fetch that ends in showTrackInfo.
    */
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         // Once the flag is cleared, the views are left as they were.
         if(!this.showingTrackInfo || this.trackInfoView == null) {
            return;
         }

         TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
         if(titleView != null) {
            // A missing or empty title shows the track_has_no_title string.
            String title = this.getString(R.string.track_has_no_title);
            if(this.trackTitle != null && this.trackTitle.length() > 0) {
               title = this.trackTitle;
            }

            titleView.setText(title);
         }

         View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
         View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
         TextView artistView = this.trackInfoView.findViewById(R.id.artist_text);
         // Each optional field shows its heading, rule line and text together, or hides all three
         // when empty. setTrackInfo empties artist, album and year, so freshly fetched info shows
         // title, stream text and description.
         if(this.trackArtist != null && this.trackArtist.length() > 0) {
            if(artistHeading != null) {
               artistHeading.setVisibility(View.VISIBLE);
            }

            if(artistLine != null) {
               artistLine.setVisibility(View.VISIBLE);
            }

            if(artistView != null) {
               artistView.setText(this.trackArtist);
               artistView.setVisibility(View.VISIBLE);
            }
         } else {
            if(artistHeading != null) {
               artistHeading.setVisibility(View.GONE);
            }

            if(artistLine != null) {
               artistLine.setVisibility(View.GONE);
            }

            if(artistView != null) {
               artistView.setVisibility(View.GONE);
            }
         }

         View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
         View albumLine = this.trackInfoView.findViewById(R.id.album_line);
         TextView albumView = this.trackInfoView.findViewById(R.id.album_text);
         if(this.trackAlbum != null && this.trackAlbum.length() > 0) {
            if(albumHeading != null) {
               albumHeading.setVisibility(View.VISIBLE);
            }

            if(albumLine != null) {
               albumLine.setVisibility(View.VISIBLE);
            }

            if(albumView != null) {
               albumView.setText(this.trackAlbum);
               albumView.setVisibility(View.VISIBLE);
            }
         } else {
            if(albumHeading != null) {
               albumHeading.setVisibility(View.GONE);
            }

            if(albumLine != null) {
               albumLine.setVisibility(View.GONE);
            }

            if(albumView != null) {
               albumView.setVisibility(View.GONE);
            }
         }

         View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
         View yearLine = this.trackInfoView.findViewById(R.id.year_line);
         TextView yearView = this.trackInfoView.findViewById(R.id.year_text);
         if(this.trackYear != null && this.trackYear.length() > 0) {
            if(yearHeading != null) {
               yearHeading.setVisibility(View.VISIBLE);
            }

            if(yearLine != null) {
               yearLine.setVisibility(View.VISIBLE);
            }

            if(yearView != null) {
               yearView.setText(this.trackYear);
               yearView.setVisibility(View.VISIBLE);
            }
         } else {
            if(yearHeading != null) {
               yearHeading.setVisibility(View.GONE);
            }

            if(yearLine != null) {
               yearLine.setVisibility(View.GONE);
            }

            if(yearView != null) {
               yearView.setVisibility(View.GONE);
            }
         }

         View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
         View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
         TextView shoutcastView = this.trackInfoView.findViewById(R.id.shoutcast_text);
         if(this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
            if(shoutcastHeading != null) {
               shoutcastHeading.setVisibility(View.VISIBLE);
            }

            if(shoutcastLine != null) {
               shoutcastLine.setVisibility(View.VISIBLE);
            }

            if(shoutcastView != null) {
               shoutcastView.setText(this.trackShoutcast);
               shoutcastView.setVisibility(View.VISIBLE);
            }
         } else {
            if(shoutcastHeading != null) {
               shoutcastHeading.setVisibility(View.GONE);
            }

            if(shoutcastLine != null) {
               shoutcastLine.setVisibility(View.GONE);
            }

            if(shoutcastView != null) {
               shoutcastView.setVisibility(View.GONE);
            }
         }

         View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
         View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
         TextView descriptionView = this.trackInfoView.findViewById(R.id.description_text);
         if(this.trackDescription != null && this.trackDescription.length() > 0) {
            if(descriptionHeading != null) {
               descriptionHeading.setVisibility(View.VISIBLE);
            }

            if(descriptionLine != null) {
               descriptionLine.setVisibility(View.VISIBLE);
            }

            if(descriptionView != null) {
               descriptionView.setText(this.trackDescription);
               descriptionView.setVisibility(View.VISIBLE);
               // The scroll is posted so it runs after the new text has been laid out, when the
               // content is tall enough to reach the saved offset.
               final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
               if(scrollView != null) {
                  scrollView.post(new Runnable() {
                     @Override
                     public void run() {
                        scrollView.scrollTo(0, Audio429183.this.trackInfoScrollY);
                     }
                  });
               }
            }
         } else {
            if(descriptionHeading != null) {
               descriptionHeading.setVisibility(View.GONE);
            }

            if(descriptionLine != null) {
               descriptionLine.setVisibility(View.GONE);
            }

            if(descriptionView != null) {
               descriptionView.setVisibility(View.GONE);
            }
         }
      } else if(id == 3) {
         AudioItem item = this.pendingTrackInfoItem;
         if(item != null && item.isAsset() && this.currentPlaylist == null) {
            // A recreated screen may still be loading the playlist that gives the asset folder;
            // its arrival shows this dialog again.
            return;
         }
         if(item != null) {
            // For live streams, a uri equal to lastBadHtml gets empty metadata at once; any other
            // uri starts a DownloadCallback fetch with AudioActivityLoadCallback as its callback.
            if(item.location.isLiveStream()) {
               if(this.differsFromLastBadHtml(item.uri)) {
                  this.pendingTrackInfoItem = item;
                  AudioActivityLoadCallback metadataCallback = new AudioActivityLoadCallback(this, item);
                  DownloadCallback callback = new DownloadCallback(metadataCallback);
                  this.pendingTask = callback;
                  callback.execute(item.uri);
               } else {
                  this.showTrackInfo(item, ShoutcastMetadata.empty());
               }
            } else {
               this.pendingTrackInfoItem = item;
               AudioActivityPlayCallback trackInfoCallback = new AudioActivityPlayCallback(this, item);
               // Asset tracks are opened from the app's assets under the playlist folder, so
               // folder music with uri a.mp3 opens music/a.mp3; every other track is fetched by
               // RemoteMetadataTask.
               if(item.isAsset()) {
                  LocalFileMetadataTask localTask = new LocalFileMetadataTask(trackInfoCallback);
                  this.pendingTask = localTask;

                  try {
                     String assetName = item.uri;
                     // currentPlaylist is non-null here because of the early return for assets
                     // above.
                     String folderName = this.currentPlaylist.folder;
                     String filename = assetName;
                     if(folderName != null && !"".equals(folderName)) {
                        filename = folderName + "/" + assetName;
                     }

                     AssetFileDescriptor afd = this.getAssets().openFd(filename);
                     localTask.execute(afd);
                  } catch (IOException e) {
                     // When the asset cannot be opened, the fetch state is cleared and
                     // AudioActivityPlayRunnable is posted with the item.
                     e.printStackTrace();
                     this.pendingTask = null;
                     this.pendingTrackInfoItem = null;
                     if(this.handler != null) {
                        this.handler.post(new AudioActivityPlayRunnable(this, item));
                     }
                  }
               } else {
                  RemoteMetadataTask remoteTask = new RemoteMetadataTask(trackInfoCallback);
                  this.pendingTask = remoteTask;
                  remoteTask.execute(item.uri);
               }
            }
         } else if(this.handler != null) {
            // With no item to fetch, an AudioActivityErrorRunnable is posted instead.
            this.handler.post(new AudioActivityErrorRunnable(this));
         }
      }

   }

   /**
    * Cancels any fetch so it cannot report back to a destroyed screen, and drops the service
    * reference.
    */
   protected void onDestroy() {
      if(this.pendingTask != null) {
         this.pendingTask.cancel(true);
         this.pendingTask = null;
      }

      this.pendingTrackInfoItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
    */
   @Override
   public void onItemClick(int position) {
      if(position >= 0) {
         this.playTrack(position);
      }
   }

   /**
    * Each entry uses its action as group id and the list position as item id, which
    * onContextItemSelected reads back. Nothing is added for an invalid position or a missing
    * playlist.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position) {
      if(this.currentPlaylist != null && this.currentPlaylist.isValidIndex(position)) {
         AudioItem track = this.currentPlaylist.getItem(position);
         if(track != null) {
            menu.setHeaderTitle(track.title);
            // Track info is offered only when the row has an item; otherwise a generic header is
            // shown.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry also needs telephony, matching the check in startSetRingtoneService.
         if(this.ringtoneOption && this.hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationOption) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmOption) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareOption) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }

   }

   /**
    * Fixed false, so onServiceConnected always passes false to setResumeEnabled.
    */
   private static boolean isCacheSyncEnabled() {
      return false;
   }

   // Builds "Listening to" text from the title, optional artist/album/year and, when shareable, the uri.
   private String buildListeningText(AudioItem item) {
      String text = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Details are joined with commas in artist, album, year order; for example, title T
            // with artist A and year 2 gives T (A, 2), and album L alone gives T (L).
            if(hasArtist || hasAlbum || hasYear) {
               String details = title + " (";
               if(hasArtist) {
                  details = details + artist;
                  if(hasAlbum) {
                     details = details + ", " + album;
                  }

                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(!hasAlbum) {
                  if(hasYear) {
                     details = details + year;
                  }
               } else {
                  details = details + album;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               }

               title = details + ")";
            }

            // title is never empty here, so a shareable uri always follows it after one space.
            text = item.shouldShareUri()?(title.length() > 0?title + " ":title) + item.uri:title;
         } else {
            // Without a title, the uri alone is used; with neither, listening_to gets empty text.
            String uri = item.uri;
            if(uri != null && uri.length() > 0) {
               text = item.uri;
            }
         }
      }

      return this.getString(R.string.listening_to, text);
   }

   /**
    * Stores the pending action first, because the asynchronous permission result needs the item
    * index. With storage access already granted, it starts the service at once and clears the
    * pending action.
    */
   private void checkStoragePermissionAndSet(int requestCode, int itemIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingItemIndex = itemIndex;
      if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // When a rationale is due, the request is made only after the positive button. Negative,
         // any other button or cancel drops the pending action.
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  case DialogInterface.BUTTON_POSITIVE:
                     ActivityCompat.requestPermissions(Audio429183.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio429183.this.pendingRequestCode);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     Audio429183.this.pendingRequestCode = -1;
                     Audio429183.this.pendingItemIndex = -1;
                     break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio429183.this.pendingRequestCode = -1;
                  Audio429183.this.pendingItemIndex = -1;
               }
            });
            return;
         }

         // With no rationale due, the request goes out directly with the action's code, so
         // onRequestPermissionsResult can map it back.
         ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         return;
      }

      // Request codes 1, 2 and 3 become the RingtoneManager types for ringtone, notification and
      // alarm.
      switch(requestCode) {
      case 1:
         this.startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
         break;
      case 2:
         this.startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
         break;
      case 3:
         this.startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
         break;
      default:
         break;
      }

      // Cleared after a direct start, so a later permission result cannot repeat the action.
      this.pendingRequestCode = -1;
      this.pendingItemIndex = -1;
   }

   /**
    * Asks the manager to load Audio429183_playlist.json. The result arrives as PLAYLIST_LOADED or
    * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the latter triggers an expand.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.raldedor.lantunan.adzan.bossarpon.Audio429183.PlaylistManager.action.LOAD", null, this, Audio429183_PlaylistManager.class);
      intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.FILENAME", "Audio429183_playlist.json");
      intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * With real metadata, the title becomes the track title, a blank line and the song title, and
    * the stream text lists status, listeners, peak, maximum and bitrate, one per line. Null or
    * empty() metadata leaves just the item title with no stream text.
    */
   private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
      String shoutcastText;
      if(metadata != null && metadata != ShoutcastMetadata.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         this.trackTitle = metadata.getSongTitle().length() > 0?item.title + lineSeparator + lineSeparator + metadata.getSongTitle():item.title;
         // A streamStatus of 0 reads as offline and any other value as online.
         shoutcastText = new StringBuilder()
               .append(this.getString(metadata.streamStatus != 0?R.string.metadata_status_online:R.string.metadata_status_offline)).append(lineSeparator)
               .append(this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
               .append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
               .append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
               .append(this.getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
      } else {
         this.trackTitle = item.title;
         shoutcastText = "";
      }

      this.trackShoutcast = shoutcastText;
      this.trackArtist = "";
      this.trackAlbum = "";
      this.trackYear = "";
      this.trackDescription = item.description;
   }

   /**
    * Clears the fetch state at once, then, through the main-thread handler, removes the progress
    * dialog, fills the fields and opens the info dialog scrolled to the top.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
      this.pendingTask = null;
      this.pendingTrackInfoItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Audio429183.this.removeDialog(3);
               Audio429183.this.setTrackInfo(item, metadata);
               Audio429183.this.trackInfoScrollY = 0;
               Audio429183.this.showingTrackInfo = true;
               Audio429183.this.showDialog(2);
            }
         });
      }
   }

   /**
    * SHUFFLE keeps the current drawable and tints it with the main control color; SEQUENTIAL and
    * any other mode set the shuffle icon with the secondary tint.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton button = this.findViewById(R.id.indicator_shuffle);
      if(button != null) {
         int color;
         switch(mode) {
         case SEQUENTIAL:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = this.secondaryControlColor;
            break;
         case SHUFFLE:
            color = this.controlColor;
            break;
         default:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(this.secondaryControlColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies the mode to both this screen's playlist and the service's, saves it as PLAYLIST_MODE
    * and toasts the message. When shuffling, the service copies this screen's order if sizes
    * agree, so both lists use one order; otherwise it shuffles on its own.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if(this.currentPlaylist != null) {
         this.currentPlaylist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            this.currentPlaylist.shuffle();
         }
      }

      Playlist playlist;
      if(this.audioService != null) {
         playlist = this.audioService.getPlaylist();
      } else {
         playlist = null;
      }

      if(playlist != null) {
         playlist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            boolean orderCopied = false;
            if(this.currentPlaylist != null) {
               Playlist source = this.currentPlaylist;
               // For example, a local order of 10 with a service list of 10 items, or an empty
               // one, copies the order; a service list of 12 items reshuffles instead.
               if(source != null && source.shuffleOrder != null && (playlist.items == null || playlist.items.size() == 0
                     || source.shuffleOrder.size() == playlist.items.size())) {
                  playlist.shuffleOrder = new ArrayList<>(source.shuffleOrder);
                  orderCopied = true;
               }
            }

            if(!orderCopied) {
               playlist.shuffle();
            }
         }
      }

      this.updateShuffleIndicator(mode);
      SharedPreferences preferences = this.getAudioPreferences();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit writes synchronously, so getShuffleMode reads the new value right after.
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * OFF shows the plain icon in the secondary tint, ONE_TRACK shows the repeat-one icon, and
    * ALL_TRACKS the plain icon, both in the main control color; an unknown mode falls back to the
    * plain secondary look.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView view = this.findViewById(R.id.indicator_repeat);
      if(view != null) {
         int color;
         switch(mode) {
         case OFF:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = this.secondaryControlColor;
            break;
         case ONE_TRACK:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = this.controlColor;
            break;
         // The colorPrimary filter is replaced by the SRC_IN control-color filter applied after
         // the switch.
         case ALL_TRACKS:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            color = this.controlColor;
            break;
         default:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(this.secondaryControlColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Sends the mode to the service and the local playlist, then saves it as REPEAT_MODE, which
    * getRepeatMode reads first.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.currentPlaylist != null) {
         this.currentPlaylist.repeatMode = mode;
      }

      this.updateRepeatIndicator(mode);
      SharedPreferences preferences = this.getAudioPreferences();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * Both buttons share one click listener that switches on which, while back or an outside touch
    * goes to the cancel listener.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Shows pause only while playing and while the service plays this playlist; when both buttons
    * exist, exactly one of them is visible.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause = playing && this.isPlaylistPlaying();
      if(this.playButton == null) {
         this.playButton = this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
            return;
         }

         this.pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * A null uri counts as not differing, so it never starts a fetch and gets empty metadata
    * instead.
    */
   private boolean differsFromLastBadHtml(String uri) {
      return uri != null && !uri.equals(this.lastBadHtml);
   }

   /**
    * Opens the system screen granting this package write-settings access, with request code 50,
    * and onActivityResult resumes the pending action. canWriteSettings can return false only from
    * API 23 on, where that screen exists.
    */
   private void requestWriteSettingsThenSet(int requestCode, int itemIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingItemIndex = itemIndex;
      this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               intent.setData(Uri.parse("package:com.raldedor.lantunan.adzan.bossarpon"));
               Audio429183.this.startActivityForResult(intent, 50);
               break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
               Audio429183.this.pendingRequestCode = -1;
               Audio429183.this.pendingItemIndex = -1;
               break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio429183.this.pendingRequestCode = -1;
            Audio429183.this.pendingItemIndex = -1;
         }
      });
   }

   // Hands a freshly loaded playlist to the audio service, keeping the currently playing track selected.
   private void syncServicePlaylist(Playlist playlist) {
      if(this.audioService != null && playlist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.resetCache();
            Playlist current = this.currentPlaylist;
            boolean same = true;
            // same stays true when the local playlist is the service's own object or every listed
            // field is equal, and then the index is left alone.
            if(current != servicePlaylist) {
               if(current != null) {
                  if(!ObjectUtils.equal(servicePlaylist.name, current.name) || !ObjectUtils.equal(servicePlaylist.id, current.id)
                        || !ObjectUtils.equal(servicePlaylist.expandMode, current.expandMode) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                        || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equal(servicePlaylist.source, current.source)
                        || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.updatedAt, current.updatedAt)
                        || !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                     same = false;
                  }
               } else {
                  same = false;
               }
            }

            if(!same) {
               // A service holding a playlist that does not match the loaded one is left
               // untouched.
               if(!servicePlaylist.matches(playlist)) {
                  return;
               }

               int index = servicePlaylist.getCurrentIndex();
               found: {
                  if(index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                     AudioItem playing = this.audioService.getCurrentItem();
                     if(playing != null) {
                        search: {
                           if(playlist.items != null && playing != null) {
                              int size = playlist.items.size();
                              for(index = 0; index < size; index++) {
                                 if(playing.equals(playlist.items.get(index))) {
                                    break search;
                                 }
                              }
                           }

                           index = -1;
                        }

                        if(index == -1) {
                           String uri = playing.uri;
                           if(playlist.items != null && uri != null) {
                              int size = playlist.items.size();
                              for(index = 0; index < size; index++) {
                                 if(uri.equalsIgnoreCase(playlist.items.get(index).uri)) {
                                    break found;
                                 }
                              }

                              index = -1;
                           } else {
                              index = -1;
                           }
                        }
                     } else {
                        index = -1;
                     }
                  }
               }

               // An index of -1 or out of range leaves the new list's own index unchanged.
               if(playlist.isValidIndex(index)) {
                  playlist.setCurrentIndex(index);
               }
            }

            // The new list takes over the service's player state before it replaces the service's
            // list.
            playlist.playerState = this.audioService.getState();
         }

         // Also reached when the service had no playlist, which then receives this one without any
         // index matching.
         this.audioService.setPlaylist(playlist);
         this.audioService.startPosition = 0;
      }
   }

   /**
    * One Toast is reused, so quick messages replace each other instead of queueing.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }
   }

   /**
    * -1 means the color comes from the toolbar theme's primary text color; if that theme is
    * missing, controlColor keeps its previous value. The control color then tints the play, pause,
    * prev and next buttons and the title and time texts.
    */
   private void applyToolbarColors(int color) {
      if(color == -1) {
         int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if(themeId != 0) {
            color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
            this.controlColor = color;
         }
      } else {
         this.controlColor = color;
      }

      // The secondary color falls back to the control color and is derived from the toolbar theme
      // when one resolves; it tints the shuffle and repeat indicators.
      this.secondaryControlColor = this.controlColor;
      int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(toolbarThemeId != 0) {
         this.secondaryControlColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId), this.controlColor);
      }

      ImageView playView = this.findViewById(R.id.play);
      if(playView != null) {
         playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = this.findViewById(R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleView = this.findViewById(R.id.track_title);
      if(titleView != null) {
         titleView.setTextColor(this.controlColor);
      }

      TextView currentTime = this.findViewById(R.id.time_current);
      if(currentTime != null) {
         currentTime.setTextColor(this.controlColor);
      }

      ImageView prevView = this.findViewById(R.id.prev);
      if(prevView != null) {
         prevView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = this.findViewById(R.id.next);
      if(nextView != null) {
         nextView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
      if(shuffleView != null) {
         shuffleView.setColorFilter(this.secondaryControlColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView = this.findViewById(R.id.indicator_repeat);
      if(repeatView != null) {
         repeatView.setColorFilter(this.secondaryControlColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTime = this.findViewById(R.id.time_total);
      if(totalTime != null) {
         totalTime.setTextColor(this.controlColor);
      }
   }

   /**
    * Setting a sound needs mounted external storage, a valid index and a non-live track. The
    * ringtone type also needs telephony; notification and alarm do not.
    */
   private void startSetRingtoneService(int itemIndex, int ringtoneType) {
      if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if(this.currentPlaylist != null) {
            AudioItem track;
            if(this.currentPlaylist.isValidIndex(itemIndex)) {
               track = this.currentPlaylist.getItem(itemIndex);
            } else {
               track = null;
            }

            if(track != null) {
               // Live streams cannot be set as a sound; the toast names the sound type through
               // getRingtoneTypeName.
               if(track.location.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }

               // Only the ringtone type is refused on devices without telephony.
               if(!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.SetRingtoneService.AUDIO_ITEM", track);
               intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
               intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               this.startService(intent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
   }

   /**
    * Looks the view up once and reuses it; a missing view is silently skipped.
    */
   private void setTotalTimeText(String text) {
      if(this.totalTimeView == null) {
         this.totalTimeView = this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }
   }

   /**
    * Selects the index locally, then plays only if the adapter's playlist has an item there and
    * the service is known. If the binding was lost, binding again with the same play intent lets
    * onServiceConnected redraw; otherwise the UI is redrawn now.
    */
   private void playTrack(int index) {
      if(this.currentPlaylist != null) {
         this.currentPlaylist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
      if((adapter != null?(adapter.playlist != null?adapter.playlist.getItem(index):null):null) != null && this.audioService != null) {
         this.audioService.setPlaylist(this.currentPlaylist);
         this.audioService.startPosition = 0;
         this.audioService.setResumeEnabled(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.TRACK_INDEX", index);
         this.startService(intent);
         // Nulling the cached title view makes updatePlaybackUi write the new now-playing text,
         // because its title check passes whenever trackTitleView is null.
         this.trackTitleView = null;
         // serviceStarting is set here too, so onStart does not bind a second time while this bind
         // is pending.
         if(!this.serviceBound) {
            this.serviceStarting = true;
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         this.updatePlaybackUi();
      }
   }

   private void setCurrentTimeText(String text) {
      if(this.currentTimeView == null) {
         this.currentTimeView = this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }
   }

   /**
    * Accepts only the ringtone, notification and alarm types, as passed by
    * startSetRingtoneService. Any other value throws IllegalArgumentException.
    */
   private String getRingtoneTypeName(int type) {
      int nameRes;
      if(type != RingtoneManager.TYPE_ALARM) {
         switch(type) {
         case RingtoneManager.TYPE_RINGTONE:
            nameRes = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            nameRes = R.string.notification_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
         }
      } else {
         nameRes = R.string.alarm_sound;
      }

      return this.getString(nameRes);
   }

   /**
    * statusText is updated even when the view is missing, so the text is still saved and restored.
    */
   private void setTrackTitleText(String text) {
      this.statusText = text;
      if(this.trackTitleView == null) {
         this.trackTitleView = this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }
   }

   /**
    * The manager gets the template playlist through its static setCurrentPlaylist and the track data as
    * resource array ids. It saves the result to the JSON file after expanding, and the spinner
    * runs until EXPANDED or an expansion error.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.raldedor.lantunan.adzan.bossarpon.Audio429183.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio429183_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Audio429183/playlist_857227_688754_429183";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = this.getShuffleMode();
      expander.repeatMode = this.getRepeatMode();
      expander.id = this.getClass().getName();
      Audio429183_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.FILES_RES_ID", R.array.Audio429183_track_files);
      intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio429183_track_titles);
      intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio429183_track_descriptions);
      intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio429183_track_types);
      intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.FILENAME", "Audio429183_playlist.json");
      intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.startRefreshAnimation();
   }

   /**
    * Creates the adapter on first use or swaps in currentPlaylist, scrolls back to the saved
    * listIndex, then runs any pending auto-play. Auto-play starts only when the service is
    * stopped, or paused on another playlist, so this list's paused track is not restarted.
    */
   private void refreshPlaylistAdapter() {
      if(this.playlistView == null) {
         return;
      }

      if(this.playlistView.getAdapter() == null) {
         this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
         if(adapter != null) {
            adapter.setPlaylist(this.currentPlaylist);
         }
      }

      // getPreferences is this activity's own file, where savePlaybackState stores listIndex; 0 is
      // used before the first save.
      SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
      if(preferences != null) {
         int listIndex = preferences.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }

      if(this.currentPlaylist != null && this.audioService != null) {
         if(this.autoPlayTrack >= 0) {
            boolean samePlaylist = this.currentPlaylist.matches(this.audioService.getPlaylist());
            // && binds tighter than ||, so this reads: stopped, or both paused and on another
            // playlist.
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(this.autoPlayTrack);
            }

            // Consumed even when playback was not started, so it never fires later.
            this.autoPlayTrack = -1;
         } else {
            if(!this.autoPlayPending) {
               return;
            }

            boolean samePlaylist = this.currentPlaylist.matches(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(0);
            }
         }

         this.autoPlayPending = false;
      }
   }

   /**
    * One shared preferences file holds the shuffle and repeat modes, separate from this activity's
    * getPreferences file with the list position and playback state.
    */
   private SharedPreferences getAudioPreferences() {
      return this.getSharedPreferences("com.raldedor.lantunan.adzan.bossarpon.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * The stored preference wins, with OFF as its default, so the playlist and service fallbacks
    * apply only when no preferences object is returned.
    */
   private Playlist.RepeatMode getRepeatMode() {
      SharedPreferences preferences = this.getAudioPreferences();
      Playlist.RepeatMode mode;
      if(preferences != null) {
         // valueOf throws IllegalArgumentException when the stored name matches no RepeatMode
         // constant.
         mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      } else {
         mode = null;
      }

      if(mode == null) {
         if(this.currentPlaylist != null) {
            return this.currentPlaylist.repeatMode;
         }

         if(this.audioService != null) {
            return this.audioService.getRepeatMode();
         }

         mode = Playlist.RepeatMode.OFF;
      }

      return mode;
   }

   /**
    * Same lookup as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as default.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      SharedPreferences preferences = this.getAudioPreferences();
      Playlist.ShuffleMode mode;
      if(preferences != null) {
         mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      } else {
         mode = null;
      }

      if(mode == null) {
         if(this.currentPlaylist != null) {
            return this.currentPlaylist.shuffleMode;
         }

         if(this.audioService != null) {
            return this.audioService.getShuffleMode();
         }

         mode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return mode;
   }

   /**
    * Saves the first fully visible row, or 0 if none, plus the playlist's player state and current
    * index; for example, with row 7 first fully visible it stores listIndex 7, which
    * refreshPlaylistAdapter scrolls back to.
    */
   private void savePlaybackState() {
      if(this.layoutManager != null) {
         // -1 is RecyclerView's answer when no row is completely visible.
         int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(firstVisible == -1) {
            firstVisible = 0;
         }

         SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putInt("listIndex", firstVisible);
               if(this.currentPlaylist != null) {
                  // playerState must be non-null here, since name() is called on it.
                  editor.putString("playerState", this.currentPlaylist.playerState.name());
                  editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * True when the service holds a playlist that matches this screen's, whatever its play state;
    * the controls and the service receiver use it as their gate.
    */
   private boolean isPlaylistPlaying() {
      return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.matches(this.audioService.getPlaylist());
   }

   /**
    * Before API 23 there is no runtime write-settings grant, so it returns true there.
    */
   private boolean canWriteSettings() {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }

      return true;
   }

   /**
    * A missing TelephonyManager is treated as having telephony.
    */
   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Without the menu item yet, the request is kept in startProgressWhenReady until
    * onCreateOptionsMenu can act on it.
    */
   void startRefreshAnimation() {
      boolean pending;
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         pending = false;
      } else {
         pending = true;
      }

      this.startProgressWhenReady = pending;
   }

   /**
    * Clears any spinner request that is still waiting for the menu.
    */
   private void stopRefreshAnimation() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.startProgressWhenReady = false;
   }

   /**
    * Redraws every playback control from the service. When the service plays this playlist, it
    * enables the bar, sets max, position and times, starts progressUpdater if playing and installs
    * a seek listener; otherwise it resets everything to 0:00 and no_track.
    */
   private void updatePlaybackUi() {
      this.seekBar = this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlaylistPlaying()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is replaced only when the view is not cached, no text is set, or it
               // still reads no_track, so an error message set earlier stays visible.
               if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitleText(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getCurrentPosition();
               String positionText;
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  positionText = TimeFormatter.format(position);
               } else {
                  this.seekBar.setProgress(0);
                  positionText = "0:00";
               }

               this.setCurrentTimeText(positionText);
               int duration = this.audioService.getDuration();
               this.setTotalTimeText(duration != -1?TimeFormatter.format(duration):"0:00");
               // The updater loop starts only while playing, and it re-posts itself from there on.
               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  // Only user drags seek; the time text follows the drag even when the service is
                  // busy with another playlist.
                  if(fromUser && Audio429183.this.audioService != null) {
                     if(Audio429183.this.isPlaylistPlaying()) {
                        Audio429183.this.audioService.seekTo(progress);
                     }

                     Audio429183.this.setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
         }

         // The list also redraws here, so rows drop any now-playing state.
         this.seekBar.setEnabled(false);
         this.seekBar.setProgress(0);
         this.updatePlayPauseButtons(false);
         this.setCurrentTimeText("0:00");
         this.setTotalTimeText("0:00");
         this.setTrackTitleText(this.getString(R.string.no_track));
         this.stopBlink();
         RecyclerView.Adapter adapter = this.playlistView.getAdapter();
         if(adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * The manager receives the playlist through its static holder, and the SAVE intent names the
    * file; PLAYLIST_SAVED needs no handling here.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.raldedor.lantunan.adzan.bossarpon.Audio429183.PlaylistManager.action.SAVE", null, this, Audio429183_PlaylistManager.class);
      intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.FILENAME", "Audio429183_playlist.json");
      Audio429183_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
      this.startService(intent);
   }

   /**
    * running guards against posting the blink runnable twice.
    */
   private void startBlink() {
      if(this.blinker != null) {
         Blinker timeBlinker = this.blinker;
         if(!timeBlinker.running) {
            timeBlinker.handler.postDelayed(timeBlinker.runnable, timeBlinker.interval);
            timeBlinker.running = true;
         }
      }
   }

   /**
    * Needs the time view, and leaves it visible after stopping, so a stop in mid-blink never
    * leaves the time hidden.
    */
   void stopBlink() {
      if(this.blinker != null && this.currentTimeView != null) {
         Blinker timeBlinker = this.blinker;
         timeBlinker.handler.removeCallbacks(timeBlinker.runnable);
         timeBlinker.running = false;
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Background pass over the playlist that reconciles cache entries with files on storage and
    * with the service's current track. It returns true when any entry changed, and activity must
    * be set before execute.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio429183 activity;

      protected final Object doInBackground(Object[] params) {
         boolean changed = false;
         boolean fileExists = false;
         if(this.activity.currentPlaylist != null && this.activity.cacheService != null) {
            String externalStorageState = Environment.getExternalStorageState();
            // Read-only storage still counts, because the pass only checks whether files exist.
            boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
            boolean autoDownload = ConnectionPolicy.canAutoDownload();
            if(this.activity.audioService != null) {
               boolean samePlaylist = this.activity.currentPlaylist.matches(this.activity.audioService.getPlaylist());
               AudioItem currentItem;
               // For another playlist, samePlaylist is false, so no row is marked as playing
               // below.
               if(samePlaylist) {
                  currentItem = this.activity.audioService.getCurrentItem();
               } else {
                  currentItem = AudioItem.empty();
               }

               int i = 0;

               for(int size = this.activity.currentPlaylist.size(); i < size && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.currentPlaylist.getItem(i);
                  if(item != null) {
                     String uri = item.uri;
                     boolean sameUri = false;
                     if(currentItem != null && item.uri != null && currentItem.uri != null) {
                        // Uris are compared after normalizeUri and ignoring case, so small
                        // spelling differences of one address still match.
                        sameUri = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                     }

                     if(this.activity.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                        // A downloaded entry whose file is gone is marked not downloaded. An entry
                        // in DOWNLOADED state gets the flag if its file is present, and falls back
                        // to NONE if it is not.
                        if(cacheItem.downloaded) {
                           fileExists = false;
                           if(storageAvailable && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                              File cacheFile = new File(this.activity.cacheService.getFilePath(uri));
                              fileExists = cacheFile.exists();
                           }

                           if(!fileExists) {
                              this.activity.cacheService.setDownloaded(uri, false);
                              changed = true;
                           }
                        } else if(cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {
                           fileExists = false;
                           if(storageAvailable && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                              File cachedFile = new File(this.activity.cacheService.getFilePath(uri));
                              fileExists = cachedFile.exists();
                           }

                           if(fileExists) {
                              this.activity.cacheService.setDownloaded(uri, true);
                           } else {
                              this.activity.cacheService.setStatus(uri, CacheItem.DownloadState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.DownloadState state = cacheItem.state;
                        // A queued item starts downloading only when the connection policy allows
                        // it; a PLAYING or STREAMING entry that is no longer the service's track
                        // becomes STOPPED.
                        if(autoDownload && state == CacheItem.DownloadState.QUEUED) {
                           if(item.isDownloadable() && !item.location.isLiveStream()) {
                              this.activity.cacheService.downloadFile(item.uri);
                           }
                        } else if((state == CacheItem.DownloadState.PLAYING || state == CacheItem.DownloadState.STREAMING) && (!samePlaylist || !sameUri)) {
                           this.activity.cacheService.setStatus(uri, CacheItem.DownloadState.STOPPED);
                           changed = true;
                        }
                     }

                     // The service's current track gets STREAMING, PLAYING or PAUSED from the live
                     // service state.
                     if(samePlaylist && sameUri) {
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              this.activity.cacheService.setStatus(uri, CacheItem.DownloadState.STREAMING);
                           } else {
                              this.activity.cacheService.setStatus(uri, CacheItem.DownloadState.PLAYING);
                           }

                           changed = true;
                        } else if(this.activity.audioService.isPaused()) {
                           this.activity.cacheService.setStatus(uri, CacheItem.DownloadState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without a service only the file checks run, and play states are left as they are.
               int i = 0;

               for(int count = this.activity.currentPlaylist.size(); i < count && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.currentPlaylist.getItem(i);
                  if(item != null) {
                     String itemUri = item.uri;
                     if(this.activity.cacheService.hasItem(itemUri)) {
                        CacheItem entry = this.activity.cacheService.getItem(itemUri);
                        if(entry.downloaded) {
                           fileExists = false;
                           if(storageAvailable && this.activity.cacheService != null && entry.fileName != null && entry.fileName.length() > 0) {
                              File entryFile = new File(this.activity.cacheService.getFilePath(itemUri));
                              fileExists = entryFile.exists();
                           }

                           if(!fileExists) {
                              this.activity.cacheService.setDownloaded(itemUri, false);
                              changed = true;
                           }
                        } else if(entry.state == CacheItem.DownloadState.DOWNLOADED) {
                           fileExists = false;
                           if(storageAvailable && this.activity.cacheService != null && entry.fileName != null && entry.fileName.length() > 0) {
                              File cachedFile = new File(this.activity.cacheService.getFilePath(itemUri));
                              fileExists = cachedFile.exists();
                           }

                           if(fileExists) {
                              this.activity.cacheService.setDownloaded(itemUri, true);
                           } else {
                              this.activity.cacheService.setStatus(itemUri, CacheItem.DownloadState.NONE);
                           }

                           changed = true;
                        }
                     }
                  }
               }
            }
         }

         return changed;
      }

      protected final void onCancelled() {
      }

      /**
       * The list redraws only after a run that was not cancelled and changed something.
       */
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         if(!this.isCancelled() && changed && this.activity.playlistView != null) {
            RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Handles playlist manager results. LOADED and EXPANDED install the manager's playlist with the
    * stored shuffle and repeat modes, and show again a track-info fetch that waited for it.
    * NOT_LOADED triggers an expand. An ERROR stops the spinner
    * only for expansion failures.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         String statusString;
         if("com.raldedor.lantunan.adzan.bossarpon.Audio429183.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before currentPlaylist is replaced: true when the service has no playlist
            // or one matching the old local list, so the service then follows the reload.
            boolean playlistIsPlaying = Audio429183.this.audioService != null && (Audio429183.this.audioService.getPlaylist() == null || Audio429183.this.audioService.getPlaylist().matches(Audio429183.this.currentPlaylist));
            Playlist.RepeatMode repeatMode = Audio429183.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio429183.this.getShuffleMode();
            Playlist currentPlaylist = Audio429183_PlaylistManager.getCurrentPlaylist();
            if(currentPlaylist != null) {
               Audio429183.this.currentPlaylist = currentPlaylist;
               Audio429183.this.currentPlaylist.repeatMode = repeatMode;
               Audio429183.this.currentPlaylist.shuffleMode = shuffleMode;
               Audio429183.this.syncServicePlaylist(Audio429183.this.currentPlaylist);
               Audio429183.this.refreshPlaylistAdapter();
               Audio429183.this.updateShuffleIndicator(Audio429183.this.getShuffleMode());
               Audio429183.this.updateRepeatIndicator(Audio429183.this.getRepeatMode());
               // Saved straight back, so the file holds the playlist with the stored modes
               // applied.
               Audio429183.this.savePlaylist();
               if(playlistIsPlaying) {
                  Audio429183.this.audioService.setPlaylist(Audio429183.this.currentPlaylist);
                  Audio429183.this.audioService.startPosition = 0;
               }

               Audio429183.this.updatePlaybackUi();
               if(Audio429183.this.audioService != null && Audio429183.this.isPlaylistPlaying() && Audio429183.this.audioService.getState() == AudioService.State.Paused) {
                  Audio429183.this.startBlink();
               }

               if(Audio429183.this.pendingTrackInfoItem != null && Audio429183.this.pendingTask == null) {
                  Audio429183.this.showDialog(3);
               }
            }
         } else {
            // No usable saved file: the playlist is rebuilt by an expand.
            if("com.raldedor.lantunan.adzan.bossarpon.Audio429183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
               Audio429183.this.expandPlaylist();
               return;
            }

            if("com.raldedor.lantunan.adzan.bossarpon.Audio429183.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
               boolean expandedIsPlaying = Audio429183.this.audioService != null && (Audio429183.this.audioService.getPlaylist() == null || Audio429183.this.audioService.getPlaylist().matches(Audio429183.this.currentPlaylist));
               Playlist.RepeatMode expandedRepeatMode = Audio429183.this.getRepeatMode();
               Playlist.ShuffleMode expandedShuffleMode = Audio429183.this.getShuffleMode();
               Playlist expandedPlaylist = Audio429183_PlaylistManager.getCurrentPlaylist();
               if(expandedPlaylist != null) {
                  Audio429183.this.currentPlaylist = expandedPlaylist;
                  Audio429183.this.currentPlaylist.repeatMode = expandedRepeatMode;
                  Audio429183.this.currentPlaylist.shuffleMode = expandedShuffleMode;
                  Audio429183.this.syncServicePlaylist(Audio429183.this.currentPlaylist);
                  Audio429183.this.refreshPlaylistAdapter();
                  Audio429183.this.updateShuffleIndicator(Audio429183.this.getShuffleMode());
                  Audio429183.this.updateRepeatIndicator(Audio429183.this.getRepeatMode());
                  // Evaluated before the swap above, like the LOADED case.
                  if(expandedIsPlaying) {
                     Audio429183.this.audioService.setPlaylist(Audio429183.this.currentPlaylist);
                     Audio429183.this.audioService.startPosition = 0;
                  }

                  if(Audio429183.this.pendingTrackInfoItem != null && Audio429183.this.pendingTask == null) {
                     Audio429183.this.showDialog(3);
                  }
               }

               Audio429183.this.stopRefreshAnimation();
               return;
            }

            // SAVED and any other action do nothing. For ERROR, valueOf throws on an unknown
            // status name.
            if(!"com.raldedor.lantunan.adzan.bossarpon.Audio429183.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.raldedor.lantunan.adzan.bossarpon.Audio429183.PlaylistManager.broadcast.ERROR".equals(action)) {
               statusString = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.STATUS");
               if(statusString != null) {
                  ExpandStatus statusValue = ExpandStatus.valueOf(statusString);
                  switch(statusValue) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     Audio429183.this.stopRefreshAnimation();
                     break;
                  default:
                     break;
                  }
               }

               return;
            }
         }

      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Follows the service's broadcasts, but only while the service plays this screen's playlist;
    * every other broadcast is dropped.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Checked before the action, so this applies to all five actions.
         if(!Audio429183.this.isPlaylistPlaying()) {
            return;
         }

         if("com.raldedor.lantunan.adzan.bossarpon.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.STATE");
            // Enum valueOf throws on a null name, so STATE_CHANGED must carry the STATE extra.
            switch(AudioService.State.valueOf(stateString)) {
            // Preparing already shows the pause button and resets the bar and time for the new
            // track.
            case Preparing:
               if(Audio429183.this.audioService != null) {
                  Audio429183.this.setTrackTitleText(Audio429183.this.audioService.getNowPlayingText());
               }

               Audio429183.this.updatePlayPauseButtons(true);
               Audio429183.this.stopBlink();
               if(Audio429183.this.seekBar != null) {
                  Audio429183.this.seekBar.setProgress(0);
               }

               Audio429183.this.setCurrentTimeText("0:00");
               break;
            // The bar is looked up again because onStop nulls it.
            case Stopped:
               if(Audio429183.this.seekBar == null) {
                  Audio429183.this.seekBar = Audio429183.this.findViewById(R.id.seekbar);
               }

               if(Audio429183.this.seekBar != null) {
                  Audio429183.this.seekBar.setProgress(0);
               }

               Audio429183.this.setCurrentTimeText("0:00");
               Audio429183.this.updatePlayPauseButtons(false);
               Audio429183.this.stopBlink();
               // The title is blanked unless it already reads no_track.
               if(Audio429183.this.statusText != null && !Audio429183.this.statusText.equals(Audio429183.this.getString(R.string.no_track))) {
                  Audio429183.this.setTrackTitleText("");
               }
               break;
            case Playing:
               Audio429183.this.updatePlaybackUi();
               Audio429183.this.updatePlayPauseButtons(true);
               Audio429183.this.stopBlink();
               break;
            // The blinking time marks the pause until Playing or Stopped stops it.
            case Paused:
               Audio429183.this.updatePlayPauseButtons(false);
               Audio429183.this.startBlink();
               break;
            default:
               break;
            }

            // After every state change the list redraws, so the rows reflect the new state.
            RecyclerView.Adapter adapter = Audio429183.this.playlistView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }

         } else if("com.raldedor.lantunan.adzan.bossarpon.broadcast.POSITION_CHANGED".equals(action)) {
            if(Audio429183.this.seekBar != null) {
               // A missing SEEK_POSITION counts as 0.
               int pos = intent.getIntExtra("com.raldedor.lantunan.adzan.bossarpon.extra.SEEK_POSITION", 0);
               Audio429183.this.seekBar.setProgress(pos);
               Audio429183.this.setCurrentTimeText(TimeFormatter.format(pos));
            }
         } else if("com.raldedor.lantunan.adzan.bossarpon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.NOW_PLAYING_TEXT");
            // Empty text becomes no_track; non-empty text while stopped becomes empty, unless the
            // title already reads no_track.
            if(nowPlayingText == null || nowPlayingText.length() == 0) {
               nowPlayingText = Audio429183.this.getString(R.string.no_track);
            } else if(Audio429183.this.audioService != null && Audio429183.this.audioService.getState() == AudioService.State.Stopped && Audio429183.this.statusText != null && !Audio429183.this.statusText.equals(Audio429183.this.getString(R.string.no_track))) {
               nowPlayingText = "";
            }

            Audio429183.this.setTrackTitleText(nowPlayingText);
         } else if(!"com.raldedor.lantunan.adzan.bossarpon.broadcast.TRACK_CHANGED".equals(action)) {
            // ERROR replaces the title with its message when one is given.
            if("com.raldedor.lantunan.adzan.bossarpon.broadcast.ERROR".equals(action)) {
               String errorMessage = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.ERROR_MESSAGE");
               if(errorMessage != null) {
                  Audio429183.this.setTrackTitleText(errorMessage);
               }

            }
         } else if(Audio429183.this.playlistView.getAdapter() != null) {
            // A stopped service's skip or rewind only moves the selection, so the list shows it.
            Audio429183.this.playlistView.getAdapter().notifyDataSetChanged();
         }
      }
   }
}
