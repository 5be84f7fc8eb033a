/**
 * Draws a rotating, zooming, scrolling plasma by walking a tilted rectangle across two 512x512
 * sine textures in 16.16 fixed point. For each pixel it sums one sample of each texture and
 * colours the sum. init sets the corner angles, textures and palette. draw(buffer, time) smooths
 * each sample bilinearly, while the three-argument form can read the texel under each point
 * instead.
 */
final class RotoPlasma extends Effect
{
    private float angleA;
    private float angleB;
    private float angleC;
    
    private byte[] texture1;
    private byte[] texture2;
    private int[] palette;
        
    public RotoPlasma(int width, int height)
    {
        super(width, height);
    }
    
    public final void init()
    {
        // Directions from the screen centre to its top-left, top-right and bottom-left corners;
        // adding theta rotates these three corners of the sampled rectangle.
        angleA = (float)Math.atan2(-height, -width);
        angleB = (float)Math.atan2(-height, width);
        angleC = (float)Math.atan2(height, -width);
        
        // initialize textures
        texture1 = new byte[512*512];
        texture2 = new byte[512*512];
        
        int index = 0;

        for (int y = 0; y < 512; y++)
        {
            for (int x = 0; x < 512; x++)            
            {
                // calculate color for the plasma texture1
                double c1 = Math.sin(10.0 + (double)(x)/(42 + 15*Math.sin((float)(y)/27)));
                double c2 = Math.cos(15.0 + (double)(y)/(38 + 10*Math.cos((float)(x)/25)));
                // Values fall in 1..127, so the sum of the two textures stays inside the 256-entry
                // palette.
                texture1[index] = (byte)(64 + (int)(63*c1*c2));

                // calculate color for the plasma texture2
                c1 = Math.sin((double)(x)/(37 + 13*Math.cos((float)(y)/23)));
                c2 = Math.cos((double)(y)/(40 + 8*Math.sin((float)(x)/28)));
                texture2[index] = (byte)(64 + (int)(63*c1*c2));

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
            pal.setRGB(i, 255-i, i, 0);
        }
        
        return pal;
    }
        
    public final void draw(int[] buffer, int time)
    {
        draw(buffer, time, true);
    }
    
    public final void draw(int[] buffer, int time, boolean interpolate)
    {
        float zoom = (float)(75.0+45.0*Math.sin(time/2000.0f));
        float theta;
        // The rotation angle climbs until 15000 and then runs back. Both branches give 5 pi at the
        // turn, and the angle returns to zero at 30000.
        if (time < 15000)
            theta = (float)Math.PI * time/3000.0f;
        else
            theta = (float)Math.PI * (30000-time)/3000.0f;
        float xc = (float)(256 + 10*Math.cos(time/1000.0f));
        float yc = (float)(256 + 10*Math.sin(10.0f+time/800.0f));
        float dt;
        // dt scales each corner's radius on its own, here between 0.8 and 1.0, so the rectangle
        // also warps.
        dt = (float)((90.0 + 10*Math.sin(2.0f+time/1000.0f))/100);
        // Corners are in 16.16 fixed point; for example, 256.5 becomes 16809984.
        int x1 = (int)((xc + zoom*dt*Math.cos(angleA + theta)) * 65536);
        int y1 = (int)((yc + zoom*dt*Math.sin(angleA + theta)) * 65536);
        dt = (float)((80.0 + 20*Math.sin(3.0f+time/1200.0f))/100);
        int x2 = (int)((xc + zoom*dt*Math.cos(angleB + theta)) * 65536);
        int y2 = (int)((yc + zoom*dt*Math.sin(angleB + theta)) * 65536);
        dt = (float)((85.0 + 15*Math.sin(4.0f+time/850.0f))/100);
        int x3 = (int)((xc + zoom*dt*Math.cos(angleC + theta)) * 65536);
        int y3 = (int)((yc + zoom*dt*Math.sin(angleC + theta)) * 65536);
        // Per-pixel step along a row, from corner 1 toward corner 2; dx2 and dy2 step each new row
        // toward corner 3.
        int dx1 = (x2-x1) / width;
        int dy1 = (y2-y1) / width;
        int dx2 = (x3-x1) / height;
        int dy2 = (y3-y1) / height;

        // Each texture scrolls by its own offset of up to 120 texels.
        int xo1 = (int)(120*Math.sin((3000+time)/2000.0f) * 65536);
        int yo1 = (int)(120*Math.cos((4000+time)/3000.0f) * 65536);
        int xo2 = (int)(120*Math.cos((11000+time)/2500.0f) * 65536);
        int yo2 = (int)(120*Math.sin((13000+time)/2800.0f) * 65536);

        int index = 0;

        // rx and ry hold the start point of the row, and tx and ty then walk across it.
        for (int y = 0, rx = x1, ry = y1; y < height; y++, rx += dx2, ry += dy2)
        {
            for (int x = 0, tx = rx, ty = ry; x < width; x++, tx += dx1, ty += dy1)
            {
                if (!interpolate)
                {
                    // (ty+yo)>>7 & 0x3FE00 equals the integer row mod 512 times 512, so rows wrap.
                    // Since >> binds after +, the column is (tx+xo)>>16.
                    buffer[index++] = palette[texture1[((ty+yo1)>>7&0x3FE00) + (tx+xo1>>16)] +
                                              texture2[((ty+yo2)>>7&0x3FE00) + (tx+xo2>>16)]];
                } else
                {
                    // retrieve 4 neighbouring points for interpolation; the row below wraps too
                    byte v1 = texture1[((ty+yo1)>>7&0x3FE00) + (tx+xo1>>16)];
                    // v2 is one column to the right, v3 one row down, and v4 both.
                    byte v2 = texture1[((ty+yo1)>>7&0x3FE00) + (tx+xo1>>16)+1];
                    byte v3 = texture1[((ty+yo1+65536)>>7&0x3FE00) + (tx+xo1>>16)];
                    byte v4 = texture1[((ty+yo1+65536)>>7&0x3FE00) + (tx+xo1>>16)+1];
                    byte u1 = texture2[((ty+yo2)>>7&0x3FE00) + (tx+xo2>>16)];
                    byte u2 = texture2[((ty+yo2)>>7&0x3FE00) + (tx+xo2>>16)+1];
                    byte u3 = texture2[((ty+yo2+65536)>>7&0x3FE00) + (tx+xo2>>16)];
                    byte u4 = texture2[((ty+yo2+65536)>>7&0x3FE00) + (tx+xo2>>16)+1];
                    
                    // calculate fractional portions of the coordinates
                    int xx = tx+xo1 & 65535;
                    int yy = ty+yo1 & 65535;
                    int xx2 = tx+xo2 & 65535;
                    // Each weight is the product of two 16-bit fractions, which can exceed the int
                    // range: 65535*65535 wraps negative, yet >>>16 reads it as unsigned and gives
                    // 65534. At xx=yy=32768 the four weights are 16383, 16383, 16383 and 16384,
                    // about a quarter each. The weighted sums of both textures are added before
                    // one final >>>16, because + binds tighter than >>>.
                    int yy2 = ty+yo2 & 65535;
                    
                    // smooth between 4 points with bilinear interpolation
                    buffer[index++] = palette[(v1*((65535-xx)*(65535-yy)>>>16) + v2*((xx)*(65535-yy)>>>16) +
                                               v3*((65535-xx)*(yy)>>>16) + v4*((xx)*(yy)>>>16))
                                            + (u1*((65535-xx2)*(65535-yy2)>>>16) + u2*((xx2)*(65535-yy2)>>>16) +
                                               u3*((65535-xx2)*(yy2)>>>16) + u4*((xx2)*(yy2)>>>16))>>>16];
                }
            }
        }
    }
}
