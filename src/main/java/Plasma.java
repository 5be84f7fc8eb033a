/**
 * Draws a plasma by adding two precomputed sine textures, each scrolled by its own drifting
 * offset, and colouring the sum with a red-to-green palette. init fills both textures and the
 * palette; draw reads them every frame.
 */
final class Plasma extends Effect
{
    private byte[] texture1;
    private byte[] texture2;
    private int[] palette;
        
    public Plasma(int width, int height)
    {
        super(width, height);
    }
    
    public final void init()
    {
        // initialize textures
        texture1 = new byte[width*2*height*2];
        // Both textures are twice the screen size in each direction, so an offset of up to width
        // or height still keeps every read inside.
        texture2 = new byte[width*2*height*2];
        
        int index = 0;

        for (int y = 0; y < height*2; y++)
        {
            for (int x = 0; x < width*2; x++)            
            {
                // calculate color for the plasma texture1
                double c1 = Math.sin(10.0 + (double)(x)/(85 + 30*Math.sin((float)(y)/55)));
                double c2 = Math.cos(15.0 + (double)(y)/(75 + 20*Math.cos((float)(x)/50)));
                // Values land in 1..127, so the sum of two stays within 2..254 of the 256-entry
                // palette.
                texture1[index] = (byte)(64.0 + 63*c1*c2);

                // calculate color for the plasma texture2
                c1 = Math.sin((double)(x)/(75 + 25*Math.cos((float)(y)/45)));
                c2 = Math.cos((double)(y)/(80 + 15*Math.sin((float)(x)/55)));
                texture2[index] = (byte)(64.0 + 63*c1*c2);
                
                index++;
            }
        }
        
        // create palette
        palette = createPalette().getPaletteArray();
    }
    
    private final Palette createPalette()
    {
        Palette pal = new Palette(256);
        
        for (int i = 0; i < 256; i++)
        {
            // Red falls from 255 as green rises from 0.
            pal.setRGB(i, 255-i, i, 0);
        }
        
        return pal;
    }
    
    public final void draw(int[] buffer, int time)
    {
        // Offsets swing over 0..width and 0..height. With width 320, x1 goes up to 320 and x+x1 is
        // at most 639, the last column of the 640-wide texture.
        int x1 = width/2 + (int)(width/2 * Math.sin((6000+time)/2000.0f));
        int y1 = height/2 + (int)(height/2 * Math.cos((7000+time)/3000.0f));
        int x2 = width/2 + (int)(width/2 * Math.cos((14000+time)/2500.0f));
        int y2 = height/2 + (int)(height/2 * Math.sin((16000+time)/2800.0f));
        int index = 0;

        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)            
            {
                buffer[index++] = palette[texture1[(width*2)*(y+y1) + x+x1] +
                                          texture2[(width*2)*(y+y2) + x+x2]];
            }
        }
    }
}
