import java.applet.Applet;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferStrategy;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.util.Random;
import java.util.Vector;

/**
 * Main class taking care of loading the images, initializing the
 * effects, triggering the effects and so on. This class is also
 * its own painting canvas.
 */
public final class Caffeine extends Applet implements Runnable, ModListener, KeyListener
{
	private int width;                   // width of drawing area
	private int height;                  // height of drawing area
	private Graphics graphics;           // graphics object for drawing
	private Image bufferImage;
	private Image memoryBufferImage;
	private Graphics bufferGraphics;
	private ColorModel colorModel;       // color model used for full screen effects
	private MemoryImageSource memoryImage;
	private Image titleImage;
	private Color bgColor = Color.black; // background color
	private int font[];
	private int bumpMap[];
	private Image fontImage;
	private Image bumpMapImage;
	private Thread demoThread;           // thread used to run demo
	private Mod mod;                     // module used to play soundtrack
	private boolean initDone;            // has init method run completely?

	private int time;
	private int lastTime;

	private int part;                    // current part of the demo
	public BufferStrategy strategy;

	// random number generator shared between all classes
	private static Random r = new Random();

	public static Frame frame;
	public static Caffeine applet;

	/**
	 * Initialize applet/demo.
	 */
	public final void init()
	{
		// get size of drawing area
		width = getSize().width;
		height = getSize().height;

		// set background color
		setBackground(bgColor);

		// if there is no buffer strategy set, get (screen) graphics object
		if (strategy == null)
			graphics = getGraphics();

		// create buffer image and buffer graphics (double-buffering)
		bufferImage = createImage(width, height);
		// The buffer is filled with the background first, so an early paint shows black rather
		// than garbage.
		bufferGraphics = bufferImage.getGraphics();
		bufferGraphics.setColor(bgColor);
		bufferGraphics.fillRect(0, 0, bufferImage.getWidth(null),
			bufferImage.getHeight(null));

		// cause screen to be repainted
		repaint();

		// load images we need
		titleImage = Jar.getImageFromJar("title.gif");
		fontImage = Jar.getImageFromJar("font.gif");
		bumpMapImage = Jar.getImageFromJar("bumpmap.jpg");
		MediaTracker tracker = new MediaTracker(this);
		tracker.addImage(titleImage, 0);
		tracker.addImage(fontImage, 0);
		tracker.addImage(bumpMapImage, 0);
		// checkAll also turns true for images that failed to load, and the loop only repeats after
		// an interrupted wait.
		while (!tracker.checkAll())
		{
			try
			{
				tracker.waitForAll();
			}
			catch (InterruptedException e){}
		}

		// add a key listener
		addKeyListener(this);

		initDone = false;
	}

	/**
	 * Start applet/demo.
	 */
	public final void start()
	{
		// grab focus for keyboard control
		requestFocus();

		// start demo thread
		if (demoThread == null)
		{
			demoThread = new Thread(this);
			demoThread.start();
		}
	}

	/**
	 * Stop applet/demo.
	 */
	public final void stop()
	{
	}

	/**
	 * Destroy applet/demo.
	 */
	public final void destroy()
	{
	}

	/**
	 * Paint screen. This method just copies the buffer image to the screen.
	 */
	public final void paint(Graphics g)
	{
		// paint can be called before init() has created the buffer.
		if (bufferImage != null)
		{
			// copy buffer image to screen
			g.drawImage(bufferImage, 0, 0, null);
		}
	}

	/**
	 * Update screen. Paints without clearing the screen first
	 * (eliminates extra flicker).
	 */
	public final void update(Graphics g)
	{
		// Skipping the default clear avoids a flash of background between frames.
		paint(g);
	}

	/**
	 * Draw the buffer image to the screen immediately.
	 */
	public final void repaint()
	{
		// This override draws at once instead of scheduling a paint, which the wipe loops rely on.
		if (bufferImage != null)
		{
			if (strategy == null)
			{
				if (graphics != null)
					graphics.drawImage(bufferImage, 0, 0, null);
			}
			else
			{
				// A frame whose surface contents were lost is skipped rather than shown half
				// drawn.
				graphics = strategy.getDrawGraphics();
				if (!strategy.contentsLost())
				{
					graphics.drawImage(bufferImage, 0, 0, null);
					strategy.show();
				}
				graphics.dispose();
			}
		}
	}

	/**
	 * Do global calculations - load font and bump map and initialize the
	 * effects.
	 */
	private final void preCalc(Vector v)
	{
		// load font
		font = makeArray(fontImage);
		// Alpha is stripped so font pixels compare as plain 0xRRGGBB values.
		for (int i = 0; i < font.length; i++)
			font[i] &= 0xFFFFFF;

		// load bumpmap
		bumpMap = makeArray(bumpMapImage);
		// The bump map is converted in place into per-pixel intensities.
		grayScale(bumpMap);

		// init all the effects
		for (int i = 0; i < v.size(); i++)
			((Effect)v.elementAt(i)).init();
	}

