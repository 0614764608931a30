/*
 * Holds one stanza as it is built: its tag name, a completion flag and a Vector of elements, read
 * and written through static helpers that take the buffer as their first argument.
 */
package unnamed;

import java.util.Vector;

public final class StanzaBuffer {
	private String tagName;
	private boolean complete;
	private Vector elements;

	public final String getTagName() {
		return this.tagName;
	}

	static String setTagName(StanzaBuffer buffer, String tagName) {
		return buffer.tagName = tagName;
	}

	static boolean isComplete(StanzaBuffer buffer) {
		return buffer.complete;
	}

	static Vector getElements(StanzaBuffer buffer) {
		return buffer.elements;
	}

	static String readTagName(StanzaBuffer buffer) {
		return buffer.tagName;
	}

	/**
	 * Sets complete to true whatever bool is, and returns it.
	 */
	static boolean markComplete(StanzaBuffer buffer, boolean bool) {
		return buffer.complete = true;
	}

	static Vector setElements(StanzaBuffer buffer, Vector vector) {
		return buffer.elements = vector;
	}

	/**
	 * Empties the element vector before dropping it; complete is left unchanged.
	 */
	static void clear(StanzaBuffer buffer) {
		buffer.tagName = null;
		if(buffer.elements != null) {
			buffer.elements.removeAllElements();
		}

		buffer.elements = null;
	}
}
