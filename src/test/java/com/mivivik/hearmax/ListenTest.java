/*
 * Robolectric tests, with the Device equalizer and visualizer shadows, that drive each screen in
 * Screens.ALL through listening, volume, equalizer presets and bands, waveform drawing and the
 * effect toggles. The screens' private fields mEqualizer, mVisualizer and mAudioRecord are read by
 * name through ReflectionHelpers, so these tests depend on those names. Each test opens a screen
 * with Screens.open and releases it with Screens.close, except where it drives the lifecycle
 * itself.
 */
package com.mivivik.hearmax;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowVisualizer;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The Device shadows replace Robolectric's defaults for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.DeviceEqualizer.class, Device.DeviceVisualizer.class})
public class ListenTest {

    // layout_equalizer holds one LinearLayout per band, with the SeekBar as child 0 and the
    // frequency label as child 1.
    private static SeekBar bandBar(Activity activity, int band) {
        return (SeekBar) ((LinearLayout) ((LinearLayout) activity.findViewById(R.id.layout_equalizer))
            .getChildAt(band)).getChildAt(0);
    }

    @Test
    public void listenStartsTheRelayWithEqualizerAndVisualizerThenStops() throws InterruptedException {
        for (Class<? extends Activity> screen : Screens.ALL) {
            // The latch drops on the first microphone read, which proves that the relay pulls
            // audio. The source is set before the screen opens so the relay reads from it.
            final CountDownLatch heard = new CountDownLatch(1);
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                    heard.countDown();
                    // Returning the full requested size reports a complete read.
                    return sizeInShorts;
                }
            });
            ActivityController<? extends Activity> controller = Screens.open(screen);
            Activity activity = controller.get();
            Button play = activity.findViewById(R.id.button_play);
            // Taken before listening, so the checks below look at the same equalizer and
            // visualizer being switched on and off.
            Equalizer equalizer = getField(activity, "mEqualizer");
            Visualizer visualizer = getField(activity, "mVisualizer");

            play.performClick();
            assertEquals(screen.getSimpleName(), "STOP", play.getText().toString());
            assertEquals(AudioRecord.RECORDSTATE_RECORDING, ((AudioRecord) getField(activity, "mAudioRecord"))
                .getRecordingState());
            assertTrue(equalizer.getEnabled());
            assertTrue(visualizer.getEnabled());
            // Waits up to 5 s for the relay thread's first read.
            assertTrue(screen.getSimpleName() + " relays the microphone", heard.await(5, TimeUnit.SECONDS));

            play.performClick();
            assertEquals("LISTEN", play.getText().toString());
            assertFalse(equalizer.getEnabled());
            assertFalse(visualizer.getEnabled());
            Screens.close(controller);
        }
    }

    @Test
    public void closingWithoutListeningEndsTheRelayAndRestoresTheAudioMode() throws InterruptedException {
        for (Class<? extends Activity> screen : Screens.ALL) {
            ActivityController<? extends Activity> controller = Screens.open(screen);
            Activity activity = controller.get();
            AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            // The relay is found as a live thread that is an inner class of the screen whose
            // enclosing instance this$0 is this activity. The enclosing-class test runs first, so
            // getField is only tried on threads that have that field.
            Thread relay = null;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getClass().getEnclosingClass() == screen && getField(thread, "this$0") == activity) {
                    relay = thread;
                }
            }
            // The relay sets the call mode as it starts.
            for (int i = 0; i < 500 && audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION; i++) {
                // Polls up to 500 times at 10 ms, about 5 s, because the mode is set on the relay
                // thread.
                Thread.sleep(10);
            }
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());

            // Takes the screen down without ever tapping listen, then allows the relay 5 s to end.
            controller.pause().stop().destroy();
            relay.join(5000);
            assertFalse(screen.getSimpleName(), relay.isAlive());
            assertNull(getField(activity, "mAudioRecord"));
            // Destroying the screen must also put the audio mode back to normal.
            assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        }
    }

    @Test
    public void volumeBarSetsTheMusicStream() {
        for (Class<? extends Activity> screen : Screens.ALL) {
            ActivityController<? extends Activity> controller = Screens.open(screen);
            AudioManager audioManager = (AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE);
            ((SeekBar) controller.get().findViewById(R.id.seekbar_volume)).setProgress(3);
            // A volume bar progress of 3 becomes music stream volume 3.
            assertEquals(screen.getSimpleName(), 3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            Screens.close(controller);
        }
    }

    @Test
    public void equalizerListsPresetsMovesBandBarsAndLabelsFrequencies() {
        for (Class<? extends Activity> screen : Screens.ALL) {
            // Only created, so the preset spinner has not yet reported a pick.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).create();
            Activity activity = controller.get();
            String name = screen.getSimpleName();
            // Before the preset spinner reports its first pick, every band sits at 0 in a
            // -1500..1500 range: the middle of its bar.
            for (int band = 0; band < 3; band++) {
                // Bar max is the range width, 1500 - (-1500) = 3000, and progress is the level
                // minus the lower bound, 0 + 1500 = 1500.
                assertEquals(name, 3000, bandBar(activity, band).getMax());
                assertEquals(name, 1500, bandBar(activity, band).getProgress());
            }
            // The rest of the lifecycle runs, then pending work runs so the spinner's first pick
            // lands.
            controller.start().postCreate(null).resume().visible();
            Screens.idle();
            Equalizer equalizer = getField(activity, "mEqualizer");
            Spinner presets = activity.findViewById(R.id.spinner_preset);
            assertEquals(name, 2, presets.getAdapter().getCount());
            assertEquals("Rock", presets.getAdapter().getItem(1));
            String[] labels = new String[3];
            for (int band = 0; band < 3; band++) {
                labels[band] = ((TextView) ((LinearLayout) bandBar(activity, band).getParent()).getChildAt(1))
                    .getText().toString();
            }
            // The labels come from CENTER_FREQS: 60000 gives "60 Hz", 3600000 gives "3.6 kHz" and
            // 14000000 gives "14.0 kHz".
            assertArrayEquals(new String[]{"60 Hz", "3.6 kHz", "14.0 kHz"}, labels);

            // Choosing "Rock" sets each bar to that preset's level plus 1500, so band 1 reads -300
            // + 1500 = 1200.
            presets.setSelection(1);
            Screens.idle();
            assertEquals(name, 1, equalizer.getCurrentPreset());
            for (int band = 0; band < 3; band++) {
                assertEquals(name, Device.PRESET_LEVELS[1][band] + 1500, bandBar(activity, band).getProgress());
            }

            // Progress 100 maps back to 100 - 1500 = -1400 mB.
            bandBar(activity, 2).setProgress(100);
            assertEquals(name, -1400, equalizer.getBandLevel((short) 2));
            Screens.close(controller);
        }
    }

    @Test
    public void capturedWaveformIsDrawnByTheVisualizerView() {
        for (Class<? extends Activity> screen : Screens.ALL) {
            ActivityController<? extends Activity> controller = Screens.open(screen);
            Activity activity = controller.get();
            // Listening is started so the visualizer is running when a capture is triggered.
            activity.findViewById(R.id.button_play).performClick();
            ShadowVisualizer visualizer = Shadow.extract(getField(activity, "mVisualizer"));
            // Silence: every unsigned sample is 128, a flat line through the middle of the view.
            visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
                @Override
                public int getWaveForm(byte[] waveform) {
                    Arrays.fill(waveform, (byte) 128);
                    // The return value is 0.
                    return 0;
                }
            });

            VisualizerView view = activity.findViewById(R.id.visualizerView);
            // A 200 by 100 layout puts the midline at y = 50.
            view.layout(0, 0, 200, 100);
            // A one-element array lets the anonymous Canvas hand its points back out.
            final float[][] drawn = new float[1][];
            Canvas canvas = new Canvas() {
                @Override
                public void drawLines(float[] points, int offset, int count, Paint paint) {
                    drawn[0] = Arrays.copyOfRange(points, offset, offset + count);
                }
            };
            view.draw(canvas);
            // Nothing has been captured yet, so onDraw returns before drawLines and drawn stays
            // null.
            assertNull(screen.getSimpleName(), drawn[0]);

            visualizer.triggerDataCapture();
            view.draw(canvas);
            // A 1024-byte capture gives 1023 segments of four floats. The first x is 0 and the
            // last x is 200 * 1023 / 1023 = 200.
            assertEquals(1023 * 4, drawn[0].length);
            assertEquals(0f, drawn[0][0], 0.01f);
            assertEquals(200f, drawn[0][drawn[0].length - 2], 0.01f);
            for (int i = 1; i < drawn[0].length; i += 2) {
                // The odd indices are y values. Each is 50 + (128 - 128) * 50 / 128 = 50.
                assertEquals(50f, drawn[0][i], 0.01f);
            }
            Screens.close(controller);
        }
    }

    private static int key(Activity activity, int keyId) {
        // -1 is returned when the key is absent, which keeps "never stored" apart from a stored 0.
        return PreferenceManager.getDefaultSharedPreferences(activity).getInt(activity.getString(keyId), -1);
    }

    @Test
    public void effectTogglesSwitchTheirEffectsAndKeepTheirKeys() {
        // Registers AEC and AGC pre-processing descriptors so the shadow device offers both
        // effects. Buying pro on Amazon first is needed, because PurchaseTest shows that free
        // users' toggles stay off.
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
            "00000000-0000-0000-0000-000000000001", AudioEffect.EFFECT_PRE_PROCESSING, "AEC", "x"));
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AGC.toString(),
            "00000000-0000-0000-0000-000000000002", AudioEffect.EFFECT_PRE_PROCESSING, "AGC", "x"));
        Screens.buyProOnAmazon();
        for (Class<? extends Activity> screen : Screens.ALL) {
            ActivityController<? extends Activity> controller = Screens.open(screen);
            Activity activity = controller.get();
            String name = screen.getSimpleName();
            ToggleButton aec = activity.findViewById(R.id.toggle_aec);
            ToggleButton agc = activity.findViewById(R.id.toggle_agc);
            ToggleButton bb = activity.findViewById(R.id.toggle_bb);

            // AGC is tapped before AEC, so turning echo cancelling on must not switch gain control
            // back off.
            agc.performClick();
            aec.performClick();
            bb.performClick();
            assertTrue(name, aec.isChecked() && agc.isChecked() && bb.isChecked());
            assertEquals(name, 1, key(activity, R.string.aec_key));
            assertEquals(name, 1, key(activity, R.string.agc_key));
            assertEquals(name, 1, key(activity, R.string.bb_key));

            // Echo cancelling off must leave gain control as it is, so the next AGC tap turns it off.
            aec.performClick();
            agc.performClick();
            bb.performClick();
            assertFalse(name, aec.isChecked() || agc.isChecked() || bb.isChecked());
            assertEquals(name, 0, key(activity, R.string.aec_key));
            assertEquals(name, 0, key(activity, R.string.agc_key));
            assertEquals(name, 0, key(activity, R.string.bb_key));
            Screens.close(controller);
        }
    }
}
