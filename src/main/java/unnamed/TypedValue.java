/*
 * Holds a char type and a String name, read and written only through static accessors that take
 * the instance; each setter returns the value it stored. The constructor ignores its argument.
 */
package unnamed;

final class TypedValue {

    private char type;

    private String name;

    /**
     * Constructor.
     * 
     * @param outerThis
     *            .
     */
    TypedValue(final HtmlFormatter outerThis) {
    }

    static char getType(TypedValue typedValue) {
        return typedValue.type;
    }

    static String getName(TypedValue typedValue) {
        return typedValue.name;
    }

    static String setName(TypedValue typedValue, String n) {
        typedValue.name = n;
        return n;
    }

    static char setType(TypedValue typedValue, char c) {
        typedValue.type = c;
        return c;
    }

}