	/**
	 * Run demo
	 */
	public final void run()
	{
		initDone = false;

		// wipe in title graphics
  		wipeInRight();

  		long ct = System.currentTimeMillis();
  		try
  		{
			// If loading the module fails, mod stays null and every later call on it is guarded.
			mod = new Mod(Caffeine.class.getResourceAsStream("caffeine.mod"));
  			// Registering makes newPattern drive the demo's timeline.
  			mod.addListener(this, -1);
  		}
  		catch (Exception e)
  		{
  			mod = null;
  		}

		// create all effects
		Vector v = new Vector();
		Neon neon = new Neon(width, height, null);
		Circular circular = new Circular(width, height, neon);
		Swirl swirl = new Swirl(width, height, neon, 1250);
		RotoPlasma plasma = new RotoPlasma(width, height);
		Glass glass = new Glass(width, height, null, null);
		BumpMap map = new BumpMap(width, height, null, null);
		Cube cube = new Cube(width, height, 0xFF0000);
		ShowText text = new ShowText(width, height);
		Invert invert = new Invert(width, height, neon);
		Mini mini = new Mini(width, height);
		Growing growing = new Growing(width, height);

		// add effects to vector so they can be processed
		v.addElement(neon);
		v.addElement(circular);
		v.addElement(swirl);
		v.addElement(plasma);
		v.addElement(glass);
		v.addElement(map);
		v.addElement(cube);
		v.addElement(text);
		v.addElement(invert);
		v.addElement(mini);
		v.addElement(growing);

		// do global calculations and initialize the effects
		preCalc(v);

		// set text for showText effect
		text.setFont(font, " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]",
			false, 16, 16, 10, true, 0xFF0000);
  		text.setText(new String[]
  			{
  				"Caffeine",
  				"Code & Graphics\n\nKestrel",
  				"Music\n\nLumen",
  				"Thanks to all\nmy friends.\n\nYou know who\nyou are.",
  				"Greets to\neverybody at\nAssembly 01!",
  			}, 17500);

		// run the Garbage Collector
		System.gc();

		// if loading and preCalc took less than 2.5 seconds, sleep for the remaining time
            	long t = System.currentTimeMillis()-ct;
  		// The title stays up for at least 2.5 s. For example, if loading took 900 ms the thread
  		// sleeps another 1600 ms.
  		if (t < 2500)
	  		try{Thread.sleep(2500-t);}catch(InterruptedException e){}

  		// wipe out title graphics
		wipeOutRight();

  		// create buffers for effects
  		int pic1[] = new int[width * height];
  		int pic2[] = new int[width * height];

  		// create memory image for drawing on screen
  		colorModel = new DirectColorModel(32, 0xFF0000, 0xFF00, 0xFF, 0);
		// The source wraps pic1 directly. Effects write into pic1 and newPixels() publishes it, so
		// pic1 must never be replaced by another array.
		memoryImage = new MemoryImageSource(width, height,
			colorModel, pic1, 0, width);
		// Animated mode is required for newPixels() to push later changes of pic1 to the image.
		memoryImage.setAnimated(true);
		memoryImage.setFullBufferUpdates(true);
  		// From here on, paint() and repaint() show the effect frame instead of the title buffer.
  		bufferImage = memoryBufferImage = createImage(memoryImage);
  		long timeStart = System.currentTimeMillis();

  		// init variables for main loop
  		time = 0;
  		int frames = 0;
		// -1 differs from every phase id, so the first frame always counts as a new phase.
		int now = -1;
		int lastPart = 0;
		part = -1;
  		boolean fadedOut = false;

  		// initialization is done, start mod
  		initDone = true;
  		if (mod != null)
  			mod.play();

  		// main loop - run all effects until the whole soundtrack is finished
	 	boolean endOfMusic = false;
 		// The Mod thread advances part through newPattern. Until the first pattern arrives part is
 		// -1 and the loop spins without drawing. Each block then shows a short transition measured
 		// from lastTime, which is 500 ms for most blocks and 750 ms for parts 2..3, followed by
 		// its steady effect.
 		while (!endOfMusic)
 		{
 			// get current time
 			time = (int)(System.currentTimeMillis() - timeStart);

 			// if mod has not reached pattern 0 yet, we have to wait; a mod that failed to load or
 			// found no audio device never sends one, so the demo ends
 			if (part < 0)
 			{
 				if (mod == null || !mod.isPlaying())
 					break;
 				continue;
 			}

 			// count number of frames
 			frames++;

	 		// determine what to do based on pattern and time
	    		if (part < 2)
		    	{
		    		// The "now <= N" test lets a block play its transition only once. When a
		    		// second pattern inside the same block resets lastTime, now is already N+1 and
		    		// the steady branch is kept.
		    		if (now <= 0 && time - lastTime < 500)
				{
			    		now = 0;
			    		neon.draw(pic1, time);
			    		fadeFromBlack(pic1, pic1, time - lastTime, 500);
		    		}
		    		else
		    		{
				    	now = 1;
				    	neon.draw(pic1, time);
			    	}
		    	}
		    	else if (part < 4)
		    	{
		    		if (now <= 2 && time - lastTime < 750)
		    		{
		    			now = 2;
		    			neon.draw(pic1, time);
		    			swirl.draw(pic2, time);
		    			growing.draw(pic1, pic1, pic2, time - lastTime, 750);
		    		}
		    		else
		    		{
				    	now = 3;
				    	swirl.draw(pic1, time);
			    	}
		    	}
		    	else if (part < 5)
		    	{
		    		if (now <= 4 && time - lastTime < 500)
		    		{
		    			now = 4;
			    		swirl.draw(pic1, time);
			    		// Mini draws onto a copy, so pic1 still holds the plain swirl to fade
			    		// from.
			    		System.arraycopy(pic1, 0, pic2, 0, pic1.length);
			    		mini.draw(pic2);
			    		fade(pic1, pic1, pic2, time - lastTime, 500);
		    		}
		    		else
		    		{
		    			now = 5;
		    			swirl.draw(pic1, time);
		    			mini.draw(pic1);
		    		}
		    	}
		    	else if (part < 7)
		    	{
		    		if (now <= 6 && time - lastTime < 500)
		    		{
		    			now = 6;
		    			swirl.draw(pic1, time);
		    			mini.draw(pic1);
		    			circular.draw(pic2, time);
		    			drop(pic1, pic2, time - lastTime, 500);
		    		}
		    		else
		    		{
		    			now = 7;
		    			circular.draw(pic1, time);
		    		}
		    	}
		    	else if (part < 10)
		    	{
		    		if (now <= 8 && time - lastTime < 500)
		    		{
		    			now = 8;
		    			circular.draw(pic1, time);
		    			plasma.draw(pic2, time, true);
		    			fade(pic1, pic1, pic2, time - lastTime, 500);
		    		}
		    		else
		    		{
		    			now = 9;
		    			plasma.draw(pic1, time, true);
		    		}
		    	}
		    	else if (part < 12)
		    	{
		    		if (now <= 10 && time - lastTime < 500)
		    		{
		    			now = 10;
		    			plasma.draw(pic1, time, true);
		    			neon.draw(pic2, time);
		    			invert.draw(pic2, time);
		    			mini.draw(pic2);
		    			fade(pic1, pic1, pic2, time - lastTime, 500);
		    		}
		    		else
		    		{
		    			now = 11;
		    			neon.draw(pic1, time);
		    			invert.draw(pic1, time);
		    			mini.draw(pic1);
		    		}
		    	}
		    	else if (part < 14)
		    	{
		    		if (now <= 12 && time - lastTime < 500)
		    		{
		    			now = 12;
		    			neon.draw(pic1, time);
		    			circular.draw(pic2, time);
		    			fade(pic1, pic1, pic2, time - lastTime, 500);
		    			invert.draw(pic1, time);
		    			mini.draw(pic1);
		    		}
		    		else
		    		{
		    			now = 13;
		    			circular.draw(pic1, time);
		    			invert.draw(pic1, time);
		    			mini.draw(pic1);
		    		}
		    	}
		    	else if (part < 15)
		    	{
		    		if (now <= 14 && time - lastTime < 500)
		    		{
		    			now = 14;
		    			circular.draw(pic1, time);
		    			invert.draw(pic1, time);
		    			mini.draw(pic1);
		    			neon.draw(pic2, time);
		    			fade(pic1, pic1, pic2, time - lastTime, 500);
		    		}
		    		else
		    		{
		    			now = 15;
		    			neon.draw(pic1, time);
		    		}
		    	}
		    	else if (part < 16)
		    	{
		    		if (now <= 16 && time - lastTime < 500)
		    		{
		    			now = 16;
		    			neon.draw(pic1, time);
		    			System.arraycopy(pic1, 0, pic2, 0, pic1.length);
		    			cube.draw(pic2, time, false);
		    			fade(pic1, pic1, pic2, time - lastTime, 500);
		    		}
		    		else
		    		{
		    			now = 17;
		    			neon.draw(pic1, time);
		    			cube.draw(pic1, time, false);
		    		}
		    	}
		    	else if (part < 18)
		    	{
		    		if (now <= 18 && time - lastTime < 500)
		    		{
		    			now = 18;
		    			neon.draw(pic1, time);
		    			// Glass reads pic1 as its source before the cube is drawn onto pic1.
		    			// Reordering these calls would put the cube inside the glass image.
		    			glass.draw(pic2, time, pic1, bumpMap);
		    			cube.draw(pic1, time, false);
		    			fade(pic1, pic1, pic2, time - lastTime, 500);
		    		}
		    		else
		    		{
		    			now = 19;
		    			neon.draw(pic1, time);
		    			glass.draw(pic1, time, pic1, bumpMap);
		    		}
		    	}
		    	else if (part < 20)
		    	{
		    		if (now <= 20 && time - lastTime < 500)
		    		{
		    			now = 20;
		    			neon.draw(pic1, time);
		    			map.draw(pic2, time, pic1, bumpMap);
		    			glass.draw(pic1, time, pic1, bumpMap);
		    			fade(pic1, pic1, pic2, time - lastTime, 500);
		    		}
		    		else
		    		{
		    			now = 21;
		    			neon.draw(pic1, time);
		    			map.draw(pic1, time, pic1, bumpMap);
		    		}
		    	}
		    	else if (part < 25)
		    	{
		    		if (now <= 22 && time - lastTime < 500)
		    		{
		    			now = 22;
		    			neon.draw(pic2, time);
		    			map.draw(pic1, time, pic2, bumpMap);
		    			fade(pic1, pic1, pic2, time - lastTime, 500);
		    		}
		    		else
		    		{
		    			now = 23;
		    			neon.draw(pic1, time);
		    			text.draw(pic1, time);
		    		}
		    	}
		    	else if (part < 26)
		    	{
		    		if (now <= 24 && time - lastTime < 500)
		    		{
		    			now = 24;
					// This branch runs every frame for 500 ms, and the flag makes fadeOut fire
					// only on the first of those frames.
					if (!fadedOut)
					{
						// fade out the music
						if (mod != null)
							mod.fadeOut();
						fadedOut = true;
					}
		    			neon.draw(pic1, time);
		    			fadeToBlack(pic1, pic1, time - lastTime, 500);
		    		}
		    		else
				{
					// Once the fade to black has finished, the last frame is all black and the
					// loop ends.
					arraySet(pic1, 0);
					endOfMusic = true;
		    		}
		    	}

			// if new effect just started, reset frame counter
 			if (now != lastPart)
			{
				lastPart = now;
				// The frame counter restarts at 1 whenever the phase id changes.
				frames = 1;
			}

			// if the demo is still running (not stopped by the user) ...
			if (demoThread != null)
			{
				// set memory image's pixels
	    			memoryImage.newPixels();

				// repaint - draw buffer
				if (strategy == null)
					graphics.drawImage(bufferImage, 0, 0, null);
				else
				{
					graphics = strategy.getDrawGraphics();
					if (!strategy.contentsLost())
					{
						graphics.drawImage(bufferImage, 0, 0, null);
						strategy.show();
					}
					graphics.dispose();
				}
			}
			// ... if it has been stopped by the user, stop it
			else
			{
				// demoThread is cleared by the escape handler, so the loop stops the music and
				// exits at the next frame instead of being killed mid-frame.
				if (mod != null)
      					mod.stop();
      				break;
			}
 		}

 		// wipe out pic1
 		arraySet(pic1, 0);

		// set memory image's pixels
		memoryImage.newPixels();

 		// repaint
 		if (strategy == null)
 			graphics.drawImage(bufferImage, 0, 0, null);

 		// In full-screen mode the process exits when the demo ends. In window mode the black frame
 		// stays open until it is closed.
 		demoThread = null;

 		if (strategy != null)
 			System.exit(0);
	}

