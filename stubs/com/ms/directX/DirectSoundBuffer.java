// Stand-in for DirectX for Java's sound buffer: no speaker, but it keeps a sound card's time.
// After play, the play cursor runs through the buffer at the format's bytes per second and wraps;
// stop halts it.
package com.ms.directX;

public class DirectSoundBuffer {

    private final byte[] data;
    private final int bytesPerSec;
    private long startNanos = -1;
    private int stoppedAt;

    DirectSoundBuffer(int bufferBytes, int bytesPerSec) {
        data = new byte[bufferBytes];
        this.bytesPerSec = bytesPerSec;
    }

    public synchronized void play(int flags) {
        if (startNanos < 0)
            startNanos = System.nanoTime() - stoppedAt * 1000000000L / bytesPerSec;
    }

    public synchronized void stop() {
        stoppedAt = position();
        startNanos = -1;
    }

    public synchronized void getCurrentPosition(DSCursors cursors) {
        cursors.play = position();
    }

    public synchronized void writeBuffer(int offset, int length, byte[] source, int flags) {
        System.arraycopy(source, 0, data, offset, length);
    }

    private int position() {
        if (startNanos < 0)
            return stoppedAt;
        return (int) ((System.nanoTime() - startNanos) * bytesPerSec / 1000000000L % data.length);
    }
}
