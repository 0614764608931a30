/*
 * Scrolls the owner's ticker text while scrolling is on. It sleeps for the scroll speed and steps
 * the offset only when the text is wider than the width less 10. Once the text has left the left
 * edge, it wraps the offset back to the width, then repaints.
 */
package unnamed;

final class TickerThread extends Thread {

   private final Ticker owner;


   TickerThread(Ticker owner) {
      this.owner = owner;
   }


   public final synchronized void run() {
      while(Ticker.isScrolling(this.owner)) {
         try {
            Thread.sleep(Ticker.getScrollSpeed(this.owner));
            if(this.owner.font.stringWidth(Ticker.getText(this.owner)) > this.owner.width - 10) {
               Ticker.stepScroll(this.owner);
            }

            if(this.owner.altFont.stringWidth(Ticker.getText(this.owner)) + Ticker.getScrollX(this.owner) < 0) {
               Ticker.setScrollX(this.owner, this.owner.width);
            }

            FormCanvas.currentCanvas.repaint();
         } catch (InterruptedException e) {
            // An interrupted sleep is only logged, and the loop goes on while scrolling stays on.
            e.printStackTrace();
         }
      }

   }

}
