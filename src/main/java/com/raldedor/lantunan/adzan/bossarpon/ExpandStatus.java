/*
 * Each phase has an in-progress value followed by a success, error or cancelled outcome; a
 * successful load splits into FRESH and STALE by file age.
 */
package com.raldedor.lantunan.adzan.bossarpon;

/** Where the playlist manager stands with loading, expanding and saving the playlist. */
public enum ExpandStatus {
   UNKNOWN,
   LOADING,
   /** Loaded a file younger than the max age. */
   FRESH,
   /** The file is older than the max age (or dated in the future). */
   STALE,
   NOT_FOUND,
   ERROR_LOADING,
   CANCELLED_LOADING,
   EXPANDING,
   EXPANDED,
   ERROR_EXPANDING,
   CANCELLED_EXPANDING,
   SAVING,
   SAVED,
   ERROR_SAVING
}
