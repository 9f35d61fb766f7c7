/*
 * Holds tracks, the selected track and the play modes, and moves between tracks. PlaylistExpander
 * builds a Playlist from parallel arrays and remembers it by id in a static cache, which a later
 * expander made from that id reads back; PlaylistStore.write saves one as JSON, and
 * PlaylistStore.load followed by the Playlist(PlaylistStore, Context) constructor restores it.
 * next and previous go through step, which walks items directly or through shuffleOrder,
 * rebuilding that order whenever its size differs from items. setCurrentIndex keeps currentIndex
 * at -1 or a valid index.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of tracks with a current index, a shuffle order and the play modes. Asset tracks
 * live under {@link #folder} in the app's assets.
 */
public class Playlist {

   public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

   public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

   public enum ExpandMode {MANUAL, AUTOMATIC}

   /** MANUAL is a user's skip; AUTOMATIC is the move after a track ends. */
   public enum AdvanceReason {MANUAL, AUTOMATIC}

   /** The last playlist built for each id, so an expander made from an id alone keeps its folder and modes. */
   private static final Map<String, Playlist> cache = Collections.synchronizedMap(new HashMap<String, Playlist>());

   public String id;
   public String name;
   public String folder;
   public String baseUri;
   public String defaultArtist;
   public String defaultAlbum;
   public String defaultYear;
   /** The file this playlist was loaded from, null when built. */
   public String source;
   public long updatedAt;
   public List<AudioItem> items = new ArrayList<>();
   public List<Integer> shuffleOrder = new ArrayList<>();
   public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
   public RepeatMode repeatMode = RepeatMode.OFF;
   public ExpandMode expandMode = ExpandMode.MANUAL;
   public AudioService.State playerState = AudioService.State.Stopped;
   /**
    * -1 when no track is selected; step treats that as just before the first track or just after
    * the last.
    */
   private int currentIndex = -1;

   Playlist() {
   }

   /** Reads the playlist that {@code store} loaded. */
   public Playlist(PlaylistStore store, Context context) {
      // Requires a store whose load reached DONE, as json is set only there.
      JSONObject json = store.json;
      // Keys missing from the file come back null through the fallback; write leaves out null
      // fields, so they round-trip as null.
      this.id = json.optString("id", null);
      this.name = json.optString("name", null);
      this.folder = json.optString("folder", null);
      this.baseUri = json.optString("baseUri", null);
      this.defaultArtist = json.optString("defaultArtist", null);
      this.defaultAlbum = json.optString("defaultAlbum", null);
      this.defaultYear = json.optString("defaultYear", null);
      this.source = store.filename;
      this.updatedAt = json.optLong("updatedAt");
      // valueOf throws IllegalArgumentException for a name that is not a constant, so an unknown
      // mode stops the constructor.
      this.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
      this.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
      this.expandMode = ExpandMode.valueOf(json.optString("expandMode", ExpandMode.MANUAL.name()));
      JSONArray array = json.optJSONArray("items");
      // A missing items array gives an empty playlist.
      for(int i = 0; array != null && i < array.length(); i++) {
         JSONObject o = array.optJSONObject(i);
         AudioItem.Builder builder = new AudioItem.Builder();
         builder.uri = o.optString("uri", null);
         builder.title = o.optString("title", null);
         builder.description = o.optString("description", null);
         // A track without a type is read as ASSET.
         builder.type = AudioItem.Type.valueOf(o.optString("type", AudioItem.Type.ASSET.name()));
         AudioItem item = builder.build();
         item.artist = o.optString("artist", null);
         item.album = o.optString("album", null);
         item.year = o.optString("year", null);
         this.items.add(item);
      }
      array = json.optJSONArray("shuffleOrder");
      for(int i = 0; array != null && i < array.length(); i++) {
         this.shuffleOrder.add(array.optInt(i));
      }
      // An order whose size differs from the track count is rebuilt at once.
      if(this.shuffleMode == ShuffleMode.SHUFFLE && this.shuffleOrder.size() != this.items.size()) {
         this.shuffle();
      }
      // A saved index that no longer fits the tracks becomes -1.
      this.setCurrentIndex(json.optInt("currentIndex", -1));
   }

