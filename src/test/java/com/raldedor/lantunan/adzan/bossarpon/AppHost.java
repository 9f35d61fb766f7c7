/*
 * Test host, built once per test. The constructor resets global state and installs the AsyncTask
 * executor and media durations, launch starts the activity, and settle drives everything to rest.
 * Each settle round runs the main looper, Robolectric's queue of started services, every
 * IntentService's worker looper and the paused background executor, in that order, until a round
 * does nothing. deliver and live keep one instance per service component and share it with
 * Robolectric's real bound-service records, which boundRecord reads; field and setStatic reach the
 * private members this needs.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Does Android's part for the app under Robolectric: launches the launcher activity, lets binds reach
 * the real service (Robolectric's real bound services), delivers every started service's intent to
 * its one live instance, runs IntentService queues and AsyncTasks, and tells the MediaPlayer shadow
 * each source's duration.
 */
public class AppHost {
   /**
    * Every media source reports this duration, so a track plays 5000 ms, shown as "0:05".
    */
   public static final int TRACK_MILLIS = 5000;
   public final Application app = RuntimeEnvironment.getApplication();
   /**
    * AsyncTasks queue here and run only when settle calls runAll, so a test chooses when
    * background work happens.
    */
   public final PausedExecutorService background = new PausedExecutorService();
   /**
    * Started services by component; an entry leaves only when its service stops itself while
    * unbound.
    */
   private final Map<ComponentName, Service> started = new HashMap<>();
   /**
    * Increases with every delivery, giving each onStartCommand a distinct start id.
    */
   private int startId;

   public AppHost() {
      // Set before anything binds, so that bindService creates and connects the real service
      // class.
      System.setProperty("robolectric.bindRealServices", "true");
      // Each run is a new process: the support library's broadcast manager starts empty.
      setStatic(LocalBroadcastManager.class, "mInstance", null);
      ShadowPausedAsyncTask.overrideExecutor(this.background);
      // MediaInfo takes the duration and a 0 ms preparation delay.
      ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
   }

   /** Launches the manifest's launcher activity as Android does, then lets the app settle. */
   public ActivityController<Audio429183> launch() {
      // setup drives the activity from create through resume until it is visible.
      ActivityController<Audio429183> controller = Robolectric.buildActivity(Audio429183.class).setup();
      this.settle();
      return controller;
   }

   /** Runs main-looper work, started services, IntentService queues and AsyncTasks until all is quiet. */
   public void settle() {
      // At most 200 rounds, so work that keeps rescheduling itself ends the loop there instead of
      // hanging the test.
      for(int round = 0; round < 200; round++) {
         boolean busy = false;
         // Main-thread work runs first, since it is what starts services and posts tasks.
         shadowOf(Looper.getMainLooper()).idle();
         Intent intent;
         // A worker set off here may start services from another thread; they deliver those themselves.
         synchronized(this) {
            // getNextStartedService consumes the queue, so each start is delivered once.
            while((intent = shadowOf(this.app).getNextStartedService()) != null) {
               this.deliver(intent);
               busy = true;
            }
         }
         // Iterates over a copy because a stopped service is removed from started inside the loop.
         for(Map.Entry<ComponentName, Service> entry : new HashMap<>(this.started).entrySet()) {
            Service service = entry.getValue();
            if(service instanceof IntentService) {
               // IntentService keeps its worker looper private; the service counts as busy if work
               // was queued there.
               Looper looper = (Looper)field(IntentService.class, "mServiceLooper", service);
               busy |= !shadowOf(looper).isIdle();
               shadowOf(looper).idle();
            }
            // A service that stopped itself and is not bound is destroyed, as Android does.
            if(shadowOf(service).isStoppedBySelf() && this.boundRecord(entry.getKey()) == null) {
               this.started.remove(entry.getKey());
               service.onDestroy();
               busy = true;
            }
         }
         // runAll returns how many tasks ran, and any task run means another round.
         busy |= this.background.runAll() > 0;
         shadowOf(Looper.getMainLooper()).idle();
         // Quiet means a round did nothing, the main looper is idle and no start is queued.
         if(!busy && shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(this.app).peekNextStartedService() == null) {
            return;
         }
      }
   }

