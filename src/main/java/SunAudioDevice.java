import java.io.IOException;
import java.io.InputStream;

import sun.audio.AudioPlayer;

/**
 * Plays through sun.audio's player, in its format: 8000 Hz, mono, 8-bit mu-law. The player reads
 * this stream, which turns the Mod's signed linear samples into mu-law bytes.
 */
final class SunAudioDevice
        extends InputStream
        implements AudioDevice {

    private InputStream input;
    private AudioPlayer player;

    public SunAudioDevice(InputStream input) {

        this.input = input;
        player = AudioPlayer.player;
    }

    public final int getSampleRate() {
        return 8000;
    }

    public final boolean isStereo() {
        return false;
    }

    public final boolean is16Bit() {
        return false;
    }

    public final void start() {

        player.start(this);
    }

    public final void stop() {

        player.stop(this);
    }

    public final int read() throws IOException {

        byte[] b = new byte[1];
        return read(b, 0, 1) < 1 ? -1 : b[0] & 0xFF;
    }

    public final int read(byte[] b, int offset, int length) throws IOException {

        int count = input.read(b, offset, length);
        for (int i = offset; i < offset + count; i++) {
            b[i] = toMuLaw(b[i] << 8);
        }
        return count;
    }

    /**
     * G.711 mu-law of a 16-bit sample: sign, 3-bit segment and 4-bit step, all bits inverted.
     */
    private static byte toMuLaw(int sample) {

        int sign = sample < 0 ? 0x80 : 0;
        if (sample < 0) {
            sample = -sample;
        }
        if (sample > 32635) {
            sample = 32635;
        }
        sample += 0x84;
        int segment = 7;
        while (segment > 0 && (sample & (0x80 << segment)) == 0) {
            segment--;
        }
        return (byte) ~(sign | segment << 4 | (sample >> (segment + 3)) & 0x0F);
    }
}
