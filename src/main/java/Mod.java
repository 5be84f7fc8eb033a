/*
 * Decodes a tracker module (sample headers, order list, note patterns and 8-bit sample data) from
 * a stream, then acts as the InputStream that an audio device pulls mixed PCM from. The
 * constructor parses everything up front and hands itself to Audio.init. play() must run before
 * any read, because it sets outFreq and then playInit sizes the per-channel arrays and derives
 * frameSize and tickLength. Each read mixes frame by frame; every tickLength frames it calls
 * timer, which runs updateRow on row ticks and updateEffect on the ticks between. Both steps share
 * the per-channel arrays and report progress to an optional ModListener.
 */
import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * One object holds both the parsed song and the whole playback state, so a second song needs a
 * second Mod.
 */
final class Mod extends InputStream // The audio device reads the mixed output from this stream
{
    // Info
    private String songName;
    /**
     * 31 entries, or 15 when the tag at offset 1080 is not recognised.
     */
    private Sample[] samples;
    /**
     * Number of entries of orders that are played, capped at 128.
     */
    private int songLength;
    private int channels;
    /**
     * Always 128 pattern numbers, read as unsigned bytes.
     */
    private byte[] orders;
    /**
     * Indexed [pattern][row * channels + channel], with 64 rows per pattern.
     */
    private Note[][] patterns;

    // Sample info
    private final class Sample 
    {
	public String name;
	/**
	 * In bytes; the file stores words and the constructor doubles them.
	 */
	public int length;
	/**
	 * Signed, -8..7; file nibbles 8..15 become -8..-1.
	 */
	public byte finetune;
	/**
	 * Clamped to 0..64 at load; file bytes above 127 turn negative in the cast and clamp to 0.
	 */
	public byte volume;
	public int loopStart;
	/**
	 * In bytes; 0 means no loop, and any stored length of 2 bytes or less is cleared to 0.
	 */
	public int loopLength;
	/**
	 * Signed 8-bit PCM, exactly length bytes.
	 */
	public byte[] data;
    }
    
    // Note info
    private final class Note 
    {
	public short note;         // tone number (period index + 1) * 8, 0 if none
	/**
	 * 1-based sample number, 0 when the cell names none.
	 */
	public byte sample;
	public byte effect;
	/**
	 * Unsigned 0..255; many effects split it into a high and a low nibble.
	 */
	public short parameter;
    }
    
    
    // Notes and their periods, one table per finetune step
    private static final int[] periodTable0 = 
    {
	856,808,762,720,678,640,604,570,538,508,480,453,  // C-1 to B-1  (  1-12 )
	428,404,381,360,339,320,302,285,269,254,240,226,  // C-2 to B-2  ( 13-24 )
	214,202,190,180,170,160,151,143,135,127,120,113   // C-3 to B-3  ( 25-36 )
    };

    private static final int[] periodTable1 = 
    {
	850,802,757,715,674,637,601,567,535,505,477,450,  // C-1 to B-1  (  1-12 )
	425,401,379,357,337,318,300,284,268,253,239,225,  // C-2 to B-2  ( 13-24 )
	213,201,189,179,169,159,150,142,134,126,119,113   // C-3 to B-3  ( 25-36 )
    };
    private static final int[] periodTable2 = 
    {
	844,796,752,709,670,632,597,563,532,502,474,447,
	422,398,376,355,335,316,298,282,266,251,237,224,
	211,199,188,177,167,158,149,141,133,125,118,112
    };
    private static final int[] periodTable3 = 
    {
	838,791,746,704,665,628,592,559,528,498,470,444,
	419,395,373,352,332,314,296,280,264,249,235,222,
	209,198,187,176,166,157,148,140,132,125,118,111
    };
    private static final int[] periodTable4 = 
    {
	832,785,741,699,660,623,588,555,524,495,467,441,
	416,392,370,350,330,312,294,278,262,247,233,220,
	208,196,185,175,165,156,147,139,131,124,117,110
    };
    private static final int[] periodTable5 = 
    {
        826,779,736,694,655,619,584,551,520,491,463,437,
	413,390,368,347,328,309,292,276,260,245,232,219,
	206,195,184,174,164,155,146,138,130,123,116,109
    };
    private static final int[] periodTable6 = 
    {
	820,774,730,689,651,614,580,547,516,487,460,434,
	410,387,365,345,325,307,290,274,258,244,230,217,
	205,193,183,172,163,154,145,137,129,122,115,109
    };

    private static final int[] periodTable7 = 
    {
	814,768,725,684,646,610,575,543,513,484,457,431,
	407,384,363,342,323,305,288,272,256,242,228,216,
	204,192,181,171,161,152,144,136,128,121,114,108
    };

    /**
     * Indexed by tone % 8, then by tone / 8 - 1. A higher period plays a lower pitch.
     */
    private static final int[][] periodTables = 
    { 
	periodTable0, periodTable1, periodTable2, periodTable3, 
	periodTable4, periodTable5, periodTable6, periodTable7 
    };

    /**
     * One half of a sine wave, 0 up to 255 and back, in 32 steps. The vibratoNeg and tremoloNeg
     * flags supply the sign for the other half.
     */
    private static int[] sineTable = 
    {
	0,24,49,74,97,120,141,161,180,197,212,224,235,244,250,253,255,
	253,250,244,235,224,212,197,180,161,141,120,97,74,49,24 
    };

