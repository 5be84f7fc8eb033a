/*
 * Runs another applet, named by the appletcode parameter, at appletwidth by appletheight centred
 * in a black borderless window that covers the whole screen. init loads and creates that applet
 * and builds the window; start, stop and destroy are passed on to it. Escape pressed in either the
 * window or the applet stops it and hides the window.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public final class FullScreen
        extends Applet
        implements KeyListener {

    private Window window;
    private Applet applet;

    private int sw, sh, aw, ah;

    public final String[][] getParameterInfo() {

        String info[][] = {
            {"appletcode", "String", "Name of the applet to run"},
            {"appletwidth", "int", "Width of the applet to run"},
            {"appletheight", "int", "Height of the applet to run"}
        };
        return info;
    }

    public final void init() {

        //====================================================================
        // CONTROLEER PARAMETERS
        //====================================================================
        String param = getParameter("appletcode");
        // start, stop and destroy do nothing unless init got as far as making the applet.
        if (param == null) {
            return;
        }

        // A missing or non-numeric size ends init here, leaving applet null.
        try {
            aw = Integer.parseInt(getParameter("appletwidth"));
            ah = Integer.parseInt(getParameter("appletheight"));

        } catch (NumberFormatException ex) {
            return;
        } catch (NullPointerException ex) {
            return;
        }

        //====================================================================
        // LAAD DE TE SIMULEREN APPLET
        //====================================================================
        Class appletClass;
        try {
            appletClass = Class.forName(param);

        } catch (ClassNotFoundException ex) {
            System.err.println("Class " + param + " not found!");
            return;
        }

        //====================================================================
        // CREEER EEN WINDOW
        //====================================================================
        Container frame = this;
        // Walks up the containers to the first Frame, which the Window needs as its owner. At the
        // top getParent gives null, the next call on it throws, and a visible zero-size Frame is
        // made to own the window instead.
        while (true) {

            try {
                frame = frame.getParent();

            } catch (NullPointerException ex) {

                frame = new Frame();
                frame.setBounds(0, 0, 0, 0);
                frame.setVisible(true);
                break;
            }

            if (frame instanceof Frame) {

                break;
            }
        }
        this.window = new Window((Frame) frame);
        sw = window.getToolkit().getScreenSize().width;
        sh = window.getToolkit().getScreenSize().height;
        window.setLocation(0, 0);
        window.setSize(sw, sh);
        window.setBackground(Color.black);
        window.addKeyListener(this);

        //====================================================================
        // INITIALISATIE VAN DE APPLET
        //====================================================================
        try {
            this.applet = (Applet) appletClass.newInstance();

        } catch (InstantiationException ex) {
            return;
        } catch (IllegalAccessException ex) {
            return;
        }

        // Listening on both the window and the applet catches Escape whichever one has focus.
        applet.addKeyListener(this);
        applet.setFocusable(true);
        applet.setSize(aw, ah);

        window.setVisible(true);
        // With no layout manager the bounds set next decide where the applet sits: 640 by 480 on a
        // 1024 by 768 screen goes to 192, 144.
        window.setLayout(null);
        window.add(applet);
        applet.setBounds((sw - aw) / 2, (sh - ah) / 2, aw, ah);
        // Only init runs here; the applet's start comes from this applet's start.
        applet.init();
    }

    public final void start() {

        if (applet == null) {
            return;
        }
        window.setVisible(true);
        window.toFront();
        window.requestFocus();

        applet.setBounds((sw - aw) / 2, (sh - ah) / 2, aw, ah);
        applet.start();
    }

    public final void stop() {

        if (applet == null) {
            return;
        }
        applet.stop();
        window.setVisible(false);
    }

    public final void destroy() {

        if (applet == null) {
            return;
        }
        applet.destroy();
    }

    public final void paint() {
    }

    public final void keyPressed(KeyEvent ke) {

        if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {

            // Escape only stops; the window shows again on the next start.
            stop();
        }
    }

    public final void keyTyped(KeyEvent ke) {
    }

    public final void keyReleased(KeyEvent ke) {
    }
}
