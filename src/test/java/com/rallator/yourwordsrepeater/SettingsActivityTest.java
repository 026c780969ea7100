/*
 * Checks SettingsActivity under Robolectric: the voice spinner, the test button, the rate slider
 * and the save and cancel buttons, all against the same shared preferences the service reads.
 * Voices are registered with ShadowTextToSpeech before the activity opens, and open() plays the
 * engine's successful init report before any check. Spinner entries are voice names and are picked
 * by name through select().
 */
package com.rallator.yourwordsrepeater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.MotionEvent;
import android.widget.Spinner;

import com.google.android.material.slider.Slider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

  private SharedPreferences prefs;

  @Before
  public void openPrefs() {
    prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("your_words_repeater_prefs", Context.MODE_PRIVATE);
  }

  private static Voice voice(String name, Locale locale) {
    // The arguments after the locale give normal quality and latency, no network and no features.
    Voice voice = new Voice(name, locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false,
            Collections.emptySet());
    ShadowTextToSpeech.addVoice(voice);
    return voice;
  }

  /** Opens the settings screen and lets the TTS engine report a successful init. */
  private SettingsActivity open() {
    SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    // The init report is delivered by hand through the listener the shadow kept.
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
            .onInit(TextToSpeech.SUCCESS);
    return activity;
  }

  /** The engine hands its voices over as a set, so the spinner's order is not the order added. */
  private static void select(Spinner spinner, String name) {
    for (int i = 0; i < spinner.getCount(); i++) {
      // There is no break: the names are unique here, so only one position matches.
      if (spinner.getItemAtPosition(i).equals(name)) spinner.setSelection(i);
    }
  }

  @Test
  public void listsEnglishVoicesReselectsTheSavedOneAndSavesTheChoice() {
    voice("en-us-a", Locale.US);
    voice("fr-fr-a", Locale.FRANCE);
    voice("en-gb-b", Locale.UK);
    prefs.edit().putString("tts_voice", "en-gb-b").apply();

    SettingsActivity activity = open();
    Spinner spinner = activity.findViewById(R.id.voiceSpinner);
    // Three voices were added and the French one is left out, giving 2.
    assertEquals(2, spinner.getCount());
    assertEquals("en-gb-b", spinner.getSelectedItem());

    select(spinner, "en-us-a");
    // This button saves: it stores the spinner's choice, shows a toast and finishes the screen.
    activity.findViewById(R.id.checkLicenseBtn).performClick();
    assertEquals("en-us-a", prefs.getString("tts_voice", null));
    assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void testVoiceSpeaksWithTheChosenVoiceAndRateOrSaysNoneIsSelected() {
    // Opened before this test adds any voice, so nothing is selected.
    SettingsActivity empty = open();
    empty.findViewById(R.id.testVoiceBtn).performClick();
    assertEquals("No voice selected", ShadowToast.getTextOfLatestToast());

    voice("en-us-a", Locale.US);
    Voice chosen = voice("en-gb-b", Locale.UK);
    SettingsActivity activity = open();
    select(activity.findViewById(R.id.voiceSpinner), "en-gb-b");
    ((Slider) activity.findViewById(R.id.speechRateSlider)).setValue(1.5f);
    activity.findViewById(R.id.testVoiceBtn).performClick();

    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    assertEquals("Your words will be spoken like this.", shadowOf(tts).getLastSpokenText());
    assertEquals(chosen, shadowOf(tts).getCurrentVoice());
    // A rate of 1.5 appears in the engine's private params bundle as 150, that is rate x 100.
    assertEquals(150, ReflectionHelpers.<Bundle>getField(tts, "mParams").getInt("rate"));
  }

  @Test
  public void onlyAUserDragOfTheRateSliderStoresTheRate() {
    Slider slider = open().findViewById(R.id.speechRateSlider);
    // The value is set from code, which the activity does not store.
    slider.setValue(1.5f);
    assertFalse(prefs.contains("speech_rate"));

    float y = slider.getHeight() / 2f;
    // A drag from 20% to 80% of the width moves the value above 1.5 and counts as a user change.
    touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() * 0.2f, y);
    touch(slider, MotionEvent.ACTION_MOVE, slider.getWidth() * 0.8f, y);
    touch(slider, MotionEvent.ACTION_UP, slider.getWidth() * 0.8f, y);
    assertTrue(slider.getValue() > 1.5f);
    // The stored rate equals the slider value exactly, with a delta of 0.
    assertEquals(slider.getValue(), prefs.getFloat("speech_rate", 0f), 0f);
  }

  private static void touch(Slider slider, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    slider.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  @Test
  public void saveWithNoVoicesRemovesTheVoiceAndCancelSavesNothing() {
    // A saved name with no matching voice, since this test adds none.
    prefs.edit().putString("tts_voice", "gone").apply();
    SettingsActivity cancelled = open();
    cancelled.findViewById(R.id.cancelBtn).performClick();
    assertTrue(cancelled.isFinishing());
    assertEquals("gone", prefs.getString("tts_voice", null));

    SettingsActivity saved = open();
    saved.findViewById(R.id.checkLicenseBtn).performClick();
    // Saving with an empty spinner deletes the key rather than storing a value.
    assertFalse(prefs.contains("tts_voice"));
    assertTrue(saved.isFinishing());
  }
}
