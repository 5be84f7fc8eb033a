// Stand-in for sun.audio.AudioPlayer, which current JDKs no longer have: only the members
// SunAudioDevice calls. There is no speaker; each started stream is read at the old device's
// 8000 bytes a second until it ends or is stopped.
package sun.audio;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class AudioPlayer {

    public static final AudioPlayer player = new AudioPlayer();

    private final Map<InputStream, Thread> playing = new HashMap<>();

    private AudioPlayer() {
    }

    public synchronized void start(InputStream in) {
        if (playing.containsKey(in))
            return;
        Thread thread = new Thread(() -> consume(in));
        thread.setDaemon(true);
        playing.put(in, thread);
        thread.start();
    }

    public synchronized void stop(InputStream in) {
        playing.remove(in);
    }

    private synchronized boolean isPlaying(InputStream in) {
        return playing.get(in) == Thread.currentThread();
    }

    private void consume(InputStream in) {
        // 80 bytes are 10 ms of sound.
        byte[] chunk = new byte[80];
        long next = System.nanoTime();
        try {
            while (isPlaying(in) && in.read(chunk, 0, chunk.length) >= 0) {
                next += 10000000L;
                long wait = (next - System.nanoTime()) / 1000000L;
                if (wait > 0)
                    Thread.sleep(wait);
            }
        } catch (IOException | InterruptedException e) {
        }
        synchronized (this) {
            if (isPlaying(in))
                playing.remove(in);
        }
    }
}
