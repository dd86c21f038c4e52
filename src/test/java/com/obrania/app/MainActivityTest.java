/*
 * Runs MainActivity under Robolectric and checks how it wires its WebView: the bundled page, the
 * asset-serving client, outside links, the file chooser, microphone permission, the native tuner,
 * saving, printing, back navigation and teardown. JUnit builds a new instance for each test, so
 * the field initialisers give every test a fresh, fully set-up activity and its WebView. Bridge
 * calls go by reflection through the "AndroidFiles" object, and the main looper is then idled so
 * that posted work runs. Results are read back from the last script the page evaluated. The tuner
 * tests swap in a ShadowAudioRecord source fed from a 440 Hz sine, sharing the feeding flag and
 * fed counter with it.
 */
package com.obrania.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Host on which the activity serves its bundled assets; every expected URL is built on it.
     */
    private static final String APP = "https://obrania.appassets.local/";
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    /**
     * Relies on the WebView being the first child of the content view; anything else fails the
     * cast before any test runs.
     */
    private final WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    private final ShadowWebView page = shadowOf(web);

    /** Calls a bridge method as the page does, through the "AndroidFiles" interface, then runs what it posted. */
    private void call(String name, Object... args) throws Exception {
        Object bridge = page.getJavascriptInterface("AndroidFiles");
        // Invokes every declared method with that name, so an overload taking different arguments
        // would make invoke throw; setAccessible lets it reach a class that is not public.
        for (Method method : bridge.getClass().getDeclaredMethods()) if (method.getName().equals(name)) { method.setAccessible(true); method.invoke(bridge, args); }
        // Robolectric runs runnables posted to the main looper only when it is idled, so without
        // this the bridge's effects would not be visible yet.
        shadowOf(getMainLooper()).idle();
    }

    /** Waits until the last script run in the page starts with start, running what was posted meanwhile. */
    private String awaitScript(String start) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about 5 s, then returns the last script even
        // if it never matched, so the caller's assertion fails rather than hanging.
        for (int i = 0; i < 500 && (page.getLastEvaluatedJavascript() == null || !page.getLastEvaluatedJavascript().startsWith(start)); i++) { Thread.sleep(10); shadowOf(getMainLooper()).idle(); }
        return page.getLastEvaluatedJavascript();
    }

    /**
     * Checks that the last request asked for RECORD_AUDIO alone, then replays the given result to
     * the activity under that request's code, as the system dialog would.
     */
    private void answerPermission(int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{result});
    }

    /**
     * One window of samples; the tuner test expects exactly these 16384 to reach the page in a
     * single call.
     */
    private final short[] sine = new short[16384];
    /**
     * Volatile so that a change made by the test thread is seen by whichever thread reads the
     * microphone.
     */
    private volatile boolean feeding;
    /**
     * Samples handed out so far; once it reaches sine.length, every further read returns 0.
     */
    private int fed;

    /** Starts the native tuner with the microphone granted; the sine is fed once feeding is set. */
    private NativeMicrophone startTuner() throws Exception {
        // Amplitude 12000 of the 32767 a short allows, 440 Hz at 44100 Hz: for i = 25 the angle is
        // 2π·440·25/44100 ≈ 1.567 rad, near the crest, so the sample is 12000.
        for (int i = 0; i < sine.length; i++) sine[i] = (short) Math.round(12000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Zero while not feeding or once everything is fed, else as much as fits: a read
                // of 4096 with fed at 14336 gets min(4096, 2048) = 2048.
                int count = feeding ? Math.min(size, sine.length - fed) : 0;
                // Sleeping 5 ms before returning no samples keeps the reading loop from spinning.
                if (count == 0) { try { Thread.sleep(5); } catch (InterruptedException ignored) {} return 0; }
                System.arraycopy(sine, fed, data, offset, count); fed += count; return count;
            }
        });
        // Granting first lets tunerStart go straight to recording without a permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        call("tunerStart");
        // A trailing true in the status call means recording started.
        assertTrue(awaitScript("window.tunerNativeStatus(").endsWith(",true);"));
        // Reads the activity's private nativeMic field so the test can later see it stop.
        return ReflectionHelpers.getField(activity, "nativeMic");
    }

    private static void awaitStopped(NativeMicrophone mic) throws InterruptedException {
        // Stopping is seen asynchronously, so this waits up to about 5 s before asserting.
        for (int i = 0; i < 500 && mic.isRecording(); i++) Thread.sleep(10);
        assertFalse(mic.isRecording());
    }

    @Test
    public void startLoadsThePageAndRegistersTheBridge() {
        assertEquals(APP + "index.html", page.getLastLoadedUrl());
        assertNotNull(page.getJavascriptInterface("AndroidFiles"));
    }

    @Test
    public void bundledFilesAreServedOnTheAppHostOnly() throws Exception {
        WebViewClient client = page.getWebViewClient();
        // Each row gives the requested path, the asset it must return and the expected MIME type;
        // an empty path must give index.html.
        String[][] routes = {{"", "index.html", "text/html"}, {"config.json", "config.json", "application/json"}, {"brand_logo.png", "brand_logo.png", "image/png"}};
        for (String[] route : routes) {
            WebResourceResponse response = client.shouldInterceptRequest(web, Start.request(APP + route[0]));
            assertEquals(route[2], response.getMimeType());
            assertEquals("no-store, no-cache, must-revalidate", response.getResponseHeaders().get("Cache-Control"));
            // The body must match the asset byte for byte.
            assertArrayEquals(activity.getAssets().open(route[1]).readAllBytes(), response.getData().readAllBytes());
        }
        // A path that names no bundled asset still gets a response on the app host, with an empty
        // body rather than null.
        assertEquals(0, client.shouldInterceptRequest(web, Start.request(APP + "MainActivity.java")).getData().readAllBytes().length);
        // Null for another host leaves the WebView to load it itself.
        assertNull(client.shouldInterceptRequest(web, Start.request("https://example.org/config.json")));
    }

    @Test
    public void outsideLinkOpensInAnotherApp() throws Exception {
        // The link comes from the "lien" key of the bundled config, so the test follows whatever
        // that config points to.
        String link = new JSONObject(new String(activity.getAssets().open("config.json").readAllBytes())).getString("lien");
        WebViewClient client = page.getWebViewClient();
        // True means the WebView does not load the URL; the activity hands it on as an ACTION_VIEW
        // intent.
        assertTrue(client.shouldOverrideUrlLoading(web, Start.request(link)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(link), view.getData());
        // The app's own page stays in the WebView and starts no activity.
        assertFalse(client.shouldOverrideUrlLoading(web, Start.request(APP + "index.html")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void importHandsThePickedFileToThePage() throws Exception {
        // Only the mode and createIntent return anything that is not empty or null.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>();
        WebChromeClient chrome = page.getWebChromeClient();
        // Opening a second chooser while one is pending must answer the first with null, exactly
        // once.
        assertTrue(chrome.onShowFileChooser(web, first::add, params));
        assertTrue(chrome.onShowFileChooser(web, second::add, params));
        assertEquals(1, first.size());
        assertNull(first.get(0));
        // The chooser started carries the action from createIntent.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        Uri picked = Uri.parse("content://documents/chanson.txt");
        // The result goes through ShadowFileChooserParams.parseResult, which turns the data Uri
        // into a one-element array for the pending callback.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, second.get(0));
        call("openTab");
        // openTab makes the page click its own import element rather than opening a chooser
        // itself.
        assertEquals("document.getElementById('tab26ImportFile').click()", page.getLastEvaluatedJavascript());
    }

    /** A capture request from the page, as the WebView hands it to its chrome client. */
    private static final class Capture extends PermissionRequest {
        /**
         * Records what the chrome client does: granted stays null until grant and denied stays
         * false until deny.
         */
        final String origin, resource;
        String[] granted;
        boolean denied;
        Capture(String origin, String resource) { this.origin = origin; this.resource = resource; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return new String[]{resource}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void pageMicrophoneIsGrantedToTheAppsPageForAudioOnly() {
        WebChromeClient chrome = page.getWebChromeClient();
        Capture asked = new Capture(APP, PermissionRequest.RESOURCE_AUDIO_CAPTURE), refused = new Capture(APP, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(asked);
        shadowOf(getMainLooper()).idle();
        // Without RECORD_AUDIO the request waits for the Android answer instead of being granted
        // at once.
        assertNull(asked.granted);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, asked.granted);
        chrome.onPermissionRequest(refused);
        shadowOf(getMainLooper()).idle();
        // A refusal from Android must turn into a deny on the page's request.
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertTrue(refused.denied);

        // Once the app holds RECORD_AUDIO, requests are answered without asking Android again.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Capture direct = new Capture(APP, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // Audio from another origin and video from the app's own origin must both be refused.
        Capture[] denied = {new Capture("https://example.org/", PermissionRequest.RESOURCE_AUDIO_CAPTURE), new Capture(APP, PermissionRequest.RESOURCE_VIDEO_CAPTURE)};
        chrome.onPermissionRequest(direct);
        for (Capture capture : denied) chrome.onPermissionRequest(capture);
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, direct.granted);
        for (Capture capture : denied) assertTrue(capture.denied && capture.granted == null);
    }

    @Test
    public void nativeTunerSendsCapturedWindowsUntilPaused() throws Exception {
        NativeMicrophone mic = startTuner();
        // Reads return nothing until here, so the window starts at the sine's first sample.
        feeding = true;
        String window = awaitScript("window.tunerReceiveNativeSamples(");
        // The last argument of the samples call is the sample rate.
        assertTrue(window.endsWith(",44100);"));
        short[] received = new short[sine.length];
        // The samples travel as Base64 between the first pair of single quotes: 16384
        // little-endian shorts are 32768 bytes, and get fails if fewer arrive.
        ByteBuffer.wrap(Base64.decode(window.split("'")[1], Base64.DEFAULT)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(received);
        assertArrayEquals(sine, received);
        controller.pause();
        // Pausing the activity must tell the page to stop its tuner, passing false.
        assertEquals("if(typeof tunerStop==='function')tunerStop(false);", page.getLastEvaluatedJavascript());
        awaitStopped(mic);
    }

    @Test
    public void nativeTunerReportsARefusedMicrophone() throws Exception {
        call("tunerStart");
        answerPermission(PackageManager.PERMISSION_DENIED);
        // Without a grant, tunerStart asks Android, and a refusal reaches the page as a message
        // with false.
        assertEquals("window.tunerNativeStatus(\"Micro refusé par Android. Paramètres > Applications > Kord'z > Autorisations > Microphone.\",false);",
                page.getLastEvaluatedJavascript());
    }

    @Test
    public void saveWritesTheDecodedBytesToTheChosenDocumentOnly() throws Exception {
        // UTF-8 makes "é" two bytes, so the song is 10 bytes.
        byte[] song = "Do Ré Mi\n".getBytes("UTF-8");
        // Empty name and type select the defaults checked below.
        call("saveBinary", "", "", Base64.encodeToString(song, Base64.NO_WRAP));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("application/octet-stream", picker.getType());
        assertEquals("Obrania_export", picker.getStringExtra(Intent.EXTRA_TITLE));
        Uri document = Uri.parse("content://documents/export");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Writes the activity makes to this document Uri land in written.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        // The write ends some time after receiveResult returns, so this waits up to about 5 s for
        // all 10 bytes.
        for (int i = 0; i < 500 && written.size() < song.length; i++) Thread.sleep(10);
        assertArrayEquals(song, written.toByteArray());

        call("saveBinary", "Chanson", "text/plain", Base64.encodeToString(song, Base64.NO_WRAP));
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("text/plain", picker.getType());
        assertEquals("Chanson", picker.getStringExtra(Intent.EXTRA_TITLE));
        written.reset();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        // Gives any late write 100 ms; once the picker is cancelled, even a following OK for it
        // must write nothing.
        Thread.sleep(100);
        assertEquals(0, written.size());
    }

    @Test
    public void printHandsTheSongToThePrintSystem() throws Exception {
        // jobs is static and survives between tests, so it is emptied first.
        ShadowPrintManager.jobs.clear();
        call("printSong", "Ma chanson");
        call("printSong", (Object) null);
        // A null title falls back to "Obrania" as the job name.
        assertEquals(List.of("Ma chanson", "Obrania"), ShadowPrintManager.jobs);
    }

    @Test
    public void backGoesBackInThePageElseCloses() {
        page.pushEntryToHistory(APP + "index.html");
        page.pushEntryToHistory(APP + "config.json");
        activity.onBackPressed();
        // With two history entries, back goes back in the page once instead of closing.
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // The second press finishes the activity, expected once the single step back has been
        // used.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeStopsTheMicrophoneAndDestroysThePage() throws Exception {
        NativeMicrophone mic = startTuner();
        // Destroying the activity must stop the recording started by startTuner and destroy the
        // WebView.
        controller.destroy();
        awaitStopped(mic);
        assertTrue(page.wasDestroyCalled());
    }
}
