package unnamed;

import java.io.File;

import com.raltelin.UiController;

/**
 * Runs the MIDlet in MicroEmulator without a window, in the test's own JVM (one MIDlet per test class: surefire
 * forks a JVM per class), against the stand-ins of stubs/ on 127.0.0.1.
 */
public final class Emulator {
	private static boolean started;

	/** Starts the stand-ins unless they already run, then the MIDlet with the JAD's settings. */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		started = true;
		Process p = new ProcessBuilder("python3", "stubs/servers.py", "--detach").inheritIO().start();
		if (p.waitFor() != 0) {
			throw new IllegalStateException("stand-ins did not start");
		}
		File home = new File(System.getProperty("java.io.tmpdir"), "messenger-test-" + System.nanoTime());
		new File(home, ".microemulator/filesystem/root1").mkdirs();
		System.setProperty("user.home", home.getAbsolutePath());
		System.setProperty("video.snapshot.encodings", "encoding=jpeg");
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"--impl", "org.microemu.cldc.file.FileSystem", "com.raltelin.Messenger",
				"--propertiesjad", "src/main/jad/Messenger.jad" });
		waitFor("the licence screen", new Condition() {
			public boolean holds() {
				return UiController.getCurrentScreen() instanceof MenuScreen;
			}
		}, 20000);
	}

	/** The licence screen's folder of the MicroEmulator file system (the JSR-75 root "root1/"). */
	public static File fileRoot() {
		return new File(System.getProperty("user.home"), ".microemulator/filesystem/root1");
	}

	/** Posts an event to the controller, as the program's own screens do. */
	public static void post(int event, Object[] args) {
		UiController.instance.postEvent((byte) event, args);
	}

	/** Reads a field the program keeps private, for checking what a screen shows. */
	public static Object field(Object owner, String name) throws Exception {
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** The same, for a field declared in a superclass of the owner's class. */
	public static Object field(Object owner, Class type, String name) throws Exception {
		java.lang.reflect.Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Closes the socket under a PollingConnection, as a dropped network does. */
	public static void loseConnection(Object polling) throws Exception {
		((javax.microedition.io.SocketConnection) field(field(polling, "transport"), SocketTransport.class, "socket")).close();
	}

	public static void key(int keyCode) {
		UiController.mainCanvas.keyPressed(keyCode);
		UiController.mainCanvas.keyReleased(keyCode);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to 15 s, as the network job tests do. */
	public static void waitFor(String what, Condition condition) throws Exception {
		waitFor(what, condition, 15000);
	}

	public static void waitFor(String what, Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + (UiController.mainCanvas == null ? ""
						: " (screen " + UiController.getCurrentScreen() + ", alert " + Jobs.alert() + ")"));
			}
			Thread.sleep(50);
		}
	}
}
