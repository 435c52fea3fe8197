/*
 * Drives the voice guard end to end through a Harness host, feeding Robolectric's AudioRecord a
 * synthetic microphone and its SpeechRecognizer shadow fake results. Enrolment and later matching
 * both read whatever sound hear last installed, so each test calls hear before the calls that use
 * the microphone. Calls reach the app with JSON or null arguments, and what the app sends to Dart
 * is read back through toDart. VoiceTemplates keeps static state, so the After hook stops it
 * between tests.
 */
package mg.matokia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import app.mesh.HelpPhraseListener;
import app.mesh.VoiceTemplates;
import channel.MethodCall;

/** The voice guard: enrolment, the help phrase, the enrolled voice and the voice guard service. */
@RunWith(RobolectricTestRunner.class)
public class VoiceGuardTest {
    /**
     * Three tone frequencies in hertz make the enrolled voice; OTHER uses higher tones, and the
     * tests expect them not to match VOICE templates.
     */
    private static final float[] VOICE = {440, 1250, 2600};
    private static final float[] OTHER = {3500, 6000, 5100};

    /** A microphone that hears a burst of tones over a quiet room hum, or silence for none. */
    private static void hear(float[] tones) {
        // At the 16 kHz rate used below, 8000 samples is a half-second burst.
        hear(tones, 8000);
    }

