/*
 * Reads the saved player type from the app's private preferences file named NAME.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import android.content.Context;

public final class PodcastPreferences {
   static final String NAME = "com.raldedor.lantunan.adzan.bossarpon.PodcastPreferences";
   static final String PLAYER_TYPE = "PlayerType";

   private PodcastPreferences() {
   }

   /** The player type saved under PLAYER_TYPE (a PlayerType name), STREAM when none is saved. */
   public static PlayerType getPlayerType(Context context) {
      String name = context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(PLAYER_TYPE, PlayerType.STREAM.name());
      // valueOf throws IllegalArgumentException when the saved string names no PlayerType
      // constant.
      return PlayerType.valueOf(name);
   }
}