   /** Whether the playlist is built by the playlist manager in the background (bool resource playlist_expandable). */
   public static boolean isExpandable(Context context) {
      return context.getResources().getBoolean(R.bool.playlist_expandable);
   }

   /** Forgets the playlists remembered by id for {@link PlaylistExpander#PlaylistExpander(String, String)}. */
   public static void resetCache() {
      cache.clear();
   }

   public int size() {
      return this.items.size();
   }

   public boolean isValidIndex(int i) {
      return i >= 0 && i < this.items.size();
   }

   public AudioItem getItem(int i) {
      return this.isValidIndex(i) ? this.items.get(i) : null;
   }

   public String getItemUri(int i) {
      AudioItem item = this.getItem(i);
      return item != null ? item.uri : null;
   }

   public int getCurrentIndex() {
      return this.currentIndex;
   }

   /** An index out of range selects nothing (-1). */
   public void setCurrentIndex(int i) {
      // With 3 tracks, 2 selects the third, while 3 or -2 selects nothing.
      this.currentIndex = this.isValidIndex(i) ? i : -1;
   }

   public boolean isCurrentIndex(int i) {
      // The -1 check makes isCurrentIndex(-1) false even while nothing is selected.
      return i != -1 && i == this.currentIndex;
   }

   public AudioItem getCurrentItem() {
      return this.getItem(this.currentIndex);
   }

   /** Same playlist: same id. */
   public boolean matches(Playlist other) {
      // Two playlists without ids also match.
      return other != null && (this.id == null ? other.id == null : this.id.equals(other.id));
   }

   /** A new random order of all indexes, with the current track first. */
   public void shuffle() {
      List<Integer> order = new ArrayList<>();
      for(int i = 0; i < this.items.size(); i++) {
         order.add(i);
      }
      Collections.shuffle(order);
      if(this.currentIndex != -1) {
         // remove(Object) removes the value, not the position: with current 2 and order [3, 2, 0,
         // 1] it gives [3, 0, 1], then [2, 3, 0, 1].
         order.remove(Integer.valueOf(this.currentIndex));
         order.add(0, this.currentIndex);
      }
      this.shuffleOrder = order;
   }

   /**
    * Moves to the next track and returns it, or returns null (index unchanged) when there is none:
    * past the end with repeat OFF, or an empty playlist. With ONE_TRACK an AUTOMATIC advance stays
    * on the current track.
    */
   public AudioItem next(AdvanceReason reason) {
      // A MANUAL skip leaves the track even with ONE_TRACK, and with nothing selected step picks
      // the first track.
      if(this.repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && this.currentIndex != -1) {
         return this.getCurrentItem();
      }
      return this.step(1);
   }

   /** Moves to the previous track and returns it, or null when there is none (before the start with repeat OFF). */
   public AudioItem previous() {
      return this.step(-1);
   }

   private AudioItem step(int delta) {
      int size = this.items.size();
      if(size == 0) {
         return null;
      }
      boolean shuffled = this.shuffleMode == ShuffleMode.SHUFFLE;
      // A changed track count makes the old order unusable, so it is rebuilt before its positions
      // are read.
      if(shuffled && this.shuffleOrder.size() != size) {
         this.shuffle();
      }
      // With nothing selected, position starts just outside the list: -1 going forward so the
      // first step lands on 0, size going back so it lands on size - 1. When shuffled, the
      // position is where the current index sits in shuffleOrder.
      int position = this.currentIndex == -1 ? (delta > 0 ? -1 : size) : shuffled ? this.shuffleOrder.indexOf(this.currentIndex) : this.currentIndex;
      position += delta;
      if(position < 0 || position >= size) {
         if(this.repeatMode != RepeatMode.ALL_TRACKS) {
            return null;
         }
         // Adding size first keeps the remainder non-negative: with 5 tracks, 5 wraps to 0 and -1
         // to 4.
         position = (position + size) % size;
      }
      // A shuffled position is mapped back to a track index through shuffleOrder.
      this.currentIndex = shuffled ? this.shuffleOrder.get(position) : position;
      return this.getCurrentItem();
   }

