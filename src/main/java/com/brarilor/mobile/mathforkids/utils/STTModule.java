/*
 * Collects speech-recognition language details delivered as a broadcast result and lets the user
 * pick which recognizer locale to use. onReceive has to run before the picker. It stores the
 * recognizer's preferred language only when none is saved yet, turns the supported-language codes
 * into a sorted Locale list and sets the initialization flag. showSTTLangDialog shows those
 * locales as radio buttons whose ids are list indexes, pre-checks and scrolls to the saved one,
 * and saves the chosen code under the STT language key. With no list available, or on request, the
 * user is sent to the speech settings; two more dialogs offer installing the recognizer app or an
 * offline package, reporting each choice through sendScreenView.
 */
package com.brarilor.mobile.mathforkids.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.brarilor.mobile.mathforkids.R;
import com.brarilor.mobile.mathforkids.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class STTModule extends BroadcastReceiver {
	public static final String EXTRA_ADDITIONAL_LANGUAGES = "android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES" ;
	
	/**
	 * Supported recognizer locales in sorted order; a list index doubles as the radio button id in
	 * the picker. The list keeps its contents from the last successful receive even after the flag
	 * is cleared.
	 */
	private List<Locale> locales;
    private boolean isLangInitialized;
    
    
	@Override
	public void onReceive(Context context, Intent intent) {
		// getResultExtras(true) returns an empty Bundle instead of null when no result extras were
		// set, so the key checks below never see null.
		Bundle results=getResultExtras(true);
		
		if (results.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {
			String currentLanguageCode = getCurrentLangCode(context);
			// The recognizer's preference only seeds the setting; a code the user already chose is
			// never overwritten here.
			if(currentLanguageCode == null)
				saveLangCode(context, results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE));
		}
		
		if (results.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
			List<String> supportedLanguagesKeys = results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
			// A present key holding a null list is treated like a missing one: the flag drops and
			// locales keeps its previous contents.
			if(supportedLanguagesKeys == null) {
				isLangInitialized = false;
			} else {
				locales = new ArrayList<>(supportedLanguagesKeys.size());
				for(String localeString : supportedLanguagesKeys) {
					locales.add(LocaleUtils.getLocaleFromLangCountryCode(localeString));
				}					
				// Sorting happens before the flag is set, so the picker's index-based ids always
				// refer to the sorted order.
				LocaleUtils.sortLocale(locales);
				isLangInitialized = true;
			}
		} else {
			// Without a supported-languages list the flag is cleared, and showSTTLangDialog then
			// opens the settings instead of a dialog.
			isLangInitialized = false;
		}	
	}
	
	/**
	 * Determines if the language was received from speech recognizer
	 * @return true if language was received, false otherwise
	 */
	public boolean isLangInitialized() {
		return isLangInitialized;
	}
	
	/**
	 * Resets initialization flag
	 */
	public void resetInit() {
		isLangInitialized = false;
	}
	
	/**
     * Returns additional language codes for the speech recognizer
     * @return - always an empty array.
     */
    public String[] getAdditionalLanguageCodes() {
		return new String[0];
	}
    
    
    
    /**
     * Shows STT language choice dialog
     * @param activity - main activity
     * @param callback - callback which will be called in {@link Callback#success(Void)} method if language is chosen successfully
     */
    public void showSTTLangDialog(final MainActivity activity, final Callback<Void> callback) {
        // With no usable list there is nothing to choose from, so the system speech settings are
        // opened and no dialog is built.
        if(isLangInitialized == false || locales == null || locales.size() == 0) {
            onSettingsButtonClicked(activity);
            return;
        }

        //Creating radio group with all available STT locales
        final RadioGroup rg = new RadioGroup(activity);
        rg.setOrientation(LinearLayout.VERTICAL);

        RadioGroup.LayoutParams rbParams = new RadioGroup.LayoutParams (RadioGroup.LayoutParams.MATCH_PARENT,RadioGroup.LayoutParams.WRAP_CONTENT);
        // 10dp converted to pixels and truncated to int; at density 2.0 this gives 20px above and
        // below each button.
        int margin10 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, activity.getResources().getDisplayMetrics());
        rbParams.setMargins(0, margin10, 0, margin10);

        for (int i=0; i < locales.size(); i++) {
            final RadioButton rb = new RadioButton(activity);
            rb.setText(locales.get(i).getDisplayName());
            // The id is the index into locales, so the OK handler maps the checked id straight
            // back to a Locale; the first button gets id 0.
            rb.setId(i);
            rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
            rb.setTextColor(ContextCompat.getColor(activity, R.color.darkText));
            rb.setLayoutParams(rbParams);
            rg.addView(rb);
        }

        // This is -1 when the saved code matches no listed locale, and then nothing is pre-checked
        // or scrolled to.
        final int currentLang = getCurrentLanguageId(activity);
        if(currentLang != -1) {
            rg.check(currentLang);
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        final ScrollView scrollView = new ScrollView(activity);
        scrollView.setSmoothScrollingEnabled(true);
        
        FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        int margin20 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, activity.getResources().getDisplayMetrics());
        
        scrollView.setLayoutParams(layoutparams);
        scrollView.setPadding(margin20, margin20, margin20, 0);
        scrollView.addView(rg);

        alertDialog.setView(scrollView)
            .setPositiveButton(activity.getResources().getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // -1 means OK was pressed with no button checked; the dialog then closes
                    // without saving, calling back or reporting.
                    if(rg.getCheckedRadioButtonId() != -1) {
                        // Converts the chosen Locale back to the string form that
                        // getCurrentLangCode later reads and getCurrentLanguageId matches.
                        String currentLanguageCode = LocaleUtils.getLocaleString(locales.get(rg.getCheckedRadioButtonId()));
                        saveLangCode(activity, currentLanguageCode);
                        if(callback != null) {
                            callback.success(null);
                        }
                        activity.sendScreenView("STT - Lang - " + currentLanguageCode);
                    }
                }
            }).setNeutralButton(activity.getResources().getString(R.string.settings).toUpperCase(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onSettingsButtonClicked(activity);
                }
            }).setNegativeButton(activity.getResources().getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    activity.sendScreenView("STT - Lang - Cancel");
                }
            });

        AlertDialog dialog = alertDialog.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Scrolling waits until the dialog is shown, because getTop reports the button's
                // laid-out position inside the group.
                if(currentLang != -1) {
                    scrollToPosition(currentLang, rg, scrollView);
                }
            }
        });

        dialog.show();
    }
    
  //Scrolls to the selected language in case it was selected previously
    private void scrollToPosition(int radioButtonId, final RadioGroup rg, final ScrollView sv) {
        // If no view has that id, the scroll position stays unchanged.
        final View checkedView = rg.findViewById(radioButtonId);
        if(checkedView != null) {
            sv.scrollTo(0, checkedView.getTop());
        }
    }
    
    /**
     * Returns selected STT locale id
     */
    public int getCurrentLanguageId(final Context context) {
        // Linear search by Locale equality over the sorted list, where the first match wins;
        // locales must be non-null, which showSTTLangDialog checks before calling this.
        Locale currentLocale = LocaleUtils.getLocaleFromLangCountryCode(getCurrentLangCode(context));
        int currentLangId = -1;
        for(int i = 0; i < locales.size(); i++) {
            if(locales.get(i).equals(currentLocale)) {
                currentLangId = i;
                break;
            }
        }
        return currentLangId;
    }
    
    /**
     * Saves session STT locale
     */
    private void saveLangCode(Context context, String localeString) {
        PreferenceUtils.saveString(context, PreferenceUtils.STT_LANGUAGE_COUNTRY, localeString);
    }
    
    /**
     * Returns null when no code has been saved or the context is null, because the one-argument
     * getString defaults to null.
     */
    public String getCurrentLangCode(Context context) {
        return PreferenceUtils.getString(context, PreferenceUtils.STT_LANGUAGE_COUNTRY);
    }

    public void onSettingsButtonClicked(MainActivity activity) {
        CommonUtils.openSTTSettings(activity);
    }

    /**
     * Shows dialog, offering to install Google STT
     * @param context - main activity
     */
    public void showSTTDialogInstallSTT(final MainActivity context) {
        context.sendScreenView("STT - Install");
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.installGoogleSTT));
        builder.setPositiveButton(context.getString(R.string.install), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                context.sendScreenView("STT - Install - Open");
                // Opens the store listing for package com.google.android.googlequicksearchbox,
                // tagged "STT Module".
                CommonUtils.openAppPageOnMarket(context, "STT Module", "com.google.android.googlequicksearchbox");
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.sendScreenView("STT - Install - Cancel");
            }
        });
        builder.show();
    }

    /**
     * This method shows dialog which offers user to go to the settings and configure STT
     * @param context - main activity
     */
    public void showSTTDialogOfflinePackage(final MainActivity context) {
        // Reported every time this dialog appears; the buttons then report Open or Cancel, and
        // Open goes to the same settings screen as the picker's Settings button.
        context.sendScreenView("STT - Offline Package");
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.downloadOfflinePackageForSTT));
        builder.setPositiveButton(context.getString(R.string.settings), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                context.sendScreenView("STT - Offline Package - Open");
                CommonUtils.openSTTSettings(context);
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.sendScreenView("STT - Offline Package - Cancel");
            }
        });
        builder.show();
    }

}
