// Stand-in for DirectX for Java's buffer description: the fields DirectSoundDevice sets.
package com.ms.directX;

public class DSBufferDesc {
    public int flags;
    public int bufferBytes;
}
