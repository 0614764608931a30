// Stand-in for the device camera API: replaces MicroEmulator 2.0.4's Manager, whose createPlayer(String)
// always returns null, so that "capture://video" gives the CapturePlayer camera stand-in. It must come
// ahead of microemu-midp on the host classpath. Tones still go to MicroEmulator's PC tone generator.
package javax.microedition.media;

import java.io.IOException;

import org.microemu.midp.media.audio.PCTone;

public final class Manager {
	private static PCTone tone = new PCTone();

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if ("capture://video".equals(locator))
			return new CapturePlayer();
		throw new MediaException("unsupported locator " + locator);
	}

	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		tone.play(note, duration, volume);
	}
}
