/*
 * Immutable wrapper for one boolean, with shared TRUE and FALSE instances so callers can reuse the
 * two values.
 */
package unnamed;

public final class BooleanHolder {
	public static final BooleanHolder TRUE = new BooleanHolder(true);
	public static final BooleanHolder FALSE = new BooleanHolder(false);
	private final boolean value;

	public BooleanHolder(boolean value) {
		this.value = value;
	}

	public final boolean getValue() {
		return this.value;
	}
}
