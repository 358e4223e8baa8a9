/*
 * Keeps one wake-up alarm that fires the discount reminder receiver at the saved
 * discount_reminder_time, and re-arms it after a reboot. scheduleDiscountNotification runs a chain
 * of checks: the reminder is not yet shown, the device is locked, the switch is on (unless
 * cancelling), a discount is active or scheduled, and nothing is scheduled yet (unless forced or
 * cancelling). It then replaces any earlier alarm. The isScheduledProVersionNotification flag and
 * this receiver's enabled state are set together when scheduling and cleared together when
 * cancelling.
 */
package com.brarilor.mobile.mathforkids.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Calendar;

import helpers.DeviceHelper;
import helpers.ProHelper;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        /** The device also deletes all pending alarms on reboot.
         Therefore, you must reset all alarms for these notifications when the device reboots.*/
        if("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())){
            // The messaging service sets this flag when a push schedules a reminder, and the alarm
            // receiver clears it when the alarm fires, so only a reminder still pending at
            // shutdown is re-armed.
            if (PreferenceUtils.getBoolean(context, "scheduleDiscountNotificationAfterReboot", false)) {
                // force is true because isScheduledProVersionNotification is still true from
                // before the reboot; without it the call would return before setting the alarm.
                scheduleDiscountNotification(context, true, false);
            }
        }
    }

    public static boolean isDiscountNotificationShown(Context context) {
        return PreferenceUtils.getBoolean(context, "isDiscountNotificationShown", false);
    }

    public static void scheduleDiscountNotification(Context context, boolean force, boolean isCancel) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (isDiscountNotificationShown(context)) {
            return;
        }
        boolean locked = DeviceHelper.isLocked(context);
        if (locked) {
            boolean notificationsOn = prefs.getBoolean("discounts_notifications_switch", true);
            // A cancel call goes ahead even with the switch off, so turning notifications off can
            // still remove a pending alarm.
            if (!notificationsOn && isCancel == false) {
                return;
            }
            boolean discountsOn = ProHelper.isDiscountActive(context) || ProHelper.isDiscountScheduled(context);
            if (!discountsOn) {
                return;
            }
            boolean isScheduledProVersionNotification = prefs.getBoolean("isScheduledProVersionNotification", false);
            // Unless forced, this returns once a notification is scheduled; a cancel call goes on
            // to cancel it.
            if (isScheduledProVersionNotification && force == false && isCancel == false) {
                return;
            }
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent notificationIntent = new Intent(context, ProVersionDiscountNotificationReceiver.class);
            PendingIntent alarmIntent;
            // FLAG_IMMUTABLE exists from API 23. Request code 0 and the same component intent make
            // this PendingIntent match the one from any earlier call.
            if (Build.VERSION.SDK_INT >= 23) {
                alarmIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                alarmIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, 0);
            }
            long currentTime = System.currentTimeMillis();
            long reminderTime = PreferenceUtils.getLong(context, "discount_reminder_time");
            // Set the alarm to start
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(reminderTime);
            // Cancelling first means a repeated call replaces the earlier alarm instead of adding
            // a second one, and a cancel call removes it.
            alarmMgr.cancel(alarmIntent);
            ComponentName receiver = new ComponentName(context, BootReceiver.class);
            PackageManager pm = context.getPackageManager();
            if (isCancel) {
                // A disabled component no longer receives BOOT_COMPLETED; DONT_KILL_APP keeps the
                // running process alive.
                pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                prefs.edit().putBoolean("isScheduledProVersionNotification", false).apply();
                return;
            }
            // A reminder time already in the past sets no alarm, yet the receiver is still enabled
            // and the flag is still set below.
            if (currentTime < reminderTime) {
                alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
            }
            // Enable this receiver so it will be automatically started on device boot.
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            prefs.edit().putBoolean("isScheduledProVersionNotification", true).apply();
        }
    }
}