	/**
	 * Unused Mod callback method.
	 */
	public final void channelHit() {}

	/**
	 * Unused Mod callback method.
	 */
	public final void extraEffect(int effect, int param) {}

	/**
	 * ModListener callback method. Advances to the next part of the demo.
	 */
	public final void newPattern(int pattern)
	{
		// The pattern number is ignored, so each pattern only advances the timeline by one part.
		// lastTime stamps the start of the part in the main loop's clock for the transition tests.
		part++;
		lastTime = time;
	}

	/**
	 * Unused Mod callback method.
	 */
	public final void newRow(int row, int pattern, int position, int songLength) {}

	/**
	 * Draw the title image in randomly ordered 16x16 tiles.
	 */
  	private final void puzzle()
  	{
 		// Tiles are 16x16. With 320x240 this gives 20 columns and 15 rows, which is 300 tiles.
 		int tileSize = 16;
 		int columns = (int)Math.ceil((float)getSize().width / tileSize);
 		int rows = (int)Math.ceil((float)getSize().height / tileSize);
 		int cnt = columns * rows;

 		Point pos[] = new Point[cnt];
 		for (int y = 0; y < rows; y++)
 			for (int x = 0; x < columns; x++)
 				pos[y * columns + x] = new Point(x, y);

 		int delay = 5;
  	  	for (int a = 0; a < columns * rows; a++)
  	  	{
 			int index = rand(cnt);
 			Point b = pos[index];
 			// Shifting the tail left removes the picked tile, so every tile is drawn exactly once.
 			for (int l = index; l < cnt - 1; l++)
 				pos[l] = pos[l + 1];
 			cnt--;
 			bufferGraphics.drawImage(titleImage, b.x * tileSize, b.y * tileSize, (b.x + 1) * tileSize, (b.y + 1) * tileSize, b.x * tileSize, b.y * tileSize, (b.x + 1) * tileSize, (b.y + 1) * tileSize,  bgColor, null);
   			repaint();
  	  		try {Thread.sleep(delay);} catch (InterruptedException e) {}
  	  	}
   	}

