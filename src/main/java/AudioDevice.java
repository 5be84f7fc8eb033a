/**
 * Output format is reported through is16Bit, isStereo and getSampleRate.
 */
interface AudioDevice{
 
 void start();
 void stop();
 
 boolean is16Bit(); 	// 16-bit or 8-bit samples
 boolean isStereo();	// stereo or mono
 int getSampleRate();
 
}
