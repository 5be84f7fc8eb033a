import java.awt.Component;
import java.io.InputStream;

final class Audio {
public static final AudioDevice init(InputStream lp)
{
	return init(lp, null);
}

/**
 * Tries each device in turn; any Throwable, including missing classes, moves on; null if none
 * works.
 */
public static final AudioDevice init(InputStream lp, Component component)
{
	//try in order to get the best audio device
	try{
		return new JavaSoundDevice(lp);
	}catch (Throwable t) {}
	
	try{
		return new DirectSoundDevice(lp, component);
	}catch (Throwable t) {}

	try{
		return new SunAudioDevice(lp);
	}catch (Throwable t) {}

	return null;
}

}
