/**
 * Shows a sequence of text blocks one at a time; each slides down into the middle, bounces, holds,
 * then slides out below. setFont supplies a glyph image, and setText renders every block once into
 * its own centred off-screen canvas. draw picks the block and its vertical position from the time
 * elapsed since its first call, then copies the non-black pixels onto the frame. setFont must come
 * before setText, and setText before draw.
 */
final class ShowText extends Effect
{
    /**
     * Pixels of a glyph sheet holding fontImageWidth glyphs per row, each charWidth by charHeight,
     * in the order of fontChars.
     */
    private int[] font;
    private String fontChars;
    private boolean lowerCase;
    private int charWidth;
    private int charHeight;
    private int fontImageWidth;
    private boolean plain;
    private int color;

    /**
     * One rendered canvas per text, each bufferWidth by bufferHeight.
     */
    private int[][] texts;
    private int bufferWidth;
    private int bufferHeight;
    private int textTime;
    private int startTime;

    public ShowText(int width, int height)
    {
        super(width, height);
    }

    public final void init()
    {
    }

    public final void setFont(int[] font, String fontChars, boolean lowerCase, int charWidth, int charHeight,
                   int fontImageWidth, boolean plain, int color)
    {
        this.font = font;
        this.fontChars = fontChars;
        this.lowerCase = lowerCase;
        this.charWidth = charWidth;
        this.charHeight = charHeight;
        this.fontImageWidth = fontImageWidth;
        this.plain = plain;
        this.color = color;
    }
    
    /**
     * Uppercases each entry in place in the caller's array. texts must be non-empty and time at
     * least texts.length, because time/texts.length is each text's slice; 8000 over 4 texts gives
     * 2000 each.
     */
    public final void setText(String[] texts, int time)
    {
        // The longest line's characters and the most lines of any text.
        int maxColumns = 0;
        int maxRows = 0;
        for (int i = 0; i < texts.length; i++)
        {
            texts[i] = texts[i].toUpperCase();
            String text = texts[i];
            int columns = 0;
            int rows = 1;
            for (int j = 0; j < text.length(); j++)
            {
                if (text.charAt(j) == '\n')
                {
                    rows++;
                    if (columns > maxColumns)
                        maxColumns = columns;
                    columns = 0;
                } else
                    columns++;
            }
            if (columns > maxColumns)
                maxColumns = columns;
            if (rows > maxRows)
                maxRows = rows;
        }

        // Every canvas is sized for the widest line and the tallest block across all texts, so
        // shorter texts are centred inside it.
        bufferWidth = maxColumns*charWidth;
        bufferHeight = maxRows*charHeight;
        this.texts = new int[texts.length][];
        for (int i = 0; i < texts.length; i++)
        {
            this.texts[i] = new int[bufferWidth * bufferHeight];
            drawString(this.texts[i], texts[i]);
        }
        textTime = time/texts.length;
        // The value -1 makes the next draw call take its time as the start.
        startTime = -1;
    }

