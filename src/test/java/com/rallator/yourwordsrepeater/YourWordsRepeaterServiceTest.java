/*
 * Exercises YourWordsRepeaterService under Robolectric with an interval of 1 second, real waits
 * and manual main-looper idling. start() saves the words, starts the service with the interval
 * extra and delivers the engine's init status. tts() and audio() read the latest engine and audio
 * manager shadows, so after a second start() tts() refers to the newer engine.
 */
package com.rallator.yourwordsrepeater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class YourWordsRepeaterServiceTest {

  /**
   * Spoken after a successful init even when the words are empty; a failed init speaks nothing.
   */
  private static final String STARTED = "YourWordsRepeater audio started.";
  private static final String WORDS = "drink water";

  private static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication()
            .getSharedPreferences("your_words_repeater_prefs", Context.MODE_PRIVATE);
  }

  /** Saves the words, starts the service at 1 second as MainActivity and the host do, and lets
   * the engine report its init status. */
  private static ServiceController<YourWordsRepeaterService> start(String words, int status) {
    prefs().edit().putString("words", words).apply();
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), YourWordsRepeaterService.class)
            .putExtra(YourWordsRepeaterService.EXTRA_INTERVAL_SECONDS, 1);
    ServiceController<YourWordsRepeaterService> service =
            Robolectric.buildService(YourWordsRepeaterService.class, intent).create().startCommand(0, 1);
    // The listener is called by hand with the given status, SUCCESS or ERROR.
    tts().getOnInitListener().onInit(status);
    return service;
  }

  private static ShadowTextToSpeech tts() {
    return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
  }

  private static ShadowAudioManager audio() {
    return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager.class));
  }

  /** Lets the ticks run until the words were spoken this often, or ten seconds pass. */
  private static List<String> awaitWords(ShadowTextToSpeech tts, int times)
          throws InterruptedException {
    // Polls every 20 ms for at most 10 s, stopping early once WORDS has appeared the given number
    // of times; with times 0 it stops after one idle.
    for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      if (Collections.frequency(tts.getSpokenTextList(), WORDS) >= times) break;
      Thread.sleep(20);
    }
    // A last idle runs the tasks posted after the final check.
    shadowOf(Looper.getMainLooper()).idle();
    return tts.getSpokenTextList();
  }

  @Test
  public void speaksTheStartPhraseThenTheWordsEveryIntervalHoldingFocusPerUtterance()
          throws InterruptedException {
    ServiceController<YourWordsRepeaterService> service = start(WORDS, TextToSpeech.SUCCESS);
    assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

    List<String> spoken = awaitWords(tts(), 2);
    assertTrue(spoken.contains(STARTED));
    assertTrue(Collections.frequency(spoken, WORDS) >= 2);
    // QUEUE_ADD, so an utterance waits behind the start phrase instead of cutting it off.
    assertEquals(TextToSpeech.QUEUE_ADD, tts().getQueueMode());
    // The released focus request is the same object as the last one requested.
    assertSame(audio().getLastAudioFocusRequest().audioFocusRequest,
            audio().getLastAbandonedAudioFocusRequest());
    service.destroy();
  }

  @Test
  public void appliesTheSavedRateWithOrWithoutASavedVoice() {
    // Quality and latency 300 are the platform's QUALITY_NORMAL and LATENCY_NORMAL.
    Voice saved = new Voice("en-gb-b", Locale.UK, 300, 300, false, Collections.emptySet());
    ShadowTextToSpeech.addVoice(saved);
    prefs().edit().putFloat("speech_rate", 1.5f).apply();
    start("", TextToSpeech.SUCCESS);
    // A rate of 1.5 with no saved voice still reaches the engine as 150.
    assertEquals(150, rate());

    // The second start creates a new engine, which tts() and rate() now read.
    prefs().edit().putString("tts_voice", "en-gb-b").putFloat("speech_rate", 0.6f).apply();
    start("", TextToSpeech.SUCCESS);
    assertEquals(saved, tts().getCurrentVoice());
    assertEquals(60, rate());
  }

  /** The engine's rate x 100, which TextToSpeech keeps to itself. */
  private static int rate() {
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    return ReflectionHelpers.<Bundle>getField(tts, "mParams").getInt("rate");
  }

  @Test
  public void emptyWordsAndAFailedInitSpeakNothingOnTheTicks() throws InterruptedException {
    start("", TextToSpeech.SUCCESS);
    ShadowTextToSpeech emptyWords = tts();
    start(WORDS, TextToSpeech.ERROR);

    Thread.sleep(1500); // past the second tick: proves only an absence
    // Empty words leave only the start phrase across both ticks.
    assertEquals(List.of(STARTED), emptyWords.getSpokenTextList());
    assertTrue(tts().getSpokenTextList().isEmpty());
    // Neither service made a focus request.
    assertNull(audio().getLastAudioFocusRequest());
  }

  @Test
  public void destroyStopsTheTicksAndShutsTtsDown() throws InterruptedException {
    ServiceController<YourWordsRepeaterService> service = start(WORDS, TextToSpeech.SUCCESS);
    // The size after the first words, including the start phrase.
    int spoken = awaitWords(tts(), 1).size();

    service.destroy();
    assertTrue(tts().isShutdown());
    Thread.sleep(1500); // past the next tick: proves only an absence
    // awaitWords with 0 only idles once, so any tick after destroy would show as a longer list.
    assertEquals(spoken, awaitWords(tts(), 0).size());
  }

  @Test
  public void destroyWhileTheWordsAreSpokenGivesTheFocusBack() throws InterruptedException {
    ServiceController<YourWordsRepeaterService> service = start(WORDS, TextToSpeech.SUCCESS);
    // The main looper is not idled, so the engine's onDone for the words is still pending.
    for (int i = 0; i < 500 && !tts().getSpokenTextList().contains(WORDS); i++) Thread.sleep(20);

    service.destroy();
    // With onDone still pending, the release seen here comes from destroy.
    assertSame(audio().getLastAudioFocusRequest().audioFocusRequest,
            audio().getLastAbandonedAudioFocusRequest());
  }
}
