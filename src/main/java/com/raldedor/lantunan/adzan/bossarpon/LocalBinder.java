/*
 * A client reads serviceRef.get(), which returns null once the service object has been collected,
 * so every use must check for null.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so a client that outlives the
 * service does not keep it alive.
 */
public class LocalBinder<T> extends Binder {
   public final WeakReference<T> serviceRef;

   public LocalBinder(T service) {
      this.serviceRef = new WeakReference<>(service);
   }
}
