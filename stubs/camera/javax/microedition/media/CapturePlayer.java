// Stand-in for the device camera API: a "capture://video" player with no camera behind it. Its
// VideoControl shows no live video (the display calls do nothing) and each snapshot is a picture it
// draws itself, encoded as JPEG for "encoding=jpeg" and as PNG otherwise.
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

final class CapturePlayer extends BasicPlayer implements VideoControl {
	private static int shots;

	public Control getControl(String type) {
		return "VideoControl".equals(type) || VideoControl.class.getName().equals(type) ? this : null;
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public String getContentType() {
		return "video/x-capture";
	}

	public void close() {
		setState(CLOSED);
	}

	public Object initDisplayMode(int mode, Object arg) {
		return null;
	}

	public void setDisplayLocation(int x, int y) {
	}

	public void setDisplaySize(int width, int height) {
	}

	public void setVisible(boolean visible) {
	}

	public byte[] getSnapshot(String imageType) throws MediaException {
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		for (int y = 0; y < 240; y++) {
			g.setColor(new Color(40, 90 + y / 3, 200 - y / 3));
			g.drawLine(0, y, 319, y);
		}
		g.setColor(Color.yellow);
		g.fillOval(230, 30, 50, 50);
		g.setColor(Color.white);
		g.drawString("snapshot " + (++shots), 20, 220);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "encoding=jpeg".equals(imageType) ? "jpeg" : "png", out);
		} catch (IOException e) {
			throw new MediaException(e.getMessage());
		}
		return out.toByteArray();
	}
}
