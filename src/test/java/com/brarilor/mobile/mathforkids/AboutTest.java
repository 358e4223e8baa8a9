package com.brarilor.mobile.mathforkids;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.EditText;
import android.widget.TextView;

import com.brarilor.mobile.mathforkids.ui.MainActivity;
import com.brarilor.mobile.mathforkids.utils.CommonUtils;
import com.codemybrainsout.ratingdialog.RatingDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class AboutTest {

    private MainActivity activity;

    @Before
    public void openAbout() {
        activity = Screens.start();
        shadowOf(activity).clickMenuItem(FragmentId.ABOUT_FRAGMENT.getId());
        ShadowLooper.idleMainLooper();
    }

    private void installApp(String name, String scheme) {
        ComponentName app = new ComponentName(name, name + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private RatingDialog rate(float stars) {
        activity.findViewById(R.id.rateAppButton).performClick();
        RatingDialog dialog = (RatingDialog) ShadowDialog.getLatestDialog();
        dialog.getRatingBarView().setRating(stars);
        return dialog;
    }

    @Test
    public void eachActionOfTheAboutScreenStartsItsIntent() {
        assertEquals(activity.getString(R.string.appVersion, "1.1.5"),
                ((TextView) activity.findViewById(R.id.appVersionTextView)).getText().toString());

        rate(5);
        assertNull(started());
        assertEquals(activity.getString(R.string.noAppForRank), ShadowToast.getTextOfLatestToast());
        installApp("org.example.browser", "http");
        rate(4);
        assertEquals("http://play.google.com/store/apps/details?id=com.example.mobile.mathforkids", started().getDataString());
        installApp("org.example.store", "market");
        rate(5);
        assertEquals("market://details?id=com.example.mobile.mathforkids", started().getDataString());

        RatingDialog form = rate(2);
        ((EditText) form.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_feedback)).setText("More cookies");
        form.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_button_feedback_submit).performClick();
        Intent email = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(CommonUtils.EMAIL, email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(activity.getString(R.string.userRating, 2), email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.contains("More cookies") && body.contains("1.1.5 | " + Build.VERSION.RELEASE)
                && body.endsWith(Build.BRAND + " " + Build.MODEL + " | " + activity.getDeviceId_2()));

        activity.findViewById(R.id.suggestIdeaButton).performClick();
        assertTrue(!((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("1.1.5"));
        activity.findViewById(R.id.reportBugButton).performClick();
        assertTrue(((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("1.1.5"));

        activity.findViewById(R.id.shareAppButton).performClick();
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.app_name_short) + " - "
                + activity.getString(R.string.appShortDescription, "\uD83C\uDF6D") + " https://"));

        installApp("org.example.browser", "https");
        activity.findViewById(R.id.ourApps).performClick();
        activity.findViewById(R.id.privacyPolicy).performClick();
        Set<String> pages = new HashSet<>();
        for (int i = 1; i <= 8; i++) {
            activity.findViewById(android.R.id.content).findViewWithTag("link" + i).performClick();
        }
        for (Intent page = started(); page != null; page = started()) {
            pages.add(page.getDataString());
        }
        assertEquals(10, pages.size());
        assertTrue(pages.contains("https://apps.example/") && pages.contains("https://privacy.example/policy"));

        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.reportBugButton).performClick();
        assertEquals(activity.getString(R.string.noEmailClients), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.shareAppButton).performClick();
        assertEquals(activity.getString(R.string.noShareClients), ShadowToast.getTextOfLatestToast());
    }
}
