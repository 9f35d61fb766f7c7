/*
 * Turns a millisecond position or duration into a clock string for the player.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import java.util.Locale;

public final class TimeFormatter {
   private TimeFormatter() {
   }

   /** "m:ss" below an hour ("0:00", "3:07"), "h:mm:ss" from an hour on. */
   public static String format(int millis) {
      // Whole seconds by truncation. 3,723,000 ms is 3723 s, which is one hour, so the result is
      // "1:02:03"; 999 ms shows as "0:00".
      int seconds = millis / 1000;
      int hours = seconds / 3600;
      if(hours > 0) {
         return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
      }
      return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
   }
}
