/*
 * Builds a request for the stored path: toBytes allocates, seeks to 20, then encodes path.
 */
package unnamed;

final class PathRecord extends AbstractHandler {
	private String path;

	public PathRecord() {
	}

	public final byte[] toBytes() {
		allocate();
		seek(20);

		return buildRequest(Tokens.svc0012, "00000000", path);
	}

	public final void setPath(String s) {
		path = s;
	}
}
