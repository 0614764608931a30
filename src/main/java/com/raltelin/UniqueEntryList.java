/*
 * Collects entries in insertion order under a title, adding an entry only when no equal one is
 * already in the Vector.
 */
package com.raltelin;

import java.util.Vector;

final class UniqueEntryList {
	public Object placeholder = "";
	public String title;
	public Vector entries = new Vector();

	public UniqueEntryList() {
	}
	public final void addEntry(Object entry) {
		if (!entries.contains(entry)) entries.addElement(entry);
	}

}
