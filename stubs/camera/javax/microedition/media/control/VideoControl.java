// Stand-in for the device camera API (JSR-135 VideoControl), absent from MicroEmulator 2.0.4.
// Only the members CameraCanvas calls. It goes on the host classpath ahead of MicroEmulator's jars.
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplayLocation(int x, int y);

	void setDisplaySize(int width, int height) throws MediaException;

	void setVisible(boolean visible);

	byte[] getSnapshot(String imageType) throws MediaException;
}
