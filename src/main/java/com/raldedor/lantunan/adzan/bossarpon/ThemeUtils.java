/*
 * Resolves single theme attributes through obtainStyledAttributes, and each call recycles its
 * TypedArray before returning.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Reads values of the context's theme. */
public final class ThemeUtils {
   private ThemeUtils() {
   }

   /** The colour the theme gives attr (the default colour of a colour-state list), 0 when absent. */
   public static int resolveColor(Context context, int attr) {
      // The 0 fallback is fully transparent black, so a caller cannot tell a missing attribute
      // from a transparent colour.
      return resolveColor(context, attr, 0);
   }

   /** The resource the theme's attr names (a style, a colour ...), 0 when absent. */
   public static int resolveResourceId(Context context, int attr) {
      TypedArray a = context.obtainStyledAttributes(new int[]{attr});
      int resId = a.getResourceId(0, 0);
      // TypedArray objects are pooled; recycle hands this one back, so it must not be read
      // afterward.
      a.recycle();
      return resId;
   }

   /** The context seen through themeRes laid over its own theme (as a view's android:theme does). */
   public static Context createThemedContext(Context context, int themeRes) {
      return new ContextThemeWrapper(context, themeRes);
   }

   public static int getPrimaryTextColor(Context context) {
      return resolveColor(context, android.R.attr.textColorPrimary, 0);
   }

   public static int getSecondaryTextColor(Context context, int fallback) {
      // fallback is returned when the theme defines no secondary text colour.
      return resolveColor(context, android.R.attr.textColorSecondary, fallback);
   }

   /**
    * Shared by the public colour getters; each call reads one attribute from the context's current
    * theme.
    */
   private static int resolveColor(Context context, int attr, int fallback) {
      TypedArray a = context.obtainStyledAttributes(new int[]{attr});
      int color = a.getColor(0, fallback);
      a.recycle();
      return color;
   }
}
