/*
 * A Hashtable whose keys and elements enumerations come from a new SortedVector filled with the
 * current entries, so each call copies every entry and later table changes leave a returned
 * enumeration unchanged.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class SortedHashtable extends Hashtable {

    public final Enumeration keys() {
        Enumeration enumeration = super.keys();
        SortedVector vector = new SortedVector();
        while (enumeration.hasMoreElements()) {
            vector.addElement(enumeration.nextElement());
        }
        return vector.elements();
    }


    public final Enumeration elements() {
        Enumeration enumeration = super.elements();
        SortedVector vector = new SortedVector();
        while (enumeration.hasMoreElements()) {
            vector.addElement(enumeration.nextElement());
        }
        return vector.elements();
    }
}
