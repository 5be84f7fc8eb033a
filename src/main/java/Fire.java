/**
 * Animates a fire on a heat map. Each frame seeds sparks of heat max into buffer2, then sets each
 * inner pixel of buffer1 to the average of eight neighbours in buffer2, taken from its own row and
 * the two below, less one. The result is mapped through a 256-colour palette into pixels. The
 * buffers are then swapped, so heat creeps upward and cools frame by frame. init must run before
 * draw.
 */
final class Fire extends Effect {

    private short xtable[];
    private short ytable[];

    private int buffer1[];
    private int buffer2[];

    private int palette[];
    private int max;

    public Fire(int width, int height) {
        super(width, height);
    }

    public final void init() {

        // 192 is the first pure white palette entry, and no average of values up to 192 can exceed
        // it, so palette lookups stay in range.
        max = 192;

        xtable = new short[512];
        ytable = new short[512];
        for (int i = 0; i < 512; i++) {

            // x swings 130 pixels and y 65 at twice the frequency, tracing a figure-eight over the
            // 512 steps.
            xtable[i] = (short) (130 * Math.sin(2.0 * Math.PI * i / 512.0));
            ytable[i] = (short) (65 * Math.sin(4.0 * Math.PI * i / 512.0));
        }

        buffer1 = new int[width * height];
        buffer2 = new int[width * height];

        palette = createPalette().getPaletteArray();
    }

    private final Palette createPalette() {

        Palette pal = new Palette(256);

        // Entries run from black through dim blue (0 to 31), red with fading blue (32 to 63), red
        // to yellow (64 to 127), yellow to white (128 to 191) and white to the end.
        for (int i = 0; i < 32; i++) {

            pal.setRGB(i, 0, 0, i << 1);
        }
        for (int i = 32; i < 64; i++) {

            pal.setRGB(i, (i - 32) << 3, 0, (63 - i) << 1);
        }
        for (int i = 64; i < 128; i++) {

            pal.setRGB(i, 255, ((i - 64) << 2), 0);
        }
        for (int i = 128; i < 192; i++) {

            pal.setRGB(i, 255, 255, ((i - 128) << 2));
        }
        for (int i = 192; i < 256; i++) {

            pal.setRGB(i, 255, 255, 255);
        }

        return pal;
    }

    public final void reset() {

        Caffeine.arraySet(buffer2, 0);
    }

    public final void draw(int pixels[], int time) {

        draw(pixels, time, true, 1);
    }

    public final void draw(int pixels[], int time, boolean fill, int type) {

        int pos, count;

        switch (type) {

                //=======================================================================
                // ONE LINE
                //=======================================================================
            case 1: {

                int line = height / 2 * width;
                // The base spot moves one column every 7 ms across columns 1 to width - 2: with
                // width 320 and time 7000, 1000 % 318 is 46, so base is column 47 of the middle
                // row.
                int base = line + 1 + ((time / 7) % (width - 2));

                count = 20 + Caffeine.rand(20);
                for (int i = 0; i < count; i++) {

                    pos = base + Caffeine.rand(50);
                    // Sparks past the last inner column wrap back by width - 2 so they stay in the
                    // same row.
                    if (pos >= line + width - 1) {

                        pos -= (width - 2);
                    }
                    buffer2[pos] = max;
                }
                break;
            }

            //=======================================================================
            // CIRCLE
            //=======================================================================
            case 2: {

                int x = width / 2;
                int y = height / 2;

                count = 40 + Caffeine.rand(70);
                for (int i = 0; i < count; i++) {

                    int pos2 = Caffeine.rand(75);
                    int r = Caffeine.rand(4);

                    // The index steps once per 8 ms and the rand(75) spread lays sparks along a
                    // stretch of the curve; & 511 wraps it, also while time is below 1000 and the
                    // sum is negative.
                    int x2 = xtable[((time - 1000) / 8 + pos2) & 511];
                    int y2 = ytable[((time - 1000) / 8 + pos2) & 511];
                    // r picks a cell of a 2 by 2 block: 3 adds one to both x and y, 2 only to x, 1
                    // only to y, 0 to neither.
                    if (r >= 2) {

                        r -= 2;
                        x2++;
                    }
                    if (r >= 1) {

                        y2++;
                    }
                    buffer2[(y + y2) * width + x + x2] = max;
                }
                break;
            }
        }

        //====================================================================
        // VONKEN ONDERAAN
        //====================================================================
        if (fill) {

            count = 50 + Caffeine.rand(350);
            for (int i = 0; i < count; i++) {

                // Sparks go in a band a few rows above the bottom, clear of the side columns.
                buffer2[width * (height - 7 + Caffeine.rand(5)) + 1 + Caffeine.rand(width - 2)] = max;
            }
        }

        //====================================================================
        // VUUR LATEN BEWEGEN
        //====================================================================
        int dp;

        // The last two rows are skipped because each pixel reads two rows below it, and the outer
        // columns because it reads one to each side.
        for (int y = 0; y < height - 2; y++) {

            dp = y * width + 1;

            for (int x = 1; x < width - 1; x++) {

                buffer1[dp] = (buffer2[dp - 1] + buffer2[dp + 1]
                        + buffer2[dp + width - 1] + buffer2[dp + width]
                        + buffer2[dp + width + 1] + buffer2[dp + width + width - 1]
                        + buffer2[dp + width + width] + buffer2[dp + width + width + 1]) >> 3;

                // Losing one unit per frame makes flames fade as they rise: neighbours summing 800
                // give 100, stored as 99.
                if (buffer1[dp] > 0) {

                    buffer1[dp]--;
                }
                dp++;
            }
        }

        //=======================================================================
        // KLEUREN TOEKENNEN
        //=======================================================================
        for (int i = 0; i < pixels.length; i++) {

            pixels[i] = palette[buffer1[i]];
        }

        //=======================================================================
        // BUFFERS OMWISSELEN
        //=======================================================================
        int h[] = buffer1;
        // The frame just computed becomes the source for the next one, and the next frame's sparks
        // are seeded into it.
        buffer1 = buffer2;
        buffer2 = h;
    }
}