   /**
    * Builds a playlist from parallel arrays of track files, titles, descriptions and type names,
    * or by hand through its fields. {@link #path} is the asset folder.
    */
   public static class PlaylistExpander {

      public enum State {PENDING, EXPANDING, CANCELLED, EXPANDED}

      /**
       * volatile so a cancel from another thread is seen by a running expand at its next item.
       */
      public volatile State state = State.PENDING;
      public String path;
      public List<AudioItem> items;
      public long timestamp;
      public ExpandMode expandMode = ExpandMode.MANUAL;
      public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
      public RepeatMode repeatMode = RepeatMode.OFF;
      public String id;
      public String name;
      public String baseUri;
      public String defaultArtist;
      public String defaultAlbum;
      public String defaultYear;

      /** Named after the screen (or app) that shows the playlist. */
      public PlaylistExpander(Context context) {
         // An Activity supplies its title; any other context falls back to the app's label.
         CharSequence title = context instanceof Activity ? ((Activity)context).getTitle() : context.getApplicationInfo().loadLabel(context.getPackageManager());
         this.name = title != null ? title.toString() : null;
      }

      /** Takes folder and modes from the last playlist built with this id. */
      public PlaylistExpander(String id, String name) {
         this.id = id;
         this.name = name;
         // Without an earlier build for this id, path stays null and the modes keep their
         // defaults.
         Playlist known = cache.get(id);
         if(known != null) {
            this.path = known.folder;
            this.expandMode = known.expandMode;
            this.shuffleMode = known.shuffleMode;
            this.repeatMode = known.repeatMode;
         }
      }

      public Playlist build() {
         Playlist playlist = new Playlist();
         playlist.id = this.id;
         playlist.name = this.name;
         playlist.folder = this.path;
         playlist.baseUri = this.baseUri;
         playlist.defaultArtist = this.defaultArtist;
         playlist.defaultAlbum = this.defaultAlbum;
         playlist.defaultYear = this.defaultYear;
         playlist.updatedAt = this.timestamp;
         playlist.expandMode = this.expandMode;
         playlist.shuffleMode = this.shuffleMode;
         playlist.repeatMode = this.repeatMode;
         if(this.items != null) {
            // The playlist gets its own list, though the AudioItem objects are shared with this
            // expander.
            playlist.items.addAll(this.items);
         }
         if(playlist.shuffleMode == ShuffleMode.SHUFFLE) {
            // currentIndex is still -1 here, so the order is fully random.
            playlist.shuffle();
         }
         cache.put(this.id, playlist);
         return playlist;
      }

      /**
       * Fills {@link #items} from the four parallel arrays: non-asset files without a scheme are
       * put under {@link #baseUri}, and every track gets the default artist, album and year.
       * Arrays of unequal length leave items null.
       */
      public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
         this.state = State.EXPANDING;
         // Cleared first so a rejected or cancelled call never leaves items from an earlier call.
         this.items = null;
         // Arrays of different lengths skip the loop; state still becomes EXPANDED, with items
         // null, so toPlaylist returns null.
         if(files != null && titles != null && descriptions != null && types != null && files.length == titles.length
               && files.length == descriptions.length && files.length == types.length) {
            List<AudioItem> list = new ArrayList<>(files.length);
            for(int i = 0; i < files.length; i++) {
               // Returns with items null and state CANCELLED; the timestamp is not updated.
               if(this.isCancelled()) {
                  return this;
               }
               AudioItem.Builder builder = new AudioItem.Builder();
               // valueOf throws IllegalArgumentException for a type name that is not a constant,
               // ending the expansion.
               builder.type = AudioItem.Type.valueOf(types[i]);
               builder.uri = files[i];
               // Plain concatenation, so baseUri must end with its separator: "x.mp3" becomes
               // baseUri + "x.mp3", while a file containing "://" is taken as absolute and kept.
               // Asset files are never prefixed.
               if(builder.type != AudioItem.Type.ASSET && this.baseUri != null && !files[i].contains("://")) {
                  builder.uri = this.baseUri + files[i];
               }
               builder.title = titles[i];
               builder.description = descriptions[i];
               AudioItem item = builder.build();
               item.artist = this.defaultArtist;
               item.album = this.defaultAlbum;
               item.year = this.defaultYear;
               list.add(item);
            }
            this.items = list;
         }
         // A cancel that arrives after the loop leaves state CANCELLED, so toPlaylist still
         // returns null although items were set.
         if(!this.isCancelled()) {
            this.timestamp = System.currentTimeMillis();
            this.state = State.EXPANDED;
         }
         return this;
      }

