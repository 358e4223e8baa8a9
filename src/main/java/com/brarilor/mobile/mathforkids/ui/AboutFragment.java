/*
 * Builds the about screen: it inflates the layout, applies the activity's background and toolbar,
 * and wires buttons and text links. These hand off to shared helpers for rating, sharing, email
 * and opening web pages. The fragment relies on the hosting MainActivity reference, which onAttach
 * captures and onDetach clears. Screen-view events are sent once for the screen and again whenever
 * the policy link or a credit link is tapped.
 */
package com.brarilor.mobile.mathforkids.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brarilor.mobile.mathforkids.FragmentId;
import com.brarilor.mobile.mathforkids.R;
import com.brarilor.mobile.mathforkids.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

public class AboutFragment extends Fragment {

    /**
     * Name reported in the screen-view event at the end of initFragmentUI.
     */
    private static final String SCREEN_NAME = "About";

    private View rootView;

    /**
     * Set only when the host is a MainActivity; onCreateView dereferences it directly, so this
     * fragment expects to be hosted by that activity.
     */
    private MainActivity mainActivity;

    public AboutFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_about, container, false);
        // rootView must be assigned before initFragmentUI, because every view lookup there goes
        // through it.
        mainActivity.setBackgroundImage(rootView);
        initFragmentUI();
        mainActivity.showToolbar(FragmentId.ABOUT_FRAGMENT);
        return rootView;
    }

    private void initFragmentUI() {
        TextView appVersion = rootView.findViewById(R.id.appVersionTextView);
        // The version text is passed as the format argument of the appVersion string resource.
        appVersion.setText(getResources().getString(R.string.appVersion, "1.1.5"));

        Button rateAppButton = rootView.findViewById(R.id.rateAppButton);
        rateAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.showRatingDialog(mainActivity, true);
            }
        });

        Button shareApp = rootView.findViewById(R.id.shareAppButton);
        shareApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.shareAppAndCheck(mainActivity, null);
            }
        });

        Button ourApps = rootView.findViewById(R.id.ourApps);
        ourApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.openHTMLPage(mainActivity, "https://apps.example/");
            }
        });

        Button suggestIdea = rootView.findViewById(R.id.suggestIdeaButton);
        suggestIdea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both email buttons call the same helper, and only the last argument differs:
                // false here, true for the bug report below.
                CommonUtils.sendEmail(mainActivity, null, null, false);
            }
        });

        Button reportBug = rootView.findViewById(R.id.reportBugButton);
        reportBug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.sendEmail(mainActivity, null, null, true);
            }
        });

        TextView policyLink = rootView.findViewById(R.id.privacyPolicy);
        SpannableString policyString = new SpannableString(getString(R.string.privacyPolicy));
        // The span covers the whole text so it renders as a link; the view's click listener below
        // logs the event and opens the page.
        policyString.setSpan(new URLSpan(""), 0, policyString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        policyLink.setText(policyString, TextView.BufferType.SPANNABLE);
        policyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.sendScreenView("Open privacy policy");
                CommonUtils.openHTMLPage(mainActivity, "https://privacy.example/policy");
            }
        });

        // Each credit label maps to the page opened when it is tapped. Labels must be distinct,
        // because a duplicate key replaces the earlier entry and leaves one tagged view without
        // text.
        HashMap<String, String> freepicMap = new HashMap<>();
        freepicMap.put("Animal vector created by Freepik", "https://www.freepik.com/free-photos-vectors/animal");
        freepicMap.put("Heart vector created by Freepik", "https://www.freepik.com/free-photos-vectors/heart");
        freepicMap.put("Hand vector created by Freepik", "https://www.freepik.com/free-photos-vectors/hand");
        freepicMap.put("Background vector created by Freepik", "https://www.freepik.com/free-photos-vectors/background");
        freepicMap.put("Food vector created by Freepik", "https://www.freepik.com/free-photos-vectors/food");
        freepicMap.put("Tree vector created by Freepik", "https://www.freepik.com/free-photos-vectors/tree");
        freepicMap.put("Menu vector created by Mira-Studio - Freepik.com", "https://www.freepik.com/free-photos-vectors/menu");
        freepicMap.put("Flower vector created by Freepik", "https://www.freepik.com/free-photos-vectors/flower");

        // Tags run from link1 up to the map size, eight here. Entries come in HashMap iteration
        // order, not put order, so which label lands in which view is not fixed by the code above.
        // The layout needs a view for every tag, or findViewWithTag returns null and setText
        // throws.
        int tag = 1;
        // Each listener captures its own entry, so a tap logs and opens the label and page of that
        // entry.
        for (final Map.Entry<String, String> entry : freepicMap.entrySet()) {
            TextView link = rootView.findViewWithTag("link" + tag);
            SpannableString linkString = new SpannableString(entry.getKey());
            linkString.setSpan(new URLSpan(""), 0, linkString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            link.setText(linkString, TextView.BufferType.SPANNABLE);
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.sendScreenView(entry.getKey());
                    CommonUtils.openHTMLPage(mainActivity, entry.getValue());
                }
            });
            tag++;
        }
        // Sent once each time the view is created, after all handlers are wired.
        mainActivity.sendScreenView(SCREEN_NAME);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves mainActivity null.
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment no longer holds the activity.
        mainActivity = null;
    }
}
