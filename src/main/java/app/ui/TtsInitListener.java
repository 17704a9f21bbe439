/*
 * Finishes text-to-speech setup on the activity by recording whether the engine started. On
 * failure it drops any queued speech and reports an error. On success it sets the fa-IR locale and
 * speaks the one message that was waiting.
 */
package app.ui;

import android.speech.tts.TextToSpeech;

import com.bririlix.minierp.MainActivity;

import java.util.Locale;

public final class TtsInitListener implements TextToSpeech.OnInitListener {

    public final MainActivity activity;

    public TtsInitListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onInit(int status) {
        // Only status 0 counts as ready. ttsReady is set before pending speech is handled, so
        // speak sees the new state.
        boolean ready = status == 0;
        MainActivity activity = this.activity;
        activity.ttsReady = ready;
        if (!ready) {
            activity.pendingSpeech = null;
            activity.dispatchVoiceError("\u0645\u0648\u062a\u0648\u0631 \u062e\u0648\u0627\u0646\u062f\u0646 \u067e\u0627\u0633\u062e \u0631\u0648\u06cc \u062f\u0633\u062a\u06af\u0627\u0647 \u0622\u0645\u0627\u062f\u0647 \u0646\u06cc\u0633\u062a.");
        } else {
            TextToSpeech textToSpeech = activity.textToSpeech;
            if (textToSpeech != null) {
                textToSpeech.setLanguage(new Locale("fa", "IR"));
            }
            String pending = activity.pendingSpeech;
            if (pending != null) {
                // pendingSpeech is cleared before speak is called, so the same text is not queued
                // again.
                activity.pendingSpeech = null;
                activity.speak(pending);
            }
        }
    }
}
