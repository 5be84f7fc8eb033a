/**
 * Shrinks the frame by four in place: every fourth pixel of every fourth row is sampled into
 * miniBuffer, then written as the top-left quarter, 80 by 60 for 320 by 240, leaving the rest
 * unchanged.
 */
final class Mini extends Effect {

    private int miniBuffer[];

    public Mini(int width, int height) {

        super(width, height);
    }

    public final void init() {

        miniBuffer = new int[(width / 4) * (height / 4)];
    }

    public final void draw(int pixels[], int time) {

        draw(pixels);
    }

    public final void draw(int pixels[]) {

        int w;
        w = width;

        int p = 0;

        for (int y = 0; y < height; y += 4) {

            int yy = y * w;

            for (int x = 0; x < w; x += 4) {

                miniBuffer[p++] = pixels[yy + x];
            }
        }

        for (int y = 0; y < height / 4; y++) {

            System.arraycopy(miniBuffer, y * w / 4, pixels, y * w, w / 4);
        }
    }
}
