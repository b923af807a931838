/*
 * Tests how recorded audio reaches an FFT listener and the float window on the desktop, as well as
 * the recorder, audio focus and playback-capture consent paths. Before each test the FloatWindow
 * singleton is cleared and ShadowAudioRecord gets a source playing a cosine: period 16 for the
 * microphone, period 8 for any other source. After each test, recording is stopped, the reader
 * threads are awaited and the source is removed. Tests that check the listener collect FFT strings
 * in ffts and use peaksFor to assert where the latest one peaks.
 */
package com.pridato.home.audio;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.audiopolicy.AudioPolicy;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridato.home.AppTestCase;
import com.pridato.home.main.Main2Activity;
import com.pridato.home.util.PreferencesUtil;
import com.yhao.floatwindow.FloatWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SoundVisualizerTest extends AppTestCase {

    /**
     * Copy-on-write, because the listener can add from a reader thread while waitFor reads on the
     * test thread.
     */
    private final List<String> ffts = new CopyOnWriteArrayList<>();

    @Before
    public void freshFloatWindowAndTones() throws ReflectiveOperationException {
        // FloatWindow is a singleton that outlives the activity of an earlier test
        Field instance = FloatWindow.class.getDeclaredField("instance");
        // Sets the static field to null so FloatWindow builds a new window for this test's
        // activity.
        instance.setAccessible(true);
        instance.set(null, null);
        // the microphone plays a tone of period 16, playback capture one of period 8
        ShadowAudioRecord.setSourceProvider(record ->
                tone(record.getAudioSource() == MediaRecorder.AudioSource.MIC ? 16 : 8));
    }

    @After
    public void stopRecording() {
        // activity stays null in the tests that never launch the app.
        if (activity != null) activity.stopAudioRecordService();
        // a reader still between its read and its broadcast would reach the next test's activity
        waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(f -> f.getMethodName().equals("readData") || f.getMethodName().equals("writeDataToFile")));
        // Removes the tone source so recordings in a later test do not read from it.
        ShadowAudioRecord.clearSource();
    }

    /** A device source: a cosine of the given period; a read takes as long as its audio at 44.1 kHz. */
    private static ShadowAudioRecord.AudioRecordSource tone(int period) {
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                fill(data, offset, size, period);
                try {
                    // Paces reads like a device: 1024 samples take 1 + 1024000/44100 = 1 + 23 = 24
                    // ms.
                    Thread.sleep(1 + size * 1000L / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Always reports a full read of size samples.
                return size;
            }
        };
    }

    private static void fill(short[] data, int offset, int size, int period) {
        for (int i = 0; i < size; i++) {
            // The cosine starts at phase 0 at data[offset], whatever the offset, and its amplitude
            // of 8000 stays well inside the short range.
            data[offset + i] = (short) (8000 * Math.cos(2 * Math.PI * i / period));
        }
    }

    /** True when the FFT string peaks at the bin of a cosine with the given period. */
    private static boolean peaksFor(String fft, int period) {
        String[] v = fft.split(",");
        int best = 1;
        // Searches bins 1 up to but not including length/2, skipping the constant term at 0 and
        // the mirrored upper half; on a tie the lower bin is kept.
        for (int i = 1; i < v.length / 2; i++) {
            if (Integer.parseInt(v[i]) > Integer.parseInt(v[best])) best = i;
        }
        // A cosine of period p over n samples peaks at bin n/p, so 1024 samples of period 32 peak
        // at bin 32; integer division makes the match exact only when p divides n.
        return best == v.length / period;
    }

    private boolean lastPeaksFor(int period) {
        // Only the newest FFT counts, so earlier ones from the other source cannot make the check
        // pass.
        return !ffts.isEmpty() && peaksFor(ffts.get(ffts.size() - 1), period);
    }

    private void grantMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void rawDataBroadcastReachesTheListenerAsItsFft() {
        launch(launcherIntent());
        activity.startAudioRecordService(ffts::add); // not granted: it asks, and keeps the listener
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);

        short[] micMarked = new short[1024]; // first four samples 0: the microphone's data is used
        fill(micMarked, 4, 1020, 32);
        broadcasts.sendBroadcast(new Intent("com.pridato.home.audio_raw_data").putExtra("data", micMarked));
        // The local broadcast is delivered through the main looper, so nothing reaches the
        // receiver before idle().
        idle();
        assertTrue(ffts.isEmpty());

        short[] tone = new short[1024];
        fill(tone, 0, 1024, 32);
        broadcasts.sendBroadcast(new Intent("com.pridato.home.audio_raw_data").putExtra("data", tone));
        idle();
        assertEquals(1, ffts.size());
        // One value per sample, so a 1024-sample buffer gives 1024 values, and its period-32 tone
        // peaks at bin 1024/32 = 32.
        assertEquals(1024, ffts.get(0).split(",").length);
        assertTrue(ffts.get(0), peaksFor(ffts.get(0), 32));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void microphoneFeedsTheFloatWindowShownOnTheDesktop() throws IOException {
        // built without running its services: the local server stays in the other tests' sandbox
        PreferencesUtil.save("isShowPrivacy", "1");
        controller = Robolectric.buildActivity(Main2Activity.class, launcherIntent()).setup();
        activity = controller.get();
        grantMicrophone();

        activity.startAudioRecordService(ffts::add);
        // Period 16 is the microphone tone, so this waits, for at most waitFor's 10 s, until
        // microphone data reaches the listener.
        waitFor(() -> lastPeaksFor(16));
        controller.pause().stop(); // the user goes to the desktop
        idle();

        View window = (View) FloatWindow.get();
        assertTrue(window.isAttachedToWindow());
        assertEquals(View.VISIBLE, window.getVisibility());
        // Draws the window off screen into a bitmap of its own size, which is then saved and
        // inspected.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/visualizer.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        boolean barAtBottom = false;
        // Passes if any pixel in the bottom row is pure white, taken as a bar reaching the bottom
        // edge.
        for (int x = 0; x < shot.getWidth(); x++) {
            barAtBottom |= shot.getPixel(x, shot.getHeight() - 1) == Color.WHITE;
        }
        assertTrue(barAtBottom);

        activity.stopAudioRecordService();
        // Only visibility is checked after stopping; the window is expected to be GONE.
        assertEquals(View.GONE, window.getVisibility());
    }

    @Test
    public void aRecordingWithItsOwnSourceAndFormatStarts() {
        grantMicrophone();
        AudioRecorder recorder = AudioRecorder.getInstance();
        List<short[]> reads = new CopyOnWriteArrayList<>();
        // The MIC source makes the shadow's source provider play the period-16 tone.
        recorder.createAudio(new File("target/custom.pcm"), MediaRecorder.AudioSource.MIC, 44100,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        recorder.startRecord(reads::add);
        // There is no further assertion: the test passes when one read arrives and fails only on
        // waitFor's timeout.
        waitFor(() -> !reads.isEmpty());
        recorder.stopRecord();
        recorder.release();
    }

    @Test
    public void audioFocusWithoutAListenerIsTakenAndGivenBack() {
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        AudioFocusHelper focus = new AudioFocusHelper(RuntimeEnvironment.getApplication());
        // Abandoning before any request must not throw.
        focus.abandonAudioFocus(); // nothing taken yet
        focus.requestAudioFocus(null);
        AudioFocusRequest taken = shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest;
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, taken.getFocusGain());
        focus.abandonAudioFocus();
        // The abandoned request must equal the one that was granted.
        assertEquals(taken, shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }

    /** The system's audio policy service: it registers the playback-capture policy it is given. */
    @Implements(AudioManager.class)
    public static class AudioPolicyService extends ShadowAudioManager {
        @Implementation
        protected static int registerAudioPolicyStatic(AudioPolicy policy) {
            // Marks the policy as registered, and returning SUCCESS lets the app's
            // playback-capture setup go on.
            policy.setRegistration("playback-capture");
            return AudioManager.SUCCESS;
        }
    }

    @Test
    @Config(shadows = AudioPolicyService.class)
    public void consentStartsRecordingServiceWhoseSamplesReachTheListener() {
        launch(launcherIntent());
        grantMicrophone();
        activity.startAudioRecordService(ffts::add);
        // With no real consent dialog, the capture request appears as the next activity started
        // for a result.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;

        Bundle extras = new Bundle();
        // The result carries the projection binder under the extra key the system uses.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projectionToken());
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtras(extras));
        // The recording service the app started only runs once it is created here.
        runStartedServices();

        // Period 8 is the non-microphone tone, so this confirms that samples from playback capture
        // reach the listener.
        waitFor(() -> lastPeaksFor(8));
    }

    /** The token the system's consent dialog hands back: a projection that may capture audio. */
    private static Binder projectionToken() {
        Binder binder = new Binder();
        IInterface projection = (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    // Any boolean method answers true, any int method 0, asBinder the binder
                    // itself, and every other method null.
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? Integer.valueOf(0)
                            : method.getName().equals("asBinder") ? binder : null;
                });
        // attachInterface makes queryLocalInterface with this descriptor return the proxy in the
        // same process, so code reading the token gets the proxy directly.
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        return binder;
    }
}
