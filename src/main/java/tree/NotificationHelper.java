/*
 * Builds, shows and cancels three notifications: a persistent status notification that lists the
 * active features, an app-icon notification, and one-off normal messages.
 * updatePersistentNotification and updateIconNotification both go through buildStatusNotification,
 * which gathers text from feature checks and hands it to createBuilder. On SDK above 25,
 * createBuilder registers the matching channel before returning a builder bound to it. The
 * persistent, icon and normal notifications use ids 1971, 2405 and 2412 and channels "NCI1971",
 * "NCI2405" and "NCI2412", so each cancel method and channel lookup must keep the same values.
 * Preferences read through PrefAccessor decide which notifications appear and how they look.
 */
package tree;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import au.com.lorsaro.droidset.MainActivity;
import au.com.lorsaro.droidset.R;
import au.com.lorsaro.droidset.SecurityActivity;

public final class NotificationHelper {
   
   // Cancel the icon notification
   public static void cancelIconNotification(Context context) {
      // Must be the same id that updateIconNotification passes to notify, or the icon notification
      // stays on screen.
      SystemServices.getNotificationManager(context).cancel(2405);
   }
   
   // Cancel the persistent notification
   public static void cancelPersistentNotification(Context context) {
      // 1971 is the id updatePersistentNotification posts under.
      SystemServices.getNotificationManager(context).cancel(1971);
      
      if (SdkVersion.isSdkAbove25()) {
         // Deleting "NCI1971" also drops the user's settings for it. createBuilder re-creates the
         // channel on the next build, because createNotificationChannel runs on every build.
         SystemServices.getNotificationManager(context).deleteNotificationChannel(getChannelId(true));
      }
   }
   
   // Cancel the normal notification
   public static void cancelNormalNotification(Context context) {
      SystemServices.getNotificationManager(context).cancel(2412);
   }
   
   // Update the icon notification
   public static void updateIconNotification(Context context) {
      // When the preference is off, the notification is removed rather than left showing stale
      // content.
      if (PrefAccessor.isNotifyIcon(context)) {
         // With inApp false the text is only the app-icon description and the channel is
         // "NCI2405".
         SystemServices.getNotificationManager(context).notify(2405, buildStatusNotification(context, false));
      } else {
         cancelIconNotification(context);
      }
   }
   
   // Update the persistent notification
   public static void updatePersistentNotification(Context context) {
      // If nothing is enabled, the cancel path also deletes the persistent channel.
      if (ServiceLauncher.hasAnyEnabledService(context)) {
         // With inApp true the text lists each active feature, and tapping can open
         // SecurityActivity.
         SystemServices.getNotificationManager(context).notify(1971, buildStatusNotification(context, true));
      } else {
         cancelPersistentNotification(context);
      }
   }
   
   // Get the channel name for the specified channel id
   private static CharSequence getChannelName(Context context, boolean collapsed) {
      // The flag passed here is buildStatusNotification's inApp, so true picks the persistent
      // channel name and false the icon channel name.
      if (collapsed) {
         return context.getString(R.string.persistent_notification_channel_name);
      } else {
         return context.getString(R.string.app_icon_notification_channel_name);
      }
   }
   
   // Get the channel description for the specified channel id
   private static String getChannelDescription(Context context, boolean collapsed) {
      // Uses the same mapping as getChannelName so a channel's name and description always match.
      if (collapsed) {
         return context.getString(R.string.persistent_notification_channel_desc);
      } else {
         return context.getString(R.string.app_icon_notification_channel_desc);
      }
   }
   
