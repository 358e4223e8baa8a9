/*
 * Drives the discount push flow: a data message handed to CustomFirebaseMessagingService sets a
 * sale end time and a reminder alarm, the alarm posts a notification, and tapping the notification
 * opens the store. Tests read the results from preferences, the shadow AlarmManager and the shadow
 * NotificationManager of the Robolectric application. They set the static purchase statuses in
 * SkuUtils so that pro counts as unbought. Because those statuses outlive a test, the @After
 * method marks every pro sku as bought again. BootReceiver's enabled state and its handling of
 * boot completion are checked as the way a pending reminder comes back after a reboot.
 */
package com.brarilor.mobile.mathforkids;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brarilor.mobile.mathforkids.ui.MainActivity;
import com.brarilor.mobile.mathforkids.ui.StoreFragment;
import com.brarilor.mobile.mathforkids.utils.BootReceiver;
import com.brarilor.mobile.mathforkids.utils.CommonUtils;
import com.brarilor.mobile.mathforkids.utils.CustomFirebaseMessagingService;
import com.brarilor.mobile.mathforkids.utils.PreferenceUtils;
import com.brarilor.mobile.mathforkids.utils.SkuUtils;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import helpers.TokenHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class DiscountPushTest {

    /**
     * One day in milliseconds; the L suffix makes the product a long, which the time arithmetic
     * below adds to System.currentTimeMillis.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * setupService creates the service and runs its onCreate, so onMessageReceived and onNewToken
     * can be called on it directly.
     */
    private final CustomFirebaseMessagingService service = Robolectric.setupService(CustomFirebaseMessagingService.class);

    @After
    public void unlockEverythingAgain() {
        sellPro(true);
    }

    /**
     * Sets all three pro skus to the same state; a test that needs the sale flow calls it with
     * false first.
     */
    private static void sellPro(boolean bought) {
        for (String sku : new String[]{SkuUtils.PRO_LIFETIME, SkuUtils.PRO_LIFETIME_SALE, SkuUtils.PRO_LIFETIME_FREE}) {
            SkuUtils.purchaseStatuses.put(sku, bought);
        }
    }

    /**
     * Builds a data message carrying a discountMode and a delay of "0" and passes it straight to
     * onMessageReceived, with no messaging backend involved.
     */
    private void push(String discountMode) {
        service.onMessageReceived(new RemoteMessage.Builder("push@example")
                .addData("discountMode", discountMode).addData("delay", "0").build());
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Sends the PendingIntent of the next scheduled alarm and then idles the main looper so
     * whatever it starts runs before the test goes on; if no alarm is scheduled,
     * peekNextScheduledAlarm returns null and this throws.
     */
    private void fireAlarm() throws Exception {
        alarms().peekNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the notification posted under id 9877, or null when none with that id is shown.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9877);
    }

    /**
     * The colour of the icon's round background, near its top.
     */
    private int iconColour(int drawable) {
        // For a 100 by 100 bitmap this samples the pixel at (50, 10).
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), drawable);
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 10);
    }

    /**
     * Only the explicit ENABLED state counts, so a component left in its default state reads as
     * false.
     */
    private boolean bootReceiverEnabled() {
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, BootReceiver.class))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * Native graphics mode gives decoded bitmaps real pixels, which the colour comparison of the
     * large icon needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPushOpensTheSaleAndItsReminderOpensTheStore() throws Exception {
        sellPro(false);
        long now = System.currentTimeMillis();
        push("2");
        // The sale must end no earlier than SALE_PERIOD after the moment of the push.
        assertTrue(PreferenceUtils.getLong(context, PreferenceUtils.END_OF_SALE) >= now + CommonUtils.SALE_PERIOD);
        long reminder = PreferenceUtils.getLong(context, "discount_reminder_time");
        // The reminder time saved in preferences is the trigger time of the scheduled alarm, and
        // it lies strictly between the push and the end of the sale.
        assertEquals(reminder, alarms().peekNextScheduledAlarm().triggerAtTime);
        assertTrue(reminder > now && reminder < PreferenceUtils.getLong(context, PreferenceUtils.END_OF_SALE));
        // Scheduling the reminder enables BootReceiver, so that a reboot can schedule it again.
        assertTrue(bootReceiverEnabled());

        fireAlarm();
        Notification notification = notification();
        assertEquals("mathForKidsChannel", notification.getChannelId());
        // The text is trimmed, its first two characters are dropped and the rest is trimmed again
        // before it is compared with the promo string.
        assertEquals(context.getString(R.string.discountBigPromo),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().trim().substring(2).trim());
        // The large icon is an Icon, so its bitmap is read by calling getBitmap through
        // reflection.
        Bitmap icon = ReflectionHelpers.callInstanceMethod(notification.getLargeIcon(), "getBitmap");
        assertEquals(iconColour(R.drawable.ic_discount_big_promo), icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 10));

        // The first saved intent of the content PendingIntent starts a fresh MainActivity, which
        // must show the store.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntents()[0];
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertTrue(Screens.current(activity) instanceof StoreFragment);

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Firing the reminder alarm a second time, after the notifications were cancelled, must
        // not post the notification again.
        fireAlarm();
        assertNull(notification());
    }

    @Test
    public void theNotificationSwitchOffShowsNothing() throws Exception {
        sellPro(false);
        push("1");
        // The switch is turned off after the push but before the alarm fires, so the switch is
        // consulted when the reminder fires and not only when it is scheduled.
        PreferenceUtils.saveBoolean(context, "discounts_notifications_switch", false);
        fireAlarm();
        assertNull(notification());

        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarms().peekNextScheduledAlarm().operation);
        // With the alarm cancelled and the switch off, boot completion must not schedule the
        // reminder again.
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void aRebootWhileTheReminderIsPendingSchedulesItAgainAndACancelRemovesIt() {
        sellPro(false);
        push("1");
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(alarms().peekNextScheduledAlarm().operation);
        assertNull(alarms().peekNextScheduledAlarm());
        // With the switch left on, boot completion restores the alarm at exactly the stored
        // reminder time.
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(PreferenceUtils.getLong(context, "discount_reminder_time"), alarms().peekNextScheduledAlarm().triggerAtTime);

        // A call with these flags removes the pending alarm and disables BootReceiver again.
        BootReceiver.scheduleDiscountNotification(context, false, true);
        assertNull(alarms().peekNextScheduledAlarm());
        assertFalse(bootReceiverEnabled());
    }

    @Test
    public void aSecondPushWithinTwoDaysAfterTheDiscountAndAPushToProAreIgnored() {
        sellPro(false);
        push("1");
        long firstEnd = PreferenceUtils.getLong(context, PreferenceUtils.END_OF_SALE);
        long now = System.currentTimeMillis();
        // The first sale is made to have ended a second ago and the previous push to lie one day
        // back, so the next push falls within two days and must leave END_OF_SALE untouched.
        PreferenceUtils.saveLong(context, PreferenceUtils.END_OF_SALE, now - 1000);
        PreferenceUtils.saveLong(context, "discount_previous_push_time", now - DAY);
        push("2");
        assertEquals(now - 1000, PreferenceUtils.getLong(context, PreferenceUtils.END_OF_SALE));
        // Once the previous push lies three days back, a new push starts a sale again, ending no
        // earlier than the first one did.
        PreferenceUtils.saveLong(context, "discount_previous_push_time", now - 3 * DAY);
        push("2");
        assertTrue(PreferenceUtils.getLong(context, PreferenceUtils.END_OF_SALE) >= firstEnd);

        // With pro bought, a push must not start a sale, so END_OF_SALE stays at 0.
        sellPro(true);
        PreferenceUtils.saveLong(context, PreferenceUtils.END_OF_SALE, 0);
        PreferenceUtils.saveLong(context, "discount_previous_push_time", 0);
        push("2");
        assertEquals(0, PreferenceUtils.getLong(context, PreferenceUtils.END_OF_SALE));
    }

    @Test
    public void aNewTokenIsRegistered() {
        // A new token only marks itself as needing registration and does not enable BootReceiver.
        service.onNewToken("token");
        assertTrue(PreferenceUtils.getBoolean(context, TokenHelper.TOKEN_NEEDS_REGISTRATION, false));
        assertFalse(bootReceiverEnabled());
    }
}
