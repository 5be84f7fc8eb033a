/**
 * Renders an interference pattern. Four centres drift across a 512x512 distance table, and for
 * each pixel three of their distances are added and the fourth is subtracted. The result picks a
 * colour through a sine table and a blue-to-white palette. init builds the tables, or takes them
 * from the given exchange's getData, and must run before draw.
 */
final class Neon extends Effect implements DataExchangeEffect
{
    private DataExchangeEffect exchange;
    
    private short[] sintable;
    /**
     * Each cell holds its distance from (256,256) times 256, so a cell 5 pixels away stores 1280.
     */
    private int[] disttable;
    private int[] palette;
    private int xvar;
    private int yvar;
        
    public Neon(int width, int height, DataExchangeEffect exchange)
    {
        super(width, height);
        this.exchange = exchange;
    }
    
    public final void init()
    {
        // Half of the slack around the 512-wide table. x1 then spans 0..2*xvar, so with width 320,
        // x+x1 reaches at most 511.
        xvar = (512 - width) / 2;
        yvar = (512 - height) / 2;

        if (exchange == null)
        {
            sintable = new short[512];
            for (int i = 0; i < 512; i++)
                sintable[i] = (short)(128+127*Math.sin(2.0*Math.PI*i/512.0));

            disttable = new int[512*512];
            int index = 0;
            for (int y = 0; y < 512; y++)
            {
                for (int x = 0; x < 512; x++)
                    disttable[index++] = (int)(256*Math.sqrt((x-256)*(x-256) + (y-256)*(y-256)));
            }
        } else
        {
            // Expects the layout getData produces: the short[] sine table at index 0 and the int[]
            // distance table at index 1.
            Object[] data = exchange.getData();
            sintable = (short[])data[0];
            disttable = (int[])data[1];
        }

        // create palette
        palette = createPalette().getPaletteArray();
    }
    
    public final Object[] getData()
    {
        // Holds references to the live tables, not copies, so the receiver shares them; the result
        // is meaningful only after init.
        Object[] data = new Object[2];
        data[0] = sintable;
        data[1] = disttable;
        return data;
    }
    
    private final Palette createPalette()
    {
        Palette pal = new Palette(256);
        
        // Blue ramps up over 0..127, green rises on full blue over 128..191, then red rises over
        // 192..255 toward white.
        for (int i = 0; i < 128; i++)
        {
            pal.setRGB(i, 0, 0, 128+i);
        }
        for (int i = 128; i < 192; i++)
        {
            pal.setRGB(i, 0, (i-128)<<2, 255);
        }
        for (int i = 192; i < 256; i++)
        {
            pal.setRGB(i, (i-192)<<2, 255, 255);
        }
        
        return pal;
    }
        
    public final void draw(int[] buffer, int time)
    {
        int x1 = (int)(xvar + xvar * Math.sin((3950+time)/900.0));
        int y1 = (int)(yvar + yvar * Math.cos((2650+time)/750.0));
        int x2 = (int)(xvar + xvar * Math.sin((4900+time)/850.0));
        int y2 = (int)(yvar + yvar * Math.cos((1250+time)/1000.0));
        int x3 = (int)(xvar + xvar * Math.sin((250+time)/750.0));
        int y3 = (int)(yvar + yvar * Math.cos((2550+time)/950.0));
        int x4 = (int)(xvar + xvar * Math.sin((2200+time)/1200.0));
        int y4 = (int)(yvar + yvar * Math.cos((500+time)/1550.0));

        int index = 0;

        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)            
            {
                // Shifting by 9 steps through the 512-wide rows. For example,
                // 1280+2560+512-768=3584, times 5 is 17920, and >>8 gives 70; & 511 wraps the
                // result into sintable, whose values of 1..255 then index the palette.
                buffer[index++] = palette[sintable[(disttable[((y+y1)<<9)+x+x1] +
                                                    disttable[((y+y2)<<9)+x+x2] +
                                                    disttable[((y+y3)<<9)+x+x3] -
                                                    disttable[((y+y4)<<9)+x+x4])*5 >> 8 & 511]];
            }
        }
    }
}
