/*
 * Holds two shared marker constants, the strings "I" and "T", typed as Object.
 */
package unnamed;

public interface Markers {
    Object markerI = (Object) "I";
    Object markerT = (Object) "T";
}
