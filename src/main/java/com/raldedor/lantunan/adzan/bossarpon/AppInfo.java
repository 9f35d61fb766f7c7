/*
 * Static helpers that fetch the app's display title, either from a given string resource or from
 * the application info's label.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import android.content.Context;

public final class AppInfo {
   private AppInfo() {
   }

   /** The string resource of the application's label, 0 when the label is not a resource. */
   public static int getTitleResId(Context context) {
      return context.getApplicationInfo().labelRes;
   }

   /** The text of titleRes, or the application's label when titleRes is no resource (0 or -1). */
   public static String getTitle(Context context, int titleRes) {
      if(titleRes > 0) {
         return context.getString(titleRes);
      }
      return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
   }
}
