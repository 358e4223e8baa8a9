/*
 * Drives MainActivity's store screen against purchase state held in static fields of SkuUtils and
 * CommonUtils. Each test starts a fresh activity, may mark the pro SKUs unsold with prices, opens
 * the store through its menu item and checks the first buy card's background, labels, sale
 * countdown and what a click does. Billing is absent, present but failing every purchase, or
 * replaced through reflection by a helper that returns a chosen Purchase. Because the shared state
 * is static, the @After step resets it so no test inherits another's changes.
 */
package com.brarilor.mobile.mathforkids;

import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import com.brarilor.mobile.mathforkids.dao.Mode;
import com.brarilor.mobile.mathforkids.ui.MainActivity;
import com.brarilor.mobile.mathforkids.utils.CommonUtils;
import com.brarilor.mobile.mathforkids.utils.PreferenceUtils;
import com.brarilor.mobile.mathforkids.utils.SkuUtils;
import com.brarilor.mobile.mathforkids.utils.TrainingUtils;
import com.brarilor.mobile.mathforkids.utils.bill.IabHelper;
import com.brarilor.mobile.mathforkids.utils.bill.IabResult;
import com.brarilor.mobile.mathforkids.utils.bill.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class StoreTest {

    /**
     * The three lifetime SKUs that sellPro marks as not purchased.
     */
    private static final String[] PRO = {SkuUtils.PRO_LIFETIME, SkuUtils.PRO_LIFETIME_SALE, SkuUtils.PRO_LIFETIME_FREE};

    private MainActivity activity;

    @Before
    public void start() {
        activity = Screens.start();
    }

    /**
     * Puts every purchase id back to bought, drops all prices and turns payment off, so whatever a
     * test changed in the static maps does not carry into the next one.
     */
    @After
    public void restoreTheFirstCommitsConfiguration() {
        for (String sku : SkuUtils.getPurchaseIds()) {
            SkuUtils.purchaseStatuses.put(sku, true);
        }
        SkuUtils.purchasePrices.clear();
        CommonUtils.isGooglePaymentEnabled = false;
    }

    /**
     * Only the regular and sale lifetime SKUs get a price; the free one is unsold but unpriced.
     */
    private void sellPro() {
        for (String sku : PRO) {
            SkuUtils.purchaseStatuses.put(sku, false);
        }
        SkuUtils.purchasePrices.put(SkuUtils.PRO_LIFETIME, "$4.99");
        SkuUtils.purchasePrices.put(SkuUtils.PRO_LIFETIME_SALE, "$1.99");
    }

    /**
     * Idling before the click lets start-up work settle; idling after it lets the store fragment
     * and its views get created before any lookup.
     */
    private void openStore() {
        ShadowLooper.idleMainLooper();
        shadowOf(activity).clickMenuItem(FragmentId.STORE_FRAGMENT.getId());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Views in a card are tagged with their role plus the card index, e.g. "price" + "0" gives
     * "price0", and the search is limited to the first card.
     */
    private View card(String part) {
        return activity.findViewById(R.id.buy_card0).findViewWithTag(part + "0");
    }

    private String price() {
        return ((TextView) card("price")).getText().toString();
    }

    @Test
    public void withEverythingUnlockedTheCardShowsBought() {
        openStore();
        assertEquals(R.drawable.market_done, Screens.resId(card("buy_card").getBackground()));
        assertEquals(View.VISIBLE, card("price_done").getVisibility());
        assertEquals(View.INVISIBLE, card("price").getVisibility());
    }

    @Test
    public void theFirstVisitOpensATwoDaySaleThatFallsBackToTheFullPrice() {
        sellPro();
        CommonUtils.isGooglePaymentEnabled = true;
        // Taken before opening so that the saved END_OF_SALE can be bounded: it must lie between
        // before plus SALE_PERIOD and now plus SALE_PERIOD.
        long before = System.currentTimeMillis();
        openStore();
        long end = PreferenceUtils.getLong(activity, PreferenceUtils.END_OF_SALE);
        assertTrue(end >= before + CommonUtils.SALE_PERIOD && end <= System.currentTimeMillis() + CommonUtils.SALE_PERIOD);
        assertEquals("$1.99", price());
        assertEquals("$4.99", ((TextView) activity.findViewById(R.id.oldPrice)).getText().toString());
        Screens.wait(activity, 1000);
        // One second into the countdown the label must read in hh:mm:ss form with 46 or 47 hours,
        // 59 minutes and 50 to 59 seconds.
        assertTrue(((TextView) activity.findViewById(R.id.countDownSaleTextView)).getText().toString().matches("4[67]:59:5\\d"));

        activity.onBackPressed();
        // The sale end is moved to three seconds ahead, so the four-second wait below passes it
        // and the store must fall back to the full price and hide the countdown.
        PreferenceUtils.saveLong(activity, PreferenceUtils.END_OF_SALE, System.currentTimeMillis() + 3000);
        openStore();
        Screens.wait(activity, 4000);
        assertEquals("$4.99", price());
        assertEquals(View.GONE, activity.findViewById(R.id.countDownSaleLayout).getVisibility());
    }

    @Test
    public void withoutBillingAPurchaseRunsThePlayServicesCheck() {
        sellPro();
        // With no prices the card shows the generic buy label, and the click is expected to show a
        // dialog.
        SkuUtils.purchasePrices.clear();
        openStore();
        assertEquals(activity.getString(R.string.buy), price());
        card("buy_card").performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Registers a service with the billing package and BIND action so IabHelper.startSetup's
     * service query is non-empty. A new activity is then started, and the checks that follow use
     * that instance.
     */
    private void installBillingService() {
        ComponentName billing = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(billing);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(billing,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        activity = Screens.start();
    }

    @Test
    public void theStandInBillingAnswersEveryPurchaseWithAFailure() {
        installBillingService();
        assertTrue(activity.isBillingInitialized());
        sellPro();
        openStore();
        card("buy_card").performClick();
        // The failed purchase is visible only in the MainActivity log, so the test looks for a
        // failure entry that names the sale SKU.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.msg.contains("Purchase - Failure") && log.msg.contains(SkuUtils.PRO_LIFETIME_SALE)));
        assertFalse(activity.isAdsDisabled());
    }

    /**
     * A test-only billing double that completes every purchase with the given order.
     */
    private void payWith(String orderId, int state) throws Exception {
        // The subclass overrides only launchPurchaseFlow, calling the listener synchronously with
        // an OK result and the given purchase. It is written into the private purchaseHelper
        // field, replacing the activity's own helper, so the click that follows uses it.
        final Purchase purchase = new Purchase(orderId, state);
        IabHelper paid = new IabHelper(activity) {
            @Override
            public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                           OnIabPurchaseFinishedListener listener, String developerPayload) {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "OK"), purchase);
            }
        };
        Field helper = MainActivity.class.getDeclaredField("purchaseHelper");
        helper.setAccessible(true);
        helper.set(activity, paid);
    }

    @Test
    public void purchaseResultsAreCheckedBeforeProIsGranted() throws Exception {
        installBillingService();
        sellPro();
        // Marking this mode unsold and refreshing the menu images makes training 11 show the pro
        // image before the purchase, so its change to level_lock2 afterwards can be checked.
        SkuUtils.purchaseStatuses.put(Mode.DIGITS_4_6.getPurchaseId(), false);
        TrainingUtils.refreshTrainingMenuImages(activity);
        assertEquals(R.drawable.level_pro, TrainingUtils.getTrainings(activity).get(11).getImage());
        openStore();

        // This order id with state 0 is expected to fail order verification, and state 1 below is
        // expected to be reported as cancelled.
        payWith("12999763169054705758.1371079406387615", 0);
        card("buy_card").performClick();
        assertEquals(activity.getString(R.string.errorDuringPurchase, "Order verification failure"), ShadowToast.getTextOfLatestToast());
        payWith("GPA.1234-5678-9012-34567", 1);
        card("buy_card").performClick();
        assertEquals(activity.getString(R.string.errorDuringPurchase, "Order was cancelled"), ShadowToast.getTextOfLatestToast());
        // After both rejected results the card stays clickable and ads stay enabled.
        assertTrue(activity.findViewById(R.id.buy_card0).isClickable() && !activity.isAdsDisabled());

        // Only this order id with state 0 is expected to grant pro: ads are disabled, the mode is
        // bought, the device counts as pro and the card shows as bought.
        payWith("GPA.1234-5678-9012-34567", 0);
        card("buy_card").performClick();
        assertTrue(activity.isAdsDisabled());
        assertTrue(Mode.DIGITS_4_6.isPurchased());
        assertTrue(helpers.DeviceHelper.isProDevice(activity, activity.getDeviceId_2()));
        assertEquals(R.drawable.level_lock2, TrainingUtils.getTrainings(activity).get(11).getImage());
        assertEquals(R.drawable.market_done, Screens.resId(card("buy_card").getBackground()));
    }
}
