/*
 * Builds small MOD-format modules in memory, plays them through Mod and checks both what a
 * listener is told and, by recording the sound server, what is heard. module lays out the header,
 * order list, pattern cells and one 32-byte sample. Run registers itself as the listener and plays
 * until the Mod stops. record captures the system output while an action runs, and left trims that
 * to the left channel's sound.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ModTest {

    /**
     * The period every note here uses for C-2.
     */
    static final int C2 = 428;

    /**
     * A module named "test" whose sample n is named "sample n"; sample 1 is a looped 32-byte square
     * wave of +-100 at volume 64. Position p plays pattern orders[p]; each note is {pattern, row,
     * channel, period, sample, effect, parameter}. A null tag makes a 15-sample module.
     */
    static byte[] module(String tag, int channels, int[] orders, int[]... notes) {
        // With a tag there are 31 sample headers, without one 15; 4 channels, two patterns and a
        // tag make 20 + 930 + 130 + 4 + 2048 + 32 = 3164 bytes.
        int samples = tag == null ? 15 : 31;
        int patterns = Arrays.stream(orders).max().getAsInt() + 1;
        ByteBuffer b = ByteBuffer.allocate(20 + 30 * samples + 130 + (tag == null ? 0 : 4)
                + patterns * 256 * channels + 32);
        b.put("test".getBytes());
        for (int i = 0; i < samples; i++) {
            // A header opens with a 22-byte name, so the bytes after "sample n" stay zero; its
            // other fields start at 42 + 30 * i.
            b.position(20 + 30 * i).put(("sample " + (i + 1)).getBytes()).position(42 + 30 * i);
            // Length 16 words (32 bytes), finetune 0, volume 64, loop start 0 and loop length 16
            // words, so the whole sample loops.
            if (i == 0)
                b.putShort((short) 16).put((byte) 0).put((byte) 64).putShort((short) 0).putShort((short) 16);
        }
        // Song length, then 127, then the orders inside a 128-byte table.
        b.position(20 + 30 * samples).put((byte) orders.length).put((byte) 127);
        for (int order : orders)
            b.put((byte) order);
        b.position(20 + 30 * samples + 130);
        if (tag != null)
            b.put(tag.getBytes());
        int start = b.position();
        // A pattern is 64 rows of one 4-byte cell per channel: sample high nibble with the
        // period's top 4 bits, the period's low byte, sample low nibble with the effect, then the
        // parameter.
        for (int[] n : notes)
            b.position(start + n[0] * 256 * channels + (n[1] * channels + n[2]) * 4)
                    .put((byte) ((n[4] & 0xF0) | n[3] >> 8)).put((byte) n[3])
                    .put((byte) ((n[4] & 0xF) << 4 | n[5])).put((byte) n[6]);
        b.position(start + patterns * 256 * channels);
        // 16 bytes of +100 then 16 of -100, one cycle of the square wave.
        for (int i = 0; i < 32; i++)
            b.put((byte) (i < 16 ? 100 : -100));
        return b.array();
    }

    /** Records what the Mod sends as the demo starts it; the fields are what its listener got. */
    static final class Run implements ModListener {
        final Mod mod;
        final List<Integer> patterns = new ArrayList<>();
        final List<String> rows = new ArrayList<>();
        final List<Long> rowTimes = new ArrayList<>();
        final AtomicInteger hits = new AtomicInteger();

        Run(byte[] module, int channel) throws Exception {
            mod = new Mod(new ByteArrayInputStream(module));
            // The tests pass -1 where they do not count hits.
            mod.addListener(this, channel);
        }

        Run play() throws Exception {
            mod.play();
            // Waits up to 10 s for the song to stop.
            for (int i = 0; i < 100 && mod.isPlaying(); i++)
                Thread.sleep(100);
            return this;
        }

        public void channelHit() { hits.incrementAndGet(); }
        public void extraEffect(int effect, int param) { }
        public synchronized void newPattern(int pattern) { patterns.add(pattern); }
        public synchronized void newRow(int row, int pattern, int position, int length) {
            rows.add(position + ":" + row);
            rowTimes.add(System.nanoTime());
        }
    }

    /** Left and right samples of what reached the sound server while the action ran. */
    static short[] record(Action action) throws Exception {
        File raw = File.createTempFile("mod", ".raw");
        // Records the monitor of the sink named virt as raw signed 16-bit little-endian stereo at
        // 44100 Hz, left and right interleaved.
        Process parec = new ProcessBuilder("parec", "-d", "virt.monitor", "--raw", "--format=s16le",
                "--rate=44100", "--channels=2").redirectOutput(raw).start();
        try {
            // Lets the recorder start before the action and catch the tail after it.
            Thread.sleep(300);
            action.run();
            Thread.sleep(500);
        } finally {
            parec.destroy();
            parec.waitFor();
        }
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(raw.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        raw.delete();
        short[] samples = new short[bytes.remaining() / 2];
        bytes.asShortBuffer().get(samples);
        return samples;
    }

    interface Action {
        void run() throws Exception;
    }

    /** The left channel from its first to its last sound. */
    static short[] left(short[] recorded) {
        // Even indices are left samples; last starts at the final one, taking the data as whole
        // frames.
        int first = 0, last = recorded.length - 2;
        while (first < last && recorded[first] == 0)
            first += 2;
        while (last > first && recorded[last] == 0)
            last -= 2;
        short[] left = new short[(last - first) / 2 + 1];
        for (int i = 0; i < left.length; i++)
            left[i] = recorded[first + 2 * i];
        return left;
    }

    @Test
    void aNoteOnALoopedSamplePlaysAtItsPitchAndEachPositionIsAnnounced() throws Exception {
        Run run = new Run(module("M.K.", 4, new int[] {0, 1}, new int[] {0, 0, 0, C2, 1, 0xF, 1}), -1);
        short[] recorded = record(run::play);
        assertEquals(List.of(0, 1), run.patterns);
        short[] left = left(recorded);
        int crossings = 0;
        for (int i = 1; i < left.length; i++) {
            // Volume 64 on samples of 100 gives 100 * 64 * 2 = 12800.
            assertTrue(Math.abs(left[i]) == 12800 || left[i] == 0, "16-bit, volume 64: " + left[i]);
            if ((left[i] < 0) != (left[i - 1] < 0))
                crossings++;
        }
        // C-2 plays the sample at 8363 Hz, so the 32-byte loop sounds at 261 Hz.
        assertEquals(8363.0 / 32, crossings / 2.0 * 44100 / left.length, 261 * 0.03);
        for (int i = 1; i < recorded.length; i += 2)
            assertTrue(Math.abs(recorded[i]) == 6450 || recorded[i] == 0, "panned right: " + recorded[i]);
    }

    @Test
    void headersGiveTheChannelCountNameAndSamples() throws Exception {
        Object[][] kinds = {{"M.K.", 4}, {"6CHN", 6}, {"8CHN", 8}, {"12CH", 12}, {null, 4}};
        for (Object[] kind : kinds) {
            int last = (Integer) kind[1] - 1;
            // Notes on the first and the last channel; D00 ends the one-position song after row 0.
            Run run = new Run(module((String) kind[0], last + 1, new int[] {0}, new int[] {0, 0, 0, C2, 1, 0xD, 0},
                    new int[] {0, 0, last, C2, 1, 0, 0}), last).play();
            // The listener is on the last channel, so the note on channel 0 adds no hit.
            assertEquals(1, run.hits.get(), "channelHit on the listened channel only, " + kind[0]);
            // trim also drops the zero bytes after the name.
            assertEquals("test", run.mod.getName().trim());
            String[] info = run.mod.getSampleInfo().split("\n");
            // Sample info puts two names on a line: 31 samples make 16 lines with 17 beside 1, 15
            // make 8 with 9 beside 1, each name keeping its zero padding.
            assertEquals(kind[0] == null ? 8 : 16, info.length);
            assertTrue(info[0].startsWith(" 1 sample 1\0"));
            assertTrue(info[0].contains(kind[0] == null ? " 9 sample 9\0" : "17 sample 17\0"));
        }
    }

    @Test
    void badInputThrows() {
        byte[] good = module("M.K.", 4, new int[] {0});
        assertThrows(FileNotFoundException.class, () -> new Mod(null));
        byte[] tag = module("XXCH", 4, new int[] {0});
        assertEquals("Bad mod file, XXCH",
                assertThrows(Exception.class, () -> new Mod(new ByteArrayInputStream(tag))).getMessage());
        // A one-pattern M.K. module is 1084 + 1024 + 32 = 2140 bytes, so 2000 ends inside the
        // pattern data.
        assertThrows(EOFException.class, () -> new Mod(new ByteArrayInputStream(Arrays.copyOf(good, 2000))));
        byte[] old = module(null, 4, new int[] {0});
        // The 15-sample module is 600 + 1024 + 32 = 1656 bytes; one byte more must throw.
        assertThrows(Exception.class, () -> new Mod(new ByteArrayInputStream(Arrays.copyOf(old, old.length + 1))));
    }

    @Test
    void speedTempoPositionJumpAndPatternBreakOrderAndPaceTheRows() throws Exception {
        Run run = new Run(module("M.K.", 4, new int[] {0, 1, 2, 3}, new int[] {0, 0, 0, 0, 0, 0xF, 1},
                new int[] {0, 0, 1, 0, 0, 0xF, 250}, new int[] {0, 1, 0, 0, 0, 0xB, 2},
                new int[] {2, 0, 0, 0, 0, 0xD, 5}), -1).play();
        // Row 0 sets speed 1 and tempo 250, row 1's B02 jumps to position 2, whose D05 breaks to
        // row 5 of position 3, which plays to its end.
        List<String> rows = new ArrayList<>(List.of("0:0", "0:1", "2:0"));
        for (int row = 5; row < 64; row++)
            rows.add("3:" + row);
        assertEquals(rows, run.rows);
        assertEquals(List.of(0, 3), run.patterns);
        // Speed 1 at 250 bpm is 10 ms a row; timed past the device's first fill.
        double millis = (run.rowTimes.get(61) - run.rowTimes.get(30)) / 1e6;
        // Entries 30 and 61 are 31 rows apart: 31 * 10 ms = 310 ms, within 80.
        assertEquals(310, millis, 80);
    }

    @Test
    void aRetriggerOfZeroLeavesTheSongPlayingToItsEnd() throws Exception {
        // Speed 2 at 255 bpm, so the effect's tick runs and the 64 rows take about 1.3 s; silent,
        // so that no sound is left for the next test to record.
        Run run = new Run(module("M.K.", 4, new int[] {0}, new int[] {0, 0, 0, 0, 0, 0xE, 0x90},
                new int[] {0, 0, 1, 0, 0, 0xF, 2}, new int[] {0, 0, 2, 0, 0, 0xF, 255}), -1).play();
        assertEquals(64, run.rows.size());
        assertFalse(run.mod.isPlaying());
    }

    @Test
    void setVolumeScalesTheSample() throws Exception {
        Run run = new Run(module("M.K.", 4, new int[] {0}, new int[] {0, 0, 0, C2, 1, 0xC, 16}), -1);
        short max = 0;
        for (short sample : left(record(run::play)))
            max = (short) Math.max(max, Math.abs(sample));
        // C10 sets volume 16: 100 * 16 * 2 = 3200.
        assertEquals(100 * 16 * 2, max);
    }

    @Test
    void fadeOutReachesSilenceWithinASecondAndEndsTheSong() throws Exception {
        Run run = new Run(module("M.K.", 4, new int[] {0}, new int[] {0, 0, 0, C2, 1, 0xC, 64}), -1);
        long[] took = new long[1];
        short[] left = left(record(() -> {
            run.mod.play();
            Thread.sleep(500);
            run.mod.fadeOut();
            long start = System.nanoTime();
            while (run.mod.isPlaying())
                Thread.sleep(10);
            took[0] = (System.nanoTime() - start) / 1000000;
        }));
        assertTrue(took[0] < 1200, took[0] + " ms");
        assertTrue(run.rows.size() < 64, "the song ends early");
        int quietest = 0;
        // The last 2205 samples are 0.05 s at 44100 Hz, and their peak must stay under a tenth of
        // full volume, 1280.
        for (int i = left.length - 2205; i < left.length; i++)
            quietest = Math.max(quietest, Math.abs(left[i]));
        assertTrue(quietest < 12800 / 10, "the last 0.05 s peaks at " + quietest);
    }

    @Test
    void stopStopsTheDevice() throws Exception {
        // With no notes nothing sounds while the rows advance.
        Run run = new Run(module("M.K.", 4, new int[] {0}), -1);
        run.mod.play();
        Thread.sleep(500);
        run.mod.stop();
        // Once stop has had 200 ms to settle, no further rows may be reported.
        Thread.sleep(200);
        int rows = run.rows.size();
        Thread.sleep(500);
        assertEquals(rows, run.rows.size());
        assertTrue(run.mod.isPlaying(), "stop leaves the song where it was");
    }
}
