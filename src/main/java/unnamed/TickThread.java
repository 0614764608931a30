/*
 * Background timer that sleeps for a fixed delay and then calls one MessageComposer method each
 * round. The repeat flag picks checkTyping or toggleSend. requestStop clears the target and the
 * volatile running flag to end the loop.
 */
package unnamed;

public final class TickThread extends Thread {

	private MessageComposer target;
	private boolean repeat;
	private int delay;
	private volatile boolean running;

	public TickThread(MessageComposer target, int delay,
			boolean repeat) {
		this.target = target;
		this.running = true;
		this.delay = delay;
		this.repeat = repeat;
	}

	/**
	 * Each call comes after a full delay, and the loop runs until requestStop().
	 */
	public final void run() {
		while (this.running) {
			try {
				Thread.sleep(this.delay);

				if (this.target == null) {
					continue;
				}

				if (this.repeat) {
					this.target.checkTyping();
				} else {
					this.target.toggleSend();
				}

			} catch (Exception ex) {
			}
		}
	}

	public final void requestStop() {
		// Clearing the target first means a tick that wakes after this call skips its callback.
		this.target = null;
		this.running = false;
	}
}
