/*
 * Lets the user start, stop and configure the repeating speech service. Start stores the typed
 * words in shared preferences, then launches the service in the foreground from a copy of one
 * explicit intent, adding the interval extra only when one was typed; stop passes the uncopied
 * intent, and the settings button opens SettingsActivity.
 */
package com.rallator.yourwordsrepeater;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

public class MainActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    EditText wordsInput = findViewById(R.id.wordsInput);
    EditText intervalInput = findViewById(R.id.intervalInput);
    // Start copies this intent, so extras never land on the one that stop passes.
    Intent serviceIntent = new Intent(this, YourWordsRepeaterService.class);

    findViewById(R.id.startBtn).setOnClickListener(v -> {
      // The service reads the words from the preferences when it is started.
      getSharedPreferences("your_words_repeater_prefs", MODE_PRIVATE).edit()
              .putString("words", wordsInput.getText().toString())
              .apply();

      // An empty interval sends no extra, so the service's default of 30 seconds applies.
      Intent startIntent = new Intent(serviceIntent);
      String interval = intervalInput.getText().toString();
      if (!interval.isEmpty()) {
        startIntent.putExtra(YourWordsRepeaterService.EXTRA_INTERVAL_SECONDS,
                Integer.parseInt(interval));
      }
      startForegroundService(startIntent);
    });

    findViewById(R.id.stopBtn).setOnClickListener(v -> stopService(serviceIntent));

    findViewById(R.id.settingsBtn).setOnClickListener(v ->
            startActivity(new Intent(this, SettingsActivity.class)));
  }
}
