/*
 * Plays raw PCM bytes from an input stream through a Java Sound output line in 16-bit signed
 * little-endian stereo at 44100 Hz. start launches one thread that feeds the line in 512-byte
 * blocks. stop clears the thread field, after which the loop ends, lets queued audio drain and
 * closes the line.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

final class JavaSoundDevice
        implements AudioDevice, Runnable {

    private SourceDataLine line;
    private int bytesPerSec;
    private int bufferSize;
    private InputStream input;
    /**
     * volatile so the playing thread sees the null written by stop.
     */
    private volatile Thread thread;

    public JavaSoundDevice(InputStream input)
            throws Exception {

        this.input = input;

        AudioFormat f = new AudioFormat(44100.0f, 16, 2, true, false);

        DataLine.Info info = new DataLine.Info(SourceDataLine.class, f);

        if (!AudioSystem.isLineSupported(info)) {
            throw new Exception("No supported lines!");
        }

        line = (SourceDataLine) AudioSystem.getLine(info);
        line.open(f);

        bufferSize = line.getBufferSize();
        // 4 bytes per frame times 44100 gives 176400 bytes per second.
        bytesPerSec = line.getFormat().getFrameSize() * (int) line.getFormat().getSampleRate();
    }

    public final int getSampleRate() {
        return (int) line.getFormat().getSampleRate();
    }

    public final boolean isStereo() {
        return line.getFormat().getChannels() == 2;
    }

    public final boolean is16Bit() {
        return line.getFormat().getSampleSizeInBits() == 16;
    }

    public final void start() {

        if (thread == null) {

            thread = new Thread(this);
            thread.start();
        }
    }

    public final void run() {

        line.start();

        byte[] data = new byte[512];

        while (thread != null) {

            // Wait while more than 135 ms of audio is still buffered
            while (getDelay() > 135) {

                try {
                    Thread.sleep(5);

                } catch (InterruptedException ex) {
                }
            }

            // An IOException is ignored and the loop goes on with the next block.
            try {
                // Short reads are gathered; fewer bytes than asked mean the stream has ended, which
                // stops playback, and only whole frames are written.
                int n = input.readNBytes(data, 0, data.length);
                if (n < data.length) {
                    thread = null;
                }
                line.write(data, 0, n - n % 4);

            } catch (IOException ex) {
            }
        }

        line.drain();
        line.stop();
        line.close();
    }

    private final int getDelay() {
        // Milliseconds of audio still queued: with 28200 bytes unplayed, 1000 * 28200 / 176400 is
        // 159 ms, above 135, so run waits.
        return 1000 * (bufferSize - line.available()) / bytesPerSec;
    }

    public final void stop() {

        thread = null;
    }
}