    // Playing info
    private boolean running;
    /**
     * Set by playInit and cleared at song end or when a fade completes; play() reinitialises only
     * while it is false, so stop() followed by play() resumes where it left off.
     */
    private boolean started;
    private Thread thread;
    private ModListener listener;
    private int listenChannel;
    /**
     * Ticks per row; effect F with parameter 0..31 sets it.
     */
    private int speed;
    private int tick;
    /**
     * Row within the current pattern; values past 63 make updateRow advance the order.
     */
    private int row;
    private int bpm;
    /**
     * Output frames per tick, from updateSpeed.
     */
    private int tickLength;
    /**
     * Frames already mixed in the current tick.
     */
    private int tickPos;
    private int orderNr;
    private int currentPattern;
    /**
     * Index of the current row's first cell in patterns[currentPattern], row * channels.
     */
    private int patternOffset;
    
    private int[] lastInstrument;
    private int[] origVolume;
    private int[] volume; // volume for frame
    /**
     * Pitch in the note encoding: semitone number times 8 plus finetune.
     */
    private int[] tone;
    /**
     * Current period looked up from tone; slides and portamento change it directly.
     */
    private int[] amiga;
    /**
     * Playback rate in Hz derived from amiga via toFreq.
     */
    private int[] frequency;
    /**
     * 0..255; below 127 the left side plays at full level, otherwise the right does.
     */
    private int[] pan;
    private int[] portaSpeed;
    /**
     * Target period for tone portamento (effects 3 and 5).
     */
    private int[] portaNote;
    private int[] vibratoPos;
    /**
     * True while the vibrato is in its negative half-wave.
     */
    private boolean[] vibratoNeg;
    private int[] vibratoPar;
    /**
     * Waveform 0..7, set by effect E4; values 4..7 restart the wave on each new note.
     */
    private int[] vibratoType;
    private int[] tremoloPos;
    private boolean[] tremoloNeg;
    private int[] tremoloPar;
    private int[] tremoloType;
    private boolean[] glissando;

    /**
     * Start row and remaining repeats for pattern loop E6; they are shared across all channels.
     */
    private int loopRow;
    private int loopNum;
    /**
     * Number of extra row periods to hold the current row, set by EE.
     */
    private int patternDelay;

    // Output audio
    private AudioDevice ad;
    /**
     * Device sample rate; it must be set before updateSpeed runs.
     */
    private int outFreq;
    /**
     * Bytes per output frame: 1, doubled for stereo and doubled again for 16 bit.
     */
    private int frameSize;

    // Amount of samples played of every sample (for frequency)
    private int lastPos[];

    /**
     * While set, read scales output down linearly over one second of frames, then stops.
     */
    private boolean fade;
    private int fadePos;

    public final String getName()
    {
	return songName;
    }

    public final String getSampleInfo()
    {
	// Lays out names in two columns, with i = ceil(n / 2) rows; 31 samples give 16 rows with
	// sample j+1 on the left and j+17 on the right.
	int i = samples.length / 2;
	if (samples.length % 2 == 1)
	    i++;
	StringBuffer result = new StringBuffer();
	for (int j=0; j<i; j++)
	{
	    if (j+1 < 10)
		result.append(' ');
	    result.append(j+1);
	    result.append(' ');
	    result.append(samples[j].name);
	    if (j+i < samples.length)
	    {
		// Names are padded with NUL chars, so the index of the first NUL sets the padding: a
		// 4-char name gets 22 - 4 + 1 = 19 spaces before the right column, and a name without any
		// NUL gets a single space.
		int namelength = samples[j].name.indexOf(0);
		if (namelength < 0)
		    namelength = 1;
		else
		    namelength = 22 - namelength + 1;
		for (int k=0; k<namelength; k++)
		    result.append(' ');
		if (j+i+1 < 10)
		    result.append(' ');
		result.append(j+i+1);
		result.append(' ');
		result.append(samples[j+i].name);
	    }
	    result.append('\n');
	}
	return result.toString();
    }

    public Mod(InputStream in) throws Exception
    {
	this(in, null);
    }

    /**
     * Repeats read until length bytes have arrived.
     */
    private void readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException
    {
	int count = 0;
	int prevcount = -1;
	if (length == 0)
	    return;
	// A read that returns 0 or -1 adds no bytes, so count fails to grow past prevcount and the
	// method throws EOFException instead of looping.
	while ((count += in.read(buffer, offset + count, length - count)) < length)
	{
	    if (count <= prevcount)
		throw new EOFException();
	    prevcount = count;
	}
    }
    
