/*
 * Shows the discount reminder notification when the alarm set by BootReceiver fires. onReceive
 * clears the after-reboot flag, then shows the notification only while the shown flag is false,
 * the discount is active and the user's switch is on, and sets the shown flag afterwards.
 * showDiscountNotification picks an icon by discount mode, builds the text from ProHelper and
 * attaches a tap action that opens MainActivity at the store screen's deep link. Both static
 * methods register the same channel, so either can run first.
 */
package com.brarilor.mobile.mathforkids.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.brarilor.mobile.mathforkids.R;
import com.brarilor.mobile.mathforkids.ui.MainActivity;

import navigation.Screen;

import helpers.ProHelper;

public class ProVersionDiscountNotificationReceiver extends BroadcastReceiver {

    /**
     * Channel creation and the notification builder must use this same id.
     */
    private static String channelId = "mathForKidsChannel";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cleared before any check, so once the alarm has fired a reboot no longer re-arms it,
        // whether or not a notification is shown.
        PreferenceUtils.saveBoolean(context, "scheduleDiscountNotificationAfterReboot", false);
        // Show only while the discount is active and the user settings allow discount notifications
        if (!BootReceiver.isDiscountNotificationShown(context) && ProHelper.isDiscountActive(context)) {
            // The default of true matches the one BootReceiver uses for the same switch.
            if (PreferenceUtils.getBoolean(context, "discounts_notifications_switch", true)) {
                showDiscountNotification(context);
                // Set only after showing. While it is true, onReceive and
                // BootReceiver.scheduleDiscountNotification both do nothing until a new push
                // resets it.
                PreferenceUtils.saveBoolean(context, "isDiscountNotificationShown", true);
            }
        }
    }

    public static void createNotificationChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;
        // areNotificationsEnabled exists from API 24; when the app's notifications are blocked, no
        // channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !notificationManager.areNotificationsEnabled()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = context.getString(R.string.notification_channel_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.enableVibration(true);
            mChannel.enableLights(true);
            mChannel.setLightColor(-11691835);
            // Register the channel with the system
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    public static void showDiscountNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;

        Bitmap largeIcon;
        int discountMode = ProHelper.getDiscountMode(context);
        // Discount mode 2 gets the big promo icon; every other mode gets the regular one.
        if (discountMode == 2) {
            largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_discount_big_promo);
        } else {
            largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_discount_promo);
        }
        // Width and height both come from the height dimension, so the icon is scaled to a square;
        // getDimension returns pixels as a float and the cast drops the fraction.
        int width = (int) context.getResources().getDimension(R.dimen.notification_large_icon_height);
        int height = width;

        // The channel is registered here too, so the notification can show even if
        // createNotificationChannel returned early or was never called; creating an existing
        // channel again does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.notification_channel_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.enableVibration(true);
            mChannel.enableLights(true);
            mChannel.setLightColor(-11691835);
            notificationManager.createNotificationChannel(mChannel);
        }

        String message = ProHelper.getDiscountPrefix() + ProHelper.getDiscountText(context);

        // setPriority and setDefaults take effect below API 26; on later versions the channel's
        // importance, vibration and lights apply instead. setAutoCancel dismisses the notification
        // when tapped.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, channelId)
                        .setLargeIcon(Bitmap.createScaledBitmap(largeIcon, width, height, false))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(context.getString(R.string.notification_channel_name))
                        .setAutoCancel(true)
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setColor(ContextCompat.getColor(context, R.color.colorVolumeSeekBar))
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setCategory(Notification.CATEGORY_PROMO);

        // A PendingIntent intent starts the mobile activity.
        Intent intentMain = new Intent(context, MainActivity.class);
        // The deep-link URI is set as the intent's data, so MainActivity receives the store screen
        // path taken from Screen.STORE_FRAGMENT.
        String action = "myapp://com.brarilor.mobile.mathforkids/" + Screen.STORE_FRAGMENT.getPath();
        Uri uri = Uri.parse(action);
        intentMain.setData(uri);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // addParentStack adds MainActivity's declared parent activities, so Back from the opened
        // screen follows that chain.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intentMain);
        PendingIntent pendingIntent;
        // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with request code 0 instead of
        // keeping its old data.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent =
                    stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.setContentIntent(pendingIntent);

        // Display a notification with an icon, message as body, default sound and a
        // mobile launch intent.
        notificationManager.notify(9877, builder.build());
    }
}
