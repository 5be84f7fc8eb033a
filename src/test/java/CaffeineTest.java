/*
 * Runs the Caffeine demo as a separate JVM with this test's Java and class path, and watches it
 * from outside through the screen and the process. One test waits for two effects' colours in the
 * centred 320x240 window and then quits with Escape. The other removes the soundtrack and checks
 * that the demo then idles rather than spinning. waitFor is the screen poll both tests use, and
 * FullScreenTest uses it too.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.IntPredicate;

import org.junit.jupiter.api.Test;

class CaffeineTest {

    @Test
    void demoDrawsEffectsThatAdvanceWithTheSongAndEscapeQuits() throws Exception {
        Process demo = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "Caffeine").inheritIO().start();
        try {
            Robot robot = new Robot();
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            // The window is taken to be centred on the screen, so only that rectangle is searched.
            Rectangle window = new Rectangle((screen.width - 320) / 2, (screen.height - 240) / 2, 320, 240);
            // The title is black; Neon (positions 0 and 1) always has blue, Swirl (from 2) pure green.
            assertTrue(waitFor(robot, window, 20000, rgb -> (rgb & 0xFF) >= 128), "Neon after the title");
            assertTrue(waitFor(robot, window, 30000, rgb -> (rgb & 0xFF00FF) == 0 && (rgb & 0xFF00) != 0),
                    "Swirl at song position 2");
            robot.keyPress(KeyEvent.VK_ESCAPE);
            robot.keyRelease(KeyEvent.VK_ESCAPE);
            assertTrue(demo.waitFor(10, TimeUnit.SECONDS), "Escape quits");
            assertEquals(0, demo.exitValue());
        } finally {
            // Ends the child even when an assertion fails before it exits.
            demo.destroyForcibly();
        }
    }

    @Test
    void withoutItsSoundtrackTheDemoEndsAfterTheTitleInsteadOfSpinning() throws Exception {
        // toURI turns the location Caffeine's classes were loaded from into a path that can be
        // walked.
        Path classes = Path.of(Caffeine.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path copy = Files.createTempDirectory("classes");
        try (var files = Files.walk(classes)) {
            // Files.walk gives a directory before its contents, so each directory exists in the
            // copy before its files arrive; the root maps onto the temporary directory itself,
            // hence REPLACE_EXISTING.
            for (Path file : (Iterable<Path>) files::iterator)
                if (!file.endsWith("caffeine.mod"))
                    Files.copy(file, copy.resolve(classes.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        Process demo = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", copy.toString(),
                "Caffeine").inheritIO().start();
        try {
            // The title takes about 7 s; then the main loop would spin on one core for good.
            Thread.sleep(12000);
            Duration before = demo.info().totalCpuDuration().get();
            Thread.sleep(2000);
            assertTrue(demo.isAlive(), "the window stays open");
            Duration used = demo.info().totalCpuDuration().get().minus(before);
            // Under half of one core over 2 s counts as idle.
            assertTrue(used.toMillis() < 1000, used + " of CPU in 2 s");
        } finally {
            demo.destroyForcibly();
        }
    }

    static boolean waitFor(Robot robot, Rectangle area, long millis, IntPredicate pixel) throws Exception {
        // Polls every 200 ms until millis have passed, testing every 4th pixel across and down
        // with alpha masked off, and returns true at the first match.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(200)) {
            BufferedImage shot = robot.createScreenCapture(area);
            for (int y = 0; y < area.height; y += 4)
                for (int x = 0; x < area.width; x += 4)
                    if (pixel.test(shot.getRGB(x, y) & 0xFFFFFF))
                        return true;
        }
        return false;
    }
}