	/**
 	* Wipe in graphics from left to right in screen.
	*/
  	private final void wipeInRight()
  	{
		int delay = 35;
		int linesPerRound = 8;
		int gap = 1;

 		int columns = (int)Math.ceil((float)width / linesPerRound);
 		// The extra linesPerRound-1 rounds let the trailing lines reach the last block.
 		for (int cp = 0; cp < columns + linesPerRound - 1; cp++)
 		{
 			for (int cnt = 0; cnt < linesPerRound; cnt++)
 			{
 				// Round cp draws column 8*(cp-k)+7-k for k=0..7, so each line trails the previous
 				// one by 9 pixels. With width 320 there are 40 blocks and 47 rounds, which covers
 				// every column exactly once.
 				int x = (cp + 1) * linesPerRound - 1 - (linesPerRound + gap)*cnt;
 				if (x >= 0 && x < width)
 					bufferGraphics.drawImage(titleImage, x, 0, x + 1, height + 1, x, 0, x + 1, height + 1, null);
			}

			repaint();
			try {Thread.sleep(delay);} catch (InterruptedException e) {}
   		}
   	}

	/**
	* Wipe out the screen with background scan lines from top to bottom.
	*/
  	private final void wipeOutDown()
  	{
		int delay = 35;
		int linesPerRound = 8;
		int gap = 1;

 		int rows = (int)Math.ceil((float)height / linesPerRound);

 		bufferGraphics.setColor(bgColor);
 		for (int cp = 0; cp < rows + linesPerRound - 1; cp++)
 		{
 			for (int cnt = 0; cnt < linesPerRound; cnt++)
 			{
 				int y = (cp + 1) * linesPerRound - 1 - (linesPerRound + gap)*cnt;
 				bufferGraphics.drawLine(0, y, width, y);
			}

			repaint();
			try {Thread.sleep(delay);} catch (InterruptedException e) {}
   		}
   	}