    /**
     * After the burst only the hum remains, so burstSamples sets how long the voice lasts; 800
     * samples is 50 ms.
     */
    private static void hear(float[] tones, int burstSamples) {
        // Robolectric asks the provider at each read: one stream per recorder, from its start.
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> streams = new IdentityHashMap<>();
        // Keyed by identity, so each recorder gets its own stream from sample zero; a later hear
        // installs a fresh map, so even an existing recorder restarts on the new sound.
        ShadowAudioRecord.setSourceProvider(record -> streams.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource() {
            // Samples already handed to this recorder, so the waveform continues across reads
            // instead of restarting.
            private int position;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, position++) {
                    double t = position / 16000.0;
                    // The hum is 0.0064 of full scale at 300 Hz, about 210 in 16-bit units;
                    // silence gives exact zeros.
                    double sample = tones == null ? 0 : 0.0064 * Math.sin(2 * Math.PI * 300 * t);
                    if (tones != null && position < burstSamples) {
                        // Amplitudes 0.2, 0.1 and 0.05 plus the hum peak at 0.3564, about 11678
                        // after scaling, well inside the short range.
                        sample += 0.2 * Math.sin(2 * Math.PI * tones[0] * t) + 0.1 * Math.sin(2 * Math.PI * tones[1] * t)
                                + 0.05 * Math.sin(2 * Math.PI * tones[2] * t);
                    }
                    buffer[offset + i] = (short) (sample * 32767);
                }
                // Every request is filled in full, so reads never come up short.
                return size;
            }
        }));
    }

    @After
    public void stopMatching() {
        // Runs after every test, so a matcher left on by a failing test does not carry over.
        VoiceTemplates.stop();
    }

    private static Object await(Harness host, Harness.Reply reply) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about 10 s, settling the host each round; a reply still
        // pending then is returned as it stands.
        for (int i = 0; i < 500 && reply.kind.equals("pending"); i++) {
            Thread.sleep(20);
            host.settle();
        }
        return reply.value;
    }

    private static List<MethodCall> awaitToDart(Harness host, long millis) throws InterruptedException {
        List<MethodCall> calls = new ArrayList<>();
        // Stops at the first non-empty batch or once millis of sleeps have passed; only sleep time
        // is counted, so the real wait can be longer.
        for (long waited = 0; waited < millis && calls.isEmpty(); waited += 20) {
            Thread.sleep(20);
            calls.addAll(host.toDart());
        }
        return calls;
    }

    /**
     * Enrols indexes 0 to samples-1 from the VOICE burst, each of which must be answered true.
     */
    private static Harness enrolled(int samples) throws Exception {
        Harness host = new Harness();
        hear(VOICE);
        for (int i = 0; i < samples; i++) {
            assertEquals(true, await(host, host.call("voiceEnrollSample", "{\"index\":" + i + "}")));
        }
        return host;
    }

    @Test
    public void enrolmentKeepsVoicedSamplesOnly() throws Exception {
        Harness host = enrolled(1);
        assertTrue(VoiceTemplates.templateFile(host.app, 0).exists());
        // Silence holds no voice, so enrolment answers false and writes no file.
        hear(null);
        assertEquals(false, await(host, host.call("voiceEnrollSample", "{\"index\":1}")));
        assertFalse(VoiceTemplates.templateFile(host.app, 1).exists());
        // A template that can't be written is answered false.
        hear(VOICE);
        assertTrue(VoiceTemplates.templateFile(host.app, 2).mkdir());
        assertEquals(false, await(host, host.call("voiceEnrollSample", "{\"index\":2}")));
        // The cast passes null as an Object argument; only index 0 was kept, so the count is 1.
        assertEquals(1, host.call("voiceEnrolledCount", (Object) null).value);
        host.call("voiceClearEnrollment", (Object) null);
        assertEquals(0, host.call("voiceEnrolledCount", (Object) null).value);
    }

    private static Harness withRecognizer() {
        Harness host = new Harness();
        // Registers a recognition service so a query for RecognitionService.SERVICE_INTERFACE
        // finds one.
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.example.speech";
        info.serviceInfo.name = "com.example.speech.Recognizer";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), info);
        return host;
    }

    private static void recognized(String... phrases) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrases)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    @Test
    public void helpPhraseReachesDartAndListeningGoesOn() throws Exception {
        Harness host = withRecognizer();
        host.call("startVoiceGuard", (Object) null);
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Kept to compare against the intent of the next listening round.
        Intent first = recognizer.getLastRecognizerIntent();
        assertNotNull(first);
        recognized("Au secours !");
        List<MethodCall> sent = host.toDart();
        assertEquals("onWakeWord", sent.get(0).method);
        // The phrase goes to Dart as heard, with case and punctuation.
        assertEquals("Au secours !", sent.get(0).arguments);
        recognized("bonjour");
        assertTrue(host.toDart().isEmpty());
        // After 400 ms of main-looper time a new listening request exists, seen as a different
        // intent object.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNotSame(first, recognizer.getLastRecognizerIntent());
        host.call("stopVoiceGuard", (Object) null);
        assertTrue(recognizer.isDestroyed());
        // Stopping destroys the recognizer and clears the activity's holder of it.
        assertNull(host.activity.speechHolder.recognizer);
    }

    @Test
    public void helpPhraseNormalising() {
        HelpPhraseListener listener = new HelpPhraseListener(RuntimeEnvironment.getApplication(), null);
        // Any entry of the list may hold the phrase, and case or punctuation do not prevent a
        // match.
        assertTrue(HelpPhraseListener.containsHelpPhrase(listener, new ArrayList<>(Arrays.asList("bonjour", "A L'AIDE!!"))));
        assertTrue(HelpPhraseListener.containsHelpPhrase(listener, new ArrayList<>(Arrays.asList("Vonjeo aho"))));
        assertFalse(HelpPhraseListener.containsHelpPhrase(listener, new ArrayList<>(Arrays.asList("helicopter", "salama"))));
        // A null result list counts as no phrase.
        assertFalse(HelpPhraseListener.containsHelpPhrase(listener, null));
    }

    @Test
    public void enrolledVoiceIsRecognisedAndOtherSoundIsNot() throws Exception {
        Harness host = enrolled(3);
        hear(OTHER);
        host.call("startVoiceGuard", (Object) null);
        // Nothing reaches Dart within 1.5 s for the unrelated tones.
        assertTrue(awaitToDart(host, 1500).isEmpty());
        host.call("stopVoiceGuard", (Object) null);
        // Too short a sound is no segment to compare.
        hear(VOICE, 800);
        host.call("startVoiceGuard", (Object) null);
        assertTrue(awaitToDart(host, 1000).isEmpty());
        host.call("stopVoiceGuard", (Object) null);
        hear(VOICE);
        host.call("startVoiceGuard", (Object) null);
        // With the full half-second burst a match arrives within 5 s, sent as onWakeWord with the
        // argument voice.
        List<MethodCall> sent = awaitToDart(host, 5000);
        assertEquals("onWakeWord", sent.get(0).method);
        assertEquals("voice", sent.get(0).arguments);
        host.call("stopVoiceGuard", (Object) null);
        assertFalse(VoiceTemplates.running);
    }

    @Test
    public void voiceServiceRaisesTheSos() throws Exception {
        Harness host = enrolled(3);
        // Without RECORD_AUDIO the service is neither started nor marked running.
        shadowOf(host.app).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        host.call("voiceServiceStart", (Object) null);
        assertFalse(host.services.containsKey(VoiceGuardService.class.getName()));
        assertFalse(VoiceGuardService.isRunning);
        shadowOf(host.app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        host.call("voiceServiceStart", (Object) null);
        VoiceGuardService service = (VoiceGuardService) host.services.get(VoiceGuardService.class.getName()).get();
        assertEquals(71, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(VoiceGuardService.isRunning);
        // The microphone still plays VOICE from enrolment, so a match is expected; this polls
        // about 5 s for notification 44.
        for (int i = 0; i < 250 && host.notifications().get(44) == null; i++) {
            Thread.sleep(20);
            host.settle();
        }
        assertNotNull(host.notifications().get(44));
        // Closing the app while the service runs leaves matches to raise the SOS.
        host.app.getSystemService(android.app.NotificationManager.class).cancel(44);
        host.controller.destroy();
        // The handler is checked by type, then run by hand instead of waiting for more audio.
        assertTrue(VoiceTemplates.onMatch instanceof app.mesh.MainActivityAction);
        VoiceTemplates.onMatch.invoke();
        assertNotNull(host.notifications().get(44));
        host.call("voiceServiceStop", (Object) null);
        assertFalse(VoiceGuardService.isRunning);
        assertFalse(VoiceTemplates.running);
    }
}
