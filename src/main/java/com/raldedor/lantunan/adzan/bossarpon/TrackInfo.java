/*
 * Carries what a metadata task read to its TrackInfoCallback; the fields are final and set once.
 */
package com.raldedor.lantunan.adzan.bossarpon;

/** Album, artist and year of a track as its file's metadata gives them; any may be null. */
final class TrackInfo {
   final String album;
   final String artist;
   final String year;

   TrackInfo(String album, String artist, String year) {
      this.album = album;
      this.artist = artist;
      this.year = year;
   }
}
