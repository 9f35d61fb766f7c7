/*
 * A null layout is skipped; any other layout is hidden and never filled.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it shows no ad. The screen's ad
 * slot is hidden so that it takes no room.
 */
public final class AdHelper {
   private AdHelper() {
   }

   /** The ad service would resume its ads here; there are none. */
   public static void resume() {
   }

   public static void loadContentAd(Activity activity, LinearLayout adLayout) {
      if(adLayout != null) {
         adLayout.setVisibility(View.GONE);
      }
   }
}