	/**
	* Wipe out the screen with background scan lines from left to right.
	*/
	private final void wipeOutRight()
	{
		int delay = 35;
		int linesPerRound = 8;
		int gap = 1;

 		int columns = (int)Math.ceil((float)width / linesPerRound);

 		bufferGraphics.setColor(bgColor);
 		for (int cp = 0; cp < columns + linesPerRound - 1; cp++)
 		{
 			for (int cnt = 0; cnt < linesPerRound; cnt++)
 			{
 				int x = (cp + 1) * linesPerRound - 1 - (linesPerRound + gap)*cnt;
 				// Lines that fall off either edge are clipped by Graphics, so no range check is
 				// needed here.
 				bufferGraphics.drawLine(x, 0, x, height);
			}

			repaint();
			try {Thread.sleep(delay);} catch (InterruptedException e) {}
   		}
   	}

	/**
	 * Fade from one image to another.
	 * @param pic output image buffer
	 * @param pic1 first input image buffer
	 * @param pic2 second input image buffer
	 * @param time time passed since start of fading
	 * @param duration duration of complete fade effect
	 */
	private final void fade(int pic[], int pic1[], int pic2[], int time, int duration)
	{
		int r1, g1, b1, r2, g2, b2;

		for (int i = 0; i < pic.length; i++)
		{
			r1 = (pic1[i] & 0xFF0000) >> 16;
			r2 = (pic2[i] & 0xFF0000) >> 16;
			g1 = (pic1[i] & 0xFF00) >> 8;
			g2 = (pic2[i] & 0xFF00) >> 8;
			b1 = (pic1[i] & 0xFF);
			b2 = (pic2[i] & 0xFF);

			// This is linear interpolation per channel. With r1=200, r2=100, time=250,
			// duration=500 the result is 200+250*(-100)/500=150. time must stay within 0..duration
			// to keep each channel in 0..255. Each index is read before it is written, so pic may
			// be the same array as pic1.
			pic[i] = ((r1 + time * (r2 - r1) / duration) << 16) |
				 ((g1 + time * (g2 - g1) / duration) << 8) |
				 (b1 + time * (b2 - b1) / duration);
		}
	}