   // Create the notification channel and notification builder
   private static NotificationCompat.Builder createBuilder(Context context, boolean ongoing, boolean collapsed, CharSequence name, String desc) {
      // Channels exist only above SDK 25; below that the builder is created without a channel id.
      if (SdkVersion.isSdkAbove25()) {
         // buildStatusNotification passes ongoing as true and showNormalNotification passes false,
         // so status notifications take this branch and normal messages take the other.
         if (ongoing) {
            if (SdkVersion.isSdkAbove25()) {
               // The channel gets low importance, no badge, lights or vibration, and private
               // lockscreen visibility. Creating a channel id that already exists is allowed: the
               // system keeps the user's choices for it.
               NotificationChannel channel = new NotificationChannel(getChannelId(collapsed), name, NotificationManager.IMPORTANCE_LOW);
               channel.setShowBadge(false);
               channel.enableLights(false);
               channel.enableVibration(false);
               channel.setDescription(desc);
               channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
               SystemServices.getNotificationManager(context).createNotificationChannel(channel);
            }
            
            return new NotificationCompat.Builder(context, getChannelId(collapsed));
         } else {
            if (SdkVersion.isSdkAbove25()) {
               // Unlike the status channels, this channel shows a badge.
               NotificationChannel iconChannel = new NotificationChannel("NCI2412", name, NotificationManager.IMPORTANCE_LOW);
               iconChannel.setShowBadge(true);
               iconChannel.enableLights(false);
               iconChannel.enableVibration(false);
               iconChannel.setDescription(desc);
               iconChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
               SystemServices.getNotificationManager(context).createNotificationChannel(iconChannel);
            }
            
            // The id must equal the channel created just above; on newer SDKs a notification that
            // names a missing channel is not shown.
            return new NotificationCompat.Builder(context, "NCI2412");
         }
      } else {
         return new NotificationCompat.Builder(context);
      }
   }
   
