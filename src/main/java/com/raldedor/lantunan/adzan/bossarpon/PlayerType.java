/*
 * Has only two values, so code choosing how to play needs no third case.
 */
package com.raldedor.lantunan.adzan.bossarpon;

/** How a track is played: streamed from its uri, or from a downloaded copy. */
public enum PlayerType {
   STREAM,
   DOWNLOAD
}
