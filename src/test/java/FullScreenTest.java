import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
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

    static FullScreen host(Map<String, String> parameters) {
        FullScreen fullScreen = new FullScreen();
        fullScreen.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            public String getParameter(String name) { return parameters.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        fullScreen.init();
        return fullScreen;
    }

    static Window window() {
        for (Window window : Window.getWindows())
            if (window.getComponentCount() > 0 && window.getComponent(0) instanceof Caffeine)
                return window;
        return null;
    }

    @Test
    void startsTheNamedAppletCentredAndEscapeHidesIt() throws Exception {
        FullScreen fullScreen = host(Map.of("appletcode", "Caffeine", "appletwidth", "320", "appletheight", "240"));
        fullScreen.start();
        Window window = window();
        Applet applet = (Applet) window.getComponent(0);
        Thread.sleep(1000);
        window.validate();
        Toolkit.getDefaultToolkit().sync();
        assertTrue(window.isShowing());
        assertEquals(Toolkit.getDefaultToolkit().getScreenSize(), window.getSize());
        Rectangle centred = new Rectangle((window.getWidth() - 320) / 2, (window.getHeight() - 240) / 2, 320, 240);
        assertEquals(centred, applet.getBounds());
        Robot robot = new Robot();
        robot.keyPress(KeyEvent.VK_ESCAPE);
        robot.keyRelease(KeyEvent.VK_ESCAPE);
        robot.waitForIdle();
        Thread.sleep(500);
        assertFalse(window.isVisible(), "Escape hides the window");
    }

    @Test
    void badParametersOrAnUnknownClassEndInitEarly() {
        int windows = Window.getWindows().length;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            host(Map.of("appletwidth", "320", "appletheight", "240"));
            host(Map.of("appletcode", "Caffeine", "appletwidth", "wide", "appletheight", "240"));
            host(Map.of("appletcode", "NoSuchApplet", "appletwidth", "320", "appletheight", "240"));
        } finally {
            System.setErr(err);
        }
        assertEquals("Class NoSuchApplet not found!", printed.toString().trim());
        assertEquals(windows, Window.getWindows().length);
    }
}
