/*
 * Static helpers for the main activity's outward actions and device checks: sharing text, opening
 * store, web and settings pages, composing support emails, showing the rating dialog, and probing
 * network, storage and Play Services state. Before starting an activity, the helpers either test
 * it with canBeHandled or catch the launch failure, and several report the attempt through
 * MainActivity.sendScreenView. The rating dialog ties the pieces together: its callbacks store the
 * chosen star count in the shared static numberOfStars, then route to openAppPageOnMarket or
 * sendEmail. The public static flags are mutable global settings that any caller can change.
 */
package com.brarilor.mobile.mathforkids.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.brarilor.mobile.mathforkids.R;
import com.brarilor.mobile.mathforkids.ui.MainActivity;
import com.codemybrainsout.ratingdialog.RatingDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.List;

/**
 * Contains common helper functionality.
 */

public class CommonUtils {

    private static final String ORDER_ID = "orderId";

    /**
     * Preference key under which disableAds stores an order id and isAdsDisabledLocally reads it
     * back.
     */
    private static final String ADS_STATUS = "adsStatus";

    private static final String APP_PAGE_NAME = "App Page - ";

    /**
     * Evaluates to 172,800,000 ms (1000 * 60 * 60 * 24 * 2), which fits in int before the product
     * is widened to long.
     */
    public static final long SALE_PERIOD = 1000 * 60 * 60 * 24 * 2; // 2 days

    private static final String SHARE = "SHARE - ";

    public static final String DEVELOPER_PAGE = "https://developer.mathapp.example";

    public static final String FACEBOOK_PAGE = "https://www.facebook.com/examplepage";

    public static final String TWITTER_PAGE = "https://twitter.com/examplepage";

    public static final String VK_PAGE = "https://vk.com/examplepage";

    public static final String GOOGLE_PLUS_PAGE = "https://plus.google.com/communities/000000000000000000000";

    private static final String GOOGLE_PLAY_ADDRESS = "https://store.mathapp.example";

    public static final String EMAIL = "support@mathapp.example";

    private static final String OPEN_APP_ON_MARKET_NAME = "INSTALL APP - ";

    private static final String RATE_APP_NAME = "RATE APP - ";

    public static final String GOOGLE_TTS_PACKAGE = "com.google.android.tts";

    public static final String GOOGLE_STT_PACKAGE = "com.google.android.googlequicksearchbox";

    public static final int NUMBER_OF_TASK_BEFORE_AD_INCREMENT = 3;

    public static boolean isBB = false;

    public static boolean isSNEnabled = true;

    public static boolean isTTSandSTTEnabled = true;

    public static boolean isGooglePaymentEnabled = false;

    public static int numberOfStars; // number of stars selected by user

    public static boolean adsFreeMode = false;

    public static boolean openAllLevels = true;

    public static int showAdAfterTrainings = 2;

