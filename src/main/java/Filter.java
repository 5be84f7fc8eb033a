/**
 * Algemene klasse voor filtermogelijkheden
 */
final class Filter extends Effect {

    public Filter(int width, int height) {
        super(width, height);
    }

    public final void draw(int pixels[], int time) {
    }

    /**
     * Runs applyFilter times passes from bufp into dest, swapping the arrays between passes so
     * each pass reads the previous result; with 2 or more passes bufp is overwritten as well.
     */
    public final void draw(int dest[], int bufp[], float kernel[],
            float normal, int detail, int times) {

        int bufa[] = dest;
        int bufb[] = bufp;

        if (times != 1) {

            for (int ii = 0; ii < times; ii++) {

                applyFilter(bufa, bufb, kernel, normal, detail);

                int t[] = bufa;
                bufa = bufb;
                bufb = t;
            }

            // With an even count the last pass wrote into bufp: for 2 passes the first writes dest
            // from bufp and the second writes bufp from dest.
            if (times % 2 == 0) {

                System.arraycopy(bufb, 0, dest, 0, dest.length);
            }

        } else {

            applyFilter(bufa, bufb, kernel, normal, detail);
        }
    }

    private final void applyFilter(int dest[], int src[], float kernel[],
            float normal, int detail) {

        // The kernel is a kw by kw square; an even side, as for a 16-entry kernel, has no centre
        // pixel, so the pass returns and dest keeps its contents.
        int kw = (int) Math.sqrt(kernel.length);
        if (kw % 2 != 1) {

            return;
        }

        //====================================================================
        // FILTER ZELF
        //====================================================================
        int dp = 0;
        for (int y = 0; y < height; y++) {

            for (int x = 0; x < width; x++) {

                // detail is added to each channel before the division by normal, shifting the
                // whole result brighter or darker.
                float r = detail, g = detail, b = detail;

                int sx = x - (kw >> 1);
                int sy = y - (kw >> 1);
                int ex = x + (kw >> 1);
                int ey = y + (kw >> 1);

                // Only the start is clamped; the loop conditions stop at the right and bottom
                // edges. Clipped cells add nothing, yet the sum is still divided by normal, so a 3
                // by 3 kernel of ones with normal 9 gives a corner pixel the sum of 4 pixels over
                // 9.
                if (sx < 0) {

                    sx = 0;
                }
                if (sy < 0) {

                    sy = 0;
                }

                for (int py = sy; py <= ey && py < height; py++) {

                    // The row's first weight, skipping those of columns clipped on the left.
                    int k = (py - y + (kw >> 1)) * kw + sx - x + (kw >> 1);
                    for (int px = sx; px <= ex && px < width; px++) {

                        int col = src[py * width + px];

                        int red = (col & 0x00FF0000) >> 16;
                        int grn = (col & 0x0000FF00) >> 8;
                        int blu = (col & 0x000000FF) >> 0;

                        r += kernel[k] * red;
                        g += kernel[k] * grn;
                        b += kernel[k] * blu;

                        k++;
                    }
                }

                int red = (int) (r / normal);
                int grn = (int) (g / normal);
                int blu = (int) (b / normal);

                // Negative weights can push a sum below 0 and large ones above 255, so each
                // channel is clamped.
                if (red < 0) {

                    red = 0;

                } else if (red > 255) {

                    red = 255;
                }
                if (grn < 0) {

                    grn = 0;

                } else if (grn > 255) {

                    grn = 255;
                }
                if (blu < 0) {

                    blu = 0;

                } else if (blu > 255) {

                    blu = 255;
                }

                dest[dp++] = red << 16 | grn << 8 | blu;
            }
        }
    }
}
