/*
 * The first id is 1; the counter is static, so it restarts with each process, and synchronized
 * stops two callers getting the same id.
 */
package com.raldedor.lantunan.adzan.bossarpon;

/** Hands out ids, each larger than the last, so notifications and PendingIntents stay distinct. */
public final class NotificationIds {
   private static int last = 0;

   private NotificationIds() {
   }

   public static synchronized int next() {
      return ++last;
   }
}