    /**
     * Parses the whole file before returning: header, sample headers, orders, patterns, then
     * sample data. The format is chosen by peeking at the 4-byte tag after the first 1080 bytes,
     * and any short read throws.
     */
    public Mod(InputStream in, Component c) throws Exception
    {
	if (in == null)
	    throw new FileNotFoundException();
	
	// Some help for read methods
	in = new BufferedInputStream(in);
	
	byte b[] = new byte[2048];  // Temp buffer
	int number; 
	// The mark covers the 1084 bytes read ahead, so reset can rewind to the start of the file.
	in.mark(2048);
	// 20-byte title + 31 * 30-byte sample headers + 2 bytes + 128 orders = 1080, so the tag
	// follows.
	readFully(in, b, 0, 1080);
	String id;
	readFully(in, b, 0, 4);
	channels = 4;
	int samplenum = 31;
	id = null;
	if (b[0] == 'M' && b[1] == '.' && b[2] == 'K' && b[3] == '.')
	{
	    channels = 4;
	}
	else if (b[0] == '6' && b[1] == 'C' && b[2] == 'H' && b[3] == 'N')
	{
	    channels = 6;
	}
	else if (b[0] == '8' && b[1] == 'C' && b[2] == 'H' && b[3] == 'N')
	{
	    channels = 8;
	}
	else if (b[2] == 'C' && b[3] == 'H')
	{
	    // A tag of two digits followed by "CH" gives the channel count directly, so a tag of
	    // "10CH" yields 10 channels.
	    String channelCount = new String(b, 0, 2);
	    try
	    {
		channels = Integer.parseInt(channelCount);
	    }
	    catch (NumberFormatException e)
	    {
		id = new String(b, 0, 4);
		throw new Exception("Bad mod file, " + id);
	    }
	}
	else
	{
	    // Not mod?
	    id = new String(b, 0, 4);
	    // An unknown tag means an older layout with 15 samples and no tag; id stays set so the
	    // file length can be checked at the end.
	    samplenum = 15;
	}
	// Rewinds to offset 0 so the header is parsed from the start.
	in.reset();
	// Read song name
	readFully(in, b, 0, 20);
	songName = new String(b, 0, 20);
	// Samples
	samples = new Sample[samplenum];
	for (int i=0; i<samples.length; i++)
	{
	    samples[i] = new Sample();
	    readFully(in, b, 0, 22);
	    samples[i].name = new String(b, 0, 22);
	    readFully(in, b, 0, 2);
	    // Big-endian 16-bit word count, doubled to bytes: bytes 0x01 0x00 give 256 words, or 512
	    // bytes.
	    samples[i].length = 2 * (((b[0] & 0xff) << 8) | (b[1] & 0xff));
	    number = in.read();
	    // The finetune is a 4-bit two's-complement nibble, so 15 becomes -1 and 8 becomes -8.
	    if (number > 7)
	    {
		samples[i].finetune = (byte)(number - 16);
	    }
	    else
	    {
		samples[i].finetune = (byte)number;
	    }
	    number = in.read();
	    samples[i].volume = (byte)number;
	    if (samples[i].volume < 0)
		samples[i].volume = 0;
	    else if (samples[i].volume > 64)
		samples[i].volume = 64;
	    readFully(in, b, 0, 2);
	    samples[i].loopStart = 2 * (((b[0] & 0xff) << 8) | (b[1] & 0xff));
	    readFully(in, b, 0, 2);
	    samples[i].loopLength = 2 * (((b[0] & 0xff) << 8) | (b[1] & 0xff));
	    // A loop of one word or less is treated as no loop, so the mixer never wraps on it.
	    if (samples[i].loopLength <= 2)
		samples[i].loopLength = 0;
	}
	// A stored length above 128 is capped so orderNr always stays inside orders.
	songLength = in.read();
	if (songLength > 128)
	    songLength = 128;
	in.read(); // Skip unused byte
	orders = new byte[128];
	readFully(in, orders, 0, 128);
	int highestpattern = 0;
	// All 128 entries are scanned, not just songLength, because the file stores every pattern up
	// to the highest one named anywhere in the list.
	for (int i=0; i<128; i++)
	{
	    if ((orders[i] & 0xff) > highestpattern)
		highestpattern = orders[i] & 0xff;
	}
	// Skips the tag; only the 31-sample layouts carry it.
	if (samplenum != 15)
	{
	    // Skip mod id if it exists
	    readFully(in, b, 0, 4);
	}
	
	// Patterns
	patterns = new Note[highestpattern+1][];
	// One pattern is 64 rows * channels cells * 4 bytes each.
	byte[] tempnote = new byte[4 * channels * 64];
	for (int i=0; i<highestpattern+1; i++)
	{
	    patterns[i] = new Note[channels * 64];
	    readFully(in, tempnote, 0, 4 * channels * 64);
	    for (int j=0; j<channels * 64; j++)
	    {
		patterns[i][j] = new Note();
		// A 12-bit period comes from the low nibble of byte 0 and all of byte 1; the sample number
		// joins the high nibbles of bytes 0 and 2, and the effect is the low nibble of byte 2.
		patterns[i][j].note = (short)(((tempnote[j*4+0] & 0xf) << 8) | (tempnote[j*4+1] & 0xff));
		// The period is turned into the tone encoding right away, so playback never handles raw
		// periods from the file.
		patterns[i][j].note = (short)getNote(patterns[i][j].note);
		patterns[i][j].sample = (byte)((tempnote[j*4+0] & 0xf0) | ((tempnote[j*4+2] & 0xff) >> 4));
		patterns[i][j].effect = (byte)(tempnote[j*4+2] & 0xf);
		patterns[i][j].parameter = (short)(tempnote[j*4+3] & 0xff);
	    }
	}
	
	// Samples
	for (int i=0; i<samples.length; i++)
	{
	    // Sample bodies follow all patterns, in header order.
	    samples[i].data = new byte[samples[i].length];
	    readFully(in, samples[i].data, 0, samples[i].length);
	}
	
	// For the untagged layout, any bytes left over after the samples reject the file.
	if (id != null)
	{
	    if (in.available() != 0)
		throw new Exception("Bad mod file, " + id);
	}
	
	// We are stopped at start
	started = false;

	// Set the listener to null
	listener = null;
	// -1 matches no channel, so channelHit stays silent until addListener sets a channel.
	listenChannel = -1;

	// Init audio device
	ad = Audio.init(this, c);
    }
    