   // Build the persistent status notification or the app icon notification
   @SuppressLint("NewApi")
   public static Notification buildStatusNotification(Context context, boolean inApp) {
      // text holds the entries, numServices counts them, and goToClass becomes the activity opened
      // on tap.
      StringBuffer text = new StringBuffer();
      int numServices = 0;
      Class goToClass = null;
      
      if (inApp) {
         // The three security cases exclude each other, and the combined silent plus
         // do-not-disturb case is tested first so its message wins. Each of them routes the tap to
         // SecurityActivity; if none applies, the tap opens MainActivity.
         if (SensorUtils.isSilentModeActive(context) && SensorUtils.isDoNotDisturbActive(context)) {
            text.append(context.getString(R.string.sensor_notification_all));
            text.append("\u2026");
            goToClass = SecurityActivity.class;
            numServices++;
         } else if (SensorUtils.isSilentModeActive(context)) {
            text.append(context.getString(R.string.sensor_notification_lock));
            text.append("\u2026");
            goToClass = SecurityActivity.class;
            numServices++;
         } else if (SensorUtils.isDoNotDisturbActive(context)) {
            text.append(context.getString(R.string.sensor_notification_unlock));
            text.append("\u2026");
            goToClass = SecurityActivity.class;
            numServices++;
         } else {
            goToClass = MainActivity.class;
         }
         
         // Every feature block raises the count before calling appendSeparator. A separator
         // therefore goes in only when an entry already precedes it. Example: silent mode and app
         // service active gives a count of 1, then 2, and the text reads "A…", separator, "B…".
         // With only app service active, the count is 1 and no separator is added.
         if (PrefAccessor.isAppServiceActive(context)) {
            numServices++;
            text = appendSeparator(numServices, text);
            text.append(context.getString(R.string.app_service_notification));
            text.append("\u2026");
         }
         
         if (AutoSyncUtils.isAutoSyncModeValid(context)) {
            numServices++;
            text = appendSeparator(numServices, text);
            text.append(context.getString(R.string.autosync_service_notification));
            text.append("\u2026");
         }
         
         if (BatteryInfo.isReportingEnabled(context)) {
            numServices++;
            text = appendSeparator(numServices, text);
            text.append(context.getString(R.string.battery_service_notification));
            text.append("\u2026");
         }
         
         if (GpsUtils.isGpsLogModeTwoOrThree(context)) {
            numServices++;
            text = appendSeparator(numServices, text);
            text.append(context.getString(R.string.dock_service_notification));
            text.append("\u2026");
         }
         
         if (PrefAccessor.isLangAutoChange(context)) {
            numServices++;
            text = appendSeparator(numServices, text);
            text.append(context.getString(R.string.lang_service_notification));
            text.append("\u2026");
         }
         
         if (LogAutoDeleteUtils.isLogAutoDeleteEnabled(context)) {
            numServices++;
            text = appendSeparator(numServices, text);
            text.append(context.getString(R.string.log_service_notification));
            text.append("\u2026");
         }
         
         if (AutoSyncUtils.isAutoSyncNetworkMode(context)) {
            numServices++;
            text = appendSeparator(numServices, text);
            text.append(context.getString(R.string.mobile_network_service_notification));
            text.append("\u2026");
         }
         
         if (TelephonyNetworkUtils.isNetworkServiceEnabled(context)) {
            numServices++;
            text = appendSeparator(numServices, text);
            text.append(context.getString(R.string.network_state_listener_service_notification));
            text.append("\u2026");
         }
         
         if (ModeCheckUtils.isCompactMode(context)) {
            numServices++;
            text = appendSeparator(numServices, text);
            text.append(context.getString(R.string.notify_service_notification));
            text.append("\u2026");
         }
         
         if (GpsUtils.isGpsLogModeOneOrThree(context)) {
            numServices++;
            text = appendSeparator(numServices, text);
            text.append(context.getString(R.string.power_service_notification));
            text.append("\u2026");
         }
         
         if (CpuInfo.isCpuReportEnabled(context)) {
            numServices++;
            text = appendSeparator(numServices, text);
            text.append(context.getString(R.string.cpu_service_notification));
            text.append("\u2026");
         }
         
         if (ProfileAlarms.hasProfiles(context)) {
            numServices++;
            text = appendSeparator(numServices, text);
            text.append(context.getString(R.string.prof_service_notification));
            text.append("\u2026");
         }
         
         if (AutoAnswer.isAutoAnswerEnabled(context)) {
            numServices++;
            text = appendSeparator(numServices, text);
            text.append(context.getString(R.string.telephony_service_notification));
            text.append("\u2026");
         }
         
         if (AutoSyncUtils.isAutoSyncWifiMode(context)) {
            numServices++;
            text = appendSeparator(numServices, text);
            text.append(context.getString(R.string.wifi_service_notification));
            text.append("\u2026");
         }
      } else {
         // The icon notification has a fixed description and counts nothing, so numServices stays
         // 0.
         text.append(context.getString(R.string.app_icon_notification_desc));
         goToClass = MainActivity.class;
      }
      
      // Text is empty only when inApp is true and no check matched. In that case no notification
      // is built.
      if (text.length() > 0) {
         Intent notifyIntent = new Intent(context, goToClass);
         
         if (inApp) {
            // The intent carries the persistent id 1971 under the code_sensor_id key; the icon
            // notification's intent carries no extra.
            notifyIntent.putExtra(context.getString(R.string.code_sensor_id), 1971);
         }
         
         // Uses request code 0 with FLAG_UPDATE_CURRENT, so a matching existing PendingIntent is
         // reused and its extras are replaced with these.
         PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
         
         // Create the builder
         NotificationCompat.Builder builder = createBuilder(context, true, inApp, getChannelName(context, inApp), getChannelDescription(context, inApp)).setAutoCancel(false).setContentIntent(notifyPendingIntent)
            .setContentText(text).setContentTitle(context.getString(R.string.app_name)).setOngoing(true).setSmallIcon(R.drawable.ic_notifier).setTicker(text).setWhen(System.currentTimeMillis());
         
         // Add expanded text if not collapsed
         if (SdkVersion.isSdkAbove15() && !PrefAccessor.isNotifyPersistentCollapse(context)) {
            // The expanded style is added only above SDK 15 and only when the collapse preference
            // is off. With collapse on, only the single-line content text shows.
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(context.getString(R.string.app_name)).bigText(text);
            builder.setStyle(bigTextStyle);
         }
         
         // Set the priority
         if (SdkVersion.isSdkAbove23()) {
            // Priority is MAX above SDK 23 and LOW otherwise. Where channels exist, the channel's
            // importance governs instead.
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
         } else {
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
         }
         
         // Set the badge icon type and channel where channels are supported
         if (SdkVersion.isSdkAbove25()) {
            // The status notifications show no badge icon. The channel id repeats the one given to
            // the builder: "NCI1971" for inApp true, "NCI2405" for false.
            builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
            builder.setChannelId(getChannelId(inApp)); // Also used to associate the notification with a channel
         }
         
         // A count is shown only for two or more entries; for example, three active features
         // display 3.
         if (numServices > 1) {
            builder.setNumber(numServices);
         }
         
         // Return the notification
         return builder.build();
      } else {
         // numServices is 0 whenever text is empty, so this path cancels the persistent
         // notification, deletes its channel, and returns null to the caller.
         if (numServices == 0) {
            cancelPersistentNotification(context);
         }
         
         return null;
      }
   }
   
