/**
 * Scrolls 40 stars leftward across the frame on three planes, where the plane sets both brightness
 * and speed. x is kept in 16.16 fixed point for sub-pixel motion. init must run before draw.
 */
final class StarField extends Effect
{
    private Star[] stars;
    /**
     * Starts at 0, so the first frame's step uses the whole time value.
     */
    private int lasttime = 0;
    
    public StarField(int width, int height)
    {
        super(width, height);        
    }

    public final void init()
    {
        stars = new Star[40];
        for (int i = 0; i < stars.length; i++)
        {
            stars[i] = new Star();
            stars[i].plane = Caffeine.rand(3);
            switch (stars[i].plane)
            {
                case 0:
                    stars[i].color = 0x808080;
                    break;
                case 1:
                    stars[i].color = 0xC0C0C0;
                    break;
                case 2:
                    stars[i].color = 0xFFFFFF;
                    break;
            }
            stars[i].x = Caffeine.rand(width<<16);
            stars[i].y = Caffeine.rand(height);
        }
    }

    public final void draw(int[] buffer, int time)
    {
        draw(buffer, time, true);
    }
    
    public final void draw(int[] buffer, int time, boolean redraw)
    {
        int timediff = time - lasttime;
        lasttime = time;

        // When redraw is false, the stars are drawn over whatever the buffer already holds.
        if (redraw) Caffeine.arraySet(buffer, 0);

        for (int i = 0; i < stars.length; i++)
        {
            // A star on plane p moves (p+1)*timediff/25 pixels, so plane 2 over 50 time units
            // moves 6.
            stars[i].x -= (stars[i].plane+1<<16) * timediff / 25;
            if (stars[i].x < 0)
            {
                stars[i].x = ((width-1)<<16);
                stars[i].y = Caffeine.rand(height);
            }
            buffer[stars[i].y*width + (stars[i].x>>16)] = stars[i].color;
        }
    }

    private final class Star
    {
        public int x;
        public int y;
        public int plane;
        public int color;
    }
}
