/*
 * Background thread that wakes every 10 seconds and uses a tick counter to call sendHeartbeat on
 * every 4th tick and refreshAll plus garbage collection on every 9th; tick 0 and multiples of 36
 * do all three.
 */
package unnamed;

public final class MemoryMonitor extends Thread
{
    private volatile boolean running;
    private int tick;
    
    public MemoryMonitor() {
        this.running = true;
        this.tick = 0;
    }
    
    public final void run() {
        System.gc();
        this.running = true;
        while (this.running) {
            if (this.tick % 4 == 0) {
                com.raltelin.UiController.instance.sendHeartbeat();
            }
            if (this.tick % 9 == 0) {
                com.raltelin.UiController.instance.refreshAll();
            }
            if (this.tick % 9 == 0) {
                System.gc();
            }
            try {
                sleep(10000L);
                ++this.tick;
            }
            catch (InterruptedException ex) {}
        }
    }
    
    /**
     * The loop sees the cleared flag only after its current sleep, so it may run up to 10 more
     * seconds.
     */
    public final void requestStop() {
        this.running = false;
        System.gc();
    }
}
