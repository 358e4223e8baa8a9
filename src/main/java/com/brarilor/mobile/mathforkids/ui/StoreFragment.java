/*
 * Runs the in-app store screen: it builds one purchase card per product, shows each card's price
 * or bought state, and offers a time-limited sale on the full upgrade. onCreateView first works
 * out whether the sale is running, then wires the cards, then the sale banner. The order matters
 * because the card prices depend on saleIsActive. A click on a card goes to startPurchase, which
 * hands off to the billing helper. The helper's callback records the purchase in MainActivity and
 * repaints the cards and sale banner. A countdown timer ends the sale while the screen is open and
 * repaints the same views.
 */
package com.brarilor.mobile.mathforkids.ui;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brarilor.mobile.mathforkids.FragmentId;
import com.brarilor.mobile.mathforkids.R;
import com.brarilor.mobile.mathforkids.utils.CommonUtils;
import com.brarilor.mobile.mathforkids.utils.ImageUtils;
import com.brarilor.mobile.mathforkids.utils.PreferenceUtils;
import com.brarilor.mobile.mathforkids.utils.SkuUtils;
import com.brarilor.mobile.mathforkids.utils.TrainingUtils;
import com.brarilor.mobile.mathforkids.utils.bill.IabHelper;
import com.brarilor.mobile.mathforkids.utils.bill.IabResult;
import com.brarilor.mobile.mathforkids.utils.bill.Purchase;
import com.uxcam.UXCam;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StoreFragment extends Fragment {

    private static final String SCREEN_NAME = "Store";

    private View rootView;
    private MainActivity mainActivity;
    /**
     * Views for the cards, kept in four parallel lists filled in the same loop. Index i in each
     * list belongs to card i and to key i of idToPurchaseIdMapping.
     */
    private List<LinearLayout> cards = new ArrayList<>();
    private List<ImageView> doneIcons = new ArrayList<>();
    private List<TextView> prices = new ArrayList<>();
    private List<ProgressBar> progressBars = new ArrayList<>();
    /**
     * Static and filled once when the class loads. Keys run 0 to 10 in insertion order, so card
     * index i maps straight to its product id.
     */
    private static Map<Integer, String> idToPurchaseIdMapping = new LinkedHashMap<>();
    /**
     * Fixed when the class loads. In ads-free mode every mapped product gets a card (11);
     * otherwise only card 0 is shown.
     */
    private static int numberOfSkus;
    /**
     * One third of the display height, for example 640 px on a 1920 px display. All card and icon
     * sizes below are derived from it.
     */
    private int cardHeight = ImageUtils.getDisplayHeight() / 3;
    /**
     * Read when card 0's price is picked and when card 0 is clicked, so it must be set before the
     * cards are drawn.
     */
    private boolean saleIsActive;
    private CountDownTimer countDownTimer;
    private TextView salePrice, fullPrice;
    private TextView countDownSaleTextView, buyProSaleText;
    private LinearLayout noAdsUi, countDownSaleLayout, buyCard;
    private static int startIndex;

    static {
        // Key 0 is the full upgrade. In normal mode card 0 ignores this entry and buys pro_full or
        // pro_full_sale depending on the sale state.
        idToPurchaseIdMapping.put(0, "pro_full");
        idToPurchaseIdMapping.put(1, "pro_single_digits");
        idToPurchaseIdMapping.put(2, "pro_single_digits_1_3");
        idToPurchaseIdMapping.put(3, "pro_single_digits_4_6");
        idToPurchaseIdMapping.put(4, "pro_single_digits_7_9");
        idToPurchaseIdMapping.put(5, "pro_single_digits_1_9");
        idToPurchaseIdMapping.put(6, "pro_single_digits_add");
        idToPurchaseIdMapping.put(7, "pro_single_digits_sub");
        idToPurchaseIdMapping.put(8, "pro_single_digits_com");
        idToPurchaseIdMapping.put(9, "pro_single_digits_zero");
        idToPurchaseIdMapping.put(10, "pro_digits_10_20");
        // CommonUtils.adsFreeMode is read only here at class load, so later changes to it do not
        // change the card count.
        if (CommonUtils.adsFreeMode) {
            numberOfSkus = idToPurchaseIdMapping.size();
        } else {
            numberOfSkus = 1;
        }
    }

    public StoreFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_store, container, false);
        // mainActivity is set in onAttach, which runs before this method, so it can be used here.
        mainActivity.setBackgroundImage(rootView);
        noAdsUi = rootView.findViewById(R.id.noAdsUi);
        buyCard = rootView.findViewById(R.id.buy_card0);

        // Must come before initFragmentUI: setCardDefault reads saleIsActive to choose the sale or
        // full price for card 0.
        initSaleStatus();
        initFragmentUI();
        initSale();
        mainActivity.showToolbar(FragmentId.STORE_FRAGMENT);
        mainActivity.sendScreenView(SCREEN_NAME);

        return rootView;
    }

    private void initSaleStatus() {
        long currentTime = System.currentTimeMillis();
        long saleEndingTime = PreferenceUtils.getLong(getContext(), "end_of_sale");
        // A stored value of 0 means no end time has been saved yet, so this visit starts the sale
        // window and stores its end time.
        if (saleEndingTime == 0) {
            // sale lasts two days from the first store visit
            saleEndingTime = currentTime + 172800000L;
            PreferenceUtils.saveLong(getContext(), "end_of_sale", saleEndingTime);
        }
        // Once the saved end time has passed, the sale stays off on every later visit, because the
        // value is never reset.
        saleIsActive = saleEndingTime > currentTime;
        // The countdown only runs when ads are still on, the sale is live, and payment through
        // Google Play can be used; otherwise the sale views are hidden by updateSaleUI.
        if (!mainActivity.isAdsDisabled() && saleIsActive &&
                CommonUtils.isGooglePaymentEnabled &&
                mainActivity.isCanUseGooglePlayServices()) {
            updateCountDownTimer(saleEndingTime - currentTime);
        }
    }

    private void initSale() {
        buyProSaleText = rootView.findViewById(R.id.buyProSaleText);
        countDownSaleLayout = rootView.findViewById(R.id.countDownSaleLayout);
        countDownSaleTextView = rootView.findViewById(R.id.countDownSaleTextView);
        fullPrice = rootView.findViewById(R.id.oldPrice);
        // Strikes through the regular price, so that during the sale it reads as the old price
        // next to the sale price.
        fullPrice.setPaintFlags(fullPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        updateSaleUI();
    }

    private void initFragmentUI() {

        // Ads-free mode shows the multi-product layout and hides the single buy card; normal mode
        // does the reverse.
        if (CommonUtils.adsFreeMode) {
            buyCard.setVisibility(View.GONE);
        } else {
            noAdsUi.setVisibility(View.GONE);
        }

        final int buttonWidth = cardHeight;
        // With a 640 px card height, a button is 640 px wide and 512 px high.
        final int buttonHeight = (int) (cardHeight * 0.8);

        for (int i = 0; i < numberOfSkus; i++) {
            // The loop variable is copied into a final local so the click listener can capture it.
            final int finalI = i;
            LinearLayout card = rootView.
                    findViewWithTag("buy_card" + i);
            cards.add(card);
            ImageView icon = rootView.findViewWithTag("buy_ico" + i);
            // Card 1 gets a wide banner icon. With a 512 px button height that is 409 px high and
            // 1945 px wide. Cards 2 and up get the plain button size, and card 0 keeps its layout
            // size.
            if (i == 1) {
                icon.getLayoutParams().height = (int) (buttonHeight * 0.8);
                icon.getLayoutParams().width = (int) (buttonHeight * 3.8);
            } else if (i > 1) {
                icon.getLayoutParams().width = buttonWidth;
                icon.getLayoutParams().height = buttonHeight;
            }
            ImageView doneIcon = rootView.findViewWithTag("price_done" + i);
            doneIcons.add(doneIcon);
            TextView price = rootView.findViewWithTag("price" + i);
            prices.add(price);
            ProgressBar progressBar = rootView
                    .findViewWithTag("price_progress" + i);
            progressBars.add(progressBar);

            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In ads-free mode a card buys its own product, and clicks on items already
                    // bought do nothing. In normal mode card 0 buys the full upgrade at the sale
                    // or regular id, and only while ads are not yet disabled.
                    if (CommonUtils.adsFreeMode) {
                        if (!SkuUtils.isPurchased(idToPurchaseIdMapping.get(finalI))) {
                            startPurchase(idToPurchaseIdMapping.get(finalI), finalI);
                        }
                    } else {
                        if (!mainActivity.isAdsDisabled()) {
                            if (saleIsActive) {
                                startPurchase("pro_full_sale", 0);
                            } else {
                                startPurchase("pro_full", 0);
                            }
                        }
                    }
                }
            });
        }
        // All cards first show a spinner; refreshCards then replaces it with either the bought
        // state or the price.
        renderCards();
        refreshCards();

    }

    private void setCardBought(int buttonId) {
        cards.get(buttonId).setBackgroundResource(R.drawable.market_done);
        progressBars.get(buttonId).setVisibility(View.INVISIBLE);
        doneIcons.get(buttonId).setVisibility(View.VISIBLE);
        prices.get(buttonId).setVisibility(View.INVISIBLE);
    }

    private void setCardDefault(int buttonId) {
        cards.get(buttonId).setBackgroundResource(R.drawable.market_get);
        progressBars.get(buttonId).setVisibility(View.INVISIBLE);
        doneIcons.get(buttonId).setVisibility(View.INVISIBLE);
        prices.get(buttonId).setVisibility(View.VISIBLE);
        String text;
        // Card 0 uses the sale or regular full-upgrade price. Other cards look up their mapped
        // product. If no price has been loaded, the text falls back to the "buy" label.
        if (buttonId >= 1) {
            text = SkuUtils.purchasePrices.get(idToPurchaseIdMapping.get(buttonId));
        } else {
            text = SkuUtils.purchasePrices.get(
                    saleIsActive ? "pro_full_sale" : "pro_full");
        }
        prices.get(buttonId).setText(text != null ? text : getString(R.string.buy));
    }

    public void renderCards() {
        final int iconSize = (int) (cardHeight * 0.5);
        for (int i = 0; i < numberOfSkus; i++) {
            // Only cards 2 and up get a fixed height; cards 0 and 1 keep the height from the
            // layout. The done icon is a square half the card height, for example 320 px.
            if (i >= 2) {
                cards.get(i).getLayoutParams().height = cardHeight;
            }
            doneIcons.get(i).getLayoutParams().height = iconSize;
            doneIcons.get(i).getLayoutParams().width = iconSize;
            showProgressCard(i);
        }
    }

    private void showProgressCard(int i) {
        progressBars.get(i).setVisibility(View.VISIBLE);
        prices.get(i).setVisibility(View.INVISIBLE);
        doneIcons.get(i).setVisibility(View.INVISIBLE);
    }

    public void refreshCards() {
        for (int i = 0; i < numberOfSkus; i++) {
            // A missing status counts as not bought, so products whose status has not loaded yet
            // show their price.
            Boolean itemBought = SkuUtils.purchaseStatuses.get(idToPurchaseIdMapping.get(i));
            if (itemBought != null && itemBought) {
                setCardBought(i);
            } else {
                setCardDefault(i);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mainActivity stays null if the host is not MainActivity, and onDetach clears it. The
        // purchase callback checks for null because it can arrive after detach.
        if (context instanceof MainActivity) {
            this.mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mainActivity = null;
    }

    private void startPurchase(final String purchaseId, final int modeId) {

        // Read once at the start, so every log line for this purchase reports the same launch
        // count.
        final int numberOfLaunches = PreferenceUtils.getNumberOfLaunches(getContext());
        // When billing is not ready, no purchase is started; only the Play Services availability
        // check runs.
        if (!mainActivity.isBillingInitialized()) {
            CommonUtils.isGooglePlayServicesAvailable(mainActivity, true);
        } else if (mainActivity != null && mainActivity.isBillingInitialized()
                && mainActivity.getPurchaseHelper() != null) {
            final String deviceId = mainActivity.getDeviceId_2();
            IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    if (mainActivity == null) return;
                    // The result is handled in three ways. A failed flow is only logged. A
                    // returned purchase with a bad order id, or a purchase state other than 0, is
                    // logged and shown as a toast. Only what remains counts as a success.
                    if (result.isFailure()) {
                        mainActivity.sendScreenView("Purchase - Failure: " + result.getMessage() + " for deviceId " + deviceId + " " + purchaseId + " - " + numberOfLaunches);
                        UXCam.addTagWithProperties("Purchase Failure");
                    } else {
                        if (!CommonUtils.isValidGoogleOrderId(purchase.getOrderId())) {
                            String errorMessage = "Order verification failure";
                            mainActivity.sendScreenView("Purchase - Failure: " + errorMessage + " " + purchase.getOrderId() + " for deviceId " + deviceId + " " + purchaseId);
                            Toast.makeText(mainActivity, getString(R.string.errorDuringPurchase, errorMessage), Toast.LENGTH_LONG).show();
                            UXCam.addTagWithProperties("Invalid OrderId");
                        } else if (purchase.getPurchaseState() != 0) {
                            String errorMessage = "Order was cancelled";
                            mainActivity.sendScreenView("Purchase - Failure: " + errorMessage + " " + purchase.getOrderId() + " for deviceId " + deviceId + " " + purchaseId);
                            Toast.makeText(mainActivity, getString(R.string.errorDuringPurchase, errorMessage), Toast.LENGTH_LONG).show();
                        } else {
                            mainActivity.sendScreenView("Purchase - Success " + purchase.getOrderId() + " for deviceId " + purchaseId + " - " + numberOfLaunches);
                            UXCam.addTagWithProperties("Successful Purchase " + purchaseId + numberOfLaunches);
                            mainActivity.setPurchaseStatus(purchaseId, true);

                            // These ids unlock the full upgrade, so besides the product's own
                            // flag, the general pro status is also set.
                            if ("pro_full".equals(purchaseId)
                                    || "pro_full_sale".equals(purchaseId)
                                    || "pro_free".equals(purchaseId)
                                    || "pro_single_digits".equals(purchaseId)) {
                                mainActivity.setPurchaseStatus(true, true);
                            }
                            // Repaints the training menu images, the sale banner and the cards so
                            // that they reflect the new purchase at once.
                            TrainingUtils.refreshTrainingMenuImages(getContext());
                            updateSaleUI();
                            refreshCards();
                            trackPurchaseOnFacebook();
                        }
                    }
                }
            };
            // A random 130-bit value written in base 32, at most 26 characters, sent as the
            // developer payload for this purchase.
            String developerPayload = new BigInteger(130, new SecureRandom()).toString(32);
            mainActivity.sendScreenView("Purchase - Start for deviceId " + deviceId + " " + purchaseId + " - " + numberOfLaunches);
            UXCam.addTagWithProperties("Start Purchase - " + purchaseId + " " + numberOfLaunches);
            try {
                // The helper's async state is reset first, so that a new purchase flow can start
                // after an earlier flow did not finish cleanly.
                mainActivity.getPurchaseHelper().flagEndAsync();
                mainActivity.getPurchaseHelper().launchPurchaseFlow(mainActivity, purchaseId,
                        9753, mPurchaseFinishedListener, developerPayload);
            } catch (Throwable t) {
                mainActivity.sendScreenView("Purchase - Launch Flow Failure : " + t.getMessage() + " for deviceId " + deviceId + " " + purchaseId);
                Toast.makeText(mainActivity, getString(R.string.errorDuringPurchase, t.getMessage()), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void trackPurchaseOnFacebook() {
    }


    private void updateCountDownTimer(long millis) {
        // Cancels any running timer, so only one timer ever updates the label and ends the sale.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        countDownTimer = new CountDownTimer(millis, 1000) {
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;
                // Formats the remaining time as hours, minutes and seconds, with hours not wrapped
                // at 24. For example, 90061 seconds shows as 25:01:01.
                countDownSaleTextView.setText(String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, (seconds % 60)));
            }

            // Ends the sale while the screen is open: the banner is hidden and card 0 switches
            // back to the regular price.
            public void onFinish() {
                saleIsActive = false;
                updateSaleUI();
                refreshCards();
            }
        };
        countDownTimer.start();
    }

    public void updateSaleUI() {
        // This null check returns early if initSale has not yet found the banner views.
        if (countDownSaleLayout != null) {
            if (saleIsActive && !mainActivity.isAdsDisabled()) {
                fullPrice.setPaintFlags(fullPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                String price = SkuUtils.purchasePrices.get("pro_full");
                // The struck-through old price is shown only when a real price has loaded. If it
                // has not loaded, or equals the "buy" placeholder, it is hidden instead of showing
                // that label.
                if (price != null && !price.equals(getString(R.string.buy))) {
                    fullPrice.setText(price);
                } else {
                    fullPrice.setVisibility(View.GONE);
                }
            } else {
                fullPrice.setVisibility(View.GONE);
                buyProSaleText.setVisibility(View.GONE);
                countDownSaleLayout.setVisibility(View.GONE);
            }
        }
    }
}
