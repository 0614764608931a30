/*
 * Camera screen that shows a live preview, takes one still picture, and hands it to the controller
 * for sending or saving. Each user action sets state and starts a new worker thread running run().
 * State 1 opens the capture player and shows the live video. State 2 grabs the still picture,
 * closes the player, and builds a scaled preview and a 30x30 thumbnail. After that, the send and
 * save commands pass the picture bytes to the controller. Both commands use one session key, which
 * is created on the first of either action.
 */
package unnamed;

import com.raltelin.UiController;
import com.raltelin.ImageDownloader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraCanvas extends Canvas implements Runnable,
		CommandListener {
	private ImageDownloader controller;
	private Command backCommand;
	private Command restartCommand;
	private Command snapCommand;
	private Command sendCommand;
	private Command saveCommand;

	private Player player;
	private VideoControl videoControl;

	private String sourceName;
	private String sourceTitle;
	private byte[] snapshotData;

	private Image previewImage = null;
	private Image thumbnailImage = null;
	private String sessionKey;
	private String statusText;
	private int sizeCode;
	private Thread worker;
	/**
	 * Chooses what the next run() does. Every start of the worker sets it before calling
	 * Thread.start(). A value of 1 means the live preview and 2 means the snapshot, so keyPressed
	 * also reads it to decide whether a select key snaps or sends.
	 */
	private short state = 1;

	// 1 = camera preview
	// 2 = take snapshot

	public CameraCanvas(ImageDownloader controller,
			String sourceName, String sourceTitle,
			int sizeCode) {
		this.sizeCode = sizeCode;
		this.sourceName = sourceName;
		this.sourceTitle = sourceTitle;
		this.controller = controller;
		// Only the command type of the send command depends on the platform string. Its label and
		// priority are the same in both branches.
		if (ChatConfig.platform.startsWith("nokia")) {
			sendCommand = new Command(Strings.send, Command.BACK, 0);

		} else {
			sendCommand = new Command(Strings.send, Command.OK, 0);

		}
		snapCommand = new Command(Strings.snap, Command.OK, 0);
		restartCommand = new Command(Strings.retake, Command.OK, 1);
		backCommand = new Command(Strings.back, Command.OK, 1);
		saveCommand = new Command(Strings.save, Command.SCREEN, 0);
		setCommandListener(this);
		setCommandListener(this);
		statusText = Strings.statusInit;
	}

	public final void restart() {
		startPreview();
	}

	private void startPreview() {
		System.gc();
		state = 1;
		worker = new Thread(this);
		worker.start();

	}

	private void takeSnapshot() {
		state = 2;
		worker = new Thread(this);
		worker.start();
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == restartCommand) {
			// Dropping the old bytes and thumbnail means a retake can never send the previous picture.
			snapshotData = null;
			thumbnailImage = null;
			removeCommand(sendCommand);
			startPreview();
			return;
		}

		if (c == backCommand) {
			controller.closeWithMessage("");
			return;
		}

		if (c == snapCommand) {
			takeSnapshot();
			return;
		}

		if (c == sendCommand) {
			// The key is created lazily and kept for the life of the canvas, so repeated sends and
			// saves reuse one name. releaseResources clears it.
			if (sessionKey == null)
				sessionKey = ImageDownloader.createTempFileName();
			controller.startDownload(sourceName, snapshotData, sourceTitle,
					sessionKey, thumbnailImage, sizeCode);
		} else if (c == saveCommand) {
			if (sessionKey == null)
				sessionKey = ImageDownloader.createTempFileName();
			controller.postData(this, snapshotData, sessionKey);
		}
	}

	public final void keyPressed(int keyCode) {
		// Key code -5 or 13 takes a snapshot in preview state. In result state it sends, but only
		// once both the picture bytes and the thumbnail exist.
		if (keyCode == -5 || keyCode == 13) {
			if (state == 1)
				takeSnapshot();
			else if (state == 2 && snapshotData != null && thumbnailImage != null)
				commandAction(sendCommand, this);
		}
	}

	public final void run() {
		// this method is run by worker which is started by
		// startPreview or takeSnapshot.
		if (state == 1) {
			// state = 1 ==> show the snapshot preview
			// also get a player object for taking the snapshot
			try {
				player = Manager.createPlayer("capture://video");
				player.realize();
				videoControl = (VideoControl) player.getControl("VideoControl");
				videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,
						this);

				// The video is placed below a top strip that is the small bold font height plus 4
				// pixels high. paint draws the status text in the same strip, so the text is not
				// covered by the video.
				videoControl.setDisplayLocation(0,
						(UiConstants.smallBoldFont.getHeight()) + 4);
				videoControl.setDisplaySize(FormCanvas.screenWidth,
						FormCanvas.screenHeight - (UiConstants.smallBoldFont.getHeight()
								+ 4));
				videoControl.setVisible(true);
				statusText = Strings.snap;

				removeCommand(sendCommand);
				removeCommand(restartCommand);
				removeCommand(saveCommand);

				addCommand(snapCommand);
				addCommand(backCommand);

				player.start();
				repaint();
			} catch (Exception ex) {
				showError(Strings.errorPrefix + " " + ex.getMessage());
			}
		} else if (state == 2) {
			// state = 2, then take snap
			try {
				removeCommand(snapCommand);
				removeCommand(backCommand);

				statusText = Strings.statusProcessing;
				// JPEG is asked for first. If the device rejects that encoding with a
				// MediaException, getSnapshot(null) takes the picture in the device's default
				// format instead.
				try {
					snapshotData = videoControl.getSnapshot("encoding=jpeg");

				} catch (MediaException me) {
					snapshotData = videoControl.getSnapshot(null);
				}

				// dispose player
				if (player != null) {
					// The player is stopped, deallocated and closed right after capture. This
					// releases the camera, and a retake opens a fresh player in state 1.
					videoControl.setVisible(false);
					player.stop();
					player.deallocate();
					player.close();
				}

				try {

					// If decoding or scaling fails, showError asks the controller to close the
					// screen. The commands below are still added afterward.
					setSnapshotImage(Image.createImage(snapshotData, 0,
							snapshotData.length));
					addCommand(backCommand);
				} catch (Exception ee) {
					showError("");
				}
				statusText = Strings.statusDone;
				addCommand(sendCommand);
				addCommand(saveCommand);
				addCommand(restartCommand);

				addCommand(backCommand);
				player = null;
				videoControl = null;
				repaint();
			} catch (SecurityException se) {
				showError("");
				UiController.instance.showInfo(null);
			} catch (Exception ex) {
				showError(Strings.errorPrefix + " " + ex.getMessage());
			}

		}
	}

	public final void paint(Graphics g) {
		try {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, FormCanvas.screenWidth, FormCanvas.screenHeight);
			if (previewImage != null)
				g.drawImage(previewImage, FormCanvas.screenWidth / 2, FormCanvas.screenHeight / 2,
						Graphics.HCENTER | Graphics.VCENTER);
			StringUtil.drawStatusText(g, 0, 0, FormCanvas.screenWidth, UiConstants.smallBoldFont.getHeight()
					+ 4, statusText);
		} catch (Exception ee) {
			showError("");
		}
	}

	private void setSnapshotImage(Image img) {
		try {
			// Arithmetic stuff
			int w = img.getWidth();
			int h = img.getHeight();

			// Resize to screen width minus 20 pixels (for display)
			int nw = FormCanvas.screenWidth - 20;
			// Keeps the aspect ratio with integer math. For example, a 640x480 picture on a
			// 240-pixel-wide screen gives nw = 220 and nh = 480*220/640 = 165.
			int nh = (h * nw) / w;

			Image nextImage = Image.createImage(nw, nh);
			Graphics g = nextImage.getGraphics();

			// Resize using nearest neighbor algorithm
			for (int y = 0; y < nh; y++)
				for (int x = 0; x < nw; x++) {
					// Each target pixel is drawn by clipping to one pixel and offsetting the whole
					// source image, which gives a nearest-neighbour scale. With w = 640 and nw =
					// 220, target x = 110 maps to source column 110*640/220 = 320, so the image is
					// drawn at x = -210.
					g.setClip(x, y, 1, 1);
					int dx = (x * w) / nw;
					int dy = (y * h) / nh;
					g.drawImage(img, x - dx, y - dy, Graphics.LEFT
							| Graphics.TOP);
				}
			previewImage = Image.createImage(nextImage);
			Image thumbImage = Image.createImage(30, 30);
			Graphics tg = thumbImage.getGraphics();

			// Resize preview to a 30x30 thumbnail using nearest neighbor algorithm
			for (int y = 0; y < 30; y++)
				for (int x = 0; x < 30; x++) {
					tg.setClip(x, y, 1, 1);
					// The thumbnail samples the scaled preview, not the original picture. With nw
					// = 220, thumbnail column 15 takes preview column 15*220/30 = 110.
					int dx = (x * nw) / 30;
					int dy = (y * nh) / 30;
					tg.drawImage(previewImage, x - dx, y - dy, Graphics.LEFT
							| Graphics.TOP);
				}
			thumbnailImage = Image.createImage(thumbImage);

		} catch (Exception e) {
			showError("");
		}
	}

	private void showError(String msg) {
		controller.closeWithMessage(msg);
	}

	public final void releaseResources() {
		// The references are cleared in finally, so they are dropped even if stopping or closing
		// the player throws.
		try {
			if (player != null) {
				player.stop();
				player.deallocate();
				player.close();
			}
		} catch (Exception e) {
		} finally {
			controller = null;
			backCommand = null;
			restartCommand = null;
			snapCommand = null;
			snapCommand = null;
			sendCommand = null;
			player = null;
			videoControl = null;
			sourceName = null;
			sourceTitle = null;
			snapshotData = null;
			previewImage = null;
			sessionKey = null;
		}
	}

}
