/*
 * Builds the settings screen: vibration and sound switches, speech speed and pitch sliders, and
 * language choosers for text-to-speech and speech recognition. Switches and sliders start from
 * values in PreferenceUtils. The switches write back on every change, while the sliders pass their
 * value to MainActivity's TTS module when a drag ends and then speak a sample. The language rows
 * show the display language of a stored language-country code, and the dialog callbacks run
 * updateLanguage again so a new choice appears at once.
 */
package com.brarilor.mobile.mathforkids.ui;

import android.content.Context;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.brarilor.mobile.mathforkids.FragmentId;
import com.brarilor.mobile.mathforkids.R;
import com.brarilor.mobile.mathforkids.utils.Callback;
import com.brarilor.mobile.mathforkids.utils.LocaleUtils;
import com.brarilor.mobile.mathforkids.utils.PreferenceUtils;

import java.util.Locale;

public class SettingsFragment extends Fragment {

    private static final String SCREEN_NAME = "Settings";
    /**
     * Looked up in place of a saved code whenever nothing has been stored under a language key.
     */
    private static final String DEFAULT_LOCALE = "en-US";
    private MainActivity mainActivity;
    private TextView ttsLanguage;
    private TextView sttLanguage;
    private View rootView;
    private int i;
    private Button ttsSettingsBtn;
    private Button sttSettingsBtn;
    private LinearLayout ttsSettings;
    private LinearLayout sttSettings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        initSettingsFragmentUi();
        mainActivity.showToolbar(FragmentId.SETTINGS_FRAGMENT);
        mainActivity.sendScreenView(SCREEN_NAME);
        return rootView;
    }

    private void initSettingsFragmentUi() {
        Switch vibroSwitch = rootView.findViewById(R.id.vibro_switch);
        Switch soundSwitch = rootView.findViewById(R.id.sound_switch);
        ttsSettingsBtn = rootView.findViewById(R.id.tts_choose_language);
        sttSettingsBtn = rootView.findViewById(R.id.stt_choose_language);
        ttsSettings = rootView.findViewById(R.id.tts_settings);
        sttSettings = rootView.findViewById(R.id.stt_settings);
        SeekBar speedSeekBar = rootView.findViewById(R.id.speedSeekBar);
        SeekBar toneSeekBar = rootView.findViewById(R.id.toneSeekBar);
        ttsLanguage = rootView.findViewById(R.id.tts_language);
        sttLanguage = rootView.findViewById(R.id.stt_language);
        // Slider progress is the stored value times 33, truncated toward zero: 1.0 gives 33 and
        // 1.5 gives 49.
        speedSeekBar.setProgress((int) (PreferenceUtils.getTTSSpeed(getContext()) * 33f));
        toneSeekBar.setProgress((int) (PreferenceUtils.getTTSPitch(getContext()) * 33f));
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Applied only when the finger lifts, so one drag changes the engine once;
                // progress is divided back by 33, so 66 gives 2.0, and the sample "1+2" is then
                // spoken with the new setting.
                mainActivity.getTtsModule().setTTSSpeed(seekBar.getProgress() / 33f);
                mainActivity.getTtsModule().speakExample("1+2", true);
            }
        });
        toneSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mainActivity.getTtsModule().setTTSPitch(seekBar.getProgress() / 33f);
                mainActivity.getTtsModule().speakExample("1+2", true);
            }
        });
        // Both switches default to on when nothing is saved; their keys match the ones the
        // listeners below write.
        vibroSwitch.setChecked(PreferenceUtils.getBoolean(vibroSwitch.getContext(), "vibro_switch", true));
        soundSwitch.setChecked(PreferenceUtils.getBoolean(vibroSwitch.getContext(), "sound_switch", true));
        vibroSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.saveBoolean(mainActivity, "vibro_switch", isChecked);
            }
        });
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.saveBoolean(mainActivity, "sound_switch", isChecked);
            }
        });
        ttsSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without an engine, the same button offers installation instead of the language
                // dialog; refreshTTSLayout labels it to match.
                if (mainActivity.getTtsModule().isTTSInstalled()) {
                    mainActivity.getTtsModule().showLangDialog(mainActivity, new Callback<Void>() {
                        @Override
                        public void success(Void object) {
                            updateLanguage(ttsLanguage, "ttsLangCountryCode");
                        }

                        @Override
                        public void failed(String errorMessage) {

                        }
                    });
                } else {
                    mainActivity.getTtsModule().showErrorDialogNoTTSEngine(true);
                }
            }
        });
        sttSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog needs both a recognizer on the device and an initialized language
                // list, and the install dialog is shown when either is missing; the label set in
                // refreshSTTLayout checks only recognizer availability.
                if (SpeechRecognizer.isRecognitionAvailable(getContext()) && mainActivity.getSttModule().isLangInitialized()) {
                    mainActivity.getSttModule().showSTTLangDialog(mainActivity, new Callback<Void>() {
                        @Override
                        public void success(Void object) {
                            updateLanguage(sttLanguage, "sttLangCountryCode");
                        }

                        @Override
                        public void failed(String errorMessage) {

                        }
                    });

                } else {
                    mainActivity.getSttModule().showSTTDialogInstallSTT(mainActivity);
                }
            }
        });
        // Both run once at creation and set the language text and the button label.
        refreshTTSLayout();
        refreshSTTLayout();
    }

    private void refreshTTSLayout() {
        updateLanguage(ttsLanguage, "ttsLangCountryCode");
        if (mainActivity.getTtsModule().isTTSInstalled()) {
            ttsSettings.setVisibility(View.VISIBLE);
            ttsSettingsBtn.setText(getString(R.string.change));
        } else {
            // Without a TTS engine, the speed and pitch panel is hidden.
            ttsSettings.setVisibility(View.GONE);
            ttsSettingsBtn.setText(getString(R.string.install));
        }
    }

    private void refreshSTTLayout() {
        updateLanguage(sttLanguage, "sttLangCountryCode");
        if (SpeechRecognizer.isRecognitionAvailable(getContext())) {
            sttSettingsBtn.setText(getString(R.string.change));
        } else {
            sttSettingsBtn.setText(getString(R.string.install));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity = null;
    }

    /**
     * When LocaleUtils returns no locale for the stored code, the language line shows the
     * not-installed text instead of a language name.
     */
    public void updateLanguage(TextView textView, String key) {
        Locale locale = LocaleUtils.getLocaleFromLangCountryCode(PreferenceUtils.getString(getContext(), key, DEFAULT_LOCALE));
        if (locale != null) {
            textView.setText(getString(R.string.language, locale.getDisplayLanguage()));
        } else {
            textView.setText(getString(R.string.language, getString(R.string.notInstalled)));
        }
    }
}
