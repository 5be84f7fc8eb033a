/*
 * Wipes from one buffer to another as regions grow outward from three fixed seed points, with a
 * black line along the moving edge. init stores each pixel's distance to the nearest seed, and
 * draw compares it with a threshold that rises from 0 to the largest distance as time goes to
 * stoptime.
 */
import java.awt.Point;

final class Growing extends Effect {

    private int distTable[];
    private int maxDist;

    public Growing(int width, int height) {

        super(width, height);
    }

    public final void init() {

        int pointCount = 3;
        distTable = new int[width * height];

        Point points[] = new Point[pointCount];
        int offsets[] = new int[pointCount];

        for (int i = 0; i < points.length; i++) {

            points[i] = new Point();
        }

        offsets[0] = 0;
        offsets[1] = 20;
        offsets[2] = 55;

        points[0].x = 135;
        points[0].y = 150;
        points[1].x = 250;
        points[1].y = 50;
        points[2].x = 230;
        points[2].y = 200;

        int p = 0;
        maxDist = 0;
        for (int y = 0; y < height; y++) {

            for (int x = 0; x < width; x++) {

                // Distances are scaled by 256 for fixed point; the offset adds that many pixels,
                // so seed 2, offset 55, starts growing later than seed 0.
                int distance = (int) (256 * (Math.sqrt(
                        (points[0].x - x) * (points[0].x - x)
                        + (points[0].y - y) * (points[0].y - y)) + offsets[0]));

                for (int i = 1; i < points.length; i++) {

                    int distHelp = (int) (256 * (Math.sqrt(
                            (points[i].x - x) * (points[i].x - x)
                            + (points[i].y - y) * (points[i].y - y)) + offsets[i]));

                    if (distHelp < distance) {

                        distance = distHelp;
                    }
                }

                if (distance > maxDist) {

                    maxDist = distance;
                }

                distTable[p++] = distance;
            }
        }
    }

    public final void draw(int pixels[], int time) {
    }

    public final void draw(int dest[], int buf1[], int buf2[], int time, int stoptime) {

        int time2 = maxDist * time / stoptime;

        for (int i = 0; i < dest.length; i++) {

            // The >> 9 test marks pixels in the same 512-unit band, two pixels wide, as the front:
            // time2 50000 and distance 50100 both give 97, so it is black.
            if (distTable[i] >> 9 == time2 >> 9) {

                dest[i] = 0x000000;

            } else if (distTable[i] < time2) {

                dest[i] = buf2[i];

            } else {

                dest[i] = buf1[i];
            }
        }
    }
}
