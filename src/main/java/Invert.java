/**
 * Inverts a wavy left part of each row: the first h pixels of a row are bitwise-negated and the
 * rest copied, with h made from three sine terms in row and time. The sine table is built here or
 * taken as the first element of the data held by exchange.
 */
final class Invert extends Effect {

    private DataExchangeEffect exchange;
    private short sintable[];

    public Invert(int width, int height, DataExchangeEffect exchange) {

        super(width, height);

        this.exchange = exchange;
    }

    public final void init() {

        if (exchange == null) {

            sintable = new short[512];
            for (int i = 0; i < 512; i++) {

                sintable[i] = (short) (128.0 + 127.0 * Math.sin(2.0 * Math.PI * i / 512.0));
            }

        } else {

            sintable = (short[]) exchange.getData()[0];
        }
    }

    public final void draw(int pixels[], int time) {

        draw(pixels, time, pixels);
    }

    public final void draw(int dest[], int time, int src[]) {

        for (int p = 0, y = 0; y < height; y++) {

            // With table values 1 to 255, h runs from 100 to 233 pixels.
            int h = 100 + sintable[(y - (time / 5)) & 511] / 3
                    + (25 + sintable[((y * 2) - (time / 7)) & 511] / 2)
                    * sintable[((y * 10) + (2 * time / 3)) & 511] / 800;

            for (int i = 0; i < h; i++) {

                dest[p] = ~(src[p]);
                p++;
            }
            for (int i = 0; i < width - h; i++) {

                dest[p] = src[p];
                p++;
            }
        }
    }
}
