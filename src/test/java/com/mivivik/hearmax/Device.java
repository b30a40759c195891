/*
 * Robolectric shadows that give tests a phone with an equalizer and a visualizer. Equalizer reads
 * are answered by the integer key at the head of the request, built from the constant tables
 * through native-order buffers. Writing the key 6 first writes each band's level from the chosen
 * row of PRESET_LEVELS through the parent shadow, and only then stores the write itself, so band
 * levels and the current preset both read back. The visualizer shadow adds a capture size range
 * and a maximum capture rate.
 */
package com.mivivik.hearmax;

import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowVisualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/** The phone's audio effects, as the tests give them: an equalizer with presets and a visualizer. */
final class Device {
    /**
     * PRESETS and PRESET_LEVELS run in parallel: row i gives one level per band for preset i, so
     * each row needs CENTER_FREQS.length entries. Row 1 sets band 2 to 900.
     */
    static final String[] PRESETS = {"Normal", "Rock"};
    static final short[][] PRESET_LEVELS = {{0, 0, 0}, {500, -300, 900}};
    /**
     * ListenTest expects these to be labelled 60 Hz, 3.6 kHz and 14.0 kHz.
     */
    static final int[] CENTER_FREQS = {60000, 3600000, 14000000};

    /**
     * Writes the ints one after another in native order, then rewinds so reads start at byte 0.
     * size must be at least four bytes per int, or putInt throws BufferOverflowException.
     */
    private static ByteBuffer buffer(int size, int... ints) {
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
        for (int i : ints) {
            buffer.putInt(i);
        }
        buffer.rewind();
        return buffer;
    }

    /**
     * Sized at exactly two bytes per short, then rewound like buffer().
     */
    private static ByteBuffer shorts(short... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 2).order(ByteOrder.nativeOrder());
        for (short value : values) {
            buffer.putShort(value);
        }
        buffer.rewind();
        return buffer;
    }

    /** Three bands of -1500..1500 mB at 0, two presets; picking a preset sets its band levels. */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
            // Reads through a native-order duplicate, so the caller's buffer keeps its own
            // position and order.
            key = key.duplicate().order(ByteOrder.nativeOrder());
            int param = key.getInt(0);
            // A key shorter than 8 bytes carries no second int, so index falls back to 0.
            // Otherwise the second int picks the band or preset.
            int index = key.capacity() >= 8 ? key.getInt(4) : 0;
            switch (param) {
                case 0: return Optional.of(shorts((short) CENTER_FREQS.length));
                case 1: return Optional.of(shorts((short) -1500, (short) 1500));
                case 2: return Optional.of(shorts((short) 0));
                // Answered as a 4-byte int, where the other numeric answers are 2-byte shorts.
                case 3: return Optional.of(buffer(4, CENTER_FREQS[index]));
                case 7: return Optional.of(shorts((short) PRESETS.length));
                // The preset name is sent as ISO-8859-1 bytes with a trailing NUL, so index 1
                // yields "Rock".
                case 8: return Optional.of(ByteBuffer.wrap((PRESETS[index] + "\0").getBytes(StandardCharsets.ISO_8859_1)));
                default: return super.getDefaultParameter(key);
            }
        }

        @Implementation
        @Override
        protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
            ByteBuffer key = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder());
            // Each band level is written through super, not this override, so the band writes do
            // not re-enter this branch. A band key is built as the ints (2, band) with a 2-byte
            // level.
            if (psize == 4 && key.getInt(0) == 6) {
                short preset = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0);
                for (int band = 0; band < CENTER_FREQS.length; band++) {
                    super.native_setParameter(8, buffer(8, 2, band).array(), 2,
                        shorts(PRESET_LEVELS[preset][band]).array());
                }
            }
            // The preset write itself always reaches the parent shadow, so getCurrentPreset reads
            // back the chosen index.
            return super.native_setParameter(psize, param, vsize, value);
        }
    }

    /** A capture size range and rate, which the default shadow lacks. */
    @Implements(Visualizer.class)
    public static class DeviceVisualizer extends ShadowVisualizer {
        /**
         * ListenTest expects a captured waveform of 1024 bytes, the top of this range.
         */
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[]{128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }
    }
}
