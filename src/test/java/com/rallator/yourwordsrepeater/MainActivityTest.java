/*
 * Runs MainActivity under Robolectric, whose shadows record started and stopped services and
 * started activities instead of running them. One test types words and an interval of 45, then
 * clicks start, stop and settings in turn. It checks the saved words and each recorded intent's
 * target and extra, and finally that a start with an empty interval sends no extra.
 */
package com.rallator.yourwordsrepeater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startSavesTheWordsAndStartsTheServiceStopStopsItSettingsOpens() {
    Application app = RuntimeEnvironment.getApplication();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ((EditText) activity.findViewById(R.id.wordsInput)).setText("drink water");
    ((EditText) activity.findViewById(R.id.intervalInput)).setText("45");
    activity.findViewById(R.id.startBtn).performClick();

    assertEquals("drink water", app.getSharedPreferences("your_words_repeater_prefs",
            Context.MODE_PRIVATE).getString("words", null));
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(YourWordsRepeaterService.class.getName(), started.getComponent().getClassName());
    assertEquals(45, started.getIntExtra(YourWordsRepeaterService.EXTRA_INTERVAL_SECONDS, 0));

    activity.findViewById(R.id.stopBtn).performClick();
    // The stop intent carries no extra, so it is compared to the started one by component only.
    assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());

    activity.findViewById(R.id.settingsBtn).performClick();
    assertEquals(SettingsActivity.class.getName(),
            shadowOf(app).getNextStartedActivity().getComponent().getClassName());

    ((EditText) activity.findViewById(R.id.intervalInput)).setText("");
    // The first start was already taken off the queue, so the next service read is this one.
    activity.findViewById(R.id.startBtn).performClick();
    assertFalse(shadowOf(app).getNextStartedService()
            .hasExtra(YourWordsRepeaterService.EXTRA_INTERVAL_SECONDS));
  }
}
