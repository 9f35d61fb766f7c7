/*
 * Gates downloads on the network connection; both checks return true unconditionally, so neither
 * ever blocks a download or an automatic start.
 */
package com.raldedor.lantunan.adzan.bossarpon;

/** Whether downloads may run now. No connection policy is configured in this app, so all are allowed. */
final class ConnectionPolicy {

   private ConnectionPolicy() {
   }

   static boolean isAllowed() {
      return true;
   }

   /** Whether queued items may start downloading without being asked again. */
   static boolean canAutoDownload() {
      return true;
   }
}
