/*
 * Runs in the background and, every 5 seconds, calls checkConnectivity on each active connection
 * that isTimedOut reports. The loop ends when nextCounter returns 12 or more, or when the list is
 * empty and getCounter is 12. With connections present and the counter at 12, the counter is reset
 * instead. On exit, it resets the counter and clears the started flag.
 */
package unnamed;

final class IdleSweeper extends Thread {
	public final void run() {
		try {
			// Object.wait requires holding the list's monitor, so the whole loop is synchronized
			// on it. The wait releases the lock during each 5-second pause.
			synchronized (PollingConnection.getActiveConnections()) {
			    for (;;) {
			        if (PollingConnection.nextCounter()>=12) break;
			        int size = PollingConnection.getActiveConnections().size();
			        if (size == 0) {
			            if (PollingConnection.getCounter() == 12)
			                break;
			        } else if (PollingConnection.getCounter() == 12)
			            PollingConnection.resetCounter();
			        // wait for 5 seconds
			        PollingConnection.getActiveConnections().wait(5000);
				    size = PollingConnection.getActiveConnections().size();
				    while (--size >= 0) {
				        PollingConnection connection = (PollingConnection) PollingConnection.getActiveConnections().elementAt(size);
				        if (PollingConnection.isTimedOut(connection)) {
				            PollingConnection.checkConnectivity(connection);
				        }
				    }
				}
			}
		} catch (InterruptedException e) {
		    e.printStackTrace();
		}
		PollingConnection.resetCounter();	// reset counter
		PollingConnection.clearThreadStarted(); // marks the sweeper thread as finished
	}

}
