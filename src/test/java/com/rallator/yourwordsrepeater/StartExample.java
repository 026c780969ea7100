/*
 * Runs one user session end to end, reading the words and interval from system properties and
 * printing each utterance with the seconds since start. It then stops the service and reports
 * whether TTS was shut down.
 */
package com.rallator.yourwordsrepeater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;

/**
 * Starts the app as a user does, with Robolectric as Android's host:
 * mvn -B test -Dtest=StartExample -Dwords="drink water" -Dinterval=2
 * Only the host's part is played here: creating the service that MainActivity started, the TTS
 * engine's init report, and destroying the service that MainActivity stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

  @Test
  public void run() throws InterruptedException {
    Application app = RuntimeEnvironment.getApplication();
    // Integer.getInteger reads a system property, defaulting to 2 when it is unset or not a
    // number.
    int interval = Integer.getInteger("interval", 2);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ((EditText) activity.findViewById(R.id.wordsInput))
            .setText(System.getProperty("words", "drink water"));
    ((EditText) activity.findViewById(R.id.intervalInput)).setText(String.valueOf(interval));
    activity.findViewById(R.id.startBtn).performClick();

    // The recorded start intent is reused so the service sees the same interval extra;
    // startCommand passes flags 0 and start id 1.
    ServiceController<YourWordsRepeaterService> service = Robolectric.buildService(
            YourWordsRepeaterService.class, shadowOf(app).getNextStartedService())
            .create().startCommand(0, 1);
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

    long start = System.currentTimeMillis();
    int printed = 0;
    // Runs for 3.5 intervals of real time: 7000 ms at interval 2.
    while (System.currentTimeMillis() - start < interval * 3500L) {
      // Idling runs the main-looper tasks due so far; without it nothing posted there would run.
      shadowOf(Looper.getMainLooper()).idle();
      List<String> spoken = shadowOf(tts).getSpokenTextList();
      // printed carries over between passes, so each utterance is printed once.
      for (; printed < spoken.size(); printed++) {
        System.out.printf("%5.1f s  spoken: %s%n",
                (System.currentTimeMillis() - start) / 1000.0, spoken.get(printed));
      }
      Thread.sleep(20);
    }

    activity.findViewById(R.id.stopBtn).performClick();
    // The service is destroyed only if the stop click was recorded.
    if (shadowOf(app).getNextStoppedService() != null) service.destroy();
    System.out.println("stopped; TTS shut down: " + shadowOf(tts).isShutdown());
  }
}
