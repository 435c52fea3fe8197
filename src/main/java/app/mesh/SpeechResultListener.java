/*
 * Each recognition result is checked with HelpPhraseListener.containsHelpPhrase. On a match, the
 * first recognized string is passed to the helper's listener. Partial results can fire the
 * callback without stopping recognition. A final result or an error restarts listening, so
 * recognition keeps running in a loop. A phrase may be reported twice, once from a partial result
 * and once from the final one.
 */
package app.mesh;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

/**
 * Passes recognized speech that contains a help phrase to the helper's callback,
 * falling back to "voice" when no phrase text is available.
 */
public final class SpeechResultListener implements RecognitionListener {
    public final HelpPhraseListener helper;

    public SpeechResultListener(HelpPhraseListener helper) {
        this.helper = helper;
    }

    @Override
    public final void onPartialResults(Bundle partialResults) {
        ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Partial results do not restart the recognizer, because it is still listening to the same
        // utterance.
        if (HelpPhraseListener.containsHelpPhrase(helper, matches)) {
            MainActivityCallback listener = (MainActivityCallback) helper.listener;
            String phrase;
            // Falls back to "voice" when matches is null or empty, or when its first item is null.
            if (matches == null || (phrase = (String) CollectionsKt.firstOrNull(matches)) == null) {
                phrase = "voice";
            }
            listener.invoke(phrase);
        }
    }

    @Override
    public final void onResults(Bundle results) {
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (HelpPhraseListener.containsHelpPhrase(helper, matches)) {
            MainActivityCallback listener = (MainActivityCallback) helper.listener;
            String phrase;
            if (matches == null || (phrase = (String) CollectionsKt.firstOrNull(matches)) == null) {
                phrase = "voice";
            }
            listener.invoke(phrase);
        }
        // The recognizer is restarted after every final result, whether or not it matched, to keep
        // listening going.
        helper.restartListening();
    }

    @Override
    public final void onError(int error) {
        // Any recognizer error also restarts listening, so recognition does not stop after a
        // failed session.
        helper.restartListening();
    }

    @Override
    public final void onReadyForSpeech(Bundle params) {
    }

    @Override
    public final void onBeginningOfSpeech() {
    }

    @Override
    public final void onRmsChanged(float rmsDb) {
    }

    @Override
    public final void onBufferReceived(byte[] buffer) {
    }

    @Override
    public final void onEndOfSpeech() {
    }

    @Override
    public final void onEvent(int eventType, Bundle params) {
    }
}