	/**
	 * Fade from one image to black.
	 * @param pic output image buffer
	 * @param pic1 input image buffer
	 * @param time time passed since start of fading
	 * @param duration duration of complete fade effect
	 */
	private final void fadeToBlack(int pic[], int pic1[], int time, int duration)
	{
		int r1, g1, b1;

		for (int i = 0; i < pic.length; i++)
		{
			r1 = (pic1[i] & 0xFF0000) >> 16;
			g1 = (pic1[i] & 0xFF00) >> 8;
			b1 = (pic1[i] & 0xFF);

			// At time=0 the input is unchanged, and at time=duration every channel is 0. With
			// duration 500, time 100 and r1=200 the result is 400*200/500=160.
			pic[i] = ((((duration - time) * r1) / duration) << 16) |
				 ((((duration - time) * g1) / duration) << 8) |
				 (((duration - time) * b1) / duration);
		}
	}

	/**
	 * Fade from black to an image.
	 * @param pic output image buffer
	 * @param pic1 input image buffer
	 * @param time time passed since start of fading
	 * @param duration duration of complete fade effect
	 */
	private final void fadeFromBlack(int pic[], int pic1[], int time, int duration)
	{
		int r1, g1, b1;

		for (int i = 0; i < pic.length; i++)
		{
			r1 = (pic1[i] & 0xFF0000) >> 16;
			g1 = (pic1[i] & 0xFF00) >> 8;
			b1 = (pic1[i] & 0xFF);

			// This is the reverse of fadeToBlack: 0 at time=0 and the full image at time=duration.
			pic[i] = ((((time * r1) / duration) << 16) |
				 (((time * g1) / duration) << 8) |
				 ((time * b1) / duration));
		}
	}

	/**
	 * Blur an image.
	 * @param output output image buffer
	 * @param input input image buffer
	 */
	private final void blur(int output[], int input[])
	{
		// loop variables
		int x, y;

		// pointer used to quickly get to pixel in array
		int hAccess = 0;

		// loop through pixels
  		for (y = 0 ; y < height; y++)
			for (x = 0 ; x < width; x++)
   			{
   				// hAccess always equals y*width+x. The sum is always divided by 9, even at borders
   				// where only 4 or 6 pixels were added. The largest sum, 9*255=2295, fits easily in
   				// an int.
   				int sumRed = 0;
   				int sumGreen = 0;
   				int sumBlue = 0;

   				// add top pixels
   				if (y > 0)
   				{
   					// add top left pixel
   					if (x > 0)
   					{
	   					int p = input[hAccess - width - 1];
    						sumRed += (p & 0xFF0000) >> 16;
    						sumGreen += (p & 0xFF00) >> 8;
    						sumBlue += p & 0xFF;
    					}

   					// add top pixel
   					int p = input[hAccess - width];
    					sumRed += (p & 0xFF0000) >> 16;
    					sumGreen += (p & 0xFF00) >> 8;
    					sumBlue += p & 0xFF;

   					// add top right pixel
   					if (x < width - 1)
   					{
	   					int topRight = input[hAccess - width + 1];
    						sumRed += (topRight & 0xFF0000) >> 16;
    						sumGreen += (topRight & 0xFF00) >> 8;
    						sumBlue += topRight & 0xFF;
    					}
    				}

   				// add left pixel
   				if (x > 0)
   				{
  					int p = input[hAccess - 1];
  					sumRed += (p & 0xFF0000) >> 16;
  					sumGreen += (p & 0xFF00) >> 8;
  					sumBlue += p & 0xFF;
				}

    				// add current pixel
    				int p = input[hAccess];
    				int pRed = sumRed + ((p & 0xFF0000) >> 16);
    				int pGreen = sumGreen + ((p & 0xFF00) >> 8);
    				int pBlue = sumBlue + (p & 0xFF);

   				// add right pixel
   				if (x < width - 1)
   				{
					int right = input[hAccess + 1];
					pRed += (right & 0xFF0000) >> 16;
					pGreen += (right & 0xFF00) >> 8;
					pBlue += right & 0xFF;
				}

    				// add bottom pixels
    				if (y < height - 1)
    				{
    					// add bottom left pixel
    					if (x > 0)
    					{
						int bottomLeft = input[hAccess + width - 1];
						pRed += (bottomLeft & 0xFF0000) >> 16;
						pGreen += (bottomLeft & 0xFF00) >> 8;
						pBlue += bottomLeft & 0xFF;
					}

    					// add bottom pixel
    					int bottom = input[hAccess + width];
    					pRed += (bottom & 0xFF0000) >> 16;
    					pGreen += (bottom & 0xFF00) >> 8;
    					pBlue += bottom & 0xFF;

    					// add bottom right pixel
    					if (x < width - 1)
    					{
						int bottomRight = input[hAccess + width + 1];
						pRed += (bottomRight & 0xFF0000) >> 16;
						pGreen += (bottomRight & 0xFF00) >> 8;
						pBlue += bottomRight & 0xFF;
					}
				}

				// calculate average
    				pRed /= 9;
   				pGreen /= 9;
    				pBlue /= 9;

    				// set pixel in output
    				output[hAccess++] = (pRed << 16) | (pGreen << 8) | pBlue;
   			}
	}

