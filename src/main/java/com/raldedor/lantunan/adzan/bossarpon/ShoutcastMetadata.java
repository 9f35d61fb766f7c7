/*
 * Holds one parsed Shoutcast status line. parse splits the text into six counts and a title, and
 * empty supplies a shared all-zero value for when no status is known.
 */
package com.raldedor.lantunan.adzan.bossarpon;

/**
 * A Shoutcast server's status: the line of its 7.html page,
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
final class ShoutcastMetadata {
   /**
    * Zero counts and an empty title. Being a single instance, it can be matched by reference.
    */
   private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");
   final int currentListeners;
   /** 1 while a source feeds the stream, 0 when it is offline. */
   final int streamStatus;
   final int peakListeners;
   final int maxListeners;
   final int uniqueListeners;
   /** In kbps. */
   final int bitrate;
   private final String songTitle;

   ShoutcastMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
      this.currentListeners = currentListeners;
      this.streamStatus = streamStatus;
      this.peakListeners = peakListeners;
      this.maxListeners = maxListeners;
      this.uniqueListeners = uniqueListeners;
      this.bitrate = bitrate;
      this.songTitle = songTitle;
   }

   /** The one instance that stands for "no status known"; callers compare against it. */
   static ShoutcastMetadata empty() {
      return EMPTY;
   }

   /**
    * Parses a status line (the song title may hold commas of its own); null when the line has
    * fewer than seven fields or a count that is not a number.
    */
   static ShoutcastMetadata parse(String line) {
      // The limit of 7 keeps every later comma in the title: "3,1,10,100,5,128,Artist, Song" gives
      // the title "Artist, Song". A positive limit also keeps an empty trailing title as a seventh
      // field.
      String[] fields = line.split(",", 7);
      // A six-field line, such as one with its title missing, is rejected.
      if(fields.length < 7) {
         return null;
      }

      int[] numbers = new int[6];
      try {
         for(int i = 0; i < 6; ++i) {
            // Spaces around the counts are trimmed, so "3, 1, ..." still parses; a value beyond
            // int range also fails here.
            numbers[i] = Integer.parseInt(fields[i].trim());
         }
      } catch (NumberFormatException e) {
         return null;
      }

      return new ShoutcastMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
   }

   String getSongTitle() {
      return this.songTitle;
   }
}