    /**
     * Maps a period to (index + 1) * 8 using the finetune-0 table, with a tolerance of ±2: 428
     * gives index 12 and so 104, and so does 430. A period matching no entry yields 0, which means
     * no note.
     */
    private final int getNote(int number)
    {
	if (number == 0)
	    return 0;
	for (int i=0; i<periodTable0.length; i++)
	{
	    if (periodTable0[i] == number)
		return (i + 1) * 8;
	    else if ((periodTable0[i] + 2 >= number) &&
		     (periodTable0[i] - 2 <= number))
		return (i + 1) * 8;
	}
	return 0;
    }
    
    /**
     * Called once per tick. On the tick that reaches speed it plays the next row, unless a pattern
     * delay holds it, and resets tick; on the other ticks it runs the running effects. A speed of
     * 0 behaves like 1, because tick >= 0 always holds.
     */
    private final void timer()
    {
	tick++;
	if (tick >= speed)
	{
	    if (patternDelay == 0)
	    {
		updateRow();
		row++;
	    }
	    else
		patternDelay--;
	    tick = 0;
	}
	else
	    updateEffect();
    }

    private static byte[] oneByte = new byte[1];

    /**
     * Uses a one-byte buffer with the array read and returns the byte as 0..255.
     */
    public final int read()
    {
	read(oneByte, 0, 1);
	return oneByte[0] & 0xff;
    }
    /**
     * Mixes whole frames only: count / frameSize frames are written, but count is returned.
     */
    public final int read(byte[] b, int offset, int count)
    {
	boolean bits16 = ad.is16Bit();
	boolean stereo = ad.isStereo();
	
	int out = offset;
	int frames = count / frameSize;

	for (int frame=0; frame<frames; frame++) // loop through one tick
	{
	    // Check timer
	    if (tickPos >= tickLength)
	    {
		// We have played all the ticks, use timer()
		tickPos = 0;
		// Moves each channel's start position on by the samples consumed in the finished tick: 882
		// frames at 8363 Hz into 44100 Hz advance it by 167.
		for (int c=0; c<channels; c++)
		    // Increase last position for channels
		    lastPos[c] += tickLength * frequency[c] / outFreq;
		timer();
	    }
	    
	    // Mix channels
	    int ch1 = 0;
	    int ch2 = 0;
	    if (running)
	    {
		for (int c=0; c<channels; c++)
		{
		    int instrument = lastInstrument[c];
		    // The offset into the current tick is scaled by the ratio of playback rate to output
		    // rate: tickPos 441 at 8363 Hz gives 83.
		    int pos = lastPos[c] + tickPos * frequency[c] / outFreq;
		    if (instrument >= 0)
		    {
			// Check loop
			if (samples[instrument].loopLength > 0)
			{
			    // Wrapping both pos and lastPos keeps later frames of the same tick inside the
			    // loop.
			    if (pos >= samples[instrument].loopStart + samples[instrument].loopLength)
			    {
				pos -= samples[instrument].loopLength;
				lastPos[c] -= samples[instrument].loopLength;
			    }
			}
			// Ok?
			if (pos < samples[instrument].data.length)
			{
			    // Here we know that one channel has max 64 (max used as volume) * max 128 (max byte value) = 8192 in one direction
			    int temp = samples[instrument].data[pos] * volume[c] << 1;
			    
			    // Find out panning
			    if (pan[c] < 127)
			    {
				// temp is at most 128 * 64 * 2 = 16384 per channel. Here the right side gets pan /
				// 127 of it, so pan 64 puts about half on the right.
				ch1 += temp;
				ch2 += pan[c] * temp / 127;				
			    }
			    else
			    {
				// Mirror case: pan 192 puts (255 - 192) / 127, about half, on the left.
				ch1 += (255 - pan[c]) * temp / 127;
				ch2 += temp;
			    }
			}
		    }
		}
	    }
	    // Fades over outFreq frames, one second, then silences the output and marks the song
	    // stopped.
	    if (fade)
	    {
		if (fadePos >= outFreq) // Stop in one second
		{
		    started = false;
		    running = false;
		    ch1 = 0;
		    ch2 = 0;
		}
		else
		{
		    // Linear gain of (outFreq - fadePos) / outFreq: halfway through at 44100 Hz, 22050
		    // frames in, the level is halved.
		    ch1 = ch1 * (outFreq - fadePos) / outFreq;
		    ch2 = ch2 * (outFreq - fadePos) / outFreq;
		    fadePos ++;
		}
	    }
	    // Write
	    if (stereo)
	    {
		// Clamps each side to the signed 16-bit range before packing.
		if (ch1 > 32767)
		    ch1 = 32767;
		else if (ch1 < -32767)
		    ch1 = -32767;
		if (ch2 > 32767)
		    ch2 = 32767;
		else if (ch2 < -32767)
		    ch2 = -32767;
		
		if (bits16)
		{
		    // 16-bit samples are written little-endian, left then right.
		    b[out++] = (byte)(ch1 & 0xff);
		    b[out++] = (byte)((ch1 & 0xff00) >> 8);
		    b[out++] = (byte)(ch2 & 0xff);
		    b[out++] = (byte)((ch2 & 0xff00) >> 8);
		}
		else
		{
		    // 8-bit output keeps only the high byte of each 16-bit value.
		    b[out++] = (byte)((ch1 & 0xff00) >> 8);
		    b[out++] = (byte)((ch2 & 0xff00) >> 8);
		}
	    }
	    else
	    {
		// Mono halves both sides before summing so the sum stays near the 16-bit range.
		ch1 = (ch1 >> 1) + (ch2 >> 1);
		if (ch1 > 32767)
		    ch1 = 32767;
		else if (ch1 < -32767)
		    ch1 = -32767;
		if (bits16)
		{
		    b[out++] = (byte)(ch1 & 0xff);
		    b[out++] = (byte)((ch1 & 0xff00) >> 8);
		}
		else
		    b[out++] = (byte)(((ch1 & 0xff00) >> 8) & 0xff);
	    }
	    
	    tickPos++;
	}
	// Reached when the song ended or the fade completed during this buffer; the device is stopped,
	// and the buffer already filled is still returned.
	if (running == false) // We have played all patterns
	    stop();
	return count;
    }
    
