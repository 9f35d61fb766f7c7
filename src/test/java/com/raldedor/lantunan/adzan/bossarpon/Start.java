/*
 * Launches the app's main screen under Robolectric, prints the toolbar title, the visible texts of
 * each bound playlist row and the current track with its times, then draws the whole window into a
 * bitmap and saves it as a PNG. The native graphics mode makes the drawing produce real pixels.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches the app's screen under Robolectric, prints what it shows and writes a picture
 * of it to target/screen.png. Run it with `mvn -q test-compile exec:exec@start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
   @Test
   public void start() throws Exception {
      // launch() returns the activity controller, and get() hands back the running activity.
      Audio429183 activity = new AppHost().launch().get();
      System.out.println("Toolbar: " + ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle());
      RecyclerView list = activity.findViewById(R.id.recycler);
      // getChildCount counts only the rows the list has laid out and attached, not every adapter
      // item.
      for(int i = 0; i < list.getChildCount(); i++) {
         System.out.println("Row " + (i + 1) + ": " + texts(list.getChildAt(i)));
      }
      System.out.println("Track: " + text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
      View screen = activity.getWindow().getDecorView();
      // The bitmap takes the decor view's current laid-out size. createBitmap throws if either
      // side is zero.
      Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
      screen.draw(new Canvas(bitmap));
      // The path is relative to the working directory, so the target folder must already exist or
      // the stream throws FileNotFoundException.
      try(FileOutputStream out = new FileOutputStream("target/screen.png")) {
         // PNG is lossless, so the quality argument of 100 has no effect.
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Picture: target/screen.png");
   }

   private static String text(Audio429183 activity, int id) {
      return ((TextView)activity.findViewById(id)).getText().toString();
   }

   /** The visible texts of a row, joined with " | ". */
   static String texts(View view) {
      // A hidden TextView gives "", which the caller skips. A ViewGroup's own visibility is never
      // checked, so visible children inside a gone layout are still listed.
      if(view instanceof TextView) {
         return view.getVisibility() == View.VISIBLE ? ((TextView)view).getText().toString() : "";
      }
      StringBuilder joined = new StringBuilder();
      // The instanceof test in the condition lets a view that is neither a TextView nor a
      // ViewGroup give "". Example: a row holding "A", a hidden "B" and "C" gives "A | C".
      for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
         String text = texts(((ViewGroup)view).getChildAt(i));
         if(!text.isEmpty()) {
            joined.append(joined.length() > 0 ? " | " : "").append(text);
         }
      }
      return joined.toString();
   }
}
