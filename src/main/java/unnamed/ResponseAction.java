/*
 * Declares three shared response-choice strings as constants typed as Object.
 */
package unnamed;

public interface ResponseAction {

    Object accept         = (Object) "Accept";
    Object acceptAndAdd   = (Object) "AcceptandAdd";  // no space
    Object deny           = (Object) "Deny";
}