	/**
	 * Copies the bottom part of an image to the top of the output buffer,
	 * growing with time.
	 * @param output Output buffer
	 * @param input1 Image to drop in
	 * @param time time passed since start of the effect
	 * @param duration duration of complete effect
	 */
	public final void drop(int output[], int input1[], int time, int duration)
	{
		// With height 240, time 250 and duration 500, the last 120 rows of input1 are copied to
		// the top of output. time must lie within 0..duration, or the source offset runs outside
		// the array.
		int lines = height * time / duration;
		System.arraycopy(input1, input1.length - lines * width, output, 0, lines * width);
	}

	/**
	 * Creates a grayscale image.
	 * @param input Image buffer to create grayscale of
	 */
	public static final void grayScale(int input[])
	{
		for (int i = 0; i < input.length; i++)
		{
			int color = input[i];
			// The result is a single 0..255 intensity in the low byte, not an RGB color. For
			// example, (30,60,90) becomes 60.
			input[i] = (((color & 0xFF0000) >> 16) +
				    ((color & 0xFF00) >> 8) +
				    ((color & 0xFF) >> 0)) / 3;
		}
	}

	/**
	 * Copies an image.
	 * @param output Buffer of image to copy to
	 * @param input Buffer of image to copy from
	 */
	public static final void arrayCopy(int output[], int input[])
	{
		int cnt;
		// Only the shorter length is copied, so buffers of different sizes never overrun.
		if (output.length < input.length)
			cnt = output.length;
		else
			cnt = input.length;

		for (int i = 0; i < cnt; i++)
			output[i] = input[i];
	}

	/**
	 * Sets all pixels in a buffer to a color.
	 * @param pic Buffer to set
	 * @param col Color to set
	 */
	public static final void arraySet(int pic[], int col)
	{
		for (int i = 0; i < pic.length; i++)
			pic[i] = col;
	}

	/**
	 * Get a pixel array from an image.
	 * @param image Image to get array from
	 * @return Pixel array
	 */
	public static final int[] makeArray(Image image)
	{
		// get image's correct size
		int width = image.getWidth(null);
		int height = image.getHeight(null);

		// create a pixel array
		int pixels[] = new int[width * height];

		// create a PixelGrabber and grab the pixels
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
		// The image must already be loaded, or the width and height read above are not final. The
		// pixels come back row-major with scansize width, so a pixel sits at y*width+x. The method
		// returns null if grabbing fails or is interrupted.
		try
		{
			if (!grabber.grabPixels())
				return null;
		}
		catch (InterruptedException e)
		{
			return null;
		}

		return pixels;
	}

	/**
	 * Get a random number up to an integer.
	 * @param max Upper bound (exclusive) of the value to return
	 * @return Random integer
	 */
	public static final int rand(int max)
	{
		// Negating a negative draw keeps the remainder below non-negative for ordinary values, so
		// the result lands in 0..max-1.
		int num = r.nextInt();
		if (num < 0)
			num = -num;
		// max must be positive, because a zero bound throws ArithmeticException from the
		// remainder.
		return num % max;
	}

	/**
	 * Called when keyboard key pressed.
	 */
	public final void keyPressed(KeyEvent e)
	{
		// check that escape key was pressed
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
		{
			// stop demo
			if (!initDone)
			{
				// Before the main loop the thread is stopped outright. After that, clearing
				// demoThread lets the loop end on its own.
				if (demoThread != null)
					demoThread.stop();
				if (mod != null)
					mod.stop();

				// erase screen
				graphics.setColor(bgColor);
				graphics.fillRect(0, 0, getSize().width, getSize().height);
			}

			demoThread = null;
		}
	}

	/**
	 * Called when keyboard key typed.
	 */
	public final void keyTyped(KeyEvent e){}

	/**
	 * Called when keyboard key released.
	 */
	public final void keyReleased(KeyEvent e){}

	/** Set resolution */
	private final static int TARGET_WIDTH = 320;
	private final static int TARGET_HEIGHT = 240;

	// screen device used for full-screen mode
	public static GraphicsDevice device;