      /** The expanded playlist, or null when the expansion was cancelled or had no items. */
      public Playlist toPlaylist() {
         // build also stores the playlist in the id cache.
         return this.state == State.EXPANDED && this.items != null ? this.build() : null;
      }

      public void cancel() {
         this.state = State.CANCELLED;
      }

      public boolean isCancelled() {
         return this.state == State.CANCELLED;
      }
   }

   /** Reads and writes a playlist as JSON, with the time it was saved. */
   public static class PlaylistStore {

      public enum StoreState {READING, WRITING, DONE, FAILED, CANCELLED}

      /**
       * Only load sets it; a store used just for write keeps null.
       */
      public volatile StoreState state;
      /** When the playlist was saved, in milliseconds. */
      public long timestamp;
      JSONObject json;
      String filename;
      private Playlist playlist;

      public PlaylistStore() {
      }

      public PlaylistStore(Playlist playlist) {
         this.playlist = playlist;
      }

      /** Reads the app's file {@code filename}; a file that is no JSON leaves the store FAILED. */
      public void load(Context context, String filename) throws IOException {
         this.state = StoreState.READING;
         this.filename = filename;
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         // A missing file makes openFileInput throw FileNotFoundException out of load.
         try(InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            // The cancel check follows each read, so reading stops at the next buffer after a
            // cancel.
            for(int n; (n = in.read(buffer)) != -1 && !this.isCancelled(); ) {
               bytes.write(buffer, 0, n);
            }
         }
         // A cancelled load keeps json and timestamp from before, with state CANCELLED.
         if(this.isCancelled()) {
            return;
         }
         try {
            // Decoded only after all bytes are read, so a multibyte character split between
            // buffers decodes whole.
            this.json = new JSONObject(bytes.toString("UTF-8"));
            // A file without savedAt gives a timestamp of 0.
            this.timestamp = this.json.optLong("savedAt");
            this.state = StoreState.DONE;
         } catch (JSONException e) {
            this.state = StoreState.FAILED;
         }
      }

      public void write(DataOutputStream out) throws IOException {
         // Needs the store made with a playlist; the no-argument constructor leaves it null.
         Playlist p = this.playlist;
         // Taken before building the JSON, so savedAt in the file equals timestamp.
         this.timestamp = System.currentTimeMillis();
         try {
            JSONArray items = new JSONArray();
            for(AudioItem item : p.items) {
               // Android's JSONObject.put drops a key whose value is null, so null fields are
               // absent from the file rather than written as null.
               items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                     .put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.location.name()));
            }
            JSONObject json = new JSONObject().put("id", p.id).put("name", p.name).put("folder", p.folder).put("baseUri", p.baseUri)
                  .put("defaultArtist", p.defaultArtist).put("defaultAlbum", p.defaultAlbum).put("defaultYear", p.defaultYear)
                  .put("updatedAt", p.updatedAt).put("savedAt", this.timestamp).put("currentIndex", p.getCurrentIndex())
                  .put("shuffleOrder", new JSONArray(p.shuffleOrder)).put("shuffleMode", p.shuffleMode.name())
                  .put("repeatMode", p.repeatMode.name()).put("expandMode", p.expandMode.name()).put("items", items);
            // The JSON text is written with no length prefix, so load reads the file to its end.
            out.write(json.toString().getBytes("UTF-8"));
         } catch (JSONException e) {
            // Wrapped so callers deal with one exception type.
            throw new IOException(e);
         }
      }

      public boolean isCancelled() {
         return this.state == StoreState.CANCELLED;
      }
   }
}