    /**
     * Advances to the next order at row 0. Past songLength it clears running and started, and
     * currentPattern keeps its old value.
     */
    private final void nextPattern()
    {
	row = 0;
	orderNr++;
	if (orderNr >= songLength)
	{
	    // Stop
	    running = false;
	    started = false;
	    return;
	}
	// Set pattern
	if (listener != null)
	    listener.newPattern(orderNr);
	currentPattern = orders[orderNr] & 0xff;
    }

    /**
     * Plays one row: it triggers notes, loads instruments and applies the effects that act once
     * per row. Jumps are applied after all channels, so each channel reads its cell from the same
     * row; targets are set one below the wanted row because timer increments row afterwards.
     */
    private final void updateRow()
    {
	if (row >= 64)
	    nextPattern();

	if (!running)
	    return;
	
	if (listener != null)
	    listener.newRow(row, currentPattern, orderNr, songLength);
	
	// Update channel's playing
	patternOffset = row * channels;
	
	// Pattern break variables
	boolean patternbreak = false;
	short patternbreakrow = 0;
	boolean positionJump = false;
	short positionJumpOrder = 0;
	for (int c=0; c<channels; c++)
	{
	    // Cells for a row are stored consecutively by channel.
	    Note note = patterns[currentPattern][patternOffset + c];
	    // Set instrument
	    if (note.sample > 0 && 
		note.sample <= samples.length)
	    {
		// Selecting a sample also resets the channel's volume to the sample's default, even when
		// no note is triggered.
		lastInstrument[c] = note.sample-1;
		origVolume[c] = samples[lastInstrument[c]].volume;
		volume[c] = origVolume[c];
	    }
	    // A note restarts the sample unless the cell uses portamento (3 or 5) or note delay (ED),
	    // which handle the note themselves.
	    if (note.note > 0 &&
		(note.effect != 3) && 
		(note.effect != 5) && 
		(note.effect != 14 || ((note.parameter & 0xf0) >> 4) != 13)) // no porta
	    {
		lastPos[c] = 0;
		tone[c] = note.note + samples[lastInstrument[c]].finetune;
		amiga[c] = toneToAmiga(tone[c]);
		frequency[c] = toFreq(amiga[c]);
		if (listener != null && c == listenChannel)
		    listener.channelHit();
		// Reset vibrato or tremolo
		if (vibratoType[c] >= 4)
		{
		    // Only waveform types 4..7 restart the wave here; types 0..3 carry their position
		    // across notes.
		    vibratoPos[c] = 0;
		    vibratoNeg[c] = false;
		}
		if (tremoloType[c] >= 4)
		{
		    tremoloPos[c] = 0;
		    tremoloNeg[c] = false;
		}
	    }
	    // Check effect
	    if (note.effect != 0 || note.parameter != 0)
	    {
		switch (note.effect)
		{
		// The target note is converted with the current instrument's finetune; a zero parameter
		// keeps the previous speed.
		case 3:
		    // Remember porta tone
		    if (note.note > 0)
			portaNote[c] = toneToAmiga(note.note + samples[lastInstrument[c]].finetune);
		    // Set porta speed
		    if (note.parameter > 0)
			portaSpeed[c] = note.parameter;
		    break;
		case 4:
		    // Store vibrato parameters
		    if (note.parameter > 0)
			vibratoPar[c] = note.parameter;
		    break;
		case 7:
		    // Store tremolo parameters
		    if (note.parameter > 0)
			tremoloPar[c] = note.parameter;
		    break;
		// Maps 0..128 onto 0..255: 64 gives 255 * 64 / 128 = 127.
		case 8:
		    // Set panning
		    if (note.parameter <= 128)
			pan[c] = 255 * note.parameter / 128;
		    else if (note.parameter == 164)
		    {
			// Surround
		    }
		    break;
		// Skips parameter * 256 bytes into the sample; an offset at or past the sample end is
		// undone.
		case 9:
		    // Set sample offset
		    lastPos[c] += note.parameter << 8; // 256 * value
		    if (lastPos[c] >= samples[lastInstrument[c]].length)
			lastPos[c] -= note.parameter << 8;
		    break;
		// Only targets inside the played orders are accepted; others are ignored.
		case 11:
		    // Jump to order
		    if (note.parameter >= 0 && 
			note.parameter < songLength)
		    {
			positionJumpOrder = note.parameter;
			positionJump = true;
		    }
		    break;
		case 12:
		    // Set volume directly
		    if (note.parameter < 0) 
			origVolume[c] = 0;
		    else if (note.parameter > 64) 
			origVolume[c] = 64;
		    else 
			origVolume[c] = note.parameter;
		    break;
		// The target row is taken from the parameter as it stands; anything 64 or above starts the
		// next pattern at row 0.
		case 13:
		    // Jump to row on next pattern
		    if (note.parameter < 64 && note.parameter >= 0)
			patternbreakrow = note.parameter;
		    else
			patternbreakrow = 0;
		    patternbreak = true;
		    break;
		case 14:
		    int cmd = (note.parameter & 0xf0) >> 4;
		    int value = note.parameter & 0xf;
		    switch (cmd)
		    {
		    case 1:
			// Fineslide up
			amiga[c] -= value;
			break;
		    case 2:
			// Fineslide down
			amiga[c] += value;
			break;
		    case 3:
			// Glissando
			if (value == 1)
			    glissando[c] = true;
			else
			    glissando[c] = false;
			break;
		    case 4:
			// Vibrato -- set up waveform type
			vibratoType[c] = value;
			break;
		    case 5:
			// Set finetune
			if (value > 7)
			    samples[lastInstrument[c]].finetune = (byte)(value - 16);
			else
			    samples[lastInstrument[c]].finetune = (byte)value;				
			break;
		    // E60 marks the loop start. With E63, the first hit sets loopNum to 3 and jumps back,
		    // later hits count down 2 and 1, and at 0 play continues, so the block plays four
		    // times.
		    case 6:
			// Patternloop
			if (value == 0)
			    loopRow = row;
			else
			{
			    if (loopNum == 0)
				loopNum = value;
			    else
				loopNum--;
			    if (loopNum > 0)
				row = loopRow - 1;
			}
			break;
		    case 7:
			// Tremolo -- set up waveform type
			tremoloType[c] = value;
			break;
		    case 8:
			// Set panning
			pan[c] = 255 * value / 15;
			break;					
		    case 9:
			// Retrigger note, handled per tick
			break;
		    case 10:
			// Fine volume slide up
			origVolume[c] += value;
			if (origVolume[c] > 64)
			    origVolume[c] = 64;
			break;
		    case 11:
			// Fine volume slide down
			origVolume[c] -= value;
			if (origVolume[c] < 0)
			    origVolume[c] = 0;
			break;
		    case 12:
			// Cut note, handled per tick
			break;
		    case 13:
			// Delay note, handled per tick
			break;					
		    // Holds the current row for value extra row periods, during which timer keeps running
		    // updateEffect.
		    case 14:
			// Pause pattern
			patternDelay = value;
			break;
		    case 15:
			// Invert loop
			break;
		    }
		    break;
		// Parameters 0..31 set ticks per row; 32..255 set bpm and recompute tickLength.
		case 15:
		    // Set speed
		    if (note.parameter <= 31 && note.parameter >= 0)
			speed = note.parameter;
		    else if (note.parameter >= 32 && note.parameter <= 255)
		    {
			// set bpm
			bpm = note.parameter;
			updateSpeed();
		    }
		}
		// Effects may have changed amiga or origVolume, so the values the mixer uses are
		// refreshed.
		frequency[c] = toFreq(amiga[c]);
		volume[c] = origVolume[c];
	    } // end of effect
	}
	// Check for pattern break
	if (patternbreak)
	{
	    // nextPattern runs first so the break lands on the following order; if that ended the
	    // song, the row value no longer matters.
	    nextPattern();
	    row = patternbreakrow - 1;
	}
	if (positionJump)
	{
	    // A position jump overrides any break in the same row, including its target row, and
	    // always starts at row 0.
	    orderNr = positionJumpOrder;
	    currentPattern = orders[orderNr] & 0xff;
	    row = -1;
	}
    }

