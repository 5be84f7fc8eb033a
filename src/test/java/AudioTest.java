/*
 * Checks the audio devices against their source streams: how fast each pulls, that short reads
 * leave nothing stale, that a read at the end stops it, and how SunAudioDevice turns bytes into
 * mu-law. Counter tallies the bytes requested and Trickle hands out an array in short reads,
 * counting the reads past its end. The first test hears the result through ModTest.record, so it
 * needs that recorder and the sound server behind it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class AudioTest {

    /** Silence that counts the bytes a device pulls. */
    static final class Counter extends InputStream {
        /**
         * Each bulk read is reported as fully delivered, so the count is exactly the number of
         * bytes the device asked for.
         */
        final AtomicLong count = new AtomicLong();

        public int read() {
            count.incrementAndGet();
            return 0;
        }

        public int read(byte[] b, int offset, int length) {
            count.addAndGet(length);
            return length;
        }
    }

    /** Gives its bytes at most 100 at a time, then counts the reads made at its end. */
    static final class Trickle extends InputStream {
        final byte[] bytes;
        int position;
        final AtomicInteger ends = new AtomicInteger();

        Trickle(byte[] bytes) {
            this.bytes = bytes;
        }

        public int read() {
            return -1;
        }

        public int read(byte[] b, int offset, int length) {
            if (position == bytes.length) {
                ends.incrementAndGet();
                return -1;
            }
            // Capping each read at 100 bytes gives a device that asks for a whole buffer a short
            // read, so it must use only the count returned.
            int n = Math.min(Math.min(length, 100), bytes.length - position);
            System.arraycopy(bytes, position, b, offset, n);
            position += n;
            return n;
        }
    }

    @Test
    void devicesPlayShortReadsWithNothingStaleAndStopAtTheEndOfTheStream() throws Exception {
        // Half a second of 16-bit stereo at the level 1024.
        byte[] level = new byte[44100 * 2];
        // Odd bytes are the high bytes of little-endian samples, 4 * 256 = 1024; 88200 bytes are
        // 22050 stereo frames, half a second at 44100 Hz.
        for (int i = 1; i < level.length; i += 2)
            level[i] = 4;
        Trickle sound = new Trickle(level);
        JavaSoundDevice device = new JavaSoundDevice(sound);
        short[] recorded = ModTest.record(() -> {
            device.start();
            Thread.sleep(1500);
        });
        long heard = 0;
        for (short sample : recorded)
            if (sample == 1024)
                heard++;
        // Both channels are counted, so 44100 samples of 1024 are expected, within 882; replaying
        // stale buffer bytes after a short read would raise the count.
        assertEquals(level.length / 2, heard, level.length / 100);
        assertEquals(1, sound.ends.get(), "JavaSoundDevice reads once at the end");
        Trickle direct = new Trickle(level);
        new DirectSoundDevice(direct).start();
        Thread.sleep(1500);
        assertEquals(1, direct.ends.get(), "DirectSoundDevice reads once at the end");
    }

    @Test
    void initPicksJavaSoundWhenALineExists() {
        assertTrue(Audio.init(new Counter()) instanceof JavaSoundDevice);
    }

    @Test
    void eachDevicePullsAtItsOwnPace() throws Exception {
        Counter[] counters = {new Counter(), new Counter(), new Counter()};
        AudioDevice[] devices = {new JavaSoundDevice(counters[0]), new DirectSoundDevice(counters[1]),
                new SunAudioDevice(counters[2])};
        for (int i = 0; i < devices.length; i++) {
            AudioDevice device = devices[i];
            // For SunAudioDevice this is 8000 * 1 * 1 = 8000.
            int bytesPerSec = device.getSampleRate() * (device.isStereo() ? 2 : 1) * (device.is16Bit() ? 2 : 1);
            device.start();
            // Skipping the first half second keeps the initial buffer fill out of the count; the
            // next 2 s must pull 2 * bytesPerSec within 20%.
            Thread.sleep(500);
            long from = counters[i].count.get();
            Thread.sleep(2000);
            long pulled = counters[i].count.get() - from;
            device.stop();
            assertEquals(2 * bytesPerSec, pulled, 0.2 * bytesPerSec, device.getClass().getName());
        }
    }

    @Test
    void sunAudioTurnsLinearSamplesIntoMuLaw() throws Exception {
        InputStream mu = new SunAudioDevice(new ByteArrayInputStream(new byte[] {0, 127, -128, 1, -1, 16, -16}));
        byte[] out = new byte[7];
        // Each byte becomes a sample's high byte: 1 gives 256, plus the bias 132 is 388 = 0x184,
        // segment 1, step (388 >> 4) & 0xF = 8, and ~0x18 is 0xe7.
        assertEquals(7, mu.read(out, 0, 7));
        // %02x prints a negative byte as its unsigned value, two hex digits each.
        assertEquals("ff 80 00 e7 67 af 2f", String.format("%02x %02x %02x %02x %02x %02x %02x",
                out[0], out[1], out[2], out[3], out[4], out[5], out[6]));
    }
}
