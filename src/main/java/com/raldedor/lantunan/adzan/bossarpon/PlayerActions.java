/*
 * Tracks the platform player's state in status: each overridden call updates it, and the wrapped
 * listeners update it when prepare, completion or error callbacks arrive. Action lists, per call,
 * the states where it is legal, and isAllowed checks status against that set; for example START
 * during PREPARING is refused until onPrepared moves status to PREPARED. Only the overridden calls
 * move the status.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import static com.raldedor.lantunan.adzan.bossarpon.PlayerActions.Status.*;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;

/**
 * A MediaPlayer that follows its own state diagram, so a caller asks isAllowed before a call
 * instead of meeting an IllegalStateException or an error callback.
 */
public class PlayerActions extends MediaPlayer {

   public enum Status {IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, ERROR, END}

   /** The MediaPlayer calls, each with the states in which the platform accepts it. */
   public enum Action {
      SET_DATA_SOURCE(IDLE),
      PREPARE(INITIALIZED, STOPPED),
      START(PREPARED, STARTED, PAUSED, COMPLETED),
      PAUSE(STARTED, PAUSED, COMPLETED),
      SEEK_TO(PREPARED, STARTED, PAUSED, COMPLETED),
      RESET(IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, ERROR),
      GET_CURRENT_POSITION(IDLE, INITIALIZED, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED),
      GET_DURATION(PREPARED, STARTED, PAUSED, STOPPED, COMPLETED);

      /**
       * Filled once per constant from its constructor arguments; EnumSet makes the membership test
       * a cheap bit check.
       */
      final EnumSet<Status> states = EnumSet.noneOf(Status.class);

      Action(Status... states) {
         this.states.addAll(Arrays.asList(states));
      }
   }

   /**
    * volatile because callbacks and callers may run on different threads and must see each other's
    * updates.
    */
   private volatile Status status = IDLE;

   public boolean isAllowed(Action action) {
      return action.states.contains(this.status);
   }

   @Override
   public void setDataSource(String path) throws IOException {
      super.setDataSource(path);
      // Set after the call, so a setDataSource that throws leaves the status unchanged.
      this.status = INITIALIZED;
   }

   @Override
   public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
      super.setDataSource(fd, offset, length);
      this.status = INITIALIZED;
   }

   // The state changes before the call, so a callback that the call runs at once sees it.
   @Override
   public void prepareAsync() {
      this.status = PREPARING;
      super.prepareAsync();
   }

   @Override
   public void start() {
      this.status = STARTED;
      super.start();
   }

   @Override
   public void pause() {
      // pause and stop change the status only after the platform call returns, so a throwing call
      // leaves it as it was.
      super.pause();
      this.status = PAUSED;
   }

   @Override
   public void stop() {
      super.stop();
      this.status = STOPPED;
   }

   @Override
   public void reset() {
      // Whatever the state, reset returns to IDLE, which also makes a late prepared callback be
      // dropped.
      super.reset();
      this.status = IDLE;
   }

   @Override
   public void release() {
      super.release();
      this.status = END;
   }

   /** A prepared callback that arrives after a reset is dropped. */
   @Override
   public void setOnPreparedListener(final OnPreparedListener listener) {
      super.setOnPreparedListener(new OnPreparedListener() {
         @Override
         public void onPrepared(MediaPlayer mp) {
            // After a reset during preparation the status is IDLE, so the listener is skipped and
            // the status stays IDLE.
            if(PlayerActions.this.status == PREPARING) {
               PlayerActions.this.status = PREPARED;
               listener.onPrepared(mp);
            }
         }
      });
   }

   /** The completion that follows an unhandled error is dropped. */
   @Override
   public void setOnCompletionListener(final OnCompletionListener listener) {
      super.setOnCompletionListener(new OnCompletionListener() {
         @Override
         public void onCompletion(MediaPlayer mp) {
            if(PlayerActions.this.status == STARTED) {
               PlayerActions.this.status = COMPLETED;
               listener.onCompletion(mp);
            }
         }
      });
   }

   @Override
   public void setOnErrorListener(final OnErrorListener listener) {
      super.setOnErrorListener(new OnErrorListener() {
         @Override
         public boolean onError(MediaPlayer mp, int what, int extra) {
            // ERROR is set before the listener runs; when it returns false the platform then calls
            // onCompletion, which the wrapper drops because the status is no longer STARTED.
            PlayerActions.this.status = ERROR;
            return listener.onError(mp, what, extra);
         }
      });
   }
}
