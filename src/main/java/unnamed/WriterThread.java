/*
 * Drives a redraw cycle for a TextField. It waits until two seconds pass without the owner's
 * notified flag being cleared, then calls markUntouched and asks the listener to repaint. After
 * that it waits for a notify on this thread object and clears the flag.
 */
package unnamed;

final class WriterThread extends Thread {

    private final TextField owner;

    WriterThread(TextField owner) {
        this.owner = owner;
    }

    /**
     * The method is synchronized so that this thread holds its own monitor for wait; waking it
     * needs notify on this same object.
     */
    public final synchronized void run() {
        TextField.markBlinkAlive(this.owner);
        while(TextField.isBlinkAlive(this.owner)) {
            while(!TextField.isNotified(this.owner)) {
                try {
                    TextField.setNotified(this.owner, true);
                    this.wait(2000L);
                    // If other code cleared the flag during the wait, the two-second wait starts
                    // again; if the flag was already set on entry, the repaint happens at once.
                    if(!TextField.isNotified(this.owner)) {
                        continue;
                    }
                } catch (InterruptedException e) {
                    continue;
                }
                break;
            }

				TextField.markUntouched(owner);
				owner.listener.requestRepaint();
				
            try {
                this.wait();
                TextField.setNotified(this.owner, false);
            } catch (Exception e) {
                ;
            }
        }

    }


}