    /**
     * Runs on every tick except the one that plays a row. It applies slides, arpeggio, portamento,
     * retrigger, cut, delay, vibrato and tremolo, and then sets frequency and volume for the
     * mixer.
     */
    private final void updateEffect()
    {
	for (int j=0; j<channels; j++)
	{
	    Note note = patterns[currentPattern][patternOffset + j];
	    if (note.effect != 0 || note.parameter != 0)
	    {
		// Volume slide for A and for the combined 5 and 6: a low nibble alone lowers the volume, a
		// high nibble alone raises it, both together do nothing, and the result is clamped to
		// 0..64.
		if ((note.effect == 10) || (note.effect == 5) || (note.effect == 6))
		{
		    // Effects where we have to care about volume
		    if ((note.parameter & 0xf0) == 0 && (note.parameter & 0xf) > 0) // Volume down
			origVolume[j] -= (note.parameter & 0xf);
		    else if ((note.parameter & 0xf0) > 0 && (note.parameter & 0xf) == 0) // Volume up
			origVolume[j] += (note.parameter & 0xf0) >> 4;
		    if (origVolume[j] > 64)
			origVolume[j] = 64;
		    else if (origVolume[j] < 0)
			origVolume[j] = 0;
		}
		switch (note.effect)
		{
		case 0: // Arpeggio
		    // Cycles through base, +x and +y semitones, 8 tone units each: with parameter 0x37,
		    // tick 1 plays tone + 24.
		    switch (tick % 3)
		    {
		    case 0:
			amiga[j] = toneToAmiga(tone[j]);
			break;
		    case 1:
			amiga[j] = toneToAmiga(tone[j] + 8 * ((note.parameter & 0xf0) >> 4));
			break;
		    case 2:
			amiga[j] = toneToAmiga(tone[j] + 8 * (note.parameter & 0xf));
			break;
		    }
		    break;
		case 1: // Slide up
		    // A lower period is a higher pitch; the floor of 5 keeps toFreq from growing without
		    // bound.
		    amiga[j] -= note.parameter;
		    if (amiga[j] < 5)
			amiga[j] = 5;
		    break;
		case 2: // Slide down
		    amiga[j] += note.parameter;
		    break;
		// Moves the period toward portaNote by portaSpeed without overshooting. With glissando set
		// it steps a whole semitone instead; moving to a lower period lowers tone.
		case 3:
		case 5:
		    // Slide up to note
		    if (amiga[j] > portaNote[j])
		    {
			if (!glissando[j])
			    amiga[j] -= portaSpeed[j];
			else
			{
			    tone[j] += (8);
			    amiga[j] = toneToAmiga(tone[j]);
			}
			if (amiga[j] < portaNote[j])
			    amiga[j] = portaNote[j];
		    }
		    else if (amiga[j] < portaNote[j])
		    {
			if (!glissando[j])
			    amiga[j] += portaSpeed[j];
			else
			{
			    tone[j] -= (8);
			    amiga[j] = toneToAmiga(tone[j]);
			}
			if (amiga[j] > portaNote[j])
			    amiga[j] = portaNote[j];
		    }
		    break;
		case 14:
		    int cmd = (note.parameter & 0xf0) >> 4;
		    int value = note.parameter & 0xf;					
		    switch (cmd)
		    {
		    // Restarts the sample whenever tick is a multiple of value; E90 is skipped.
		    case 9:
			// Retrigger note; E90 retriggers nothing
			if (value > 0 && tick % value == 0)
			    lastPos[j] = 0;
			break;
		    // Silences the channel from tick value on by zeroing its base volume.
		    case 12:
			// Cut note
			if (tick == value)
			    origVolume[j] = 0;
			break;
		    case 13:
			// Delay note
			if (tick == value)
			{
			    // Triggers the note held back in updateRow, the same way a normal note starts.
			    lastPos[j] = 0;
			    tone[j] = note.note + samples[lastInstrument[j]].finetune;
			    amiga[j] = toneToAmiga(tone[j]);
			    frequency[j] = toFreq(amiga[j]);
			    if (listener != null && j == listenChannel)
			    listener.channelHit();
			    if (vibratoType[j] >= 4)
			    {
				vibratoPos[j] = 0;
				vibratoNeg[j] = false;
			    }
			    if (tremoloType[j] >= 4)
			    {
				tremoloPos[j] = 0;
				tremoloNeg[j] = false;
			    }
			}
			break;
		    }
		    break;
		} // end of switch
	    } // end of if
	    
	    // Reset
	    volume[j] = origVolume[j];
	    // frequency is taken before arpeggio's period is reset to the base tone below, so the
	    // shifted pitch lasts exactly one tick.
	    frequency[j] = toFreq(amiga[j]);
	    
	    // Continue current note
	    if (note.effect == 0 && note.parameter != 0)
		amiga[j] = toneToAmiga(tone[j]);
	    
	    // Vibrato (4) and vibrato plus volume slide (6) share the parameters stored by effect 4.
	    if (note.effect == 4 || note.effect == 6)
	    {
		// Vibrato
		int mu = vibratoPar[j] & 0xf;
		int tahti = (vibratoPar[j] & 0xf0) >> 4;
		int i = 0;
		
		// 0/4 sine, 1/5 ramp, 2/6 square, 3/7 random in -255..255.
		switch (vibratoType[j])
		{
		case 0:
		case 4:
		    i = sineTable[vibratoPos[j]];
		    break;
		case 1:
		case 5:
		    if (!vibratoNeg[j])
			i =  (- (vibratoPos[j] * 8));
		    else
		        i =  (- (255 - vibratoPos[j] * 8));
		    break;
		case 2:
		case 6:
		    i = 255;
		    break;
		case 3:
		case 7:
		    i = (int) (255 - (Math.random() * 511));
		    break;
		}
		
		// Depth scales the wave by mu / 128 period units: depth 4 at the sine peak gives 4 * 255
		// >> 7 = 7.
		i = (mu * i) >> 7;
		if (!vibratoNeg[j])
		    frequency[j] = toFreq(amiga[j] + i);
		else
		    frequency[j] = toFreq(amiga[j] - i);
		// Steps by the speed nibble and flips the sign every 32 steps; since the speed is at most
		// 15, the position stays within 0..31 and inside sineTable.
		vibratoPos[j] += tahti;
		if (vibratoPos[j] >= 32)
		{
		    vibratoPos[j] -= 32;
		    vibratoNeg[j] = !vibratoNeg[j];
		}
	    }
	    else if (note.effect == 7)
	    {
		// Tremolo
		int mu = tremoloPar[j] & 0xf;
		int tahti = (tremoloPar[j] & 0xf0) >> 4;
		int i = 0;
		
		switch (tremoloType[j])
		{
		case 0:
		case 4:
		    i = sineTable[tremoloPos[j]];
		    break;
		case 1:
		case 5:
		    if (!tremoloNeg[j])
			i =  (- (tremoloPos[j] * 8));
		    else
		        i =  (- (255 - tremoloPos[j] * 8));
		    break;
		case 2:
		case 6:
		    i = 255;
		    break;
		case 3:
		case 7:
		    i = (int)(255 - (Math.random() * 511));
		    break;
		}
		
		// Tremolo uses mu / 64, twice the vibrato scale, and applies it to volume, clamped to
		// 0..64.
		i = (mu * i) >> 6;
		if (!tremoloNeg[j])
		{
		    volume[j] = origVolume[j] + i;
		    if (volume[j] > 64)
			volume[j] = 64;
		}
		else
		{
		    volume[j] = origVolume[j] - i;
		    if (volume[j] < 0)
			volume[j] = 0;
		}
		tremoloPos[j] += ((tremoloPar[j] & 0xf0) >> 4);
		if (tremoloPos[j] >= 32)
		{
		    tremoloPos[j] -= 32;
		    tremoloNeg[j] = !tremoloNeg[j];
		}
	    }
	} // end of channel
    }