	/**
	 * Start demo
	 */
	public final static void main(String[] args)
	{
		// try to load a screen resolution of 320x240 in 32-bit
		DisplayMode match = null;
		try
		{
			// Full-screen mode is used only if an exact 320x240 32-bit mode exists. Any Error or
			// Exception falls back to window mode.
			device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
			if (!device.isFullScreenSupported())
				device = null;
			DisplayMode[] modes = device.getDisplayModes();
			for (int i = 0; i < modes.length; i++)
			{
				if (modes[i].getWidth() == TARGET_WIDTH && modes[i].getHeight() == TARGET_HEIGHT &&
						modes[i].getBitDepth() == 32)
				{
					match = modes[i];
					break;
				}
			}
			if (match == null)
				device = null;
		}
		catch (Error e)
		{
			device = null;
		}
		catch (Exception e)
		{
			device = null;
		}

		// create frame
		frame = new Frame();
		frame.setTitle("Caffeine");
		frame.setResizable(false);
		Insets insets = null;

		// if a fitting resolution was found, go into full-screen mode
		if (device != null)
		{
			// setUndecorated must run before the frame becomes displayable, which is why it comes
			// ahead of setFullScreenWindow.
			try
			{
				// set full screen mode with flipping surfaces
				frame.setUndecorated(true);
				frame.setIgnoreRepaint(true);
				device.setFullScreenWindow(frame);
				// The display mode is changed only after the frame owns the screen. The two-buffer
				// strategy needs the frame to be displayable.
				device.setDisplayMode(match);
				frame.createBufferStrategy(2);
				insets = frame.getInsets();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// On failure the frame is returned to a normal decorated window before window mode
				// is set up; dispose makes it undisplayable again, as setUndecorated needs.
				device.setFullScreenWindow(null);
				frame.dispose();
				frame.setUndecorated(false);
				frame.setIgnoreRepaint(false);
				device = null;
			}
		}

		// if full-screen mode could not be set, switch to normal window mode
		if (device == null)
		{
			// set background color of frame to black
			frame.setBackground(Color.black);

			// use frame to create window large enough to contain animation
			Canvas containerCanvas = new Canvas();
			// The canvas exists only so pack() produces a visible frame whose insets can be read.
			// It is removed once the frame is sized.
			containerCanvas.setSize(TARGET_WIDTH, TARGET_HEIGHT);
			frame.add(containerCanvas);

			// add a window listener to exit the program when the user closes the window
			frame.pack();
			frame.addWindowListener(
				new WindowAdapter()
				{
					public final void windowClosing(WindowEvent e)
					{
						// give applet opportunity to stop thread (cleanup)
						applet.stop();

						// give applet opportunity to destroy itself (cleanup)
						applet.destroy();

						// hide frame
						frame.dispose();

						// get out of full-screen mode
						if (device != null)
							device.setFullScreenWindow(null);

						// exit program
						System.exit(0);
					}
				}
			);

			// show frame
			frame.setVisible(true);

			// get frame insets
  			insets = frame.getInsets();

			// center frame
			Dimension screenSize = frame.getToolkit().getScreenSize();
			// Window mode centers the frame. With a 1024-wide screen and 4+4 px side insets, x =
			// (1024-8-320)/2 = 348.
			frame.setLocation((screenSize.width - insets.left - insets.right - TARGET_WIDTH) / 2,
					(screenSize.height - insets.top - insets.bottom - TARGET_HEIGHT) / 2);

			// size frame and remove containercanvas
			frame.setSize(insets.left + insets.right + TARGET_WIDTH, insets.top + insets.bottom + TARGET_HEIGHT);
			frame.remove(containerCanvas);
		}

		// create new instance of applet
		applet = new Caffeine();

		// add a key listener to exit the program when the user presses escape
		applet.addKeyListener(
			new KeyAdapter()
			{
				public final void keyPressed(KeyEvent e)
				{
					// check that escape key was pressed
					if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
					{
						// give applet opportunity to stop thread (cleanup)
						applet.stop();

						// give applet opportunity to destroy itself (cleanup)
  					      	applet.destroy();

						// hide frame
						frame.dispose();

						// destroy full-screen surface
						if (device != null)
							device.setFullScreenWindow(null);

						// exit program
						System.exit(0);
					}
				}
			}
		);

		// The transparent cursor is set only in full-screen mode.
		if (device != null)
		{
			// delete cursor
			Cursor cursor = Toolkit.getDefaultToolkit().createCustomCursor(
				Jar.getImageFromJar("transparent.gif"), new Point(0, 0), "empty");
			frame.setCursor(cursor);
		}

		// add applet to frame
		frame.add(applet);

		// set applet size and location
		applet.setSize(TARGET_WIDTH, TARGET_HEIGHT);
		// The insets move the applet inside the frame border. The buffer strategy is set before
		// init() because init() fetches screen graphics only when no strategy exists.
		applet.setBounds(insets.left, insets.top, TARGET_WIDTH, TARGET_HEIGHT);

		// set buffer strategy ignoring repaint events to guarantee smooth animation
		if (device != null)
  			applet.strategy = frame.getBufferStrategy();

  		// init applet
  		applet.init();

  		// start applet
  		applet.start();
	}
}
