/*
 * Wraps one Android TextToSpeech engine for MainActivity. The engine is bound to the Google
 * package, takes pitch and speed from preferences once onInit reports success, and applies a
 * language on a background task; the language comes from a saved preference or the engine default.
 * speakExample calls initTTS, which launches the data-check intent, and then speak, which either
 * sends the text with QUEUE_FLUSH or stores it in postTTSText until setupTTSLocale's onPostExecute
 * replays it. The shared flags initialized, isTTSLanguageReady and needPostTTS tie these callbacks
 * together, and several dialog buttons clear initialized so the next initTTS runs the check again.
 * Static helpers open the system TTS settings or the voice-data installer.
 */
package com.brarilor.mobile.mathforkids.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.brarilor.mobile.mathforkids.R;
import com.brarilor.mobile.mathforkids.ui.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TTSModule implements TextToSpeech.OnInitListener {

    public static final int TEXT_TO_SPEECH_CHECK_CODE = 1122;

    private static final String SCREEN_NAME = "TTS Settings";

    private static final String LANG_CODE = "TTS_LANGUAGE_CODE";

    private TextToSpeech tts;

    private MainActivity mainActivity;

    /**
     * Set only in onPostExecute, from whether setLanguage returned zero or more, and cleared when
     * init fails; speak and stopTTS both need it to be true.
     */
    private boolean isTTSLanguageReady;

    //tts initialised or not
    private boolean initialized;

    /**
     * With postTTSText, holds the latest text asked for while the engine or the language was not
     * ready; each new request overwrites the previous one, so only the last text is replayed.
     */
    private boolean needPostTTS;

    private String postTTSText;

    /**
     * Armed by initTTS and set back to false by the first error dialog it leads to, so one init
     * attempt shows at most one engine or install error dialog.
     */
    private boolean showErrorDialog;

    /**
     * Stays true until initTTS finds no activity that can resolve the check-data intent.
     */
    private boolean isTTSInstalled = true;

    //tts available locale for selected using engine and data in phone
    private List<Locale> locales;

    /**
     * Language strings passed in through the setter; getAvailableLocales uses them only when the
     * engine cannot list its languages itself.
     */
    private List<String> availableLocaleFromIntentData;

    /**
     * Last locale resolved by getTTSLocale or chosen in the dialog; getCurrentLocaleId matches it
     * against the list with equals.
     */
    private Locale currentLocale;

    public TTSModule(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Scans the engines reported by the current instance for the Google package name; returns
     * false while tts is null, so a missing engine and a not-yet-created instance look the same.
     */
    public boolean checkThatGoogleTTSInstalled() {
        if (tts != null) {
            List<TextToSpeech.EngineInfo> engines = tts.getEngines();
            for (TextToSpeech.EngineInfo engineInfo : engines) {
                if ("com.google.android.tts".equals(engineInfo.name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares the system's default engine name, so this is false when Google TTS is installed but
     * another engine is selected in system settings.
     */
    public boolean checkThatGoogleTTSInstalledAndUsedByDefault() {
        if (tts == null) {
            return false;
        }

        String engine;
        engine = tts.getDefaultEngine();
        return "com.google.android.tts".equals(engine);
    }

    /**
     * On success, hands the engine to MainActivity for utterance callbacks, restores the saved
     * pitch and speed, and drops the cached locale list so the language dialog rebuilds it for
     * this engine. On failure both readiness flags are cleared, and the engine-error dialog
     * appears only if initTTS armed showErrorDialog.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            initialized = true;
            if (tts != null) {
                mainActivity.setOnUtteranceProgressListener(tts);
                tts.setPitch(PreferenceUtils.getTTSPitch(mainActivity));
                tts.setSpeechRate(PreferenceUtils.getTTSSpeed(mainActivity));
                locales = null;
                setupTTSLocale();
            }
        } else {
            initialized = false;
            isTTSLanguageReady = false;
            if (showErrorDialog) {
                showErrorDialog = false;
                showErrorDialogTTSEngineError();
            }
        }
    }

    /**
     * Does nothing until initialized. setLanguage runs in doInBackground, and TextToSpeech returns
     * negative codes for missing data or an unsupported language, so result >= 0 means the
     * language can be used; an exception also counts as not ready.
     */
    public void setupTTSLocale() {
        if (initialized) {
            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    Boolean result;
                    try {
                        if (!isCancelled() && tts != null) {
                            int ttsLocaleResult = tts.setLanguage(getTTSLocale());
                            result = ttsLocaleResult >= 0;
                        } else {
                            result = false;
                        }
                    } catch (Exception e) {
                        result = false;
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    if (!isCancelled()) {
                        isTTSLanguageReady = aBoolean;
                        // This replays the latest speech that was asked for before the language was
                        // ready, and the flag is cleared only after a successful replay.
                        if (isTTSLanguageReady && needPostTTS) {
                            if (mainActivity != null) {
                                // speakExample runs initTTS and speak again; with initialized and
                                // isTTSLanguageReady now true, initTTS returns early and speak
                                // sends the text at once.
                                speakExample(postTTSText, false);
                            }
                            needPostTTS = false;
                        }
                    }
                }
            };

            // The task is built regardless but starts only when an engine exists.
            if (tts != null) {
                CommonUtils.executeAsyncTask(task);
            }
        }
    }

    /**
     * Does nothing when the global CommonUtils.isTTSandSTTEnabled switch is off. If the engine is
     * initialized but its language is not ready, the text is stored and the cause is checked in
     * order: no Google engine leads to the install dialog; Google present but not the default
     * leads to a new instance bound to it; otherwise the language data is missing.
     */
    private void speak(String textToRead, boolean showDialog) {
        if (CommonUtils.isTTSandSTTEnabled) {
            if (tts != null && initialized) {
                if (!isTTSLanguageReady) {
                    needPostTTS = true;
                    postTTSText = textToRead;
                    if (!checkThatGoogleTTSInstalled()) {
                        showErrorDialogNoTTSEngine(showDialog);
                    } else if (!checkThatGoogleTTSInstalledAndUsedByDefault()) {
                        // The new instance's onInit runs setupTTSLocale, whose onPostExecute
                        // replays postTTSText.
                        tts = new TextToSpeech(mainActivity, this, "com.google.android.tts");
                    } else {
                        final Locale currentTTSLocale = getTTSLocale();
                        // An empty name is shown when getTTSLocale resolves no locale.
                        showErrorDialogLangMissed(currentTTSLocale != null ? getTTSLocale().getDisplayName() : "",
                                showDialog);
                    }
                } else {
                    // API 21 added the Bundle and utteranceId overload of speak. Both branches use
                    // QUEUE_FLUSH, so new text cuts off whatever is playing, and both pass the
                    // same fixed utterance id "1234".
                    if (Build.VERSION.SDK_INT >= 21) {
                        ttsGreater21(textToRead);
                    } else {
                        ttsUnder20(textToRead);
                    }
                }
            } else {
                // Before init finishes, the text is not queued. The flag only makes onPostExecute
                // speak the latest text once the language is set.
                needPostTTS = true;
                postTTSText = textToRead;
            }
        }
    }

    /**
     * Before API 21 the utterance id travels in a HashMap under KEY_PARAM_UTTERANCE_ID.
     */
    private void ttsUnder20(String text) {
        HashMap<String, String> map = new HashMap<>();
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "1234");
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, map);
    }

    @TargetApi(21)
    private void ttsGreater21(String text) {
        Bundle bundle = new Bundle();
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, bundle, "1234");
    }

    /**
     * Stops only in the fully ready state, which is the only state in which speak calls tts.speak.
     */
    public void stopTTS() {
        if (tts != null && initialized && isTTSLanguageReady) {
            if (tts.isSpeaking()) {
                tts.stop();
            }
        }
    }

    /**
     * Engine start-up is asynchronous: initialized stays false until onInit is called back on this
     * object, and speak only stores text until then.
     */
    public void createTTS() {
        tts = new TextToSpeech(mainActivity, this, "com.google.android.tts");
    }

    /**
     * Returns true only when already initialized. Otherwise it returns false, either after
     * launching ACTION_CHECK_TTS_DATA through MainActivity or, when no activity handles that
     * intent, after recording that TTS is not installed. It also returns false when the global
     * switch is off. showDialog arms the one-shot error flag, and needShowDialog forces the dialog
     * past the user's opt-out.
     */
    public boolean initTTS(boolean showDialog, boolean needShowDialog) {
        if (CommonUtils.isTTSandSTTEnabled) {
            if (!initialized) {
                this.showErrorDialog = showDialog;
                Intent checkTTSIntent = new Intent();
                checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                if (checkTTSIntent.resolveActivity(mainActivity.getPackageManager()) != null) {
                    isTTSInstalled = true;
                    mainActivity.startTTSIntent(checkTTSIntent);
                } else {
                    isTTSInstalled = false;
                    if (this.showErrorDialog) {
                        this.showErrorDialog = false;
                        showErrorDialogNoTTSEngine(needShowDialog);
                    }
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Settings clears initialized so the next initTTS reruns the data check, then opens the
     * voice-data installer. Cancel stores showTTSErrorDialog=false. The install-engine dialog
     * reads the same key, so cancelling either dialog silences both unless a caller forces them.
     */
    public void showErrorDialogLangMissed(final String lang, boolean needShowDialog) {
        mainActivity.sendScreenView("TTS - Language missed - " + lang);

        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setMessage(mainActivity.getString(R.string.noTTSLanguage, lang));
        builder.setPositiveButton(mainActivity.getString(R.string.settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                initialized = false;
                mainActivity.sendScreenView("TTS - Language missed - Open Settings - " + lang);
                openTTSOfflineLanguages(mainActivity);
            }
        });
        builder.setNegativeButton(mainActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceUtils.saveBoolean(mainActivity, "showTTSErrorDialog", false);
                mainActivity.sendScreenView("TTS - Language missed - Cancel - " + lang);
            }
        });

        // Shown while the opt-out preference is still at its default true, or whenever the caller
        // forces it.
        if (PreferenceUtils.getBoolean(mainActivity, "showTTSErrorDialog", true)
                || needShowDialog) {
            builder.show();
        }
    }

    /**
     * Install opens the store page for the Google TTS package and clears initialized so the check
     * runs again afterwards; the opt-out preference applies as in the language dialog.
     */
    public void showErrorDialogNoTTSEngine(boolean needShowDialog) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setMessage(mainActivity.getString(R.string.installGoogleTTS));
        mainActivity.sendScreenView("TTS - Install Google TTS Engine");
        builder.setPositiveButton(mainActivity.getString(R.string.install), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                initialized = false;
                CommonUtils.openAppPageOnMarket(mainActivity, SCREEN_NAME, "com.google.android.tts");
                mainActivity.sendScreenView("TTS - Install Google TTS Engine - Open");
            }
        });
        builder.setNegativeButton(mainActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceUtils.saveBoolean(mainActivity, "showTTSErrorDialog", false);
                mainActivity.sendScreenView("TTS - Install Google TTS Engine - Cancel");
            }
        });

        if (PreferenceUtils.getBoolean(mainActivity, "showTTSErrorDialog", true)
                || needShowDialog) {
            builder.show();
        }
    }

    /**
     * Has no message text and ignores the opt-out preference. OK rebuilds the engine bound to the
     * Google package, with initialized false until the new onInit arrives.
     */
    public void showErrorDialogToSelectGoogleTTSEngine() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        mainActivity.sendScreenView("TTS - Select Google TTS Engine");
        builder.setPositiveButton(mainActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                initialized = false;
                // TTSModule.this is needed because inside the anonymous listener plain this is the
                // click listener, not the OnInitListener.
                tts = new TextToSpeech(mainActivity, TTSModule.this, "com.google.android.tts");
                mainActivity.sendScreenView("TTS - Select Google TTS Engine - Ok");
            }
        });
        builder.setNegativeButton(mainActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mainActivity.sendScreenView("TTS - Select Google TTS Engine - Cancel");
            }
        });
        builder.show();
    }

    /**
     * Settings clears initialized and opens the system TTS settings, so the next initTTS starts a
     * fresh check.
     */
    public void showErrorDialogTTSEngineError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setMessage(mainActivity.getString(R.string.ttsInitError));
        mainActivity.sendScreenView("TTS - Engine Init Error");
        builder.setPositiveButton(mainActivity.getString(R.string.settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                initialized = false;
                mainActivity.sendScreenView("TTS - Engine Init Error - Open");
                openTTSSettings(mainActivity);
            }
        });
        builder.setNegativeButton(mainActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mainActivity.sendScreenView("TTS - Engine Init Error - Cancel");
            }
        });
        builder.show();
    }

    /**
     * Unlike the other dialogs, neither button here resets initialized.
     */
    public void showErrorDialogOfflinePackage() {
        mainActivity.sendScreenView("TTS - Offline Package");

        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setMessage(mainActivity.getString(R.string.downloadOfflinePackageForTTS));
        builder.setPositiveButton(mainActivity.getString(R.string.download), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openTTSOfflineLanguages(mainActivity);
                mainActivity.sendScreenView("TTS - Offline Package - Open");
            }
        });
        builder.setNegativeButton(mainActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mainActivity.sendScreenView("TTS - Offline Package - Cancel");
            }
        });
        builder.show();
    }

    /**
     * Public entry point for speech. It skips destroyed activities, and it always calls initTTS
     * with showDialog true so one failure during this attempt can raise a dialog before speak
     * runs.
     */
    public void speakExample(String example, boolean needShowDialog) {
        if (mainActivity != null && !mainActivity.isDestroyed()) {
            initTTS(true, needShowDialog);
            speak(example, needShowDialog);
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Rebuilds locales from scratch. On API 21+ it uses the engine's getAvailableLanguages; when
     * that throws, returns null or the API is older, it falls back to the caller's strings,
     * leaving the list empty if neither is present. Sorting happens before showLangDialog turns
     * list positions into button ids.
     */
    @TargetApi(21)
    private void getAvailableLocales() {
        locales = new ArrayList<>();
        Set<Locale> localeSet = null;
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                localeSet = tts.getAvailableLanguages();
            } catch (Exception ex) {
            }
        }

        if (localeSet != null) {
            for (Locale locale : localeSet) {
                locales.add(locale);
            }
        } else if (availableLocaleFromIntentData != null) {
            for (String localeStr : availableLocaleFromIntentData) {
                locales.add(LocaleUtils.getLocaleFromLangCountryCode(localeStr));
            }
        }

        LocaleUtils.sortLocale(locales);
    }

    /**
     * The "ttsLangCountryCode" preference wins. Otherwise, with an engine, it takes the engine
     * default and falls back to Locale.getDefault() when that is null or has an empty language,
     * then saves the result so later calls read the preference. With neither, it returns whatever
     * currentLocale last held, possibly null.
     */
    private Locale getTTSLocale() {
        String ttsLangCode = PreferenceUtils.getString(mainActivity, "ttsLangCountryCode");
        if (ttsLangCode != null) {
            currentLocale = LocaleUtils.getLocaleFromLangCountryCode(ttsLangCode);
        } else if (tts != null) {
            currentLocale = getDefaultLocale();
            if (currentLocale == null || currentLocale.getLanguage().isEmpty()) {
                currentLocale = Locale.getDefault();
                if (currentLocale != null) {
                    saveCurrentLocale(currentLocale);
                }
            } else {
                saveCurrentLocale(currentLocale);
            }
        }
        return currentLocale;
    }

    private Locale getDefaultLocale() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= 21) {
            locale = getDefaultLocaleNew();
        } else {
            locale = getDefaultLocaleOld();
        }
        return locale;
    }

    private Locale getDefaultLocaleOld() {
        try {
            if (tts != null) {
                return tts.getLanguage();
            }
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * Tries the default voice, then the current voice, then the default language; any exception
     * yields null, which sends getTTSLocale to the device locale.
     */
    @TargetApi(21)
    private Locale getDefaultLocaleNew() {
        Locale locale = null;
        try {
            if (tts != null) {
                if (tts.getDefaultVoice() != null) {
                    locale = tts.getDefaultVoice().getLocale();
                } else if (tts.getVoice() != null) {
                    locale = tts.getVoice().getLocale();
                } else if (tts.getDefaultLanguage() != null) {
                    locale = tts.getDefaultLanguage();
                }
            }
        } catch (Exception ex) {

        }

        return locale;
    }

    /**
     * Without an engine nothing is saved either. TextToSpeech rejects a pitch of zero or below, so
     * a slider at 0 is stored and applied as 0.01.
     */
    public void setTTSPitch(float pitch) {
        if (tts != null) {
            if (pitch == 0f) {
                pitch = 0.01f;
            }
            PreferenceUtils.saveTTSPitch(mainActivity, pitch);
            tts.setPitch(pitch);
        }
    }

    /**
     * Same rule as pitch: a rate of 0 becomes 0.01 before it is saved and applied, and nothing
     * happens without an engine.
     */
    public void setTTSSpeed(float speed) {
        if (tts != null) {
            if (speed == 0f) {
                speed = 0.01f;
            }
            PreferenceUtils.saveTTSSpeed(mainActivity, speed);
            tts.setSpeechRate(speed);
        }
    }

    /**
     * Stops and releases the engine and swallows any Throwable; tts is nulled in every case, so
     * createTTS is needed before speech can work again.
     */
    public void shutdownTTS() {
        if (tts != null) {
            try {
                tts.stop();
                tts.shutdown();
            } catch (Throwable e) {

            }
        }

        tts = null;
    }

    public void setAvailableLocaleFromIntentData(List<String> availableLocaleFromIntentData) {
        this.availableLocaleFromIntentData = availableLocaleFromIntentData;
    }

    /**
     * Falls back to system TTS settings when the engine is not initialized or no locale list can
     * be built. Each locale becomes a RadioButton whose view id equals its index in locales. That
     * lets OK map getCheckedRadioButtonId back to locales.get(id), and lets the preselection and
     * scroll use the same index.
     */
    public void showLangDialog(final MainActivity activity, final Callback<Void> callback) {
        if (!initialized) {
            openTTSSettings(mainActivity);
            return;
        }

        if (locales == null || locales.size() == 0) {
            getAvailableLocales();
            if (locales == null || locales.size() == 0) {
                openTTSSettings(mainActivity);
                return;
            }
        }

        final RadioGroup radioGroup = new RadioGroup(activity);
        radioGroup.setOrientation(RadioGroup.VERTICAL);

        RadioGroup.LayoutParams rbParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Converts 10dp to pixels; at density 2.0 that gives 20px above and below each button.
        int margin10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f,
                activity.getResources().getDisplayMetrics());
        rbParams.setMargins(0, margin10, 0, margin10);

        for (int i = 0; i < locales.size(); i++) {
            RadioButton radioButton = new RadioButton(activity);
            radioButton.setText(locales.get(i).getDisplayName());
            radioButton.setId(i);
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
            radioButton.setTextColor(ContextCompat.getColor(activity, R.color.darkText));
            radioButton.setLayoutParams(rbParams);
            radioGroup.addView(radioButton);
        }

        // -1 when currentLocale is null or not in the list, in which case nothing is preselected
        // or scrolled to.
        final int currentLang = getCurrentLocaleId();
        if (currentLang != -1) {
            radioGroup.check(currentLang);
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        final ScrollView scrollView = new ScrollView(activity);
        scrollView.setSmoothScrollingEnabled(true);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin20 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f,
                activity.getResources().getDisplayMetrics());
        scrollView.setLayoutParams(layoutParams);
        scrollView.setPadding(margin20, margin20, margin20, 0);
        scrollView.addView(radioGroup);

        alertDialog.setView(scrollView)
                .setPositiveButton(activity.getResources().getString(R.string.ok).toUpperCase(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Saves the chosen locale and reruns setupTTSLocale so the engine
                                // switches language in the background; isTTSLanguageReady keeps
                                // its old value until that task finishes. The callback receives
                                // null.
                                if (radioGroup.getCheckedRadioButtonId() != -1 && locales != null) {
                                    Locale locale = locales.get(radioGroup.getCheckedRadioButtonId());
                                    saveCurrentLocale(locale);
                                    setupTTSLocale();
                                    if (callback != null) {
                                        callback.success(null);
                                    }
                                    activity.sendScreenView("TTS - Lang - " + locale.getDisplayName());
                                }
                            }
                        })
                .setNeutralButton(activity.getResources().getString(R.string.settings).toUpperCase(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Clearing initialized makes the next initTTS rerun the data check
                                // after the user returns from settings.
                                initialized = false;
                                openTTSSettings(mainActivity);
                                activity.sendScreenView("TTS - Lang - Settings");
                            }
                        })
                .setNegativeButton(activity.getResources().getString(R.string.cancel).toUpperCase(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                activity.sendScreenView("TTS - Lang - Cancel");
                            }
                        });

        final AlertDialog dialog = alertDialog.create();

        // The scroll runs from onShow, so it acts on the views once the dialog window has been
        // shown rather than while the dialog is still being built.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (currentLang != -1) {
                    scrollToPosition(currentLang, radioGroup, scrollView);
                }
            }
        });

        dialog.show();
    }

    /**
     * Looks up the button by id, which equals its index, and scrolls to its getTop. That value is
     * measured inside the RadioGroup, the scroll view's only child.
     */
    private void scrollToPosition(int position, RadioGroup group, ScrollView scrollView) {
        View scrollTo = group.findViewById(position);
        if (scrollTo != null) {
            scrollView.scrollTo(0, scrollTo.getTop());
        }
    }

    /**
     * Persists under "ttsLangCountryCode", the key getTTSLocale reads first, so the choice
     * survives restarts and overrides the engine default.
     */
    private void saveCurrentLocale(Locale locale) {
        currentLocale = locale;
        PreferenceUtils.saveString(mainActivity, "ttsLangCountryCode",
                LocaleUtils.getLocaleString(locale));
    }

    /**
     * Linear search using Locale.equals, so language, country and variant must all match; it
     * expects locales to be non-null, which showLangDialog ensures before calling it.
     */
    private int getCurrentLocaleId() {
        for (int i = 0; i < locales.size(); i++) {
            if (locales.get(i).equals(currentLocale)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isTTSInstalled() {
        return isTTSInstalled;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * Returns false when the fragment is not attached to an activity.
     */
    public static boolean openTTSSettings(Fragment fragment) {
        return fragment.getActivity() != null && openTTSSettings(fragment.getActivity());
    }

    /**
     * Tries the TTS settings action first. If startActivity throws, it tries the two explicit
     * settings screens in order and returns true on the first that starts. It returns false when
     * activity is null or every attempt fails.
     */
    public static boolean openTTSSettings(Activity activity) {
        boolean opened = false;
        if (activity != null) {
            Intent intent = new Intent();
            intent.setAction("com.android.settings.TTS_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                activity.startActivity(intent);
                opened = true;
            } catch (Exception e) {
                Intent settingsIntent = new Intent(Intent.ACTION_MAIN);
                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                ComponentName[] cn = {
                        new ComponentName("com.android.settings", "com.android.settings.TextToSpeechSettings"),
                        new ComponentName("com.android.settings", "com.android.settings.LanguageSettings")
                };
                for (ComponentName component : cn) {
                    try {
                        settingsIntent.setComponent(component);
                        activity.startActivity(settingsIntent);
                        return true;
                    } catch (Exception e2) {
                    }
                }
            }
        }
        return opened;
    }

    /**
     * Has no catch or fallback, so any exception from startActivity reaches the caller.
     */
    public static void openTTSOfflineLanguages(Activity activity) {
        Intent installTTS = new Intent();
        installTTS.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
        activity.startActivity(installTTS);
    }
}
