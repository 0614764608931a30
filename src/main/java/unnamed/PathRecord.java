package unnamed;

final class PathRecord extends AbstractHandler {
	private String path;

	public PathRecord() {
	}

	/**
	 * Call setPath first; the record carries the path as given.
	 */
	public final byte[] toBytes() {
		prepare();
		setCode(20);

		return encode(Tokens.pathCommand, "00000000", path);
	}

	public final void setPath(String s) {
		path = s;
	}
}
