/**
 * Stores a fixed number of colours as separate red, green and blue byte arrays, and packs them
 * into 0xRRGGBB ints for drawing, with the top byte left zero.
 */
final class Palette
{
    private int size;
    private byte[] red;
    private byte[] green;
    private byte[] blue;
    
    public Palette(int size)
    {
        this.size = size;
        red  = new byte[this.size];
        green = new byte[this.size];
        blue  = new byte[this.size];
    }
    
    public final void setRGB(int index, int r, int g, int b)
    {
        red[index] = (byte)r;
        green[index] = (byte)g;
        blue[index] = (byte)b;
    }

    public final int getSize() { return size; }
    public final byte[] getRed() { return red; }
    public final byte[] getGreen() { return green; }
    public final byte[] getBlue() { return blue; }
    
    public final int[] getPaletteArray()
    {
        int[] palette = new int[size];
        for (int i = 0; i < size; i++)
            palette[i] = ((red[i]&255)<<16) | ((green[i]&255)<<8) | (blue[i]&255);
        return palette;
    }
}
