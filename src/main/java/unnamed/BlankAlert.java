/*
 * An Alert subclass whose constructor creates it with a null title.
 */
package unnamed;

import javax.microedition.lcdui.Alert;

public final class BlankAlert extends Alert {
    public BlankAlert() {
        // no title
        super(null);
    }
}
