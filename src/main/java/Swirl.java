/**
 * Draws a swirl by reading a 512-entry sine table at an index built from each pixel's angle around
 * the screen centre. That index is twisted by the pixel's distance and rotated over time, then
 * coloured blue-to-green. init builds the angle and distance tables once, and takes the sine table
 * from exchange when one is given.
 */
final class Swirl extends Effect
{
    private DataExchangeEffect exchange;
    
    private int period;
    private float trigFact;
    private short[] sintable;
    private int[] angletable;
    private int[] disttable;
    private int[] palette;
    
    public Swirl(int width, int height, DataExchangeEffect exchange,
                 int period)
    {
        super(width, height);
        this.exchange = exchange;
        this.period = period;
    }

    public final int getPeriod() { return period; }

    public final void init()
    {
        int xc = width / 2;
        int yc = height / 2;

        // Makes the sine in shift repeat every 2*period time units.
        trigFact = (float)Math.PI / period;

        if (exchange == null)
        {
            sintable = new short[512];
            for (int i = 0; i < 512; i++)
                sintable[i] = (short)(128+127*Math.sin(2.0*Math.PI*i/512.0));
        } else
        {
            // Needs a short[] sine table at index 0, as Neon.getData provides.
            sintable = ((short[])exchange.getData()[0]);
        }
        
        angletable = new int[width*height];

        int index = 0;

        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)            
            {
                // A full turn spans 512*65536, one sine period in 16.16. A point straight below
                // the centre (pi/2) gives 128*65536.
                angletable[index++] = (int)(512*65536*Math.atan2(y-yc, x-xc)/(2*Math.PI));
            }
        }

        disttable = new int[width*height];

        index = 0;

        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)            
            {
                // A point 10 pixels from the centre stores 65536.
                disttable[index++] = (int)(128*512*Math.sqrt((x-xc)*(x-xc) + (y-yc)*(y-yc))/10);
            }
        }

        // create palette
        palette = createPalette().getPaletteArray();
    }
    
    private final Palette createPalette()
    {
        Palette pal = new Palette(256);

        for (int i = 0; i < 128; i++)
            pal.setRGB(i, 0, 0, (128-i)<<1);
        for (int i = 128; i < 256; i++)
            pal.setRGB(i, 0, (i-128)<<1, 0);

        return pal;
    }

    public final void draw(int[] buffer, int time)
    {
        draw(buffer, time, 6, false, 0);
    }

    public final void draw(int[] buffer, int time, int s, boolean reverse, int mtime)
    {
        int shift = (int)(100*128*Math.sin(trigFact*time));
        int angle;
        // reverse mirrors time about mtime, so the swirl runs backward from the frame it showed at
        // mtime.
        if (!reverse)
            angle = time;
        else
            angle = 2*mtime-time;
        int index = 0;

        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)            
            {
                // s multiplies the angle, so one turn covers s sine periods and the swirl has s
                // arms. shift*(dist>>8) adds a twist that grows with distance and changes sign
                // over time.
                int offset = (s*angletable[index] + shift*(disttable[index]>>8)) >> 16;

                buffer[index++] = palette[sintable[(angle + offset) & 511]];
            }
        }
    }
}
