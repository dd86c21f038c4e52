/*
 * Records mono 16-bit PCM on a worker thread and streams half-overlapping windows of samples to
 * the page as base64 through window.tunerReceiveNativeSamples, with status messages through
 * window.tunerNativeStatus. requestStart asks for RECORD_AUDIO when needed, permissionResult
 * resumes, and launch starts the worker running capture. Every launch and stop bumps a session
 * counter, so the worker and its queued main-thread posts can tell whether they still belong to
 * the current run. wanted records whether capture is desired, and a worker that ends while it is
 * still set is replaced by a new one.
 */
package com.obrania.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import org.json.JSONObject;

final class NativeMicrophone {
    static final int PERMISSION_REQUEST = 3904;
    /**
     * HOP is 8192 samples, so consecutive windows overlap by half; at 44100 Hz a window spans
     * about 0.37 s and one is sent about every 0.19 s.
     */
    private static final int WINDOW = 16384, HOP = WINDOW / 2;
    private final MainActivity activity;
    private final WebView web;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * These fields are volatile because the worker writes them and the main thread reads them, or
     * the reverse.
     */
    private volatile AudioRecord recorder;
    private volatile Thread worker;
    private volatile boolean wanted = false, recording = false;
    private volatile int session = 0;

    NativeMicrophone(MainActivity activity, WebView web) { this.activity = activity; this.web = web; }
    boolean isRecording() { return recording; }

    void requestStart() {
        // Ignored while capture is already wanted, so repeated starts do not stack permission
        // dialogs.
        if (wanted) return;
        wanted = true;
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            try { activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST); }
            catch (Exception error) { wanted = false; sendStatus("Autorisation du microphone impossible : " + safeMessage(error), false); }
            return;
        }
        launch();
    }

    void permissionResult(boolean granted) {
        // A stop during the dialog clears wanted, so a late grant starts nothing.
        if (!wanted) return;
        if (granted) launch(); else { wanted = false; sendStatus("Micro refusé par Android. Paramètres > Applications > Kord'z > Autorisations > Microphone.", false); }
    }

    private void launch() {
        // No second worker starts while one is alive; the finishing worker's final post calls
        // launch again if capture is still wanted.
        if (!wanted || (worker != null && worker.isAlive())) return;
        final int current = ++session;
        worker = new Thread(() -> capture(current), "Obrania-NativeMic");
        worker.start();
    }

    void stop() {
        // Bumping session ends the worker loop and invalidates its queued posts; the worker itself
        // releases the recorder.
        wanted = false; session++;
        AudioRecord selected = recorder;
        if (selected != null) { try { selected.stop(); } catch (IllegalStateException ignored) {} }
    }

    private void capture(final int current) {
        AudioRecord selected = null; int sampleRate = 0;
        try {
            // Try the supported sample rates in turn until a recorder initializes.
            for (int candidate : new int[]{44100, 48000, 22050}) {
                // A non-positive size means the rate or format is unsupported here.
                int minimum = AudioRecord.getMinBufferSize(candidate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if (minimum <= 0) continue;
                AudioRecord probe = null;
                try {
                    probe = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, candidate,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum * 2, 32768));
                    if (probe.getState() == AudioRecord.STATE_INITIALIZED) { selected = probe; sampleRate = candidate; break; }
                } catch (Exception ignored) {}
                // Only probes that were not selected reach this line, because the break skips it.
                if (probe != null) probe.release();
            }
            if (selected == null) throw new IllegalStateException("Aucune entrée audio Android disponible");
            recorder = selected;
            // This check is repeated after startRecording, because a stop can arrive during setup.
            if (!wanted || session != current) return;
            selected.startRecording();
            if (selected.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IllegalStateException("Impossible de démarrer le microphone");
            if (!wanted || session != current) return;
            recording = true; sendStatusForSession(current, "Microphone Android actif · analyse locale", true);
            // Each read asks for 2048 samples. ring keeps the latest WINDOW samples, and head is
            // both the next write slot and the oldest sample.
            short[] chunk = new short[WINDOW / 8], ring = new short[WINDOW];
            int head = 0, available = 0, sinceAnalyse = 0;
            while (wanted && session == current && !Thread.currentThread().isInterrupted()) {
                int read = selected.read(chunk, 0, chunk.length);
                if (read < 0) { if (wanted) throw new IllegalStateException("Erreur de capture Android (" + read + ")"); break; }
                if (read == 0) continue;
                for (int index = 0; index < read; index++) { ring[head] = chunk[index]; head = (head + 1) % WINDOW; }
                available = Math.min(WINDOW, available + read); sinceAnalyse += read;
                // The first window goes out after 16384 samples, then again whenever 8192 more
                // have arrived; with 2048-sample reads that is every four reads, while a remainder
                // such as 9000 % 8192 = 808 carries over.
                if (available < WINDOW || sinceAnalyse < HOP) continue;
                sinceAnalyse %= HOP;
                byte[] payload = new byte[WINDOW * 2];
                for (int index = 0; index < WINDOW; index++) {
                    // Copies from oldest to newest, low byte first, giving little-endian PCM.
                    int sample = ring[(head + index) % WINDOW];
                    payload[index * 2] = (byte) sample; payload[index * 2 + 1] = (byte) (sample >>> 8);
                }
                final String encoded = Base64.encodeToString(payload, Base64.NO_WRAP); final int finalRate = sampleRate;
                // The session is checked again on the main thread because a stop can land before
                // this post runs.
                main.post(() -> { if (wanted && session == current) runJS("window.tunerReceiveNativeSamples('" + encoded + "'," + finalRate + ");"); });
            }
        } catch (SecurityException denied) { sendStatusForSession(current, "Permission micro refusée par Android", false);
        } catch (Exception error) { sendStatusForSession(current, "Micro Android indisponible : " + safeMessage(error), false);
        } finally {
            // recorder is cleared only if no newer worker has already replaced it.
            recording = false;
            if (selected != null) { try { if (selected.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) selected.stop(); } catch (IllegalStateException ignored) {} selected.release(); }
            if (recorder == selected) recorder = null;
            final Thread finished = Thread.currentThread();
            // Posts run in order, so a failure status posted earlier has already cleared wanted,
            // and no relaunch follows an error in the current session.
            main.post(() -> { if (worker == finished) worker = null; if (wanted) launch(); });
        }
    }

    /**
     * Falls back to the exception's class name when the message is null or empty.
     */
    private static String safeMessage(Exception error) { String text = error.getMessage(); return text == null || text.isEmpty() ? error.getClass().getSimpleName() : text; }
    /**
     * Status goes out only for the current session, and a failure status also clears wanted.
     */
    private void sendStatusForSession(int current, String message, boolean ready) { main.post(() -> { if (wanted && session == current) { if (!ready) wanted = false; sendStatus(message, ready); } }); }
    /**
     * JSONObject.quote turns the message into a quoted, escaped JavaScript string literal.
     */
    private void sendStatus(String message, boolean ready) { runJS("window.tunerNativeStatus(" + JSONObject.quote(message) + "," + ready + ");"); }
    /**
     * Exceptions are swallowed, so a failed script call never reaches the worker or the caller.
     */
    private void runJS(String javascript) { try { web.evaluateJavascript(javascript, null); } catch (Exception ignored) {} }
}
