/*
 * Tests FullScreen inside an AWT Frame whose stub answers getParameter from a map. With good
 * parameters the Frame is expected to own a screen-sized window holding the named applet centred
 * at its own size, and Escape hides that window. A missing class name, a width that is not a
 * number or an unknown class must each end init early without opening any window.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FullScreenTest {

    /** Runs FullScreen as an applet host does: inside a shown Frame, which then owns its window. */
    static Frame host(Map<String, String> parameters) {
        FullScreen fullScreen = new FullScreen();
        Frame frame = new Frame();
        frame.add(fullScreen);
        frame.setBounds(0, 0, 100, 100);
        frame.setVisible(true);
        fullScreen.setStub(new AppletStub() {
            // Only getParameter gives an answer; the other stub methods return null or do nothing.
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            public String getParameter(String name) { return parameters.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        fullScreen.init();
        return frame;
    }

    @Test
    void startsTheNamedAppletCentredAndEscapeHidesIt() throws Exception {
        Frame frame = host(Map.of("appletcode", "Caffeine", "appletwidth", "320", "appletheight", "240"));
        ((FullScreen) frame.getComponent(0)).start();
        // FullScreen's window is the host Frame's first owned window, and the applet is its first
        // component.
        Window window = frame.getOwnedWindows()[0];
        Applet applet = (Applet) window.getComponent(0);
        Robot robot = new Robot();
        Rectangle centred = new Rectangle((window.getWidth() - 320) / 2, (window.getHeight() - 240) / 2, 320, 240);
        // Escape during the title stops the demo thread outright; press it once the effects draw.
        assertTrue(CaffeineTest.waitFor(robot, centred, 20000, rgb -> rgb != 0), "effects drawn");
        window.validate();
        Toolkit.getDefaultToolkit().sync();
        assertTrue(window.isShowing());
        // The window spans the whole screen while the applet keeps 320x240 at its centre.
        assertEquals(Toolkit.getDefaultToolkit().getScreenSize(), window.getSize());
        assertEquals(centred, applet.getBounds());
        robot.keyPress(KeyEvent.VK_ESCAPE);
        robot.keyRelease(KeyEvent.VK_ESCAPE);
        robot.waitForIdle();
        Thread.sleep(500);
        // Half a second after the key events are handled the window must be hidden.
        assertFalse(window.isVisible(), "Escape hides the window");
    }

    @Test
    void badParametersOrAnUnknownClassEndInitEarly() {
        int windows = Window.getWindows().length;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.err is captured so the printed message can be checked, and restored in finally
        // even if a host throws.
        System.setErr(new PrintStream(printed, true));
        try {
            host(Map.of("appletwidth", "320", "appletheight", "240"));
            host(Map.of("appletcode", "Caffeine", "appletwidth", "wide", "appletheight", "240"));
            host(Map.of("appletcode", "NoSuchApplet", "appletwidth", "320", "appletheight", "240"));
        } finally {
            System.setErr(err);
        }
        // Only the unknown class prints; the missing name and the bad width end silently.
        assertEquals("Class NoSuchApplet not found!", printed.toString().trim());
        // Only the three host Frames are new; FullScreen made no window.
        assertEquals(windows + 3, Window.getWindows().length);
    }
}
