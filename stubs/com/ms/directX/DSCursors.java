// Stand-in for DirectX for Java's buffer cursors: the play cursor DirectSoundDevice reads.
package com.ms.directX;

public class DSCursors {
    public int play;
}
