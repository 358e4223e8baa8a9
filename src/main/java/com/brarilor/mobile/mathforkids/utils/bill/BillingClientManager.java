/*
 * Wraps one Google Play BillingClient shared through a lazily created singleton. create() builds
 * the client and connects; when setup succeeds, purchases and SKU details are queried, and
 * disconnects are retried on a timer with a doubling delay. handlePurchases verifies, acknowledges
 * or grants each purchased item and revokes pro when none is valid, recording the result in
 * DeviceHelper and ProHelper and publishing it through proStatus. SKU details fill skuDetailsMap,
 * which launchBillingFlow reads, so a purchase can start only after those details arrive. create()
 * must run before any method that uses billingClient.
 */
package com.brarilor.mobile.mathforkids.utils.bill;

import android.app.Activity;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.brarilor.mobile.mathforkids.ui.App;

import billing.AcknowledgeListener;
import billing.AcknowledgeParams;
import billing.BillingStateListener;
import billing.PurchasesListener;
import billing.PurchasesUpdatedListener;
import billing.SkuDetailsListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import helpers.DeviceHelper;
import helpers.PrefsHelper;
import helpers.ProHelper;

/**
 * Manages the Google Play billing connection, the purchased items and the SKU details.
 */
public class BillingClientManager implements
        LifecycleObserver,
        SkuDetailsListener,
        BillingStateListener,
        PurchasesUpdatedListener {

    /**
     * Null until create() runs and replaced each time create() runs again; only isBillingReady
     * checks it for null.
     */
    private BillingClient billingClient;
    private App app;
    /**
     * Carries pro-state changes from grantProAccess and from revocation in handlePurchases.
     */
    public MutableLiveData<Boolean> proStatus = new MutableLiveData<>();
    public MutableLiveData<Boolean> skuDetailsReady = new MutableLiveData<>();
    /**
     * Filled by onSkuDetailsResponse, keyed by each detail's b() value, and read by
     * launchBillingFlow; entries are overwritten but never removed.
     */
    public Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Receives the non-empty debug message of a failed billing setup, except a disconnect, which
     * reconnects instead.
     */
    public MutableLiveData<String> billingError = new MutableLiveData<>();

    /**
     * retryTimer exists only while reconnect attempts are pending; retryDelay doubles before each
     * attempt and cancelRetry resets it to 1000 ms.
     */
    private Timer retryTimer;
    private long retryDelay = 1000L;

    private static volatile BillingClientManager instance;

    private BillingClientManager (App app) {
        this.app = app;
    }

    /**
     * Double-checked locking on the volatile field creates the instance once; the app argument is
     * used only by the first call and ignored afterwards.
     */
    public static BillingClientManager getInstance (App app) {
        if (instance == null) {
            synchronized (BillingClientManager.class) {
                if (instance == null) {
                    instance = new BillingClientManager(app);
                }
            }
        }
        return instance;
    }

    /**
     * In order to make purchases, you need the sku detail for the items you'll be selling.
     */
    public void querySkuDetails() {
        Log.d("BillingLifecycle", "querySkuDetails");

        // Requests in-app details for the SKUs listed by ProHelper; the answer arrives in
        // onSkuDetailsResponse on this object.
        SkuDetailsParams params = SkuDetailsParams.c()
                .setType(BillingClient.SkuType.INAPP)
                .setSkusList(ProHelper.getSkuList())
                .a();

        Log.i("BillingLifecycle", "querySkuDetailsAsync");
        billingClient.querySkuDetailsAsync(params, this);
    }

    /**
     * Query Google Play Billing for existing purchases. Updates UI and SharedPreferences
     */
    public void queryPurchases() {
        Log.d("BillingLifecycle", "queryPurchases: SUBS");
        // billingResult is not checked, so handlePurchases decides from the list alone, and a null
        // or empty list counts as no pro purchase.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                new PurchasesListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        handlePurchases(list);
                    }
                });
    }

    private void handlePurchases(List<Purchase> purchases) {
        // Becomes true for any purchased item that passes verification, even while its
        // acknowledgement is still pending.
        boolean hasProParchase = false;
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                String sku = purchase.f().get(0);
                int purchaseState = purchase.c();
                if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                    boolean isSignatureValid = true;
                    // The pro_free SKU skips DeviceHelper.verifyPurchase; every other SKU must
                    // pass it to count.
                    if (!"pro_free".equals(sku)) {
                        isSignatureValid = DeviceHelper.verifyPurchase(purchase.a());
                    }
                    if (isSignatureValid) {
                        // An unacknowledged purchase is granted only after acknowledgePurchase
                        // succeeds; if that fails, a later run reaches this branch again while g()
                        // still returns false.
                        if (!purchase.g()) { // Not acknowledged yet
                            acknowledgePurchase(purchase.d(), sku);
                        } else {
                            grantProAccess();
                        }
                        hasProParchase = true;
                    } else {
                        app.logEvent("Purchase - Ordered Failure: Order verification failure "
                                + purchase.a() + " for deviceId " + DeviceHelper.getDeviceId() + " " + sku);
                    }
                }
            }
        }
        // With no valid purchased item, pro is revoked only if it is currently on: the saved
        // device id becomes "0", ProHelper state is cleared and false is published.
        if (!hasProParchase) {
            if (isProEnabled()) {
                DeviceHelper.saveProDeviceId(app, "0");
                ProHelper.clearProStatus();
                proStatus.j(hasProParchase);
            }
        }
    }

    private void grantProAccess() {
        // With checkDeviceId true, this device's id is stored the first time pro is enabled.
        setProEnabled(true, true);
        proStatus.j(true);
    }

    public void acknowledgePurchase(String purchaseToken, final String sku) {
        Log.d("BillingLifecycle", "acknowledgePurchase");
        AcknowledgeParams acknowledgeParams =
                AcknowledgeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        billingClient.acknowledgePurchase(acknowledgeParams, new AcknowledgeListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                int response = billingResult.b();
                String debugMessage = billingResult.a();
                Log.d("BillingLifecycle", "acknowledgePurchase: " + response + " " + debugMessage);
                if (response == BillingClient.BillingResponseCode.OK) {
                    grantProAccess();
                    long firstRunTime = PrefsHelper.getLong(app, "firstRunTime");
                    // Stays -1 when no firstRunTime is stored; otherwise it is the elapsed
                    // milliseconds divided by 60000, for example 120000 ms gives 2.
                    int installationDays = -1;
                    if (firstRunTime != 0) {
                        installationDays = (int)((System.currentTimeMillis() - firstRunTime) / (1000 * 60));
                    }
                    app.logEvent("Purchase - Success " + installationDays + " " + PrefsHelper.getUsageSummary(app) + " " + sku);
                }
            }
        });
    }

    /**
     * Resets only when a timer exists. A cancelled java.util.Timer cannot schedule again, so the
     * field is nulled and the next disconnect creates a new one.
     */
    private void cancelRetry() {
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
            retryDelay = 1000L;
        }
    }

    public void startConnection() {
        // Cancel a pending retry and connect if the client is not ready
        cancelRetry();
        // cancelRetry runs first so a pending timer task cannot start a second connection
        // alongside this one.
        boolean ready = billingClient.c();
        if (!ready) {
            Log.d("BillingLifecycle", "BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
    }

    public void setProEnabled(boolean enablePro, boolean checkDeviceId) {
        // Only SKUs already present in skuOwnership are updated; no keys are added here.
        for (String sku : ProHelper.skuOwnership.keySet()) {
            ProHelper.skuOwnership.put(sku, enablePro);
        }
        // The device id is saved only when enabling with checkDeviceId set and pro not already on,
        // so repeated grants write it once.
        if (enablePro && checkDeviceId && !isProEnabled()) {
            DeviceHelper.saveProDeviceId(app, DeviceHelper.getDeviceId());
        }
    }

    public MutableLiveData<Boolean> getSkuDetailsLiveData() {
        return skuDetailsReady;
    }

    public Boolean isSkuDetailsReady() {
        return skuDetailsReady.e();
    }

    public MutableLiveData<Boolean> getProLiveData() {
        return proStatus;
    }

    public MutableLiveData<String> getErrorLiveData() {
        return billingError;
    }

    public boolean isProEnabled() {
        // Also true whenever DeviceHelper.proForced is set, whatever the purchases say.
        return DeviceHelper.isProDevice(app, DeviceHelper.getDeviceId()) || DeviceHelper.proForced;
    }

    public boolean isBillingReady() {
        if (billingClient != null) {
            return billingClient.c();
        } else {
            return false;
        }
    }

    public String launchBillingFlow(Activity activity, String sku) {
        SkuDetails skuDetails = skuDetailsMap.get(sku);
        // Returns null both on success and when no details exist yet for the SKU; a non-null
        // result is the debug message of a failed launch.
        if (skuDetails == null) {
            return null;
        }
        BillingFlowParams flowParams = BillingFlowParams.a()
                .setSkuDetails(skuDetails)
                .a();
        Log.i("BillingLifecycle", "launchBillingFlow: sku: " + sku);
        BillingResult billingResult = billingClient.launchBillingFlow(activity, flowParams);
        int responseCode = billingResult.b();
        String debugMessage = billingResult.a();
        Log.d("BillingLifecycle", "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            return debugMessage;
        }
        return null;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        Log.d("BillingLifecycle", "ON_CREATE");
        // Registering this object as listener routes purchase updates to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(app)
                .setListener(this)
                .b()
                .a();
        if (!billingClient.c()) {
            Log.d("BillingLifecycle", "BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        Log.d("BillingLifecycle", "ON_DESTROY");
        if (billingClient.c()) {
            Log.d("BillingLifecycle", "BillingClient can only be used once -- closing connection");
            // BillingClient can only be used once.
            // After calling endConnection(), we must create a new BillingClient.
            billingClient.b();
        }
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (billingResult == null) {
            Log.wtf("BillingLifecycle", "onSkuDetailsResponse: null BillingResult");
            return;
        }
        int responseCode = billingResult.b();
        String debugMessage = billingResult.a();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                Log.i("BillingLifecycle", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                // skuDetailsReady becomes true only when an OK response carries a list; other
                // codes are only logged and leave it unchanged.
                if (skuDetailsList != null) {
                    for (SkuDetails details : skuDetailsList) {
                        // ProHelper.skuDetailValues stores a() of each detail under the same b()
                        // key used for skuDetailsMap.
                        ProHelper.skuDetailValues.put(details.b(), details.a());
                        skuDetailsMap.put(details.b(), details);
                    }
                    skuDetailsReady.j(true);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i("BillingLifecycle", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                Log.e("BillingLifecycle", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            default:
                Log.wtf("BillingLifecycle", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        if (billingResult == null) {
            Log.wtf("BillingLifecycle", "onPurchasesUpdated: null BillingResult");
            return;
        }
        int responseCode = billingResult.b();
        String debugMessage = billingResult.a();
        Log.d("BillingLifecycle", "onPurchasesUpdated: $responseCode $debugMessage");
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // Both branches call handlePurchases; with null it finds no purchase and may
                // revoke pro.
                if (list == null) {
                    Log.d("BillingLifecycle", "onPurchasesUpdated: null purchase list");
                    handlePurchases(null);
                } else {
                    handlePurchases(list);
                }
                break;
            // Cancelled, already-owned and developer-error results are only logged, and any other
            // code falls through with no action.
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i("BillingLifecycle", "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i("BillingLifecycle", "onPurchasesUpdated: The user already owns this item");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e("BillingLifecycle", "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.b();
        String debugMessage = billingResult.a();
        Log.d("BillingLifecycle", "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            cancelRetry();
            // The billing client is ready. You can query purchases here.
            // This doesn't mean that your app is set up correctly in the console -- it just
            // means that you have a connection to the Billing service.
            queryPurchases();
            querySkuDetails();
        } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            // A disconnect during setup discards the client and builds a new one; destroy runs
            // first because create() overwrites billingClient.
            destroy();
            create();
        } else if (debugMessage != null && !debugMessage.isEmpty()) {
            // Any other failure with a non-empty debug message is published through billingError.
            billingError.j(debugMessage);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d("BillingLifecycle", "onBillingServiceDisconnected");
        // Retry the connection with a doubling delay until the upper limit is passed.
        if (retryTimer == null) {
            retryTimer = new Timer();
        }
        // The delay doubles before scheduling, so retries wait 2000, 4000 and so on up to 4096000
        // ms, twelve attempts in all. The next disconnect finds 4096000 above 3600000, stops
        // retrying and resets the delay to 1000 ms.
        if (retryDelay > 3600000L) {
            cancelRetry();
            return;
        }
        retryDelay = 2 * retryDelay;
        retryTimer.schedule(
                new TimerTask() {

                    @Override
                    public void run() {
                        // Runs on the timer's thread and starts a connection only while c()
                        // returns false; a successful setup calls cancelRetry and ends further
                        // retries.
                        boolean ready = billingClient.c();
                        if (!ready) {
                            Log.d("BillingLifecycle", "BillingClient: Start connection...");
                            billingClient.startConnection(BillingClientManager.this);
                        }
                    }
                },
                retryDelay
        );
    }
}
