/*
 * Draws a background image lit by a relief map, so it looks seen through bumpy glass: each pixel
 * is brightened or darkened by the map's slope there. Without a caller image it uses the
 * background loaded in init, drifting slowly across it.
 */
import java.awt.Image;

final class Glass extends Effect {

    private Image mapImage, bgImage;

    private int map[];
    private int image[];

    private int imagewidth;
    private int xvar, yvar;

    public Glass(int width, int height, Image bgImage, Image mapImage) {

        super(width, height);

        this.bgImage = bgImage;
        this.mapImage = mapImage;
    }

    public final void init() {

        if (mapImage != null) {

            map = Caffeine.makeArray(mapImage);
            Caffeine.grayScale(map);
        }

        if (bgImage != null) {
            image = Caffeine.makeArray(bgImage);
            imagewidth = bgImage.getWidth(null);
            // Half the slack on each axis; draw swings the offset from 0 to about twice this, so a
            // 640 wide image under a 320 wide effect gives xvar 160 and offsets 0 to 320.
            xvar = (bgImage.getWidth(null) - width) / 2;
            yvar = (bgImage.getHeight(null) - height) / 2;
        }
    }

    public final void draw(int pixels[], int time) {

        draw(pixels, time, null, null);
    }

    public final void draw(int pixels[], int time, int image[], int map[]) {

        int xv = 0, yv = 0;
        int iw = width;

        if (image == null) {

            image = this.image;
            iw = imagewidth;

            xv = xvar + (int) (xvar * Math.sin((5000 + time) / 900.0f));
            yv = yvar + (int) (yvar * Math.cos((2000 + time) / 600.0f));

        }

        if (map == null) {
            map = this.map;
        }

        int p = 0;
        for (int y = 0; y < height; y++) {

            for (int x = 0; x < width; x++) {

                int c = image[(y + yv) * iw + x + xv];

                // Map rows are width + 1 long and the map needs height + 1 rows, since each pixel
                // reads its right and lower neighbour. A value of 100 with 90 to the right and 80
                // below gives a = 10 + 20 = 30 brighter.
                int a = map[y * (width + 1) + x] - map[y * (width + 1) + x + 1]
                        + map[y * (width + 1) + x] - map[(y + 1) * (width + 1) + x];

                int r = (c & 0x00FF0000) >> 16;
                int g = (c & 0x0000FF00) >> 8;
                int b = (c & 0x000000FF) >> 0;

                r = r + a;
                g = g + a;
                b = b + a;

                if (r < 0) {

                    r = 0;

                } else if (r > 255) {

                    r = 255;
                }
                if (g < 0) {

                    g = 0;

                } else if (g > 255) {

                    g = 255;
                }
                if (b < 0) {

                    b = 0;

                } else if (b > 255) {

                    b = 255;
                }
                pixels[p++] = r << 16 | g << 8 | b;
            }
        }
    }
}
