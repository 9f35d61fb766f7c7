/*
 * Describes one playlist track: its uri, its texts and where it lives, and carries it between
 * components as a Parcelable. Builder fills the uri, title, description and type; artist, album
 * and year come only through the parcel or direct field writes. equals compares every field
 * exactly, while isSameItem compares only the type and a normalized uri, which is how the player
 * decides whether a track is already loaded.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

   /** Where a track lives; the names are those of R.array.Audio429183_track_types and the playlist file. */
   public enum Type {
      /** A file in the playlist's asset folder. */
      ASSET,
      /** A file at a remote uri. */
      REMOTE,
      /** A stream that never ends. */
      LIVE_STREAM;

      public boolean isLiveStream() {
         return this == LIVE_STREAM;
      }
   }

   public static class Builder {
      public String uri;
      public String title;
      public String description;
      /**
       * This default of ASSET matches AudioItem's own default location.
       */
      public Type type = Type.ASSET;

      public AudioItem build() {
         AudioItem item = new AudioItem();
         item.uri = this.uri;
         item.title = this.title;
         item.description = this.description;
         // The builder's type goes into location; artist, album and year stay null.
         item.location = this.type;
         return item;
      }
   }

   public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
      @Override
      public AudioItem createFromParcel(Parcel in) {
         AudioItem item = new AudioItem();
         // Fields are read in the order writeToParcel writes them, so a change to one side must be
         // made on the other too.
         item.uri = in.readString();
         item.title = in.readString();
         item.description = in.readString();
         item.artist = in.readString();
         item.album = in.readString();
         item.year = in.readString();
         // The type travels as its enum name and is restored with valueOf.
         item.location = Type.valueOf(in.readString());
         return item;
      }

      @Override
      public AudioItem[] newArray(int size) {
         return new AudioItem[size];
      }
   };

   public String uri;
   public String title;
   public String description;
   public String artist;
   public String album;
   public String year;
   public Type location = Type.ASSET;

   /** An item with no uri and no text. */
   public static AudioItem empty() {
      return new AudioItem();
   }

   /** Both null, or the same kind of track at the same uri (compared normalized, ignoring case). */
   public static boolean isSameItem(AudioItem a, AudioItem b) {
      if(a == null || b == null) {
         // Two nulls count as the same; a null and an item do not.
         return a == b;
      }
      return a.location == b.location && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
   }

   /** The uri trimmed, percent-decoded and without trailing slashes; "" for null. */
   public static String normalizeUri(String uri) {
      if(uri == null) {
         return "";
      }
      // Trimming runs before decoding, so an encoded space at either end (%20) survives as a
      // space.
      String s = Uri.decode(uri.trim());
      // Every trailing slash is removed, so "a//" becomes "a" and "/" becomes "".
      while(s.endsWith("/")) {
         s = s.substring(0, s.length() - 1);
      }
      return s;
   }

   public boolean isAsset() {
      return this.location == Type.ASSET;
   }

   /** A remote file at an http(s) uri, which can be saved to the cache. */
   public boolean isDownloadable() {
      return this.location == Type.REMOTE && this.uri != null && (this.uri.startsWith("http://") || this.uri.startsWith("https://"));
   }

   /** Only tracks outside the app have a uri worth sharing. */
   public boolean shouldShareUri() {
      return this.location != Type.ASSET;
   }

   @Override
   public boolean equals(Object o) {
      if(!(o instanceof AudioItem)) {
         return false;
      }
      AudioItem other = (AudioItem)o;
      return this.location == other.location && Objects.equals(this.uri, other.uri) && Objects.equals(this.title, other.title)
            && Objects.equals(this.description, other.description) && Objects.equals(this.artist, other.artist)
            && Objects.equals(this.album, other.album) && Objects.equals(this.year, other.year);
   }

   @Override
   public int hashCode() {
      // Hashes the same fields that equals compares, so equal items give equal hashes.
      return Objects.hash(this.uri, this.title, this.description, this.artist, this.album, this.year, this.location);
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      out.writeString(this.uri);
      out.writeString(this.title);
      out.writeString(this.description);
      out.writeString(this.artist);
      out.writeString(this.album);
      out.writeString(this.year);
      out.writeString(this.location.name());
   }
}