   /** The live instance of a service class: bound or started, else null. */
   @SuppressWarnings("unchecked")
   public <T extends Service> T service(Class<T> cls) {
      return (T)this.live(new ComponentName(this.app, cls));
   }

   private void deliver(Intent intent) {
      ComponentName component = intent.getComponent();
      if(component == null) {
         // An implicit intent is resolved to the service the package manager finds for it.
         ResolveInfo info = this.app.getPackageManager().resolveService(intent, 0);
         component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
      }
      Object record = this.boundRecord(component);
      if(record != null) {
         // Binders are keyed by the intent's filter comparison, so an intent equal to a bind's
         // intent is taken as that bind.
         if(((Map<?, ?>)field(null, "binders", record)).containsKey(new Intent.FilterComparison(intent))) {
            return; // Robolectric lists a bind among the started services; a bind starts nothing
         }
      }
      Service service = this.live(component);
      if(service == null) {
         try {
            // With no live instance, the service is built from the intent and created, as a first
            // start would do.
            service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create().get();
         } catch(ClassNotFoundException e) {
            throw new IllegalStateException(e);
         }
      }
      this.started.put(component, service);
      // A worker's stopSelf(startId) for earlier work (it sets stopSelfId) does not end a service
      // that is given more, as on Android; only a stopSelf() made in onStartCommand counts here.
      ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
      ReflectionHelpers.setField(shadowOf(service), "stopSelfId", 0);
      service.onStartCommand(intent, 0, ++this.startId);
      // stopSelf() during onStartCommand ends the service at once: its queued work is dropped.
      if(shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() == 0 && record == null) {
         this.started.remove(component);
         service.onDestroy();
      }
   }

   private Service live(ComponentName component) {
      Service service = this.started.get(component);
      Object record = this.boundRecord(component);
      // A started instance wins; otherwise the result is the bound record's service, or null when
      // neither exists.
      return service != null || record == null ? service : (Service)field(null, "service", record);
   }

   private Object boundRecord(ComponentName component) {
      // Robolectric keeps real bound services in records keyed by component; null means no bind is
      // alive.
      ShadowInstrumentation instrumentation = shadowOf(androidx.test.platform.app.InstrumentationRegistry.getInstrumentation());
      return ((Map<?, ?>)field(null, "records", field(ShadowInstrumentation.class, "realBoundServices", instrumentation))).get(component);
   }

   private static void setStatic(Class<?> owner, String name, Object value) {
      try {
         Field field = owner.getDeclaredField(name);
         field.setAccessible(true);
         field.set(null, value);
      } catch(ReflectiveOperationException e) {
         throw new IllegalStateException(e);
      }
   }

   private static Object field(Class<?> owner, String name, Object target) {
      try {
         // With owner null the field is looked up on the target's own class, which must declare
         // it.
         Field field = (owner != null ? owner : target.getClass()).getDeclaredField(name);
         field.setAccessible(true);
         return field.get(target);
      } catch(ReflectiveOperationException e) {
         throw new IllegalStateException(e);
      }
   }

   /**
    * Android's own managed dialogs: Robolectric's ShadowActivity keeps showDialog's dialogs in a map of
    * its own, so removeDialog leaves them showing and a recreation neither saves nor restores them.
    * Set for every test in robolectric.properties.
    */
   @Implements(Activity.class)
   public static class ManagedDialogs extends ShadowActivity {
      @Implementation
      @Override
      protected boolean showDialog(int id, Bundle args) {
         // @Direct runs Activity's own method and bypasses this shadow, so the dialog lives in the
         // activity's managed-dialog state.
         return reflector(Real.class, this.realActivity).showDialog(id, args);
      }

      @Implementation
      @Override
      protected void dismissDialog(int id) {
         reflector(Real.class, this.realActivity).dismissDialog(id);
      }

      @Implementation
      @Override
      protected void removeDialog(int id) {
         reflector(Real.class, this.realActivity).removeDialog(id);
      }

      @ForType(Activity.class)
      interface Real {
         @Direct
         boolean showDialog(int id, Bundle args);

         @Direct
         void dismissDialog(int id);

         @Direct
         void removeDialog(int id);
      }
   }
}
