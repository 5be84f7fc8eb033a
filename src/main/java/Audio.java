/*
 * Picks an audio device by trying three sound backends in a fixed order and returning the first
 * whose constructor succeeds, or null if all three throw.
 */
import java.awt.Component;
import java.io.InputStream;

final class Audio {
public static final AudioDevice init(InputStream input)
{
	return init(input, null);
}

public static final AudioDevice init(InputStream input, Component component)
{
	//try in order to get the best audio device
	try{
		return new JavaSoundDevice(input);
	}catch (Throwable t) {}
	
	try{
		return new DirectSoundDevice(input, component);
	}catch (Throwable t) {}

	try{
		return new SunAudioDevice(input);
	}catch (Throwable t) {}

	return null;
}

}
