/*
 * Repeats an action on the main looper at a fixed delay: the wrapped runnable reposts itself only
 * while running is true, so clearing running ends the loop.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every {@code interval} ms while {@code running}: the owner posts {@code runnable}
 * on {@code handler} and sets running to start, removes it and clears running to stop.
 */
public class Blinker {
   boolean running;
   final Handler handler = new Handler(Looper.getMainLooper());
   final Runnable runnable;
   long interval = 500L;

   public Blinker(final Runnable action) {
      this.runnable = new Runnable() {
         @Override
         public void run() {
            // Checked before acting, so a tick still queued after a stop does nothing.
            if(Blinker.this.running) {
               action.run();
               Blinker.this.handler.postDelayed(this, Blinker.this.interval);
            }
         }
      };
   }
}
