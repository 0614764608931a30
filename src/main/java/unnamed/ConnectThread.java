/*
 * Runs the given session's waitAndFlush with argument true on its own thread.
 */
package unnamed;

final class ConnectThread extends Thread {
	private final SwitchboardSession session;

	ConnectThread(SwitchboardSession session) {
		this.session = session;
	}

	public final void run() {
		session.waitAndFlush(true);
	}
}
