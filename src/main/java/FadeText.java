/**
 * Types a text onto the frame one character at a time, each fading in from transparent to full
 * over its own slice of time. Call init, then setFont, then setText before draw, because setText
 * needs charWidth and the overlay array. Glyphs are copied from the font image into an ARGB
 * overlay that persists between frames. Each draw then blends that whole overlay over the caller's
 * pixels, so finished characters keep showing.
 */
final class FadeText extends Effect {

    /**
     * Font image pixels, fontImageWidth characters per row, each glyph charWidth by charHeight
     * pixels; fontChars gives the order of the glyphs in it.
     */
    private int font[];
    private String fontChars;
    private boolean lowerCase;

    /**
     * Width by height ARGB layer: alpha 0 leaves the frame's pixel as it is, and 0xFF replaces it.
     */
    private int overlay[];

    private int charWidth, charHeight;
    private int fontImageWidth;

    private String text;
    private int charTime;
    private int startTime;
    /**
     * Start, relative to startTime, of the slice of the character now fading in.
     */
    private int lastTime;
    private int currentChar;

    /**
     * Top-left pixel of the current character; leftMargin is where a newline sends x back to.
     */
    private int x, y, leftMargin;
    private boolean done;

    public FadeText(int width, int height) {
        super(width, height);
    }

    public final void init() {

        overlay = new int[width * height];
    }

    public final void setFont(int font[], String fontChars, boolean lowerCase,
            int charWidth, int charHeight, int fontImageWidth) {

        this.font = font;
        this.fontChars = fontChars;
        this.lowerCase = lowerCase;
        this.charWidth = charWidth;
        this.charHeight = charHeight;
        this.fontImageWidth = fontImageWidth;
    }

    public final void setText(String text, int time, int x, int y) {

        this.text = text;

        // One width less, because nextChar below steps onto the first character.
        this.x = x - charWidth;
        this.y = y;
        leftMargin = x;

        int charCount = 0;
        for (int i = 0; i < text.length(); i++) {

            char c = text.charAt(i);
            if (c != ' ' && c != '\n') {

                charCount++;
            }
        }
        // Spaces and newlines take no time. A time of 3000 for "HI YOU" gives 5 characters of 600
        // each, and each takes at least 1; a text of only spaces and newlines makes charCount zero
        // and this division throws.
        charTime = Math.max(time / charCount, 1);

        // -1 makes the next draw take its own time as the start, so the fade begins with the first
        // frame drawn.
        startTime = -1;
        lastTime = 0;
        currentChar = -1;
        done = false;
        // Leading spaces and newlines move the position like later ones.
        nextChar();

        Caffeine.arraySet(overlay, 0);
    }

    public final void draw(int pixels[], int time) {

        if (startTime < 0) {

            startTime = time;
        }
        time -= startTime;

        if (!done) {

            // Catches up on every slice fully elapsed since the last frame: with charTime 600 and
            // 1500 ms gone, two characters are drawn solid and the third is 300 ms into its fade.
            while (time - lastTime > charTime) {

                lastTime += charTime;

                drawChar(0xFF);

                nextChar();

                if (done) {

                    break;
                }
            }
            if (!done) {

                // Partial alpha is 0xFF times the share of the slice gone by, so 300 of 600 gives
                // 127; the loop's strict test keeps it at most 0xFF.
                drawChar(0xFF * (time - lastTime) / charTime);
            }
        }
        drawOverlay(pixels);
    }

    //======================================================================
    // INTERNAL METHODS
    //======================================================================
    private final void nextChar() {

        while (true) {

            currentChar++;

            if (currentChar >= text.length()) {

                done = true;
                return;
            }

            char c = text.charAt(currentChar);

            if (c == ' ') {

                x += charWidth;

            } else if (c == '\n') {

                // One width left of the margin, because the step after the loop adds it back.
                x = leftMargin - charWidth;
                y += charHeight;

            } else {

                break;
            }

        }
        // For "A B" with leftMargin 10 and charWidth 8, x is 10 for A; the next call passes the
        // space to 18 and lands on B at 26.
        x += charWidth;
    }

    private final int getIndex(char c) {

        if (!lowerCase) {

            c = Character.toUpperCase(c);
        }
        // Gives -1 for a character not in fontChars, which drawChar leaves blank.
        return fontChars.indexOf(c);
    }

    private final void drawChar(int alpha) {

        int index = getIndex(text.charAt(currentChar));
        // A character that the font lacks is left blank.
        if (index < 0) {

            return;
        }

        // fontImageWidth counts glyphs, so modulo and division give the glyph's column and row,
        // and one pixel row of the image is fontImageWidth times charWidth long. Index 23 with 10
        // per row and 8 by 8 glyphs gives fx 24, fy 16 and offset 16 * 80 + 24 = 1304.
        int fx = charWidth * (index % fontImageWidth);
        int fy = charHeight * (index / fontImageWidth);

        int offset = fy * fontImageWidth * charWidth + fx;
        int offset2 = y * width + x;

        for (int j = 0; j < charHeight; j++) {

            for (int i = 0; i < charWidth; i++) {

                // Black font pixels become fully transparent, so the glyph's box writes 0 over
                // whatever the overlay held there.
                int col = font[offset + i] & 0x00FFFFFF;

                if (col > 0) {

                    overlay[offset2 + i] = alpha << 24 | col;

                } else {

                    overlay[offset2 + i] = 0;
                }
            }
            offset += fontImageWidth * charWidth;
            offset2 += width;
        }
    }

    private final void drawOverlay(int pixels[]) {

        for (int i = 0; i < overlay.length; i++) {

            int a = ((overlay[i] & 0xFF000000) >> 24) & 0xFF;

            if (a != 0) {

                // Opaque pixels are copied without the blend arithmetic.
                if (a == 0xFF) {

                    pixels[i] = overlay[i] & 0x00FFFFFF;

                } else {

                    int r1 = (pixels[i] & 0x00FF0000) >> 16;
                    int g1 = (pixels[i] & 0x0000FF00) >> 8;
                    int b1 = (pixels[i] & 0x000000FF);

                    int r2 = (overlay[i] & 0x00FF0000) >> 16;
                    int g2 = (overlay[i] & 0x0000FF00) >> 8;
                    int b2 = (overlay[i] & 0x000000FF);

                    // Moves each channel a/256 of the way to the overlay colour: a 127, frame red
                    // 0 and overlay red 255 give 126.
                    r1 = r1 + ((a * (r2 - r1)) >> 8);
                    g1 = g1 + ((a * (g2 - g1)) >> 8);
                    b1 = b1 + ((a * (b2 - b1)) >> 8);

                    pixels[i] = r1 << 16 | g1 << 8 | b1;
                }
            }
        }
    }
}