    /**
     * Splits the encoded tone into a semitone index and a finetune table. A negative finetune
     * borrows from the previous semitone: 104 - 1 = 103 gives index 11 in table 7, period 431.
     * Tones outside the tables give 0.
     */
    private final int toneToAmiga(int tone)
    {
	// divide by 8
	int index = (tone / 8) - 1;
	// remainder selects the finetune table
	int finetune = tone % 8;
	try
	{
	    return periodTables[finetune][index];
	}
	catch (ArrayIndexOutOfBoundsException e)
	{
	    return 0;
	}
    }
    
    /**
     * Converts a period to Hz using the Amiga clock constant: period 428 gives 7159090.5 / 856 =
     * 8363. Periods of zero or below give 0, which freezes the sample position.
     */
    private final int toFreq(int amiga)
    {
	if (amiga <= 0)
	    return 0;
	return (int)(7159090.5 / (amiga * 2));
    }
    
    /**
     * Ticks per second are 2 * bpm / 5, so 125 bpm gives 50 ticks per second. bpm is never below
     * 32 here, so the divisor stays at least 12.
     */
    private final void updateSpeed()
    {
	// Set up variables
	int timerTicks = (2 * bpm / 5);
	
	frameSize = 1;
	if (ad.isStereo())
	    frameSize *= 2;
	if (ad.is16Bit())
	    frameSize *= 2;
	
	// At 44100 Hz and 50 ticks per second a tick lasts 882 frames.
	tickLength = outFreq / timerTicks;
    }