    /**
     * Shares the application (if check is null) or the given check text together with the application link.
     */
    public static void shareAppAndCheck(MainActivity mainActivity, String check) {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // Text is built in two parts: the optional check followed by a blank line, then the app
        // name with the store address.
        String shareText = "";

        if (check != null) {
            shareText += check + "\n\n";
        }

        // With a check, only "name - address" is appended; without one, the short description is
        // inserted between them, formatted with the code point below as its argument.
        if (check != null) {
            shareText += mainActivity.getString(R.string.app_name_short) + " - " + GOOGLE_PLAY_ADDRESS;
        } else {
            shareText += mainActivity.getString(R.string.app_name_short) + " - "
                    + mainActivity.getString(R.string.appShortDescription, new String(Character.toChars(0x1F36D))) + " " + GOOGLE_PLAY_ADDRESS;
        }

        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        try {
            // A null chooser title leaves the system default; analytics are sent only after
            // startActivity returns, so a failed launch is reported solely as "No app to share".
            mainActivity.startActivity(Intent.createChooser(shareIntent, null));

            if (check == null) {
                mainActivity.sendScreenView(SHARE + "App");
            } else {
                mainActivity.sendScreenView(SHARE + "Check");
            }
        } catch (ActivityNotFoundException ex) {
            mainActivity.sendScreenView(SHARE + "No app to share");

            Toast.makeText(mainActivity, mainActivity.getString(R.string.noShareClients), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tries to open necessary application on the market.
     */
    public static void openAppPageOnMarket(Activity activity, String fragment, String packageName) {

        if (activity != null) {

            // The market type decides both URI prefixes, so the same package name yields an
            // app-store link first and a web link as fallback.
            MarketType marketType = MarketType.getMarketType(activity);

            Intent intentMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(marketType.getIntentURLPrefix() + packageName));
            // NO_HISTORY keeps the store screen off the back stack, while NEW_DOCUMENT with
            // MULTIPLE_TASK opens it as a separate task.
            intentMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            if (canBeHandled(activity, intentMarket)) {

                // The activity must actually be a MainActivity here, since the cast is needed to
                // log the event; the app's own package is logged as a rating, any other as an
                // install.
                if (packageName.equals("com.example.mobile.mathforkids")) {
                    ((MainActivity) activity).sendScreenView(RATE_APP_NAME + "Store - " + fragment);
                } else {
                    ((MainActivity) activity).sendScreenView(OPEN_APP_ON_MARKET_NAME + "Store - " + packageName + " - " + fragment);
                }
                activity.startActivity(intentMarket);
            } else {

                // Fallback when no installed app handles the market URI: the same package is
                // opened through the web prefix.
                Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(marketType.getWebURLPrefix() + packageName));
                intentWeb.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                if (canBeHandled(activity, intentWeb)) {
                    if (packageName.equals("com.example.mobile.mathforkids")) {
                        ((MainActivity) activity).sendScreenView(RATE_APP_NAME + "Browser - " + fragment);
                    } else {
                        ((MainActivity) activity).sendScreenView(OPEN_APP_ON_MARKET_NAME + "Browser - " + packageName + " - " + fragment);
                    }
                    activity.startActivity(intentWeb);
                } else {

                    // Only the app's own package shows a toast when neither intent has a handler;
                    // other packages fail silently apart from the analytics event.
                    if (packageName.equals("com.example.mobile.mathforkids")) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.noAppForRank), Toast.LENGTH_LONG).show();
                    }

                    if (packageName.equals("com.example.mobile.mathforkids")) {
                        ((MainActivity) activity).sendScreenView(RATE_APP_NAME + "None - " + fragment);
                    } else {
                        ((MainActivity) activity).sendScreenView(OPEN_APP_ON_MARKET_NAME + "None - " + packageName + " - " + fragment);
                    }
                }
            }
        }
    }

    /**
     * Opens email client with given subject (or default one) and body containing users feedback and technical details
     * (when isTechDetailsIncluded is true).
     */
    public static void sendEmail(MainActivity mainActivity, String emailSubject, String emailBodyText, boolean isTechDetailsIncluded) {

        // The message/rfc822 type steers the chooser towards email clients, and EXTRA_EMAIL takes
        // an array even for the single support address.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{EMAIL});

        // A null subject falls back to the default string resource.
        if (emailSubject == null) {
            i.putExtra(Intent.EXTRA_SUBJECT, mainActivity.getResources().getString(R.string.emailSubject));
        } else {
            i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        }

        // Body layout: default intro, blank line, optional user text and blank line, then
        // technical details.
        String emailBody = mainActivity.getResources().getString(R.string.emailBody) + "\n\n";

        if (emailBodyText != null) {
            emailBody += emailBodyText + "\n\n";
        }

        if (isTechDetailsIncluded) {
            // Details are joined by " | ", for example "1.1.5 | <release> | <brand> <model> |
            // <device id>".
            emailBody += "1.1.5" + " | " + Build.VERSION.RELEASE +
                    " | " + Build.BRAND + " " + Build.MODEL + " | " + mainActivity.getDeviceId_2();
        }

        i.putExtra(Intent.EXTRA_TEXT, emailBody);

        try {
            mainActivity.startActivity(Intent.createChooser(i, null));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(mainActivity, mainActivity.getResources().getString(R.string.noEmailClients), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens necessary page in browser.
     */
    public static void openHTMLPage(MainActivity mainActivity, String url) {

        // The page view is recorded before the handler check, so it is logged even when no browser
        // can open the URL.
        mainActivity.sendScreenView(APP_PAGE_NAME + url);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // Without a handler the call returns without any feedback to the user.
        if (canBeHandled(mainActivity, intent)) {
            mainActivity.startActivity(intent);
        }
    }

    /**
     * Check if network is available (Wi-Fi, etc.).
     */
    public static boolean isInternetAvailable(Context context, boolean isToastShown) {

        // Stays false for a null context, which also suppresses the toast.
        boolean isConnected = false;

        if (context != null) {
            ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // getActiveNetworkInfo returns null when there is no default network, which counts as
            // disconnected.
            NetworkInfo networkInfo = con.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()) {
                isConnected = true;
            }

            // The toast appears only when the caller asks for it and the check failed.
            if (!isConnected && isToastShown) {
                Toast.makeText(context, context.getString(R.string.checkInternetConnection), Toast.LENGTH_LONG).show();
            }
        }
        return isConnected;
    }

    /**
     * Does nothing.
     */
    public static void lockScreenRotation(Activity activity, boolean isNeedLock) {
    }

    /**
     * Recycle bitmap if it is not null
     */
    public static void recycleBitmap(Bitmap res) {
        // Null-tolerant so callers can pass bitmaps that were never loaded.
        if (res != null) {
            res.recycle();
        }
    }

    /**
     * Check if Google Play Services are available on a current device.
     */
    public static boolean isGooglePlayServicesAvailable(final Activity activity, boolean showError) {

        // Stays false for a null activity, for MarketType.AMAZON, and for errors the user cannot
        // resolve.
        boolean result = false;

        if (activity != null) {

            MarketType marketType = MarketType.getMarketType(activity);

            // Check only for not Amazon market
            if (MarketType.AMAZON != marketType) {
                GoogleApiAvailability api = GoogleApiAvailability.getInstance();
                int googleServicesCode = api.isGooglePlayServicesAvailable(activity);

                // A resolvable error still yields true: for example, an outdated Services install
                // returns a resolvable code, the optional dialog is shown, and the method reports
                // availability.
                if (googleServicesCode != ConnectionResult.SUCCESS) {

                    // Depending on error code we need to initiate different client action to let user be able to cope with error
                    if (api.isUserResolvableError(googleServicesCode)) {

                        if (showError) {
                            // 1357 is the request code passed to the error dialog for the result
                            // delivered back to the activity.
                            api.getErrorDialog(activity, googleServicesCode, 1357).show();
                        }

                        result = true;
                    } else {
                        // No user actions available
                        if (showError) {
                            Toast.makeText(activity, R.string.failure, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Return true if Google order number is valid
     */
    public static boolean isValidGoogleOrderId(String orderId) {
        // orderId must not be null; a null argument throws NullPointerException from startsWith.
        return orderId.startsWith("GPA.");
    }

    /**
     * Return true if ads are disabled for given id. Simple storage of configuration on the disk is used.
     */
    public static boolean isAdsDisabledLocally(Context context, String orderId) {

        // Returns false when nothing is stored yet (null) or when a different order id was saved.
        String prevOrderId = PreferenceUtils.getString(context, ADS_STATUS);

        return (prevOrderId != null && prevOrderId.equals(orderId));
    }

    /**
     * Disable ads locally
     */
    public static void disableAds(Context context, String orderId) {
        // Overwrites any previously stored id, so only the latest order id passes
        // isAdsDisabledLocally.
        PreferenceUtils.saveString(context, ADS_STATUS, orderId);
    }

    /**
     * Check if we are running on low storage
     */
    public static boolean isLowStorage(Context context) {

        IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);

        // Registering a null receiver registers nothing and just returns the current sticky
        // broadcast, which is non-null only while the low-storage condition is in effect.
        return context.registerReceiver(null, lowstorageFilter) != null;
    }

    /**
     * Show rating dialog
     */
    public static void showRatingDialog(final MainActivity mainActivity, boolean isForced) {

        // Ratings that clear threshold 4 take the onThresholdCleared path to the store page; lower
        // ratings take the feedback form, which emails the text.
        final RatingDialog.Builder ratingBuilder = new RatingDialog.Builder(mainActivity)
                .threshold(4)
                .icon(ContextCompat.getDrawable(mainActivity, R.drawable.logo))
                .title(mainActivity.getString(R.string.rateText))
                    .titleTextColor(R.color.darkText)
                .positiveButtonText(mainActivity.getString(R.string.later).toUpperCase())
                .negativeButtonText(mainActivity.getString(R.string.never).toUpperCase())
                .positiveButtonTextColor(R.color.accentColor)
                .negativeButtonTextColor(R.color.darkText)
                .formTitle(mainActivity.getString(R.string.sendFeedback))
                .formHint(null)
                .formSubmitText(mainActivity.getString(R.string.send).toUpperCase())
                .formCancelText(mainActivity.getString(R.string.cancel).toUpperCase())
                    .ratingBarColor(R.color.accentColor)
                .onRatingChanged(new RatingDialog.Builder.RatingDialogListener() {
                    @Override
                    public void onRatingSelected(float rating, boolean thresholdCleared) {

                        // Stored in the shared static field because the later callbacks read the
                        // star count from it rather than from their own arguments.
                        numberOfStars = (int) rating;
                    }
                })
                .onThresholdCleared(new RatingDialog.Builder.RatingThresholdClearedListener() {
                    @Override
                    public void onThresholdCleared(RatingDialog ratingDialog, float rating, boolean thresholdCleared) {

                        // Dismissed before the store opens so the dialog does not remain behind
                        // the launched page.
                        ratingDialog.dismiss();

                        mainActivity.sendScreenView(RATE_APP_NAME + " - " + numberOfStars);

                        // Reuses the market helper with the app's own package, so this is logged
                        // as a rating event rather than an install.
                        CommonUtils.openAppPageOnMarket(mainActivity, "Rate Dialog", "com.example.mobile.mathforkids");
                    }
                })
                .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                    @Override
                    public void onFormSubmitted(String feedback) {

                        mainActivity.sendScreenView(RATE_APP_NAME + " - " + numberOfStars);

                        // The subject is formatted with the star count and technical details are
                        // always included, e.g. 2 stars gives the userRating text with 2.
                        CommonUtils.sendEmail(mainActivity, mainActivity.getString(R.string.userRating, numberOfStars), feedback, true);
                    }
                });

        ratingBuilder.build().show();
    }

    /**
     * Execute async task on the thread pool executor
     */
    @SafeVarargs
    public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
        // THREAD_POOL_EXECUTOR lets tasks run in parallel instead of queueing on the default
        // serial executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Check if there is an activity that can handle the given intent
     */
    public static boolean canBeHandled(Context context, Intent intent) {

        boolean result = false;

        if (context != null) {

            PackageManager packageManager = context.getPackageManager();

            // Flag 0 queries all matching activities without extra filtering; one match is enough
            // to return true.
            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);

            if (activities != null && activities.size() > 0) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Check if network is available and show a toast asking to check the connection if it is not.
     */
    public static boolean isInternetAvailable(Context context) {

        // Unlike the two-argument overload, this one shows the toast whenever the check fails on a
        // non-null context.
        boolean isConnected = false;

        if (context != null) {
            ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = con.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                isConnected = true;
            }

            if (!isConnected) {
                Toast.makeText(context, context.getString(R.string.checkInternetConnection), Toast.LENGTH_LONG).show();
            }
        }
        return isConnected;
    }

    /**
     * Open default STT (Speech to text) settings.
     * The variants on the list are tried one by one until one of them is opened successfully.
     */
    public static void openSTTSettings(MainActivity mainActivity) {

        if (mainActivity != null) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // NEW_TASK lets the settings screen start in its own task; the same intent object is
            // reused, and setComponent replaces the target on each attempt.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Variants to be tried
            ComponentName[] compNameArray = new ComponentName[]{
                    new ComponentName("com.google.android.voicesearch", "com.google.android.voicesearch.VoiceSearchPreferences"),
                    new ComponentName(GOOGLE_STT_PACKAGE, "com.google.android.voicesearch.VoiceSearchPreferences"),
                    new ComponentName(GOOGLE_STT_PACKAGE, "com.google.android.apps.gsa.velvet.ui.settings.VoiceSearchPreferences"),
                    new ComponentName("com.android.settings", "com.android.settings.LanguageSettings")
            };

            for (ComponentName componentName : compNameArray) {
                // Any exception, such as ActivityNotFoundException or SecurityException, counts as
                // a failed variant and moves on to the next component.
                try {
                    intent.setComponent(componentName);
                    mainActivity.startActivity(intent);

                    mainActivity.sendScreenView("STT - Open Settings - Success");
                    // STT initialisation is reset on success as well as failure so it can be
                    // redone after the user returns from settings.
                    mainActivity.resetSTTInit();

                    // Once successful variant is found - exit
                    return;
                } catch (Exception ex) {
                    // That one was not successful - try next one
                }
            }

            // Reached only when every variant threw; the user is told settings could not be opened
            // and the failure is logged.
            mainActivity.resetSTTInit();
            Toast.makeText(mainActivity, mainActivity.getString(R.string.cannotOpenSettings), Toast.LENGTH_LONG).show();
            mainActivity.sendScreenView("STT - Open Settings - Failure");
        }
    }
}
