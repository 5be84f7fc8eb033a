/*
 * Unit tests for the demo's effects, each drawing into a 320x240 int frame and checking a colour
 * or geometry rule the effect keeps rather than an exact image. Helpers build empty and seeded
 * random frames, initialise an effect and test every pixel against a predicate. Two tests reach
 * private fields or depend on a shown AWT Frame. The last tests cover Caffeine's static helpers,
 * its drop transition and image loading through Jar.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;
import java.util.function.IntPredicate;

import org.junit.jupiter.api.Test;

class EffectsTest {

    static final int W = 320, H = 240;
    /**
     * Characters from the space up to ']' in ASCII order; there are no lowercase letters and no
     * '~'.
     */
    static final String CHARS = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]";

    static <E extends Effect> E init(E effect) {
        effect.init();
        return effect;
    }

    static int[] frame() {
        return new int[W * H];
    }

    static int[] random() {
        // The fixed seed gives every run the same pixels.
        return new Random(7).ints(W * H).toArray();
    }

    static boolean all(int[] pixels, IntPredicate rule) {
        return Arrays.stream(pixels).allMatch(rule);
    }

    static int rgb(int[] pixels, int x, int y) {
        // Masks off the alpha byte, which effects may set.
        return pixels[y * W + x] & 0xFFFFFF;
    }

    /** A font whose every glyph is a white 16x16 square. */
    static int[] whiteFont() {
        // 160 by 112 holds a 10 by 7 grid of 16x16 cells, 70 in all, room for the 62 characters of
        // CHARS.
        int[] font = new int[160 * 112];
        Arrays.fill(font, 0xFFFFFF);
        return font;
    }

    @Test
    void neonAndCircularShareTablesAndDrawThroughTheirPalettes() {
        Neon neon = init(new Neon(W, H, null));
        Neon borrower = init(new Neon(W, H, neon));
        Circular circular = init(new Circular(W, H, neon));
        // An effect built with another Neon takes that Neon's table objects instead of its own
        // copies.
        assertSame(neon.getData()[0], circular.getData()[0]);
        assertSame(neon.getData()[1], borrower.getData()[1]);
        int[] a = frame(), b = frame();
        neon.draw(a, 1234);
        borrower.draw(b, 1234);
        // Same time, same frame: the borrowed tables draw what the owner's do.
        assertArrayEquals(a, b);
        assertTrue(all(a, p -> (p & 0xFF) >= 128), "Neon's rings lie on blue");
        int[] own = frame();
        init(new Circular(W, H, null)).draw(own, 777);
        circular.draw(b, 777);
        // A Circular with its own tables must match one using neon's.
        assertArrayEquals(own, b);
        assertTrue(all(b, p -> (p >> 16 & 0xFF) == (p >> 8 & 0xFF) && (p & 0xFF) == 0), "yellow to black");
    }

    @Test
    void swirlHasSixArmsSoItIsSymmetricAboutItsCentre() {
        int[] p = frame();
        init(new Swirl(W, H, init(new Neon(W, H, null)), 1250)).draw(p, 3000);
        assertTrue(all(p, c -> (c & 0xFF0000) == 0 && ((c & 0xFF00) == 0 || (c & 0xFF) == 0)), "blue or green");
        int same = 0;
        // Compares each pixel with its reflection through the centre; starting at 1 keeps W - x
        // and H - y inside the frame, and the 99% threshold tolerates a few differing pixels.
        for (int y = 1; y < H; y++)
            for (int x = 1; x < W; x++)
                if (rgb(p, x, y) == rgb(p, W - x, H - y))
                    same++;
        assertTrue(same > 0.99 * (W - 1) * (H - 1), same + " symmetric pixels");
    }

    @Test
    void plasmasMixRedToGreenAndStayInsideTheirTextures() {
        RotoPlasma roto = init(new RotoPlasma(W, H));
        Plasma plasma = init(new Plasma(W, H));
        int[] p = frame();
        // Twenty draws from 0 to 28500 ms; RotoPlasma blends on the even multiples of 3000.
        for (int t = 0; t < 30000; t += 1500) {
            roto.draw(p, t, t % 3000 == 0);
            assertTrue(all(p, c -> (c >> 16 & 0xFF) + (c >> 8 & 0xFF) == 255 && (c & 0xFF) == 0), "roto " + t);
            plasma.draw(p, t);
            assertTrue(all(p, c -> (c >> 16 & 0xFF) + (c >> 8 & 0xFF) == 255 && (c & 0xFF) == 0), "plasma " + t);
        }
    }

    @Test
    void rotoPlasmaBlendsEachTexelWithTheOnesRightOfAndBelowIt() throws Exception {
        RotoPlasma roto = init(new RotoPlasma(W, H));
        byte[][] textures = new byte[2][];
        for (int t = 0; t < 2; t++) {
            Field field = RotoPlasma.class.getDeclaredField("texture" + (t + 1));
            field.setAccessible(true);
            textures[t] = (byte[]) field.get(roto);
            // Both textures start empty, though only the first is refilled below.
            Arrays.fill(textures[t], (byte) 0);
        }
        // Columns lit all the way down, every 8 texels; plain draws with columns 0 and 7 (mod 8)
        // lit show which pixels sample them, then a blended draw with columns 0 lit.
        int[][] frames = new int[3][];
        // Frame 0 lights columns 0 mod 8, frame 1 columns 7 mod 8, and frame 2 columns 0 mod 8
        // again, drawn blended.
        for (int k = 0; k < 3; k++) {
            for (int i = 0; i < textures[0].length; i++)
                textures[0][i] = (byte) (i % 8 == (k == 1 ? 7 : 0) ? 100 : 0);
            roto.draw(frames[k] = frame(), 2000, k == 2);
        }
        // Palette index 0 is pure red: a blended pixel is lit only where it or its right
        // neighbour is.
        for (int i = 0; i < W * H; i++)
            if ((frames[2][i] & 0xFFFFFF) != 0xFF0000)
                assertTrue((frames[0][i] & 0xFFFFFF) != 0xFF0000 || (frames[1][i] & 0xFFFFFF) != 0xFF0000, "pixel " + i);
    }

    @Test
    void glassShiftsBrightnessByTheMapsSlopeAndClamps() {
        int[] image = frame(), rising = new int[(W + 1) * (H + 1)], falling = rising.clone(), p = frame();
        Arrays.fill(image, 0x00FF80);
        // Rising holds each entry's column, 0 to W, so it climbs by one per pixel to the right;
        // falling drops by one.
        for (int i = 0; i < rising.length; i++) {
            rising[i] = i % (W + 1);
            falling[i] = W - i % (W + 1);
        }
        Glass glass = init(new Glass(W, H, null, null));
        glass.draw(p, 0, image, falling);
        // A falling slope adds 1 to every channel, with green held at 0xFF: 0x00FF80 becomes
        // 0x01FF81.
        assertTrue(all(p, c -> c == 0x01FF81));
        glass.draw(p, 0, image, rising);
        // A rising slope takes 1 away, with red held at 0: 0x00FE7F.
        assertTrue(all(p, c -> c == 0x00FE7F));
    }

    @Test
    void bumpMapLightsGreyOnWhiteWithASpotAndDarkness() {
        int[] white = frame(), flat = new int[(W + 1) * (H + 1)], p = frame();
        Arrays.fill(white, 0xFFFFFF);
        // A flat map leaves only the lights on the white image.
        init(new BumpMap(W, H, null, null)).draw(p, 5000, white, flat);
        assertTrue(all(p, c -> (c >> 16) == (c >> 8 & 0xFF) && (c & 0xFF) == (c >> 8 & 0xFF)), "grey");
        assertTrue(Arrays.stream(p).max().getAsInt() >= 0xFEFEFE, "a spot's centre");
        assertEquals(0, Arrays.stream(p).min().getAsInt(), "outside both spots");
    }

    @Test
    void cubeDrawsItsEdgesInItsColour() {
        Cube cube = init(new Cube(W, H, 0xFF0000));
        int[] p = frame();
        Arrays.fill(p, 0x123456);
        // With false the frame is not cleared, so the background survives around the red edges.
        cube.draw(p, 500, false);
        assertTrue(all(p, c -> c == 0x123456 || c == 0xFF0000));
        assertTrue(Arrays.stream(p).filter(c -> c == 0xFF0000).count() > 500);
        // The two-argument draw leaves black behind the edges.
        cube.draw(p, 1000);
        assertTrue(all(p, c -> c == 0 || c == 0xFF0000));
        assertTrue(Arrays.stream(p).filter(c -> c == 0xFF0000).count() > 500);
    }

    @Test
    void showTextDropsABlockInRestsItAtTheCentreAndIsGoneAfterItsTime() {
        ShowText text = init(new ShowText(W, H));
        // Every glyph is a solid square, so the text is drawn as a red block, one 16x16 cell per
        // character.
        text.setFont(whiteFont(), CHARS, false, 16, 16, 10, true, 0xFF0000);
        text.setText(new String[] {"ab"}, 1000);
        int[] p = frame();
        text.draw(p, 100);
        assertTrue(all(p, c -> c == 0), "above the screen at first");
        text.draw(p, 600);
        // Two 16-wide cells make a 32x16 block, centred at ((320 - 32) / 2, (240 - 16) / 2) =
        // (144, 112).
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                assertEquals(x >= 144 && x < 176 && y >= 112 && y < 128 ? 0xFF0000 : 0, rgb(p, x, y));
        Arrays.fill(p, 0);
        text.draw(p, 1100);
        assertTrue(all(p, c -> c == 0), "after its time");
    }

    @Test
    void fadeTextFadesEachCharacterInOverItsTime() {
        FadeText text = init(new FadeText(W, H));
        text.setFont(whiteFont(), CHARS, false, 16, 16, 10);
        text.setText("A B", 1000, 10, 20);
        int[] p = frame();
        text.draw(p, 0);
        assertTrue(all(p, c -> c == 0));
        text.draw(p, 250);
        // At a quarter of the time A's cell, x 10 to 25, is about half lit, while B's cell two on
        // at 42 is still dark.
        assertEquals(0x7E7E7E, rgb(p, 10, 20));
        assertEquals(0, rgb(p, 42, 20));
        text.draw(p, 1100);
        // (25, 35) is A's last pixel, 15 past its corner.
        assertEquals(0xFFFFFF, rgb(p, 25, 35));
        assertEquals(0xFFFFFF, rgb(p, 42, 20));
        // x 26 starts the space's cell.
        assertEquals(0, rgb(p, 26, 20), "the space");
        // A leading newline starts a line lower; a character the font lacks stays blank.
        text.setText("\nA~B", 1000, 10, 20);
        Arrays.fill(p, 0);
        text.draw(p, 0);
        text.draw(p, 1100);
        assertEquals(0, rgb(p, 10, 20));
        // The newline puts the line at y 36; '~' is not in CHARS, so its cell at 26 stays black
        // and B still lands at 42.
        assertEquals(0xFFFFFF, rgb(p, 10, 36));
        assertEquals(0, rgb(p, 26, 36));
        assertEquals(0xFFFFFF, rgb(p, 42, 36));
    }

    @Test
    void invertInvertsARunAtTheStartOfEachRow() {
        int[] src = random(), dest = frame();
        init(new Invert(W, H, null)).draw(dest, 4321, src);
        for (int y = 0; y < H; y++) {
            int run = 0;
            // ~v never equals v, so the run ends exactly at the first pixel left as it was.
            while (run < W && dest[y * W + run] == ~src[y * W + run])
                run++;
            assertTrue(run >= 100 && run <= 233, "row " + y + " run " + run);
            for (int x = run; x < W; x++)
                assertEquals(src[y * W + x], dest[y * W + x]);
        }
    }

    @Test
    void miniLeavesAQuarterSizeCopyInTheTopLeftCorner() {
        int[] p = random(), before = p.clone();
        init(new Mini(W, H)).draw(p);
        // The top-left 80x60 takes every 4th pixel of every 4th row.
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                assertEquals(x < W / 4 && y < H / 4 ? before[4 * y * W + 4 * x] : before[y * W + x], p[y * W + x]);
    }

    @Test
    void growingShowsBufferOneThenBufferTwoBehindABlackFront() {
        Growing growing = init(new Growing(W, H));
        int[] one = frame(), two = frame(), p = frame();
        Arrays.fill(one, 1);
        Arrays.fill(two, 2);
        // At the start of 750 ms no pixel shows buffer two; halfway, (135, 150) does, while buffer
        // one and the black front remain; at the end buffer one is gone.
        growing.draw(p, one, two, 0, 750);
        assertTrue(all(p, c -> c != 2));
        growing.draw(p, one, two, 375, 750);
        assertEquals(2, p[150 * W + 135], "first at the growth point");
        assertTrue(Arrays.stream(p).anyMatch(c -> c == 1) && Arrays.stream(p).anyMatch(c -> c == 0));
        growing.draw(p, one, two, 750, 750);
        assertTrue(all(p, c -> c != 1));
    }

    @Test
    void fireRisesFromItsSeedsAndCoolsBelowWhite() {
        int[] p = frame();
        init(new Fire(W, H)).draw(p, 700);
        // Rows above H / 2 - 2 = 118 stay black after one frame.
        for (int i = 0; i < (H / 2 - 2) * W; i++)
            assertEquals(0, p[i], "above the seed line after one frame");
        assertTrue(Arrays.stream(p).anyMatch(c -> c != 0));
        assertTrue(all(p, c -> c != 0xFFFFFF), "cooled by one");
    }

    @Test
    void starFieldMovesStarsLeftByTheirPlane() {
        StarField stars = init(new StarField(W, H));
        int[] before = frame(), after = frame();
        stars.draw(before, 0);
        stars.draw(after, 25);
        int lit = 0, moved = 0;
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                int c = rgb(after, x, y);
                if (c == 0)
                    continue;
                lit++;
                // Stars of 0x808080 move 1 pixel, 0xC0C0C0 2, others 3; the check allows three
                // stars to fail.
                int step = c == 0x808080 ? 1 : c == 0xC0C0C0 ? 2 : 3;
                if (x + step < W && rgb(before, x + step, y) == c)
                    moved++;
            }
        assertTrue(lit > 30 && moved >= lit - 3, moved + " of " + lit);
    }

    @Test
    void distortSamplesWithinFivePixels() {
        int[] src = frame(), p = frame();
        // Each value is its column scaled to 0..254, about 0.8 a column, so a value difference
        // bounds how far across a pixel was sampled from.
        for (int i = 0; i < src.length; i++)
            src[i] = i % W * 255 / W;
        Distort distort = init(new Distort(W, H));
        for (boolean filter : new boolean[] {false, true}) {
            distort.draw(p, 900, src, filter);
            for (int i = 0; i < p.length; i++)
                assertTrue(Math.abs(p[i] - src[i]) <= 6, "pixel " + i + " filter " + filter);
        }
    }

    @Test
    void filterKernelAveragesOncePerPassAndSkipsAnEvenKernel() {
        Filter filter = init(new Filter(W, H));
        float[] box = new float[9];
        Arrays.fill(box, 1);
        int[] src = frame(), dest = frame();
        src[10 * W + 10] = 0xFFFFFF;
        // A fresh copy each call, so every draw starts from the single white pixel.
        filter.draw(dest, src.clone(), box, 9, 0, 1);
        // One pass of the all-ones box spreads 255 over the 3x3 around (10, 10): 255 / 9 = 28 =
        // 0x1C per channel.
        for (int y = 8; y < 13; y++)
            for (int x = 8; x < 13; x++)
                assertEquals(Math.abs(x - 10) <= 1 && Math.abs(y - 10) <= 1 ? 0x1C1C1C : 0, rgb(dest, x, y));
        filter.draw(dest, src.clone(), box, 9, 0, 2);
        // Two passes carry 255 / 81 = 3 out to (8, 8).
        assertEquals(0x030303, rgb(dest, 8, 8), "two passes spread 255/81");
        Arrays.fill(dest, 5);
        // A four-entry kernel is even, so the frame of 5s must come back untouched.
        filter.draw(dest, src.clone(), new float[4], 1, 0, 1);
        assertTrue(all(dest, c -> c == 5));
    }

    @Test
    void checkersInvertsAlternateFortyPixelSquares() {
        int[] src = random(), p = frame();
        init(new Checkers(W, H)).draw(p, src);
        // 8 squares across and 6 down, the top-left one inverted.
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                assertEquals((x / 40 + y / 40) % 2 == 0 ? ~src[y * W + x] : src[y * W + x], p[y * W + x]);
    }

    @Test
    void caffeineHelpersGreyCopyDropAndGrab() throws Exception {
        int[] grey = {0x1E3C5A, 0xFF000000 | 0x1E3C5A};
        Caffeine.grayScale(grey);
        assertArrayEquals(new int[] {60, 60}, grey);

        int[] shortArray = {1, 2}, longArray = {3, 4, 5};
        // The first argument is the destination and only the shorter length is copied, so 5
        // survives and 9 is dropped.
        Caffeine.arrayCopy(longArray, shortArray);
        assertArrayEquals(new int[] {1, 2, 5}, longArray);
        Caffeine.arrayCopy(shortArray, new int[] {7, 8, 9});
        assertArrayEquals(new int[] {7, 8}, shortArray);

        BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 2, 2, new int[] {0xFF010203, 0xFF040506, 0xFF070809, 0x00000000}, 0, 2);
        // Alpha is kept, even a fully transparent 0.
        assertArrayEquals(new int[] {0xFF010203, 0xFF040506, 0xFF070809, 0}, Caffeine.makeArray(image));

        Frame frame = new Frame();
        Caffeine caffeine = new Caffeine();
        frame.add(caffeine);
        // pack makes the Frame displayable before the applet's init runs.
        frame.pack();
        caffeine.setSize(W, H);
        caffeine.init();
        int[] in = random(), out = frame();
        // At 250 of 500 ms the top half of out holds the bottom half of in and the rest is black.
        caffeine.drop(out, in, 250, 500);
        for (int i = 0; i < out.length; i++)
            assertEquals(i < W * H / 2 ? in[i + W * H / 2] : 0, out[i]);
        frame.dispose();
    }

    @Test
    void jarGivesImagesThatExistAndNullOtherwise() throws Exception {
        Image title = Jar.getImageFromJar("title.gif");
        MediaTracker tracker = new MediaTracker(new Frame());
        tracker.addImage(title, 0);
        // An AWT image reports its size as -1 until it has loaded, hence the wait.
        tracker.waitForAll();
        assertEquals(W, title.getWidth(null));
        assertEquals(H, title.getHeight(null));
        assertNull(Jar.getImageFromJar("missing.gif"));
    }
}