    /**
     * Allocates fresh per-channel state and sets speed 6 and 125 bpm. The counters are set so that
     * the first frame read runs timer, plays a row and moves from order -1 to order 0.
     */
    private final void playInit()
    {
	// Play initing code
	lastInstrument = new int[channels];
	volume = new int[channels];
	origVolume = new int[channels];
	tone = new int[channels];
	amiga = new int[channels];
	frequency = new int[channels];
	pan = new int[channels];
	lastPos = new int[channels];
	portaSpeed = new int[channels];
	portaNote = new int[channels];
	vibratoPos = new int[channels];
	vibratoNeg = new boolean[channels];
	vibratoPar = new int[channels];
	vibratoType = new int[channels];
	tremoloPos = new int[channels];
	tremoloNeg = new boolean[channels];
	tremoloPar = new int[channels];
	tremoloType = new int[channels];
	glissando = new boolean[channels];
	loopRow = 0;
	loopNum = 0;
	patternDelay = 0;
	// Pans channels in a left, right, right, left pattern repeating every four channels.
	for (int i=0; i<channels; i++)
	{
	    int j = i % 4;
	    if ((j == 0) || (j == 3))
		pan[i] = 64;
	    else
		pan[i] = 192;
	    // -1 marks a channel with no instrument yet; the mixer skips it.
	    lastInstrument[i] = -1;
	    glissando[i] = false;
	}
	// We are running now
	running = true;
	started = true;
	fade = false;
	
	// Set start speed, bpm & initialize timerticks
	speed = 6;
	bpm = 125;
	updateSpeed();
	// Force immediate tick
	tick = speed;
	// row 64 with orderNr -1 makes the first updateRow call nextPattern, which selects order 0.
	row = 64;
	orderNr = -1;
	// Force pattern change
	tickPos = tickLength;
    }

    /**
     * Does nothing without an audio device. The output rate is read before playInit because
     * updateSpeed divides it into ticks.
     */
    public final void play()
    {
	if (ad == null)
	    return; // No audio device
	// Get output freq
	outFreq = ad.getSampleRate();

	// Fill play variables
	if (!started)
	    playInit();
	
	// Start audio device
	ad.start();
    }
    /**
     * Stays true through stop(); it turns false only at song end or at the end of a fade.
     */
    public final boolean isPlaying()
    {
	return running;
    }
    /**
     * Only pauses the device; all playback state is kept for play() to resume.
     */
    public final void stop()
    {
	ad.stop();
    }
    /**
     * The fade runs inside read, so the song stops one second of output later.
     */
    public final void fadeOut()
    {
	fade = true;
	fadePos = 0;
    }

    /**
     * Keeps a single listener, replacing any earlier one; only the given channel's note hits are
     * reported through channelHit.
     */
    public final void addListener(ModListener listener, int channel)
    {
	this.listener = listener;
	listenChannel = channel;
    }
}
