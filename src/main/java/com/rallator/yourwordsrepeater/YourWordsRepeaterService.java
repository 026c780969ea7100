package com.rallator.yourwordsrepeater;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class YourWordsRepeaterService extends Service implements TextToSpeech.OnInitListener {

    // Intent extras
    public static final String EXTRA_WORDS = "extra_words";
    public static final String EXTRA_INTERVAL_SECONDS = "extra_interval_seconds";

    // Notifications
    private static final String CHANNEL_ID = "yourwordsrepeater_audio";
    private static final int NOTIF_ID = 1;

    private TextToSpeech tts;
    /**
     * Written by the TTS init callback and read on the scheduler thread.
     */
    private volatile boolean ttsReady = false;
    private String textToSpeak = "";
    private int intervalSeconds = 30;
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    /**
     * Written on the scheduler thread and read and cleared by the TTS callbacks.
     */
    private volatile boolean hasAudioFocus = false;
    private ScheduledExecutorService scheduler;

    // Lifecycle / networking
    private volatile boolean serviceAlive = true;
    private final OkHttpClient http = new OkHttpClient();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("YourWordsRepeater", "YourWordsRepeaterService onCreate()");

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        AudioAttributes attributes =
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();

        // Transient focus with ducking lowers other audio during each utterance rather than
        // pausing it.
        focusRequest =
                new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                        .setAudioAttributes(attributes)
                        .setOnAudioFocusChangeListener(focusChange -> {
                            // Focus changes are ignored.
                        })
                        .build();

        // Init TTS
        tts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                tts.setLanguage(Locale.US);

                applySavedVoice();

                // Set only after the saved voice and rate are applied, so no utterance goes out
                // with the engine defaults.
                ttsReady = true;

                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String utteranceId) { }

                    // Focus is held only while words are spoken and is given back until the next
                    // tick.
                    @Override public void onDone(String utteranceId) {
                        // Abandon focus after speech finishes (until next interval)
                        if (serviceAlive && hasAudioFocus) {
                            audioManager.abandonAudioFocusRequest(focusRequest);
                            hasAudioFocus = false;
                        }
                    }

                    @Override public void onError(String utteranceId) {
                        // Release focus if speech fails
                        if (hasAudioFocus) {
                            audioManager.abandonAudioFocusRequest(focusRequest);
                            hasAudioFocus = false;
                        }
                    }
                });

                // Start scheduler immediately
                startScheduler();

                // Speak once immediately on service start
                speak("YourWordsRepeater audio started.");
            }
        });

        // Foreground notification
        createNotificationChannel();
        Notification n =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle("YourWordsRepeater Running")
                        .setContentText("Speaking your words periodically")
                        .setSmallIcon(android.R.drawable.ic_media_play)
                        .setOngoing(true)
                        .build();
        startForeground(NOTIF_ID, n);
        Log.i("StockAudio", "Foreground service started");
    }

    private void applySavedVoice() {

        SharedPreferences prefs = getSharedPreferences("your_words_repeater_prefs", MODE_PRIVATE);
        String savedVoiceName = prefs.getString("tts_voice", null);

        for (Voice voice : tts.getVoices()) {
            if (voice.getName().equals(savedVoiceName)) {
                tts.setVoice(voice);
                break;
            }
        }

        // Applied with or without a saved voice (a null name matches none), since the settings
        // screen stores the rate on its own. Falls back to 0.9 when it never saved a rate.
        float rate = prefs.getFloat("speech_rate", 0.9f);
        tts.setSpeechRate(rate);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, so the default 30 seconds and empty text stay
        // and the ticks say nothing.
        if (intent != null) {
            // A missing extra gives 30. Values are forced into 1..1800 seconds, so 0 becomes 1 and
            // 3600 becomes 1800.
            intervalSeconds = clamp(intent.getIntExtra(EXTRA_INTERVAL_SECONDS, 30), 1, 1800);

            SharedPreferences prefs =
                    getSharedPreferences(
                            "your_words_repeater_prefs",
                            MODE_PRIVATE
                    );
            // The spoken text comes from the preferences key "words". An empty value makes every
            // tick a no-op.
            textToSpeak = prefs.getString("words", "");
        }

        // START_STICKY: if the system is low on memory and kills the process/service start again without the original intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Cleared first so focus callbacks and ticks arriving during teardown do nothing.
        serviceAlive = false;

        stopScheduler();

        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }

        // onDone skips the release once serviceAlive is cleared, so focus held by a cut-off
        // utterance is given back here.
        if (hasAudioFocus) {
            audioManager.abandonAudioFocusRequest(focusRequest);
            hasAudioFocus = false;
        }

        super.onDestroy();
    }

    /**
     * The interval is read only here, when TTS init succeeds. Later changes from onStartCommand do
     * not reschedule.
     */
    private void startScheduler() {
        // Stops any previous executor so two schedules never run side by side.
        stopScheduler();

        scheduler = Executors.newSingleThreadScheduledExecutor();
        // Fixed delay counts from when speakAll returns, and speak() only queues the text, so
        // speech length does not widen the gap. With 30 seconds, ticks run at about 0, 30 and 60
        // seconds.
        scheduler.scheduleWithFixedDelay(
                this::speakAll,
                0,
                intervalSeconds,
                TimeUnit.SECONDS
        );
    }

    private void stopScheduler() {
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    private void speakAll() {
        if (textToSpeak == null || textToSpeak.isEmpty()) return;

        // A task that throws inside scheduleWithFixedDelay cancels all later runs, so every
        // exception is caught here to keep the repetition going.
        try {
            int result = audioManager.requestAudioFocus(focusRequest);

            hasAudioFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);

            // Speak even if focus is not granted
            speak(textToSpeak);

        } catch (Exception ignored) {
            // Ignore failures; the next interval tries again.
        }
    }

    private void speak(String text) {
        // Drops calls made before the engine is ready or after the service is destroyed.
        if (!ttsReady || tts == null || !serviceAlive) return;

        String utteranceId = String.valueOf(System.nanoTime());
        // QUEUE_ADD appends, so text longer than the interval builds up a queue. The nanoTime id
        // gives each call its own utterance id.
        tts.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId);
    }

    @Override
    public void onInit(int status) {

    }

    private void createNotificationChannel() {
        NotificationChannel channel =
                new NotificationChannel(
                        CHANNEL_ID,
                        "Stock Audio Updates",
                        NotificationManager.IMPORTANCE_LOW
                );
        NotificationManager nm =
                getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(channel);
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

}