   /**
    * Appends AppState.listSeparator only when the entry is not the first (numServices above 1) and
    * text already holds something. The same buffer is changed and returned.
    */
   private static StringBuffer appendSeparator(int numServices, StringBuffer text) {
      if ((numServices > 1) && (text.length() > 0)) {
         text.append(AppState.listSeparator);
      }
      
      return text;
   }
   
   // Trigger the normal notification
   @SuppressLint("NewApi")
   public static void showNormalNotification(Context context, String text) {
      // A null text posts nothing.
      if (text != null) {
         Intent notifyIntent = new Intent(context, MainActivity.class);
         
         // Adding the parent stack means Back from MainActivity goes to the parents declared for
         // it, instead of leaving the app.
         TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
         stackBuilder.addParentStack(MainActivity.class);
         stackBuilder.addNextIntent(notifyIntent);
         
         // Request code 0 with FLAG_UPDATE_CURRENT refreshes any existing matching PendingIntent
         // rather than making a new one.
         PendingIntent notifyPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
         
         // Create the builder
         NotificationCompat.Builder builder = createBuilder(context, false, false, context.getString(R.string.normal_notification_channel_name), context.getString(R.string.normal_notification_channel_desc))
            .setAutoCancel(true).setContentIntent(notifyPendingIntent).setContentText(text).setContentTitle(context.getString(R.string.app_name)).setSmallIcon(R.drawable.ic_notifier).setTicker(text)
            .setWhen(System.currentTimeMillis());
         
         // Add expanded text
         if (SdkVersion.isSdkAbove15()) {
            // Normal messages are always expanded above SDK 15; only the persistent notification
            // honours the collapse preference.
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(context.getString(R.string.app_name)).bigText(text);
            builder.setStyle(bigTextStyle);
         }
         
         // Set the priority
         if (SdkVersion.isSdkAbove23()) {
            builder.setPriority(3);
         } else {
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
         }
         
         // Set the badge icon type and channel where channels are supported
         if (SdkVersion.isSdkAbove25()) {
            // Uses a large badge and channel "NCI2412", the same channel createBuilder registers
            // for non-ongoing notifications.
            builder.setBadgeIconType(Notification.BADGE_ICON_LARGE);
            builder.setChannelId("NCI2412"); // Also used to associate the notification with a channel
         }
         
         // Set the timeout if required
         int timeout = getAutoCancelTimeout(context);
         // The timeout applies only above SDK 25, and 0 means none. For example, preference value
         // 2 gives 15000 ms before the notification is dismissed.
         if ((timeout > 0) && SdkVersion.isSdkAbove25()) {
            builder.setTimeoutAfter(timeout);
         }
         
         // Build and show the notification
         Notification notification = builder.build();
         // Because the id 2412 is fixed, a new message replaces the previous one instead of
         // stacking. cancelNormalNotification clears it by the same id.
         SystemServices.getNotificationManager(context).notify(2412, notification);
      }
   }
   
   // Get the auto cancel timeout
   public static int getAutoCancelTimeout(Context context) {
      // Maps preference 1, 2 and 3 to 10, 15 and 30 seconds in milliseconds. Any other value,
      // including the default 0, gives 0.
      int normalAutoCancel = PrefAccessor.getNormalAutoCancel(context);
      
      if (normalAutoCancel == 1) {
         return 10*1000;
      } else if (normalAutoCancel == 2) {
         return 15*1000;
      } else if (normalAutoCancel == 3) {
         return 30*1000;
      } else {
         return 0;
      }
   }

   // Check if we have access to the notification policy setting, opening the settings screen if not
   @SuppressLint("NewApi")
   public static boolean hasNotificationPolicyAccess(Context context) {
      // Policy access can be checked only above SDK 22; on older SDKs the result is always false.
      if (SdkVersion.isSdkAbove22()) {
         if (SystemServices.getNotificationManager(context).isNotificationPolicyAccessGranted()) {
            return true;
         } else {
            // Opens the system settings screen and returns false at once. A grant made there is
            // seen only by calling this method again.
            context.startActivity(new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
            return false;
         }
      } else {
         return false;
      }
   }
   
   // Get the channel id for the specified channel type
   private static String getChannelId(boolean isCollapsed) {
      // True gives the persistent channel and false the icon channel. createBuilder, setChannelId
      // and cancelPersistentNotification all rely on this mapping.
      if (isCollapsed) {
         return "NCI1971";
      } else {
         return "NCI2405";
      }
   }
}
