/*
 * Lets the user pick an English text-to-speech voice and a speech rate, hear them on a sample
 * phrase, and store them in the same shared preferences file the repeater service reads. The rate
 * is written as soon as the slider moves, but the voice only when Save is pressed. The voice list
 * is filled in the engine's init callback, and spinner positions index straight into voiceList.
 */
package com.rallator.yourwordsrepeater;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.material.slider.Slider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends Activity {

  private static final String TEST_PHRASE =
          "Your words will be spoken like this.";

  private TextToSpeech tts;

  // Store all English voices in order so indexes match the spinner entries
  private final List<Voice> voiceList = new ArrayList<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);

    SharedPreferences prefs =
            getSharedPreferences("your_words_repeater_prefs", MODE_PRIVATE);

    Spinner voiceSpinner = findViewById(R.id.voiceSpinner);
    Slider speechRateSlider = findViewById(R.id.speechRateSlider);
    Button saveBtn = findViewById(R.id.checkLicenseBtn);
    Button cancelBtn = findViewById(R.id.cancelBtn);
    Button testBtn = findViewById(R.id.testVoiceBtn);

    speechRateSlider.addOnChangeListener((slider, value, fromUser) -> {
      // Only user drags are stored, so programmatic slider changes never overwrite the saved rate;
      // a dragged rate stays saved even if Cancel is then pressed.
      if (!fromUser) return;
      prefs.edit().putFloat("speech_rate", value).apply();
    });

    testBtn.setOnClickListener(v -> {
      int selectedIndex = voiceSpinner.getSelectedItemPosition();
      // Until the engine finishes init the spinner has no adapter and voiceList is empty, so the
      // position (-1) fails this check.
      if (selectedIndex < 0 || selectedIndex >= voiceList.size()) {
        Toast.makeText(this, "No voice selected", Toast.LENGTH_SHORT).show();
        return;
      }

      // Stop anything currently playing
      tts.stop();

      // Apply selected voice + rate
      Voice selectedVoice = voiceList.get(selectedIndex);
      float selectedRate = speechRateSlider.getValue();
      // The slider's current value is used, not the stored rate.
      tts.setSpeechRate(selectedRate);
      tts.setVoice(selectedVoice);

      tts.speak(TEST_PHRASE, TextToSpeech.QUEUE_FLUSH, null, "voice_test");
    });

    cancelBtn.setOnClickListener(v -> finish());

    // On init failure nothing is filled, so Test shows the toast and Save stores no voice.
    tts = new TextToSpeech(this, status -> {
      if (status != TextToSpeech.SUCCESS) return;

      String savedVoice = prefs.getString("tts_voice", null);

      List<String> voiceNames = new ArrayList<>();

      for (Voice voice : tts.getVoices()) {
        // Only the language is compared, so en-US and en-GB voices both pass.
        if (!voice.getLocale().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
          continue;
        }

        voiceList.add(voice);
        voiceNames.add(voice.getName());
      }

      ArrayAdapter<String> adapter =
              new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, voiceNames);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      voiceSpinner.setAdapter(adapter);

      // Restore saved selection
      if (savedVoice != null) {
        for (int i = 0; i < voiceList.size(); i++) {
          // Matching is by name; if the saved voice is gone, the spinner keeps its default first
          // entry.
          if (voiceList.get(i).getName().equals(savedVoice)) {
            voiceSpinner.setSelection(i);
            break;
          }
        }
      }
    });

    saveBtn.setOnClickListener(v -> {
      int selectedIndex = voiceSpinner.getSelectedItemPosition();
      String voiceName = null;

      if (selectedIndex >= 0 && selectedIndex < voiceList.size()) {
        voiceName = voiceList.get(selectedIndex).getName();
      }

      // A null name removes the key, so the service then finds no matching voice and keeps the
      // engine default.
      prefs.edit()
              .putString("tts_voice", voiceName)
              .apply();

      Toast.makeText(this, "Settings saved", Toast.LENGTH_SHORT).show();
      finish();
    });
  }

  @Override
  protected void onDestroy() {
    if (tts != null) {
      tts.shutdown();
    }
    super.onDestroy();
  }
}