    private final void drawString(int[] canvas, String text)
    {
        int r = 1;
        for (int i = 0; i < text.length(); i++)
        {
            if (text.charAt(i) == '\n')
                r++;
        }
        // Centres the block vertically; for example, one row of height 16 in a 48-high canvas
        // starts at y=16.
        int y = (bufferHeight-r*charHeight)/2;
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\n')
            {
                drawRow(canvas, buffer.toString(), y);
                buffer = new StringBuffer();
                y += charHeight;
            } else
                buffer.append(c);
        }
        drawRow(canvas, buffer.toString(), y);
    }

    private final void drawRow(int[] canvas, String text, int y)
    {
        // Centres each line horizontally in the same way.
        int x = (bufferWidth-text.length()*charWidth)/2;
        for (int i = 0; i < text.length(); i++)
        {
            drawChar(canvas, text.charAt(i), x, y);
            x += charWidth;
        }
    }

    /**
     * The glyph slot is the character's position in fontChars; the character is uppercased first
     * unless lowerCase is set.
     */
    private final int getIndex(char c)
    {
        if (!lowerCase)
            c = Character.toUpperCase(c);

        return fontChars.indexOf(c);
    }

    private final void drawChar(int[] canvas, char c, int x, int y)
    {
        int index = getIndex(c);

        // copy the character from the font onto the canvas
        
        // set pixel index to the start of the character's top-left corner
        int fontOffset = charWidth * (index % fontImageWidth);        
        // fontImageWidth counts glyphs, not pixels. With 8x8 glyphs and 16 per row, slot 20 sits
        // in column 4, row 1, so the offset is 8*4 + 8*1*128 = 1056.
        fontOffset += charHeight * (index / fontImageWidth) * (fontImageWidth * charWidth);
        
        int canvasOffset = x + y * bufferWidth;

        for (int dy = 0; dy < charHeight; dy++)
        {
            for (int dx = 0; dx < charWidth; dx++)
            {
                int pixel = font[fontOffset+dx] & 0x00FFFFFF;
                // Non-black font pixels become opaque, and black ones fully transparent.
                if (pixel > 0)
                    canvas[canvasOffset+dx] = 0xFF000000 | pixel;
                else
                    canvas[canvasOffset+dx] = 0x00000000;
            }

            fontOffset += fontImageWidth * charWidth;
            canvasOffset += bufferWidth;
        }
    }
    
    public final void draw(int[] buffer, int time)
    {
        if (startTime < 0)
            startTime = time;
        int lTime = time - startTime;
        // Works out which text is showing and how far into its slice it is; past the last text,
        // nothing is drawn.
        int textIndex = lTime/textTime;
        int timeIndex = lTime%textTime;

        if (textIndex >= texts.length)
            return;

        int overlayX = (width - bufferWidth)/2;
        int overlayY;
        // Let c=(height-bufferHeight)/2. In the first 20%, cos goes from 1 to 0 and moves y from
        // -bufferHeight, just above the top, down to c. From 20% to 30% the block lifts by up to
        // 0.2*c and drops back. It then rests at c, and from 75% it slides from c to height, off
        // the bottom.
        if (timeIndex < 20*textTime/100)
            overlayY = (int)((height - bufferHeight)/2 - ((height - bufferHeight)/2 + bufferHeight) * Math.cos(Math.PI/2 * timeIndex  / (20*textTime/100)));
        else if (timeIndex < 30*textTime/100)
            overlayY = (int)((height - bufferHeight)/2 - 0.2*(height - bufferHeight)/2.0 * Math.sin(Math.PI*(timeIndex-20*textTime/100)/(10*textTime/100)));
        else if (timeIndex < 75*textTime/100)
            overlayY = (height - bufferHeight)/2;
        else
            overlayY = (int)(height - (height - (height - bufferHeight)/2) * Math.cos(Math.PI / 2*(timeIndex-75*textTime/100) / (25*textTime/100)));
        drawOverlay(buffer, texts[textIndex], overlayX, overlayY);
    }

    private final void drawOverlay(int[] canvas, int[] overlay, int x, int y)
    {
        // start drawing at overlay's (0,0) and canvas' (x,y)
        int xOverlay = 0;
        int yOverlay = 0;
        int xCanvas = x;
        int yCanvas = y;

        // if coordinates are negative:
        if (x < 0)
        {
            // start drawing at overlay's(-x,y) and canvas' (0,y)
            xOverlay = -x;
            xCanvas = 0;
        }
        if (y < 0)
        {
            // start drawing at overlay's (x,-y) and canvas' (x,0)
            yOverlay = -y;
            yCanvas = 0;
        }

        // draw overlay, clipped to the canvas' right and bottom edges
        for (; yOverlay < bufferHeight && yCanvas < height; yOverlay++, yCanvas++)
        {
            for (int xo = xOverlay, xc = xCanvas; xo < bufferWidth && xc < width; xo++, xc++)
            {
                // Only non-black pixels are copied, either as the fixed colour when plain is set
                // or as their own colour.
                int pixel = overlay[yOverlay*bufferWidth + xo] & 0x00FFFFFF;
                if (pixel > 0)
                {
                    if (plain)
                        canvas[yCanvas*width + xc] = color;
                    else
                        canvas[yCanvas*width + xc] = pixel;
                }
            }
        }
    }
}
