/*
 * Handles push messages that start a discount, and re-registers the messaging token when it
 * changes. A message is acted on only for a device that is not pro, is locked and has no active
 * discount, and only when its data carries a non-empty discountMode. Timing checks then decide
 * whether to start the discount, store its times and schedule the reminder alarm through
 * BootReceiver.
 */
package com.brarilor.mobile.mathforkids.utils;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import helpers.DeviceHelper;
import helpers.ProHelper;
import helpers.TokenHelper;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        String deviceId = DeviceHelper.getDeviceId();
        boolean isPro = DeviceHelper.isProDevice(getBaseContext(), deviceId);
        if (!isPro) {
            boolean isLocked = DeviceHelper.isLocked(this.getBaseContext());
            if (isLocked) {
                boolean isProMode = ProHelper.isDiscountActive(this.getBaseContext());
                if (!isProMode) {
                    Map<String, String> data = remoteMessage.getData();
                    String newDiscountMode = data.get("discountMode");
                    if (newDiscountMode != null && !newDiscountMode.isEmpty()) {
                        String pushDelay = data.get("delay");
                        // delay is a day count converted to milliseconds; for example, "2" gives
                        // 172800000.
                        long delayInDays = Integer.parseInt(pushDelay) * 86400000L;
                        long previousPushTime = PreferenceUtils.getLong(getBaseContext(), "discount_previous_push_time");
                        long discountExpirationTime = PreferenceUtils.getLong(getBaseContext(), "discount_reminder_time");
                        long currentTime = System.currentTimeMillis();
                        // A first push needs more than 172800000 ms (48 hours) since the stored
                        // reminder time. A later push needs 48 hours since the previous push and a
                        // delay of 0: a previous push 3 days ago passes with delay "0" but fails
                        // with delay "1", since 86400000 is not 0.
                        boolean isPush = (previousPushTime == 0 && currentTime - discountExpirationTime > 172800000L)
                                || (previousPushTime != 0 && currentTime - previousPushTime > 172800000L && delayInDays == 0);
                        if (isPush) {
                            ProHelper.setDiscountMode(this.getBaseContext(), Integer.parseInt(newDiscountMode));
                            ProHelper.activateDiscount(this.getBaseContext());
                            long expirationTimeInFuture = ProHelper.getDiscountExpirationTime();
                            PreferenceUtils.saveLong(this.getBaseContext(), "discount_reminder_time", expirationTimeInFuture);
                            PreferenceUtils.saveLong(this.getBaseContext(), "discount_previous_push_time", expirationTimeInFuture);
                            // Both flags are reset before scheduling because
                            // scheduleDiscountNotification returns early while the shown flag is
                            // true, and the reboot flag lets BootReceiver re-arm the alarm.
                            PreferenceUtils.saveBoolean(this, "isDiscountNotificationShown", false);
                            PreferenceUtils.saveBoolean(this,"scheduleDiscountNotificationAfterReboot", true);
                            // force replaces any alarm from an earlier discount with one at the
                            // reminder time saved just above.
                            BootReceiver.scheduleDiscountNotification(this, true, false);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("FirebaseToken", "New token received");
        TokenHelper.registerToken(getApplicationContext());
    }
}
