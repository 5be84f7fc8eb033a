// Stand-in for DirectX for Java's wave format: the fields DirectSoundDevice sets.
package com.ms.directX;

public class WaveFormatEx {
    public int formatTag;
    public int channels;
    public int samplesPerSec;
    public int avgBytesPerSec;
    public int blockAlign;
    public int bitsPerSample;
    public int size;
    public byte[] extra;
}
