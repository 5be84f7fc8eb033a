// Stand-in for Microsoft's com.ms.win32.User32: the window handles DirectSoundDevice asks for.
// There is no foreground window here, but Windows always has a desktop window.
package com.ms.win32;

public class User32 {

    public static int GetForegroundWindow() {
        return 0;
    }

    public static int GetDesktopWindow() {
        return 0x10010;
    }
}
