/*
 * Gives the app's screens a shared start-up. onCreate sets the subclass's layout, then makes
 * R.id.toolbar the support action bar if the subclass enables a toolbar and the layout has one,
 * adding Up when isParentReachable says so. onPostCreate runs after onCreate. It reads the
 * toolbar's plain colour and the themed title colour and hands both to onToolbarSwatchReady, then
 * posts onDelayedAdLoad to the decor view so it runs on a later main-thread message. ParentChecker
 * lets a subclass answer isParentReachable by probing the package manager once per key.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: sets the subclass's content, makes its toolbar the action bar, shows Up
 * when a parent screen is reachable, hands the toolbar colours to {@link #onToolbarSwatchReady} and
 * calls {@link #onDelayedAdLoad} once the screen is up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

   /** Answers, once per key, whether a class of the activity's parent list is an activity of this app. */
   public static class ParentChecker {
      /**
       * Holds one answer per caller-chosen key, false ones included, so the package manager is
       * asked at most once per key.
       */
      private final Map<String, Boolean> answers = new HashMap<>();

      public boolean isReachable(Activity activity, String key) {
         // A null lookup means the key has not been answered yet; a stored false is returned as it
         // is.
         Boolean reachable = this.answers.get(key);
         if(reachable == null) {
            reachable = false;
            PackageManager pm = activity.getPackageManager();
            // The cast requires activity to be an AndromoActivity, since any other Activity throws
            // ClassCastException. An empty name array leaves the answer false.
            for(String name : ((AndromoActivity)activity).getParentClassNamesArray()) {
               try {
                  // getActivityInfo throws NameNotFoundException when this app's package has no
                  // activity of that class name, which leaves reachable false for that name; the
                  // first name that resolves ends the search.
                  pm.getActivityInfo(new ComponentName(activity, name), 0);
                  reachable = true;
                  break;
               } catch(PackageManager.NameNotFoundException ex) {
                  // not an activity of this app
               }
            }
            this.answers.put(key, reachable);
         }
         return reachable;
      }
   }

   protected abstract void setContentView();

   protected abstract boolean isToolbarEnabled();

   protected abstract boolean isParentReachable();

   public abstract String[] getParentClassNamesArray();

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The content must be set before findViewById below can find the toolbar.
      this.setContentView();
      Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
      // With no toolbar in the layout, setSupportActionBar is not called and the screen keeps
      // whatever action bar its theme gives.
      if(this.isToolbarEnabled() && toolbar != null) {
         this.setSupportActionBar(toolbar);
         if(this.isParentReachable()) {
            // The action bar is non-null here because setSupportActionBar was just given a
            // toolbar.
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
         }
      }
   }

   @Override
   protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
      // A toolbar whose background is an image, a gradient or missing gives no single colour, so
      // swatch falls to -1.
      Drawable background = toolbar != null ? toolbar.getBackground() : null;
      int swatch = background instanceof ColorDrawable ? ((ColorDrawable)background).getColor() : -1;
      this.onToolbarSwatchReady(swatch, this.getToolbarTitleColor());
      // Posting defers onDelayedAdLoad to a later main-thread message instead of running it inside
      // onPostCreate.
      this.getWindow().getDecorView().post(this::onDelayedAdLoad);
   }

   /** The primary text colour of the toolbar_theme attr's theme, -1 when the app theme names none. */
   private int getToolbarTitleColor() {
      // The title colour is read through a context wrapped in the toolbar's own theme, which can
      // differ from the screen's theme.
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      return themeId != 0 ? ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId)) : -1;
   }

   protected void setToolbarTitle(int titleRes) {
      this.setTitle(titleRes);
   }

   /**
    * Ends a subclass's onCreateOptionsMenu(Menu) once it has inflated its menu with inflater; this
    * base adds no items of its own, whatever the flag.
    */
   protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
      // The inflater is not used here; whatever the subclass inflated into menu is what shows.
      return super.onCreateOptionsMenu(menu);
   }

   /** The toolbar's colour (-1 when it has no plain colour) and the colour of its title. */
   protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
   }

   /** Called once the screen is up; subclasses load their ads here. */
   public void onDelayedAdLoad() {
   }
}
