// Stand-in for Microsoft's DirectX for Java (com.ms.directX), which no registry serves and which
// drives a sound card. Only the members DirectSoundDevice uses; there is no speaker.
package com.ms.directX;

import java.awt.Component;

public class DirectSound {

    public void setCooperativeLevel(int hWnd, int level) {
    }

    public void setCooperativeLevel(Component component, int level) {
    }

    public DirectSoundBuffer createSoundBuffer(DSBufferDesc desc, WaveFormatEx format) {
        return new DirectSoundBuffer(desc.bufferBytes, format.avgBytesPerSec);
    }
}
